/*
 * Opens a plain IMAP store for a mail account with basic authentication and leaves the session and
 * store in inherited fields for the base handler to use. A failure is logged and passed to a
 * notification handler, and connect returns false instead of throwing, so the caller decides when
 * to retry.
 */
package com.syratec.emailproxy.messagehandlers;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.notifications.NotificationHandler;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IMAPMessageHandler extends JMMessageHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(IMAPMessageHandler.class);

    public IMAPMessageHandler(MailAccount account) {
        super(account);
    }

    @Override
    public boolean connect() {
        try {
            LOGGER.debug("Connecting to account...");

            Properties props = newCommonMailProperties("imap");

            // The fetch size must be set before getSession, because the session is built from
            // these properties.
            props.setProperty("mail.imap.fetchsize", String.valueOf(getStartupProperties().getImapFetchSize()));

            session = getSession(props);
            store = session.getStore("imap");
            // Works on the store field assigned just above, so this call must follow getStore.
            connectUsingBasicAuthentication(store);

            LOGGER.debug("Connected to account");
            return true;

        } catch (Exception e) {
            LOGGER.warn("Failed to connect to account. Check that account settings are correct and connection succeeded upon next retry. " +
                            " {}"
                    , account.getConfigDescription(), e);
            // A new notification handler is created for each failed attempt, and it receives both
            // the exception and the account.
            NotificationHandler handler = new NotificationHandler();
            handler.handleNotifications(e, this.account);
        }
        return false;
    }
}
