package com.syratec.email.util;

import com.independentsoft.exchange.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IDSUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(IDSUtils.class);

    private IDSUtils() {
    }

    /**
     * Selects the Exchange version the service requests. The EWS replacement in stubs/ speaks a single
     * version and has no version setting, so the service keeps its default version.
     */
    public static void setExchangeVersion(Service service) {
        // Only logs; the service is not changed, so whatever version it already holds stays in
        // effect.
        LOGGER.debug("EWS service [{}] uses its default Exchange version", service);
    }
}
