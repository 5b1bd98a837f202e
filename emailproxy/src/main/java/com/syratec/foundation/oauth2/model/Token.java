package com.syratec.foundation.oauth2.model;

/** An OAuth2 token of a tenant, as the token service returns it. */
public class Token {
    /**
     * Filled by Gson from the token service's JSON, so field names must match its keys.
     */
    private Long id;
    private Long tenantId;
    private String username;
    private String accessToken;
    private String refreshToken;
    private Long expiresAt;

    public Long getTokenId() {
        return id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    /** The mailbox user the token was issued for (the XOAUTH2 user name). */
    public String getUsername() {
        return username;
    }

    public String getAccessTokenValue() {
        return accessToken;
    }
}
