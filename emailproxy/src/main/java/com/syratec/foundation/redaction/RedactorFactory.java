/*
 * Reads a tenant profile's redaction rules, ordered by id, from the tenant's SCC main database
 * over a read connection, and turns each row into a RedactionRule. The constructor and getRules
 * are protected, so they are reached through subclasses.
 */
package com.syratec.foundation.redaction;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;

import java.util.List;

/**
 * Loads the redaction rules of a tenant's profile from the SCC database (table redaction_rules).
 */
public class RedactorFactory {
    private static final String QRY_RULES =
        "SELECT regex, replacement FROM redaction_rules WHERE tenantId = ? AND profileId = ? ORDER BY id";

    protected RedactorFactory() {
    }

    protected List<RedactionRule> getRules(Long tenantId, Long profileId) {
        // try-with-resources closes the DAO. Any failure, including a stored regex that does not
        // compile when RedactionRule is built, becomes an IllegalStateException naming the tenant
        // and profile.
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            return dao.query(QRY_RULES,
                (rs, rowNum) -> new RedactionRule(rs.getString("regex"), rs.getString("replacement")),
                tenantId, profileId);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load redaction rules for tenant " + tenantId + ", profile " + profileId, e);
        }
    }
}
