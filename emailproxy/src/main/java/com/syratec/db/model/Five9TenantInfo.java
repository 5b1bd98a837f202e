/*
 * Immutable pair of a tenant's name and notification flag, built from one row of the SCC tenants
 * table.
 */
package com.syratec.db.model;

public class Five9TenantInfo {
    private final String name;
    private final boolean notificationEnabled;

    public Five9TenantInfo(String name, boolean notificationEnabled) {
        this.name = name;
        this.notificationEnabled = notificationEnabled;
    }

    public String getName() {
        return name;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }
}
