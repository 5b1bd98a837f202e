/*
 * Opens a secure IMAPS store for a mail account and sets the host, port and fetch size explicitly.
 * If the account uses OAuth2, it limits authentication to XOAUTH2 and connects with a token from
 * the TokenManager; otherwise it uses basic authentication. As in the plain handler, the session
 * and store end up in inherited fields. A failure is logged and sent to notifications, and connect
 * returns false.
 */
package com.syratec.emailproxy.messagehandlers;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.notifications.NotificationHandler;
import com.syratec.foundation.oauth2.TokenManager;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IMAPSecureMessageHandler extends JMMessageHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(IMAPSecureMessageHandler.class);

    private final TokenManager tokenManager;

    public IMAPSecureMessageHandler(MailAccount account, TokenManager tokenManager) {
        super(account);
        this.tokenManager = tokenManager;
    }

    @Override
    public boolean connect() {
        try {
            LOGGER.debug("Connecting to account...");

            Properties props = newCommonMailProperties("imaps");
            props.setProperty("mail.imaps.fetchsize", String.valueOf(getStartupProperties().getImapFetchSize()));
            props.setProperty("mail.imaps.host", account.getHost());
            props.setProperty("mail.imaps.port", String.valueOf(account.getPort()));

            // Read once so that the mechanism property and the choice of connect method below
            // cannot disagree.
            final boolean oAuth2Authentication = account.isOAuth2Authentication();
            if (
                oAuth2Authentication) {
                // This restricts the Jakarta Mail IMAP provider to the XOAUTH2 SASL mechanism. It
                // must be in props before getSession builds the session.
                props.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
            }

            session = getSession(props);
            store = session.getStore("imaps");
            // Only an OAuth2 account uses the token manager.
            if (oAuth2Authentication) {
                connectUsingOAuth2Authentication(store, tokenManager);
            } else {
                connectUsingBasicAuthentication(store);
            }

            LOGGER.debug("Connected to account");
            return true;

        } catch (Exception e) {
            LOGGER.warn("Failed to connect to account. Check that account settings are correct and connection succeeded upon next retry. " +
                            "{}",
                    account.getConfigDescription(), e);
            NotificationHandler handler = new NotificationHandler();
            handler.handleNotifications(e, this.account);
        }
        // Reached only after an exception, because the success path returns true inside the try.
        return false;
    }
}
