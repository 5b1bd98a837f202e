package com.syratec.foundation.oauth2.exception;

/** A token could not be fetched or refreshed; error is the OAuth2 error code of the answer, if any. */
public class TokenException extends RuntimeException {
    private final String error;

    /**
     * error is null for transport failures and for answers without an OAuth2 error field.
     */
    public TokenException(String message, String error, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
