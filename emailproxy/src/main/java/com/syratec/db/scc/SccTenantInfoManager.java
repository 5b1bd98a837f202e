/*
 * Reads one tenant's name and notification flag from the SCC main database through a
 * read-connection DAO and maps the row into a Five9TenantInfo. The holder class creates one shared
 * instance on the first getInstance call.
 */
package com.syratec.db.scc;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A tenant's name and notification flag from the SCC tenants table. */
public class SccTenantInfoManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SccTenantInfoManager.class);

    /**
     * The JVM initialises this holder only when getInstance first touches it, so the instance is
     * created lazily and once, without explicit locking.
     */
    private static class SingletonHolder {
        public static final SccTenantInfoManager INSTANCE = new SccTenantInfoManager();
    }

    private SccTenantInfoManager() {
    }

    public static SccTenantInfoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /** @return the tenant's info, or null when the tenant is unknown or the lookup fails */
    public Five9TenantInfo getTenantInfo(Long tenantId) {
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            // Rows with a nonzero deletionTime are excluded, so a deleted tenant gives null just
            // as an unknown id does; if several rows match, only the first is mapped.
            return dao.queryForObject("SELECT name, notificationEnabled FROM tenants WHERE id = ? AND deletionTime = 0",
                new Object[] {tenantId},
                (rs, rowNum) -> new Five9TenantInfo(rs.getString("name"), rs.getBoolean("notificationEnabled")));
        } catch (Exception e) {
            LOGGER.error("Error while reading tenant info for tenantId [{}]", tenantId, e);
            return null;
        }
    }
}
