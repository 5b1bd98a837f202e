/*
 * Builds a message handler for an account, and each MailAccountType constant supplies one.
 */
package com.syratec.emailproxy;

import com.syratec.emailproxy.messagehandlers.MessageHandler;

interface MessageHandlerFactory {
    MessageHandler getMessageHandler(MailAccount account);
}
