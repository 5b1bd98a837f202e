// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

/** A failed EWS call; an authentication failure has response code "401". */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String responseCode;

    ServiceException(String message, String responseCode, Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
