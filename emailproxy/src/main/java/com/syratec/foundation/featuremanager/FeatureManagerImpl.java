/*
 * Answers feature-flag checks through a LaunchDarkly client built lazily from an SDK key stored in
 * vcc_config. isEnabled asks LDClientHolder for the client, and the holder reads the key through a
 * memoizing supplier and creates the client once under a lock. With no key, or a failed query,
 * there is no client and isEnabled returns the caller's default. Each flag is evaluated for one
 * fixed user key plus an optional domainId attribute.
 */
package com.syratec.foundation.featuremanager;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.launchdarkly.client.LDClient;
import com.launchdarkly.client.LDClientInterface;
import com.launchdarkly.client.LDUser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeatureManagerImpl implements FeatureManager {
    private static final Logger log = LoggerFactory.getLogger(FeatureManagerImpl.class);
    private static final String LAUNCH_DARKLY_SDK_KEY_PROPERTY = "launch_darkly.sdk_key";
    private static final String LAUNCH_DARKLY_CLIENT_IS_NULL_RETURNING_DEFAULT_VALUE = "Launch Darkly client is null, returning default value";
    private static final String FOUNDATION_LIB_USER_ID = "foundation-lib";
    private static final String QRY_LOAD_PROPERTY_VALUE = "SELECT property_value from vcc_config WHERE property_name = ?";
    @Autowired
    IDBAccessService dbAccessSvc;
    /**
     * The key lookup is cached for one minute. Once the client exists, this supplier is no longer
     * read.
     */
    private final Supplier<String> sdkKeySupplier =
        Suppliers.memoizeWithExpiration(this::loadSDKKey, 1L, TimeUnit.MINUTES);
    private LDClientInterface ldClient;
    private final LDClientHolder clientHolder = new LDClientHolder();

    @Override
    public boolean isEnabled(String featureName, Long domainId, boolean defaultValue) {
        Map<String, String> attributes = new HashMap<>();
        if (domainId != null) {
            // For domainId 42 the user gets the custom attribute domainId="42". A null domainId
            // adds nothing.
            attributes.put("domainId", domainId.toString());
        }
        ldClient = clientHolder.getLDClient();
        if (ldClient == null){
            log.warn(LAUNCH_DARKLY_CLIENT_IS_NULL_RETURNING_DEFAULT_VALUE);
            return defaultValue;
        }
        LDUser ldUser = buildLDUser(attributes);
        return ldClient.boolVariation(featureName, ldUser, defaultValue);
    }

    private LDUser buildLDUser(Map<String, String> attributes) {
        LDUser.Builder bldr = makeLDUserBuilder();
        if (attributes != null) {
            attributes.forEach(bldr::custom);
        }
        return bldr.build();
    }

    /**
     * Protected so a subclass can supply its own builder. Every user built here shares the same
     * key.
     */
    protected LDUser.Builder makeLDUserBuilder(){
        return new LDUser.Builder(FOUNDATION_LIB_USER_ID);
    }

    private String loadSDKKey() {
        return loadPropertyValue(LAUNCH_DARKLY_SDK_KEY_PROPERTY);
    }

    private String loadPropertyValue(String name) {
        try (F9JdbcDao dao = dbAccessSvc.getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {
            return dao.queryForObject(QRY_LOAD_PROPERTY_VALUE,
                new Object[] {name},
                (rs, rowNum) -> rs.getString("property_value"));
        } catch (Exception e) {
            log.error("loadPropertyValue() - Exception[{}], PropertyName[{}]", e.getMessage(), name, e);
            return null;
        }
    }

    private final class LDClientHolder {
        /**
         * volatile so the unlocked first check sees a fully built client published by another
         * thread.
         */
        private volatile LDClientInterface ldClientInstance;

        public LDClientInterface getLDClient() {
            if (ldClientInstance == null) {
                synchronized (this) {
                    // The second check stops two threads that both passed the first check from
                    // each creating a client.
                    if (ldClientInstance == null) {
                        String sdkKey = sdkKeySupplier.get();
                        // Nothing is stored when the key is missing, so later calls retry, subject
                        // to the supplier's one-minute cache.
                        if (sdkKey == null || sdkKey.isEmpty()) {
                            log.error("Launch Darkly SDK property is not specified");
                        } else {
                            ldClientInstance = new LDClient(sdkKey);
                        }
                    }
                }
            }
            return ldClientInstance;
        }
    }
}
