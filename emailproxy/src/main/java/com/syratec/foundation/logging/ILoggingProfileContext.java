/*
 * Read-only view of a profile's id, name and EW4Email flag.
 */
package com.syratec.foundation.logging;

public interface ILoggingProfileContext {
    Long getProfileId();

    String getProfileName();

    boolean isEnabledForEW4Email();
}
