package com.syratec.emailproxy.exception;

/**
 * An email interaction could not be dispatched.
 */
public class DispatchException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Used when an email interaction cannot be handed to any dispatcher.
     */
    public DispatchException(String message) {
        super(message);
    }

    public DispatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
