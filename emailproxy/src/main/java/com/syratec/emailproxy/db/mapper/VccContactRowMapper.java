/*
 * Spring JDBC row mapper that builds a new VccContact from each result row's crm_fk, fname, lname
 * and email columns.
 */
package com.syratec.emailproxy.db.mapper;

import com.syratec.emailproxy.db.model.VccContact;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class VccContactRowMapper implements RowMapper<VccContact> {

    @Override
    public VccContact mapRow(ResultSet rs, int rowNum) throws SQLException {
        VccContact vccContact = new VccContact();

        // getLong yields 0 when crm_fk is SQL NULL, so a missing key becomes contact id 0; the
        // string columns stay null instead.
        vccContact.setContactId(rs.getLong("crm_fk"));
        vccContact.setFirstName(rs.getString("fname"));
        vccContact.setLastName(rs.getString("lname"));
        vccContact.setEmail(rs.getString("email"));

        return vccContact;
    }
}
