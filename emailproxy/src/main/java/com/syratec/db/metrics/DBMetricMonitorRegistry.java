/*
 * Drops the database pools' meters from the Micrometer registry. removeMetrics walks the
 * registered meters, removes each one whose name starts with the hikaricp. or jdbc. prefix, and
 * logs at debug level how many it removed.
 */
package com.syratec.db.metrics;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** The database pools' meters (hikaricp.* and jdbc.*). */
@Component
public class DBMetricMonitorRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(DBMetricMonitorRegistry.class);

    private final MeterRegistry meterRegistry;

    public DBMetricMonitorRegistry(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    public void removeMetrics() {
        int removed = 0;
        // The meters are copied into a new list first, because removing from the registry while
        // iterating its live collection could disturb the loop.
        for (Meter meter : new ArrayList<>(meterRegistry.getMeters())) {
            String name = meter.getId().getName();
            if (name.startsWith("hikaricp.") || name.startsWith("jdbc.")) {
                meterRegistry.remove(meter);
                removed++;
            }
        }
        LOGGER.debug("Removed {} database meters", removed);
    }
}
