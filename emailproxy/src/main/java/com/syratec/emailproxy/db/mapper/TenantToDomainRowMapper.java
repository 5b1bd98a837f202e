/*
 * Returns the five9domainId column as a Long; a SQL NULL becomes 0 rather than null.
 */
package com.syratec.emailproxy.db.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class TenantToDomainRowMapper implements RowMapper<Long> {
    @Override
    public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
        return rs.getLong("five9domainId");
    }
}
