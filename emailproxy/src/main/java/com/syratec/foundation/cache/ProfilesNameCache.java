/*
 * Caches profile names per tenant in a two-level concurrent map that goes from tenant id to
 * profile id to name. A miss queries the SCC customer database through a read-connection DAO and
 * stores the result. A failed or empty lookup returns null and stores nothing, so the next call
 * for that profile queries again.
 */
package com.syratec.foundation.cache;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.MapUtilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilesNameCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProfilesNameCache.class);
    /**
     * Entries are added but never removed or refreshed.
     */
    private final Map<Long, Map<Long, String>> sccProfileId2Name = new ConcurrentHashMap<>();

    private static class SingletonHolder {
        public static final ProfilesNameCache INSTANCE = new ProfilesNameCache();
    }
    private ProfilesNameCache() {
    }

    public static ProfilesNameCache getInstance() {
        return ProfilesNameCache.SingletonHolder.INSTANCE;
    }

    /** @return the profile's name, or null when there is no such profile (not cached) */
    public String getProfileName(Long tenantId, Long profileId) {
        // Neither id may be null, because ConcurrentHashMap rejects null keys. The inner
        // computeIfAbsent holds that key's bin while the query runs, so concurrent callers asking
        // for the same profile wait and then share one result.
        Map<Long, String> mapOfProfileNamesInTenant = sccProfileId2Name.computeIfAbsent(tenantId, MapUtilities::createConcurrentHashMap);
        return mapOfProfileNamesInTenant.computeIfAbsent(profileId, id -> getProfileNameById(tenantId, id));
    }

    private String getProfileNameById(final long tenantId, final long profileId) {
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return dao.queryForObject("SELECT name FROM profiles WHERE tenantId = ? AND id = ?",
                new Object[] {tenantId, profileId},
                (rs, rowNum) -> rs.getString("name"));
        } catch (Exception e) {
            LOGGER.error("Error while reading the name of profile [{}] of tenant [{}]", profileId, tenantId, e);
            return null;
        }
    }
}
