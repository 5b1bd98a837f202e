package com.syratec.foundation.featuremanager;

/**
 * Feature flag checks, optionally per domain. The caller picks defaultValue, the answer used when
 * the flag supplier fails.
 */
public interface FeatureManager {
    /**
     * @param featureName feature flag that needs to be verified
     * @param domainId if null, no domainId attribute is added to the LD user
     * @param defaultValue values that should be returned is case of any issue with LD supplier
     * @return
     * {@code true} - If this flag exists, is on, and is being targeted to a particular user attribute or list of attributes
     * {@code false} - If the flag is off or does not exist
     */
    boolean isEnabled(String featureName, Long domainId, boolean defaultValue);
}
