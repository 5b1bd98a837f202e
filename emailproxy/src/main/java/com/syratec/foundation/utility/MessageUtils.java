package com.syratec.foundation.utility;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public final class MessageUtils {
    private MessageUtils() {
    }

    /** MD5 of the UTF-8 text as 32 lower-case hex digits (null stays null). */
    public static String getHash(String text) {
        if (text == null) {
            return null;
        }
        // Encoded as UTF-8 so the hash does not depend on the platform charset.
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
