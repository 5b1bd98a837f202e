/*
 * Serves configuration requests for the email proxy by applying a StartupPropertyRequest onto the
 * shared StartupProperties object and rendering those properties, or one mail account's batch
 * settings, as an HTML table string. Startup properties are fetched from the application context
 * on first use and then cached in a field, so later reads and updates act on that same instance.
 * Mail account reads and writes go to the injected ConfigService, and this class only formats the
 * lookup result.
 */
package com.syratec.emailproxy.handler.impl;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.StartupProperties;
import com.syratec.emailproxy.handler.IConfigService;
import com.syratec.emailproxy.model.StartupPropertyRequest;
import com.syratec.emailproxy.service.ConfigService;
import com.syratec.foundation.SccAppContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ConfigServiceImpl implements IConfigService {
    

    /**
     * Resolved lazily by whichever of the two startup-property methods runs first, and stays null
     * until then.
     */
    private StartupProperties startupProperties;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigServiceImpl.class);
    /**
     * Injected through the constructor, and handles all mail account lookups and updates.
     */
    protected final ConfigService configSvc;
    
    /**
     * SLF4J pattern that takes three arguments in order: property name, current value, requested
     * value.
     */
    private static final String LOGSTR = "Updating startup properties for {} old value {} new value {}";
    /**
     * Tag fragments shared by both table builders, where each row is built as TR, TD, name, TD,
     * value, TRCLOSE.
     */
    private static final String TR = "<tr>";
    private static final String TRCLOSE = "</tr>";
    private static final String TD = "<td>";
    /**
     * Used both as the debug log label and as the table row label for the batch size.
     */
    private static final String MAXBATCHSIZE = "maxMessageBatchSize";

    
    public ConfigServiceImpl(ConfigService configSvc){
        this.configSvc = configSvc;
    }

    /**
     * Copies each of the five tunables from the request onto the shared properties when it differs
     * from the current value, and logs the old and new values at debug level. Unchanged values are
     * neither set nor logged, and the method returns true whenever it completes.
     */
    @Override
    public boolean updateStartupProperties(StartupPropertyRequest startupPropertyRequest) {
        
        if(startupProperties == null) {
            startupProperties = SccAppContextUtil.getService(StartupProperties.class);
        }
        LOGGER.info("Post startup Properties rest call");
        
        // Example: with a current orphanAge of 30 and a requested 45, this logs "Updating startup
        // properties for orphanAge old value 30 new value 45" and then sets 45, while a request of
        // 30 does nothing.
        if(startupPropertyRequest.getOrphanAge() != startupProperties.getOrphanAge()) {
            LOGGER.debug(LOGSTR, "orphanAge", startupProperties.getOrphanAge(), startupPropertyRequest.getOrphanAge());
            startupProperties.setOrphanAge(startupPropertyRequest.getOrphanAge());
        }
        if(startupPropertyRequest.getMaxOrphanIntrxCount() != startupProperties.getMaxOrphanIntrxCount()) {
            LOGGER.debug(LOGSTR, "maxOrphanIntrxCount", startupProperties.getMaxOrphanIntrxCount(), startupPropertyRequest.getMaxOrphanIntrxCount());
            startupProperties.setMaxOrphanIntrxCount(startupPropertyRequest.getMaxOrphanIntrxCount());
        }
        if(startupPropertyRequest.getTimeSinceFail() != startupProperties.getTimeSinceFail()) {
            LOGGER.debug(LOGSTR, "timeSinceFail", startupProperties.getTimeSinceFail(), startupPropertyRequest.getTimeSinceFail());
            startupProperties.setTimeSinceFail(startupPropertyRequest.getTimeSinceFail());
        }
        if(startupPropertyRequest.getLimitForFailedEmail() != startupProperties.getLimitForFailedEmail()) {
            LOGGER.debug(LOGSTR, "limitForFailedEmail", startupProperties.getLimitForFailedEmail(), startupPropertyRequest.getLimitForFailedEmail());
            startupProperties.setLimitForFailedEmail(startupPropertyRequest.getLimitForFailedEmail());
        }
        if(startupPropertyRequest.getMaxMessageBatchSize() != startupProperties.getMaxMessageBatchSize()) {
            LOGGER.debug(LOGSTR, MAXBATCHSIZE, startupProperties.getMaxMessageBatchSize(), startupPropertyRequest.getMaxMessageBatchSize());
            startupProperties.setMaxMessageBatchSize(startupPropertyRequest.getMaxMessageBatchSize());
        }
        
        return true;
        
    }

    /**
     * Renders the current startup properties as an HTML table with a header row and one row per
     * property, in the same order the update method checks them.
     */
    @Override
    public String getStartupProperties() {
        
        // Same lazy lookup as the update path, so this call may be the one that first fills the
        // cached field.
        if(startupProperties == null) {
            startupProperties = SccAppContextUtil.getService(StartupProperties.class);
        }

        LOGGER.info("Get startup Properties rest call");
        StringBuilder sb = new StringBuilder();
        sb.append("<table border=1>").append(TR).append("<th><b>Property Name</th><th><b>Value</th>").append(TRCLOSE);
        sb.append(TR).append(TD).append("orphanAge").append(TD).append(startupProperties.getOrphanAge()).append(TRCLOSE);
        sb.append(TR).append(TD).append("maxOrphanIntrxCount").append(TD).append(startupProperties.getMaxOrphanIntrxCount()).append(TRCLOSE);
        sb.append(TR).append(TD).append("timeSinceFail").append(TD).append(startupProperties.getTimeSinceFail()).append(TRCLOSE);
        sb.append(TR).append(TD).append("limitForFailedEmail").append(TD).append(startupProperties.getLimitForFailedEmail()).append(TRCLOSE);
        sb.append(TR).append(TD).append(MAXBATCHSIZE).append(TD).append(startupProperties.getMaxMessageBatchSize()).append(TRCLOSE);
        sb.append("</table>");
        return sb.toString();

    }

    /**
     * Delegates entirely, so the boolean result comes from ConfigService.
     */
    @Override
    public boolean updateMailAccount(MailAccount mailAccount) {
        return configSvc.updateMailAccountConfig(mailAccount);
    }

    /**
     * Looks up the stored configuration that matches the given account and renders its batch
     * override flag and batch size as a two-row HTML table under a header.
     */
    @Override
    public String getMailAccount(MailAccount mailAccount){

        StringBuilder sb = new StringBuilder();

        MailAccount mailAccountResult = configSvc.getMailAccountConfig(mailAccount);
        
        // When no configuration is found the builder stays empty, so the caller receives an empty
        // string rather than null.
        if (mailAccountResult != null) {
            sb.append("<table border=1>").append(TR).append("<th><b>Configuration Name</th><th><b>Value</th>").append(TRCLOSE);
            sb.append(TR).append(TD).append("overrideBatchSizeEnabled").append(TD).append(mailAccountResult.getOverrideBatchSizeEnabled()).append(TRCLOSE);
            sb.append(TR).append(TD).append(MAXBATCHSIZE).append(TD).append(mailAccountResult.getMaxMessageBatchSize()).append(TRCLOSE);
            sb.append("</table>");
        }
        
        return sb.toString();

    }
    

    
}
