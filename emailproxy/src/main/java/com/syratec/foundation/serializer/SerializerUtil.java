/*
 * Turns objects into JSON strings with one shared Jackson ObjectMapper in its default
 * configuration. A failure comes back as the unchecked IllegalArgumentException, so callers such
 * as RabbitMqService.sendMessage need not handle JsonProcessingException.
 */
package com.syratec.foundation.serializer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON serialization with Jackson. */
public final class SerializerUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SerializerUtil() {
    }

    public static String serialize(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot serialize " + object.getClass().getName() + " to JSON", e);
        }
    }
}
