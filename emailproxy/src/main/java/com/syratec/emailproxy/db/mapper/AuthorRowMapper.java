/*
 * Maps an author row to an Author. When both first and last names are blank, the email is used as
 * the first name before setAuthorName runs, so that call sees the substituted value.
 */
package com.syratec.emailproxy.db.mapper;

import com.syratec.emailproxy.db.model.Author;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class AuthorRowMapper implements RowMapper<Author>{
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthorRowMapper.class);

	@Override
	public Author mapRow(ResultSet rs, int rowNum) throws SQLException {
		Author author = new Author();	    
		author.setId( rs.getString("id") );
		author.setEmail(rs.getString("email") );
		author.setName( rs.getString("name") );
		author.setFirstName( rs.getString("firstName") );
		author.setMiddleName( rs.getString("middleName") );
		author.setLastName( rs.getString("lastName") );
		// The numeric getters on this and the next four lines turn SQL NULL into 0.
		author.setInfluenceScore( rs.getDouble("influenceScore") );
		author.setSpamScore( rs.getInt("spamScore") );
		author.setEnterpriseScore( rs.getInt("enterpriseScore") );
		author.setBirthday( rs.getLong("birthday") );
		author.setGender( rs.getInt("gender") );
		// The label differs in case from the setter; JDBC column labels are matched
		// case-insensitively.
		author.setTimezone( rs.getString("timeZone") );
		author.setLocale( rs.getString("locale") );
		author.setBio( rs.getString("bio") );
		author.setTenantId( rs.getLong("tenantId") );		
		author.setLocationName( rs.getString("locationName") );
		
		// Empty string and null count alike. For example, firstName null and lastName "" gives
		// firstName = email, but lastName "Lee" leaves both names unchanged.
		if( (author.getFirstName() == null || author.getFirstName().isEmpty()) && (author.getLastName() == null || author.getLastName().isEmpty())) {
			author.setFirstName(author.getEmail());
			LOGGER.debug("Replaced empty first name with email [{}]", author.getEmail());
		}
		// Must stay after the fallback above so that it works from the final first name.
		author.setAuthorName();
		return author;
	}

}
