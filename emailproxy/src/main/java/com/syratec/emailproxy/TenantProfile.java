/*
 * Key of a mail account in maps, built from a profile id and a tenant id. Two keys are equal when
 * both ids match, null ids included, and hashCode mixes the same two values so equal keys hash
 * alike.
 */
package com.syratec.emailproxy;

import java.util.Objects;

/**
 * Map key of a mail account: profile id and tenant id.
 */
public class TenantProfile {

    private final Long profileId;
    private final Long tenantId;

    public TenantProfile(Long profileId, Long tenantId) {
        this.profileId = profileId;
        this.tenantId = tenantId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TenantProfile)) {
            return false;
        }
        TenantProfile other = (TenantProfile) o;
        return Objects.equals(profileId, other.profileId) && Objects.equals(tenantId, other.tenantId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(profileId, tenantId);
    }

    @Override
    public String toString() {
        // Prints the tenant before the profile, the reverse of the constructor's argument order.
        return "TenantProfile[tenantId=" + tenantId + ", profileId=" + profileId + "]";
    }
}
