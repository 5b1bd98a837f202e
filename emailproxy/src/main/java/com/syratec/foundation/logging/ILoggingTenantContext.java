/*
 * Gives tenant and domain ids, which injectTenantContext logs under TID and DID.
 */
package com.syratec.foundation.logging;

public interface ILoggingTenantContext {
    Long getTenantId();

    Long getDomainId();
}
