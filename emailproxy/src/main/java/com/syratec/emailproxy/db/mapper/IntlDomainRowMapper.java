/*
 * Reduces a row to whether its enabled column equals exactly 1; any other value, including NULL
 * read as 0, gives false.
 */
package com.syratec.emailproxy.db.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class IntlDomainRowMapper implements RowMapper<Boolean> {
    @Override
    public Boolean mapRow(ResultSet rs, int rowNum) throws SQLException {
        return rs.getInt("enabled") == 1;
    }
}
