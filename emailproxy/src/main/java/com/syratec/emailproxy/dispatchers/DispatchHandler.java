package com.syratec.emailproxy.dispatchers;

import com.syratec.emailproxy.WebEmailData;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.exception.DispatchException;

/**
 * Interface for all dispatch handlers
 */
public interface DispatchHandler {
    /**
     * Dispatches an email interaction to an outside service
     *
     * @param inputData email as a EmailMessage model
     * @param webEmailData Web Email Data
     * @throws DispatchException If an unrecoverable error occurs when interacting with the service
     */
    void dispatch(EmailMessage inputData, WebEmailData webEmailData) throws DispatchException;
}
