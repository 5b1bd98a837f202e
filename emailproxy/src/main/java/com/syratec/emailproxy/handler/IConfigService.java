/*
 * Declares configuration operations: updating and rendering startup properties, and updating or
 * reading a mail account's configuration as text.
 */
package com.syratec.emailproxy.handler;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.model.StartupPropertyRequest;

public interface IConfigService {
    
    public boolean updateStartupProperties(StartupPropertyRequest startupPropertyRequest);
    public String getStartupProperties();
    public boolean updateMailAccount(MailAccount mailAccount);
    public String getMailAccount(MailAccount mailAccount);

}
