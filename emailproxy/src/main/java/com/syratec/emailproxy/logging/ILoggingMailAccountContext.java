/*
 * Exposes a mail account's type and last processed time for logging.
 */
package com.syratec.emailproxy.logging;

import com.syratec.emailproxy.MailAccountType;

public interface ILoggingMailAccountContext {
    MailAccountType getAccountType();
    Long getLastProcessedTime();
}
