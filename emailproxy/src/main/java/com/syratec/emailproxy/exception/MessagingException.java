package com.syratec.emailproxy.exception;

/**
 * An email could not be read from the mailbox or stored.
 */
public class MessagingException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessagingException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), or null when there is no cause.
     */
    public MessagingException(Throwable cause) {
        super(cause);
    }
}
