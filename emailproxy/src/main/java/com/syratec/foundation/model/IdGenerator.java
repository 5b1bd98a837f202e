package com.syratec.foundation.model;

import java.util.UUID;

/** New unique ids: 32 upper-case hex digits. */
public final class IdGenerator {
    private IdGenerator() {
    }

    public static String generate() {
        // The 36-character UUID text minus its 4 dashes gives 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
