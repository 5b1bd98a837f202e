/*
 * Passes each inbound JSON message from the queue consumer to the messaging manager's web email
 * handler, tagged with the tenant this listener was built for. The tenant id goes into the logging
 * context before any work, so every log line for the message carries it. Any exception is logged
 * and swallowed, so a bad message does not escape processMessage.
 */
package com.syratec.emailproxy.messagehandlers;

import com.syratec.emailproxy.Messaging;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.rmq.ConsumerListener;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailConsoleConsumerListener extends ConsumerListener<JSONObject> {
    private final static Logger LOGGER = LoggerFactory.getLogger(EmailConsoleConsumerListener.class);

    protected Long tenantId = -1L;

    private final Messaging messagingMgr;

    public EmailConsoleConsumerListener(final Long tenantId, final Messaging messagingMgr) {
        this.messagingMgr = messagingMgr;
        this.tenantId = tenantId;
    }

    @Override
    public void processMessage(JSONObject message) {
        LoggingContext.setLogContext(
                LoggingContext.Field.TENANT_ID, this.tenantId);

        try {
            LOGGER.info("Processing inbound email from EmailConsole");

            messagingMgr.handleWebEmailMessage(tenantId, message);
        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);
        } finally {
            // Clears every context field, not only the tenant id, so the next message handled on
            // this thread starts with an empty context even if processing failed.
            LoggingContext.clearAllContext();
        }
    }

}
