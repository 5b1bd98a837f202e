/*
 * Connects a mail account over IMAPS for the message-processing cycle and inherits the rest of the
 * mailbox handling from JMMessageHandler. connect builds the mail properties, opens the imaps
 * store with the account host, username and password, and reports the outcome as a boolean. Any
 * failure is logged, handed to NotificationHandler and returned as false, which processMessages
 * turns into a connection-failed account and a count of 0.
 */
package com.syratec.emailproxy.messagehandlers;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.notifications.NotificationHandler;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OldExchangeMessageHandler extends JMMessageHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(OldExchangeMessageHandler.class);

	public OldExchangeMessageHandler(MailAccount account) {
		super(account);
	}

	@Override
	public boolean connect() {
		try {
			LOGGER.debug("Connecting to account...");
			Properties properties = newCommonMailProperties("imaps");
			// Turning off the PLAIN and NTLM mechanisms makes the IMAPS login pick another
			// authentication method.
			properties.setProperty("mail.imaps.auth.plain.disable", "true");
			properties.setProperty("mail.imaps.auth.ntlm.disable", "true");
			properties.setProperty("mail.imaps.fetchsize", String.valueOf(getStartupProperties().getImapFetchSize()));
			store = getSession(properties).getStore("imaps");
			store.connect(account.getHost(), account.getUsername(), account.getPassword());
			LOGGER.debug("Connected to account");
			return true;
		} catch (Exception e) {
			LOGGER.warn("Failed to connect to account. Check that account settings are correct and connection succeeded upon next retry. {}", account.getConfigDescription(), e);
			NotificationHandler handler = new NotificationHandler();
			handler.handleNotifications(e, account);
		}
		return false;
	}
}
