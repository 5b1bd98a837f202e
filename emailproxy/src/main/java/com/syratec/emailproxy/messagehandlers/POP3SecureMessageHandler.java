/*
 * Opens a POP3-over-SSL store for one mail account, reusing the parent handler's session and store
 * fields. connect builds the Jakarta Mail properties and picks XOAUTH2 or basic login from the
 * account setting. On failure it logs, raises a notification and returns false instead of
 * throwing. The folder-saving operations do nothing, since POP3 offers only the inbox.
 */
package com.syratec.emailproxy.messagehandlers;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.notifications.NotificationHandler;
import com.syratec.foundation.oauth2.TokenManager;

import jakarta.mail.Message;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles message operations for a POP3S (POP3 Secure) email store.
 * POP3 does not support folders so save to folder is not supported
 */
public class POP3SecureMessageHandler extends JMMessageHandler {

	/**
	 * Protocol name used both as the property prefix and to obtain the store, so the two always
	 * agree.
	 */
	private final static String POP3S = "pop3s";

	private static final Logger LOGGER = LoggerFactory.getLogger(POP3SecureMessageHandler.class);

	/**
	 * Used only on the OAuth2 path.
	 */
	private final TokenManager tokenManager;

	public POP3SecureMessageHandler(MailAccount account, TokenManager tokenManager) {
		super(account);
		this.tokenManager = tokenManager;
	}

	@Override
	public boolean connect() {

		try {

			LOGGER.debug("Connecting to account...");
			Properties properties = newCommonMailProperties(POP3S);
			properties.setProperty("mail.store.protocol", POP3S);
			// Message file caching follows the startup setting, passed as the string true or
			// false.
			properties.setProperty("mail.pop3s.filecache.enable",	String.valueOf(getStartupProperties().isPOP3FileCachingEnabled()));
			properties.setProperty("mail.pop3s.host", account.getHost());
			properties.setProperty("mail.pop3s.port", String.valueOf(account.getPort()));

			boolean useOAuth2Authentication = account.isOAuth2Authentication();
			if (useOAuth2Authentication) {
				// Limits the authentication mechanisms tried to XOAUTH2, so the token is used in
				// place of a password.
				properties.setProperty("mail.pop3s.auth.mechanisms", "XOAUTH2");
			}
			
			session = getSession(properties);
			// Session and store go into inherited fields, and both must be set before either
			// connect helper runs against this store.
			store = session.getStore(POP3S);			
			if (useOAuth2Authentication) {
				connectUsingOAuth2Authentication(store, tokenManager);
			} else {
				connectUsingBasicAuthentication(store);
			}

			LOGGER.debug("Connected to account");
			return true;
		} catch (Exception e) {
			LOGGER.warn("Failed to connect to account. Check that account settings are correct and connection succeeded upon next retry. {}", account.getConfigDescription(), e);
			NotificationHandler notificationHandler = new NotificationHandler();
			notificationHandler.handleNotifications(e, account);
			return false;
		}

	}

	// POP/3 does NOT support folders or labels.
	@Override
	public void saveToProcessedFolder(String externalID) {
		//no-op
	}

	/**
	 * Also a no-op; the POP3 note above applies to every save method here.
	 */
	@Override
	public void saveToUnprocessedFolder(String externalID) {
		//no-op
	}

	@Override
	public void saveToUnprocessedFolder(Message message) {
		//no-op
	}
}
