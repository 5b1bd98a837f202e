/*
 * Builds a MailAccount from one row of the account profiles query. Row columns are combined with
 * the tenant, domain and partition ids from the TenantID given at construction, so each mapper
 * instance serves one tenant's results. Most columns are read with table-prefixed labels matching
 * that query. Any exception while reading a row is logged and that row maps to null instead of
 * failing the whole query, so callers may receive null entries.
 */
package com.syratec.emailproxy.db.mapper;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.MailAccountType;
import com.syratec.emailproxy.db.model.TenantID;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class MailAccountRowMapper implements RowMapper<MailAccount>{
    private static final Logger LOGGER = LoggerFactory.getLogger(MailAccountRowMapper.class);

    /**
     * Supplies the ids shared by every account this mapper creates; it is fixed at construction.
     */
    private final TenantID tenantId;

    @Override
    public MailAccount mapRow(ResultSet rs, int rowNum) throws SQLException {

        try {
            MailAccount account = new MailAccount();

            account.setId(rs.getString("ma.id"));
            // Converts the stored integer into the MailAccountType value.
            account.setAccountType(MailAccountType.byDbValue(rs.getInt("ma.accountType")));
            account.setTenantId( tenantId.getTenantId() );
            account.setFive9DomainId(tenantId.getDomainId());
            account.setFive9PartitionId(tenantId.getPartitionId());
            account.setProfileId(rs.getLong("ma.profileId"));
            account.setHost(rs.getString("ma.host"));

            account.setPort(rs.getInt("ma.port"));
            // Credentials are referenced by vault id; the plain values are left empty here
            account.setUsername( "" );
            account.setPassword( "" );
            account.setUsernameVaultId( rs.getLong( "ma.usernameVaultId") );
            account.setPasswordVaultId( rs.getLong( "ma.passwordVaultId" ) );
            account.setTokenId( rs.getLong( "ma.incomingTokenId") );
            account.setReplyEmailAddress( rs.getString( "ma.replyEmailAddress"));
            account.setLastCheck( rs.getLong ( "ma.lastCheck"));
            account.setGroupId( rs.getLong("p.groupId") );
            account.setConnectiontimeout(rs.getInt( "ma.connectiontimeout"));
            account.setTimeout(rs.getInt( "ma.timeout"));
            // This flag counts any positive value as enabled, while the flags below require
            // exactly 1; a stored 2 enables this one but not enableEmail.
            account.setEnabledForEW(rs.getInt( "p.enableEW4Email") > 0);

            account.setProfileName( rs.getString( "p.name" ));

            account.setEnabledForEmailProxy(rs.getInt("ma.enableEmail")==1);
            account.setEnableSaveProcessedEmail(rs.getInt("ma.enableSaveProcessedEmail")==1);
            // Passed through as the raw integer, not converted to a boolean.
            account.setEnableReplyToHeader(rs.getInt("ma.enableReplyToHeader"));

            account.setOverrideBatchSizeEnabled(rs.getInt("ma.overrideBatchSizeEnabled") == 1);
            account.setMaxMessageBatchSize(rs.getInt("ma.maxMessageBatchSize"));

            // These two profile columns are read without the `p.` prefix used for the others.
            account.setAsEnable(rs.getInt("ASenable"));
            account.setAsHistoricalAgeForAgentMatchInDays(rs.getInt("AShistoricalAgeForAgentMatchInDays"));

            return account;
        }
        catch( Exception e ) {
            // The catch covers checked and unchecked exceptions alike, so a failing row is skipped
            // with a log entry.
            LOGGER.error( "Exception while processing result set", e );
        }
        return null;
    }

    /**
     * The given TenantID must be non-null; mapRow dereferences it for every row.
     */
    public MailAccountRowMapper( final TenantID tenantId) {
        this.tenantId = tenantId;
    }

}
