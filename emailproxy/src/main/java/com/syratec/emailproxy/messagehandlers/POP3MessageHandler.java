/*
 * Connects a mail account over POP3 for the message-processing cycle and turns the
 * folder-archiving steps into no-ops. connect sets the account port and the POP3 file-cache switch
 * from startup properties, keeps the session and store in inherited fields, and authenticates the
 * store through the inherited basic-authentication helper. A failure is logged, passed to
 * NotificationHandler and returned as false.
 */
package com.syratec.emailproxy.messagehandlers;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.notifications.NotificationHandler;

import jakarta.mail.Message;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class POP3MessageHandler extends JMMessageHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(POP3MessageHandler.class);

	public POP3MessageHandler(MailAccount account) {
		super(account);
	}

	@Override
	public boolean connect() {
		try {
			LOGGER.debug("Connecting to account...");
			Properties properties = newCommonMailProperties("pop3");
			properties.setProperty("mail.pop3.port", String.valueOf(account.getPort()));
			properties.setProperty("mail.pop3.filecache.enable", String.valueOf(getStartupProperties().isPOP3FileCachingEnabled()));
			session = getSession(properties);
			store = session.getStore("pop3");
			connectUsingBasicAuthentication(store);
			LOGGER.debug("Connected to account");
			return true;
		} catch (Exception e) {
			LOGGER.warn("Failed to connect to account. Check that account settings are correct and connection succeeded upon next retry. {}", account.getConfigDescription(), e);
			NotificationHandler handler = new NotificationHandler();
			handler.handleNotifications(e, account);
		}
		return false;
	}

	/**
	 * POP3 gives no server folders to archive into, so the processed and unprocessed saves that
	 * processMessages requests leave the mailbox unchanged; markForDeletion still runs after them.
	 */
	@Override
	public void saveToProcessedFolder(String externalID) {
		//	Do nothing		
	}

	@Override
	public void saveToUnprocessedFolder(String externalID) {
		//	Do nothing		
	}
	
	@Override
	public void saveToUnprocessedFolder(Message message) {
		//	Do nothing		
	}
}
