/*
 * Turns one row of the VCC contact lookup (crm_fk, name, data) into a single field. A contact with
 * three matching fields yields three objects that share the same contactId.
 */
package com.syratec.emailproxy.db.mapper;

import com.syratec.emailproxy.db.model.VccContactField;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AuthorVccFieldRowMapper  implements RowMapper<VccContactField>{

	@Override
	public VccContactField mapRow(ResultSet rs, int rowNum) throws SQLException {
		VccContactField contactField = new VccContactField();
		contactField.setContactId( rs.getLong( "crm_fk" ) );
		contactField.setFieldName( rs.getString( "name" ) );
		contactField.setFieldValue(  rs.getString( "data" ) );
		
		return contactField;
	}

}
