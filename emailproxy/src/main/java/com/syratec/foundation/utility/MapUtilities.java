package com.syratec.foundation.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MapUtilities {
    private MapUtilities() {
    }

    /** A new empty map; the argument (a computeIfAbsent key) is ignored. */
    public static <K, V> Map<K, V> createConcurrentHashMap(Object key) {
        // A ConcurrentHashMap, so null keys and values are refused.
        return new ConcurrentHashMap<>();
    }
}
