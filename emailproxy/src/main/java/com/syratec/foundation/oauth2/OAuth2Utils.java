package com.syratec.foundation.oauth2;

import com.syratec.foundation.oauth2.exception.TokenException;

public final class OAuth2Utils {

    private OAuth2Utils() {
    }

    /** True when the exception (or a cause) is the token service refusing a refresh because the refresh token is revoked. */
    public static boolean isRefreshTokenRevoked(Throwable exception) {
        // Walks the whole cause chain, so a wrapped TokenException still counts. Null input gives
        // false.
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof TokenException && "invalid_grant".equals(((TokenException) t).getError())) {
                return true;
            }
        }
        return false;
    }
}
