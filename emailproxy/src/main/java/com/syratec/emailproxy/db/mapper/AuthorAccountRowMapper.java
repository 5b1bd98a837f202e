/*
 * Builds one new AuthorAccount per result row, copying the account id, type, handle, image and
 * profile URLs and relation by column label.
 */
package com.syratec.emailproxy.db.mapper;

import com.syratec.emailproxy.db.model.AuthorAccount;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AuthorAccountRowMapper implements RowMapper<AuthorAccount>{

	@Override
	public AuthorAccount mapRow(ResultSet rs, int rowNum) throws SQLException {
		AuthorAccount authorAccount = new AuthorAccount();
		authorAccount.setId( rs.getString("id") );
		authorAccount.setType( rs.getString("type") );
		authorAccount.setHandleId( rs.getString("handleId") );
		authorAccount.setHandleName( rs.getString("handleName") );
		authorAccount.setImageURL( rs.getString("imageURL") );
		authorAccount.setProfileURL( rs.getString("profileURL") );
		// getInt returns 0 when relation is SQL NULL.
		authorAccount.setRelation( rs.getInt("relation") );
		return authorAccount;
	}

}
