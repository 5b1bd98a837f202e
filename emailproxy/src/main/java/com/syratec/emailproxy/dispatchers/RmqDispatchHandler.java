package com.syratec.emailproxy.dispatchers;

import com.syratec.emailproxy.Messaging;
import com.syratec.emailproxy.WebEmailData;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.exception.DispatchException;

import org.springframework.stereotype.Service;

/**
 * Handles interaction dispatch to the RMQ message bus
 */
@Service
public final class RmqDispatchHandler implements DispatchHandler {

    /**
     * Dispatches an email interaction to an outside service
     *
     * @param inputData email as a EmailMessage model
     * @param webEmailData Web Email Data
     * @throws DispatchException If an unrecoverable error occurs during dispatch
     */
    @Override
    public void dispatch(EmailMessage inputData, WebEmailData webEmailData) throws DispatchException {
        // Prepare the data and send it to the ACD
        sendToAcd(inputData);
    }

    /**
     * Sends the prepared data to the ACD for processing
     *
     * @param message the message to send to ACD
     * @throws DispatchException If an unrecoverable error occurs sending data to the ACD
     */
    private void sendToAcd(EmailMessage message) throws DispatchException {
        // Send the email
        Messaging.sendMessage(message);
    }
}
