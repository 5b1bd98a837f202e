package com.syratec.emailproxy.dispatchers;

/**
 * Available service types for email interaction dispatcher.
 */
public enum ServiceType {
    /**
     * Reordering these constants changes their ordinal() values and compareTo results.
     */
    INTRX,          // Interaction dispatch to an HTTP service
    RMQ,            // Dispatch the interaction to RMQ
    OLD_IVR         // Dispatch the interaction to the old IVR
}
