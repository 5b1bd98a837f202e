/*
 * Mirrors per-thread context values into the SLF4J MDC under short keys. It also remembers, in a
 * thread-local set, which keys it set, so clearAllContext removes only those. Fields set
 * themselves through LoggingField.setValue, which calls setLogContext, and a null value removes
 * the key instead of storing it.
 */
package com.syratec.foundation.logging;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.MDC;

/** Puts context values of the current thread into the SLF4J MDC. */
public class LoggingContext {
    /**
     * Keys this class has put into the MDC on the current thread. MDC entries set by other code
     * are not tracked and survive clearAllContext.
     */
    private static final ThreadLocal<Set<String>> KEYS = ThreadLocal.withInitial(HashSet::new);

    public enum Field implements LoggingField {
        TENANT_ID("TID"),
        DOMAIN_ID("DID"),
        PROFILE_ID("PID"),
        PROFILE_NAME("PN"),
        EW_EMAIL_ENABLED("EW"),
        INTERACTION_ID("IID"),
        FILE_PATH("FP");

        private final String ctxName;

        Field(String ctxName) {
            this.ctxName = ctxName;
        }

        @Override
        public String toString() {
            // The short name is the MDC key, so TENANT_ID is stored as "TID".
            return ctxName;
        }
    }

    public static void setLogContext(LoggingField field, Object value) {
        String key = field.toString();
        if (value == null) {
            MDC.remove(key);
            KEYS.get().remove(key);
        } else {
            MDC.put(key, value.toString());
            KEYS.get().add(key);
        }
    }

    public static void injectTenantContext(ILoggingTenantContext tenant) {
        // A null tenant leaves existing values in place. A tenant whose id is null removes the TID
        // key.
        if (tenant == null) return;
        Field.TENANT_ID.setValue(tenant.getTenantId());
        Field.DOMAIN_ID.setValue(tenant.getDomainId());
    }

    public static void injectInteractionContext(ILoggingInteractionContext interaction) {
        if (interaction == null) return;
        Field.INTERACTION_ID.setValue(interaction.getInteractionId());
    }

    /** Removes every value set through this class on the current thread. */
    public static void clearAllContext() {
        KEYS.get().forEach(MDC::remove);
        // Dropping the thread-local, not just emptying it, means a pooled thread starts its next
        // task with a fresh empty set.
        KEYS.remove();
    }
}
