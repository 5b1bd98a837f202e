package com.syratec.foundation.logging;

/** A logging context field; its toString() is the MDC key. */
public interface LoggingField {
    /**
     * A null value clears the field; otherwise value.toString() is stored.
     */
    default void setValue(Object value) {
        LoggingContext.setLogContext(this, value);
    }
}
