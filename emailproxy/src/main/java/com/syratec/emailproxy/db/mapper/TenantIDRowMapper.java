/*
 * Maps a row of the tenants-by-server query to a TenantID holding the tenant, domain and partition
 * ids, which MailAccountRowMapper later copies onto each account.
 */
package com.syratec.emailproxy.db.mapper;

import com.syratec.emailproxy.db.model.TenantID;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class TenantIDRowMapper implements RowMapper<TenantID> {


    @Override
    public TenantID mapRow(ResultSet rs, int rowNum) throws SQLException {
        TenantID tenant = new TenantID();
        tenant.setTenantId(rs.getLong("id"));
        tenant.setDomainId(rs.getLong("five9domainid"));
        tenant.setPartitionId(rs.getLong("five9partitionid"));
        return tenant;
    }
}
