/*
 * Maps each kind of mail account to its stored integer code, an enabled flag and a factory that
 * builds the message handler for an account of that kind. Callers turn a stored code into a
 * constant with byDbValue, then call getMessageHandler, which passes the call to that constant's
 * factory. The secure IMAP, secure POP3 and MS_EXCHANGE factories hand in services looked up
 * statically from the application context. allEnabled gives the codes of the enabled kinds as one
 * comma-separated string.
 */
package com.syratec.emailproxy;

import com.syratec.emailproxy.messagehandlers.IDSMessageHandler;
import com.syratec.emailproxy.messagehandlers.IMAPMessageHandler;
import com.syratec.emailproxy.messagehandlers.IMAPSecureMessageHandler;
import com.syratec.emailproxy.messagehandlers.MessageHandler;
import com.syratec.emailproxy.messagehandlers.OldExchangeMessageHandler;
import com.syratec.emailproxy.messagehandlers.POP3MessageHandler;
import com.syratec.emailproxy.messagehandlers.POP3SecureMessageHandler;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.support.TokenServiceWrapperFactory;
import com.google.api.client.util.Joiner;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum MailAccountType {
    /**
     * The four disabled kinds (UNKNOWN, WEB_FORM, EXTERNAL_EMAIL, RIGHTNOW_EMAIL) all have
     * factories that return null, so callers must handle a missing handler for them.
     */
    UNKNOWN(-1, false, new MessageHandlerFactory() {
        @Override
        public MessageHandler getMessageHandler(MailAccount account) {
            return null;
        }
    }), IMAP(1, true, new MessageHandlerFactory() {
        @Override
        public MessageHandler getMessageHandler(MailAccount account) {
            return new IMAPMessageHandler(account);
        }
    }), POP3(2, true, new MessageHandlerFactory() {
        @Override
        public MessageHandler getMessageHandler(MailAccount account) {
            return new POP3MessageHandler(account);
        }
    }), IMAP_SECURE(3, true, new MessageHandlerFactory() {
        @Override
        public MessageHandler getMessageHandler(MailAccount account) {
            // tokenManager is read when this factory is called, not when the constant is built.
            // Enum constants are constructed before the static fields below are initialised, so
            // reading it during construction would see null.
            return new IMAPSecureMessageHandler(account, tokenManager);
        }
    }), POP3_SECURE(4, true, new MessageHandlerFactory() {
        @Override
        public MessageHandler getMessageHandler(MailAccount account) {
            return new POP3SecureMessageHandler(account, tokenManager);
        }
    }), OLD_EXCHANGE(5, true, new MessageHandlerFactory() {
        @Override
        public MessageHandler getMessageHandler(MailAccount account) {
            return new OldExchangeMessageHandler(account);
        }
    }), WEB_FORM(6, false, new MessageHandlerFactory() {
        @Override
        public MessageHandler getMessageHandler(MailAccount account) {
            return null;
        }
    }), EXTERNAL_EMAIL(7, false, new MessageHandlerFactory() {
        @Override
        public MessageHandler getMessageHandler(MailAccount account) {
            return null;
        }
    }), MS_EXCHANGE(8, true, new MessageHandlerFactory() {
        @Override
        public MessageHandler getMessageHandler(MailAccount account) {
            return new IDSMessageHandler(account, tokenServiceWrapperFactory);
        }
    }), RIGHTNOW_EMAIL(20, false, new MessageHandlerFactory() {
        @Override
        public MessageHandler getMessageHandler(MailAccount account) {
            return null;
        }
    });

    private static final Logger LOGGER = LoggerFactory.getLogger(MailAccountType.class);
    private static StartupProperties startupProperties = SccAppContextUtil.getService(StartupProperties.class);

    /**
     * These lookups run once, during class initialisation, after every constant has been
     * constructed.
     */
    private static TokenServiceWrapperFactory tokenServiceWrapperFactory =
            SccAppContextUtil.getService(TokenServiceWrapperFactory.class);

    private static TokenManager tokenManager = SccAppContextUtil.getService(TokenManager.class);

    private final MessageHandlerFactory factory;
    private final boolean isEnabled;
    /**
     * Integer code stored for the type, which byDbValue maps back to a constant. The codes are not
     * contiguous, since RIGHTNOW_EMAIL uses 20.
     */
    private final int dbValue;

    private MailAccountType(int dbValue, boolean isEnabled, MessageHandlerFactory factory) {
        this.dbValue = dbValue;
        this.isEnabled = isEnabled;
        this.factory = factory;
    }

    /**
     * Asks the factory on every call, so each non-null result is a newly built handler. The result
     * is null for kinds whose factory builds none.
     */
    MessageHandler getMessageHandler(MailAccount account) {
        return factory.getMessageHandler(account);
    }


    public int getDbValue() {
        return dbValue;
    }

    public boolean enabled() {
        return this.isEnabled;
    }

    /**
     * Joins the codes of the enabled kinds in declaration order, so the current constants give
     * "1,2,3,4,5,8".
     */
    public static String allEnabled() {
        List<String> result = new LinkedList<String>();
        for (MailAccountType mailAccountType : MailAccountType.values()) {
            if (mailAccountType.enabled()) {
                result.add(String.valueOf(mailAccountType.getDbValue()));
            }
        }
        return Joiner.on(',').join(result);
    }

    /**
     * Scans every constant in turn. An unmatched code is logged and mapped to UNKNOWN rather than
     * null: 9 gives UNKNOWN with a warning, while -1 matches UNKNOWN directly with no warning.
     */
    public static MailAccountType byDbValue(int dbValue) {
        for (MailAccountType mailAccountType : MailAccountType.values()) {
            if (dbValue == mailAccountType.dbValue)
                return mailAccountType;
        }
        LOGGER.warn("MailAccountType not found.  dbValue={}", dbValue);
        return UNKNOWN;
    }

}
