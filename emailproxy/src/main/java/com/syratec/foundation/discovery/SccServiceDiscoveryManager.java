/*
 * Turns a service name into the base URL stored at app.discovery.endpoints.NAME, trimmed and
 * without its trailing slash, or null when that setting is blank or missing. The tenant and domain
 * ids appear only in debug logs. The tenant lookup wraps the URL in a VirtualEndpoint together
 * with the app.discovery.farm setting, which falls back to local.
 */
package com.syratec.foundation.discovery;

import com.syratec.foundation.discovery.info.VirtualEndpoint;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Finds the cluster endpoint of a service by its name ("SIS" Interaction Service, "SES" outbound-email service)
 * from the settings app.discovery.endpoints.NAME (base URL) and app.discovery.farm. All tenants share one cluster.
 */
@Component
public class SccServiceDiscoveryManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SccServiceDiscoveryManager.class);

    private final Environment environment;

    public SccServiceDiscoveryManager(Environment environment) {
        this.environment = environment;
    }

    public VirtualEndpoint getClusterEndpointByTenantId(Long tenantId, String serviceName) {
        String baseUrl = getBaseUrl(serviceName);
        LOGGER.debug("Endpoint of service [{}] for tenant [{}]: [{}]", serviceName, tenantId, baseUrl);
        return baseUrl == null ? null : new VirtualEndpoint(baseUrl, environment.getProperty("app.discovery.farm", "local"));
    }

    public String getClusterEndpointUrlByDomainId(Long domainId, String serviceName) {
        String baseUrl = getBaseUrl(serviceName);
        LOGGER.debug("Endpoint of service [{}] for domain [{}]: [{}]", serviceName, domainId, baseUrl);
        return baseUrl;
    }

    private String getBaseUrl(String serviceName) {
        String baseUrl = environment.getProperty("app.discovery.endpoints." + serviceName);
        // Only one trailing slash is removed: a setting ending in api/ becomes api, while one
        // ending in api// keeps one slash.
        return StringUtils.isBlank(baseUrl) ? null : StringUtils.removeEnd(baseUrl.trim(), "/");
    }
}
