package com.syratec.foundation.discovery.info;

/** A service's cluster endpoint: its base URL and the farm that serves it. */
public class VirtualEndpoint {
    private final String baseUrl;
    private final String farm;

    /**
     * Immutable. When SccServiceDiscoveryManager builds it, baseUrl never ends with "/".
     */
    public VirtualEndpoint(String baseUrl, String farm) {
        this.baseUrl = baseUrl;
        this.farm = farm;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getFarm() {
        return farm;
    }
}
