/*
 * Caches two-way id lookups in the profiles table, split by tenant. getSCCProfileId maps a
 * campaign id to the row's id, and getCampaignId maps a row id back to its five9ProfileId. Each
 * direction fills its own per-tenant map through compute, which queries the database only on a
 * miss. A not-found result is returned as NULL_ID but is never stored.
 */
package com.syratec.foundation.cache;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.MapUtilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

public class ProfilesIdCache {
/**
 * Sentinel for "not found". compute turns it into null before storing, so it never enters a map.
 */
public static final Long NULL_ID = -1L;
    /**
     * The outer key is the tenant id. A lookup here does not fill sccProfileId2CampaignId, and a
     * lookup there does not fill this map.
     */
    private final Map<Long, Map<Long,Long>> campaignId2SCCProfileId = new ConcurrentHashMap<>();
    private final Map<Long, Map<Long,Long>> sccProfileId2CampaignId = new ConcurrentHashMap<>();

    private static class SingletonHolder {
        /**
         * Built on the first getInstance call; class initialization makes that thread-safe.
         */
        public static final ProfilesIdCache INSTANCE = new ProfilesIdCache();
    }
    private ProfilesIdCache() {
    }

    public static ProfilesIdCache getInstance() {
        return ProfilesIdCache.SingletonHolder.INSTANCE;
    }


    public Long getSCCProfileId(Long tenantId, Long campaignId) {
        // ConcurrentHashMap rejects null keys, so a null tenantId or campaignId throws
        // NullPointerException.
        Map<Long,Long>  mapOfProfileIdsInTenant =  campaignId2SCCProfileId.computeIfAbsent(tenantId, MapUtilities::createConcurrentHashMap);
        return compute(campaignId, mapOfProfileIdsInTenant, id -> getProfileIdByFive9ProfileId(tenantId, id));
    }

    private Long getProfileIdByFive9ProfileId(final long tenantId, final long five9ProfileId) {
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            final Long id = dao.queryForObject("SELECT id FROM profiles WHERE tenantId = ? AND five9ProfileId = ?",
                new Object[] {tenantId, five9ProfileId},
                (rs, rowNum) -> rs.getLong("id"));
            if (id != null) {
                return id;
            }
            }
        return NULL_ID;
    }



    public Long getCampaignId(Long tenantId, Long profileId) {
        Map<Long,Long>  mapOfCampaignIdsInTenant =  sccProfileId2CampaignId.computeIfAbsent(tenantId, MapUtilities::createConcurrentHashMap);
        return compute(profileId,mapOfCampaignIdsInTenant, id -> getCampaignIdByProfileId(tenantId, id));
    }

    private Long getCampaignIdByProfileId(final long tenantId, final long profileId) {
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            final Long id = dao.queryForObject("SELECT five9ProfileId FROM profiles WHERE tenantId = ? AND id = ?",
                new Object[] {tenantId, profileId},
                (rs, rowNum) -> rs.getLong("five9ProfileId"));
            if (id != null) {
                return id;
            }
        }
        return NULL_ID;
    }



    /**
     * When the mapping function returns null, computeIfAbsent stores nothing. A miss for key 7
     * therefore leaves key 7 absent, queries again on the next call, and maskNull returns -1.
     */
    private static Long compute(Long key, Map<Long, Long> cacheMap, UnaryOperator<Long> function) {
        return maskNull(cacheMap.computeIfAbsent(key, k -> unmaskNull(function.apply(k))));
    }

    private static Long unmaskNull(Long id) {
        return ProfilesIdCache.NULL_ID.equals(id) ? null : id;
    }


    private static Long maskNull(Long id) {
        return id != null ? id : ProfilesIdCache.NULL_ID;
    }




}
