/*
 * Exposes HTTP endpoints under /inbound-email that other services call to create email
 * interactions, check backend connectivity, view profile health, stop metrics and read or change
 * configuration. Most handlers resolve a MailAccount from the Messaging manager by a TenantProfile
 * built from the path ids, then delegate to the manager or the config service. Interaction
 * creation runs a fixed order: build the message, fill in missing ids, attach logging context,
 * save, then dispatch, with the context cleared on every exit. The status page builds an HTML
 * string by hand and escapes every account value placed in its tables.
 */
package com.syratec.emailproxy.controller;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.Messaging;
import com.syratec.emailproxy.TenantProfile;
import com.syratec.emailproxy.WebEmailData;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.handler.IConfigService;
import com.syratec.emailproxy.logging.LoggingContext;
import com.syratec.emailproxy.metrics.MetricMonitorRegistry;
import com.syratec.emailproxy.model.ConnectionInfo;
import com.syratec.emailproxy.model.StartupPropertyRequest;
import com.syratec.emailproxy.util.MessageUtils;
import com.syratec.foundation.rmq.RabbitMqService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.HtmlUtils;

/**
 * EmailProxySvcController is rest controller for integration with other services.
 *
 */
@RestController
@RequestMapping("/inbound-email")
public class EmailProxySvcController {
    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EmailProxySvcController.class);
    /**
     * DB access service.
     */
    IDBAccessService dbSvc;
    /**
     * Messaging.
     */
    Messaging messagingMgr;

    /**
     * Config Service.
     */
    @Autowired
    IConfigService configService;

    /**
     * Metrics Registry.
     */
    @Autowired
    MetricMonitorRegistry metricMonitorRegistry;

    /**
     * Instantiates a new EmailProxySvcController.
     * @param dbSvc the db access service
     * @param messagingMgr the email messaging service
     * @param configService the config service
     */
    public EmailProxySvcController(IDBAccessService dbSvc, Messaging messagingMgr, IConfigService configService) {
        this.dbSvc = dbSvc;
        this.messagingMgr = messagingMgr;
        this.configService = configService;
    }

    /**
     * Rest API endpoint to creating email message from web.
     * @param tenantId the tenant id
     * @param profileId the profile id
     * @param emailData the email data
     * @return the interaction id of the created email message
     */
    @PostMapping("/v1/tenants/{tenant-id}/profiles/{profile-id}")
    @ResponseStatus(HttpStatus.CREATED)
    public String createInteraction(@PathVariable("tenant-id") Long tenantId,
                                    @PathVariable("profile-id") Long profileId,
                                    @RequestBody WebEmailData emailData) {
        // The tenant and profile ids from the path overwrite any values in the request body before
        // the data is used to build the message.
        emailData.setTenantId(tenantId);
        emailData.setProfileId(profileId);

        try {
            // TenantProfile takes the profile id first and the tenant id second, so the argument
            // order here is reversed relative to the method parameters.
            MailAccount mailAccount = messagingMgr.getAccountForProfile(new TenantProfile(profileId, tenantId));

            //If the account is null, the tenant may have been GR'd.
            if (mailAccount == null) {
                LOGGER.debug("Tenant[{}] may have been GR'd (try again on BDC)", tenantId);
                // A missing account yields 400; this ResponseStatusException passes unchanged
                // through the first catch below instead of becoming a 500.
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
            }

            EmailMessage emailMsg = messagingMgr.createEmailMsg(mailAccount, emailData);
            // Tags the message as created through this API rather than read from a mailbox.
            emailMsg.setMsgSource("EMAIL_API");

            if(emailMsg.getInteractionId() == null) {
                // A new interaction id is generated only when createEmailMsg left it null, so a
                // caller-supplied or already-assigned id is kept.
                emailMsg.setInteractionId(MessageUtils.newItemId());
            }

            if(emailMsg.getExternalId() == null) {
                // When there is no external id, the message id falls back to the interaction id,
                // which by this point is never null because of the step above.
                emailMsg.setMessageId(emailMsg.getInteractionId());
            }

            // Injected only after the ids are final so log lines from saving and dispatch carry
            // the finished interaction id.
            LoggingContext.injectInteractionContext(emailMsg);

            // The message is saved to the SCC database first and dispatched only if that save
            // reports success; a false result becomes a 500 with a fixed message.
            boolean allOK = messagingMgr.prepareCustFieldAndSave2SccDB(mailAccount,
                    emailMsg, emailData);
            if (allOK) {
            messagingMgr.dispatch(mailAccount, emailMsg, emailData);
            }
            else {
                throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR,
                        "Failed while processing new email interaction");
            }

            return emailMsg.getInteractionId();
        } catch (ResponseStatusException e) {
            // ResponseStatusException is caught ahead of the general handler so the 400 and 500
            // raised above keep their own status and message instead of being wrapped again.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Failed while processing new email interaction", e);

            // Any other failure is logged with its stack trace and reported as a 500 whose reason
            // is the exception's message.
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
        finally {
            // Runs on success and on every exception path, so later work on the same thread does
            // not inherit this interaction's logging context.
            LoggingContext.clearAllContext();
        }
    }

    /**
     *  Tests SCC DB connection, VCC DB connection and RMQ connection.
     *  @param request the http request
     *  @return the status of the connections
     */
    @GetMapping("/test")
    public ConnectionInfo test(HttpServletRequest request) {
        ConnectionInfo connInfo = new ConnectionInfo();

        // Each check starts as PASSED and is overwritten only when its probe fails, and the three
        // probes are independent, so one failure does not skip the others.
        connInfo.setSccDBInfo("PASSED");
        // Opens a read connection to the SCC main database for the unknown-tenant placeholder and
        // runs a trivial query; try-with-resources closes the DAO even if the query throws.
        try(F9JdbcDao f9JdbcDao = dbSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
            f9JdbcDao.queryForObject("select 1 as count", (rs, rowNum) -> rs.getLong("count"));
        } catch (Exception e) {
            LOGGER.error("SCC connection failed", e);
            connInfo.setSccDBInfo("FAILED" + e.getMessage());
        }
        connInfo.setVccDBInfo("PASSED");
        // Same probe against the VCC main database, which is requested without a connection type.
        try(F9JdbcDao f9JdbcDao = dbSvc.getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {
            f9JdbcDao.queryForObject("select 1 as count", (rs, rowNum) -> rs.getLong("count"));
        } catch (Exception e) {
            LOGGER.error("VCC connection failed", e);
            connInfo.setVccDBInfo("FAILED" + e.getMessage());
        }
        connInfo.setRmqConnInfo("PASSED");
        try {
            // A false result records a bare FAILED, while a thrown exception records FAILED
            // followed by its message.
            if(!RabbitMqService.testConnection()) {
                connInfo.setRmqConnInfo("FAILED");
            }
        }
        catch (Exception e) {
            LOGGER.error("RMQ connection failed", e);
            connInfo.setRmqConnInfo("FAILED: " + e.getMessage());
        }
        return connInfo;
    }

    /**
     * The status endpoint reports the counts of active tenants and profiles,
     *  and lists profiles with connection errors or incomplete configuration.
     *
     * @return String of information about the status
     */
    @GetMapping("/status")
    public String profileStatus() {
        // All counts and lists are fetched once so the log lines and the HTML report show the same
        // values.
        int countEC = messagingMgr.getEmailConsoleCount();
        int countEP = messagingMgr.getEmailProxyCount();
        int countEW = messagingMgr.getEngagementWorkflowCount();
        int countTenants = messagingMgr.getTenantCount();

        List<MailAccount> connectionErrorProfiles = messagingMgr.getConnectionErrorProfiles();
        List<MailAccount> incompleteConfig = messagingMgr.getIncompletelyConfiguredProfiles();

        LOGGER.info("Number of active tenants assigned to server: {}", countTenants);
        LOGGER.info("Number of active tenant profiles for EmailConsole: {}", countEC);
        LOGGER.info("Number of active tenant profiles for EmailProxy: {}", countEP);
        LOGGER.info("Number of active tenant profiles for Engagement Workflow: {}", countEW);
        LOGGER.info("Number of active tenant profiles having connection errors: {}",
                connectionErrorProfiles.size());
        LOGGER.info("Number of enabled tenant profiles that are incompletely configured {}",
                incompleteConfig.size());

        StringBuilder sb = new StringBuilder();
        sb.append("Number of active tenants assigned to server: <b>")
                .append(countTenants).append("</b>");
        sb.append("<p>Number of active tenant profiles for Email Console: <b>")
                .append(countEC).append("</b>");
        sb.append("<p>Number of active tenant profiles for Email Proxy: <b>")
                .append(countEP).append("</b>");
        sb.append("<p>Number of active tenant profiles for Engagement Workflow: <b>")
                .append(countEW).append("</b>");
        sb.append("<p>Number of active tenant profiles that are having connection errors: <b>")
                .append(connectionErrorProfiles.size()).append("</b>");
        // The table header is emitted only for a non-empty list, matching the closing tag below,
        // so an empty list produces just the count line.
        if(!connectionErrorProfiles.isEmpty()) {
            sb.append("<table border=1><tr>" +
                    "<th><b>Domain ID</th>" +
                    "<th><b>Tenant ID</th>" +
                    "<th><b>Profile ID</th>" +
                    "<th><b>Profile Name</th>" +
                    "<th><b>Host</th>" +
                    "<th><b>Username</th>" +
                    "</tr>");
        }
        for(MailAccount account: connectionErrorProfiles) {
            // Each row has six cells in the header's column order; every value goes through
            // htmlText so markup in names, hosts or usernames is shown as text.
            sb.append("<tr>")
                    .append("<td>").append(htmlText(account.getDomainId()))
                    .append("<td>").append(htmlText(account.getTenantId()))
                    .append("<td>").append(htmlText(account.getProfileId()))
                    .append("<td>").append(htmlText(account.getProfileName()))
                    .append("<td>").append(htmlText(account.getHost()))
                    .append("<td>").append(htmlText(account.getUsername()))
                    .append("</tr>");
        }
        // Closes the table opened above under the identical condition.
        if(!connectionErrorProfiles.isEmpty()) {
            sb.append("</table>");
        }
        sb.append("<p>Number of enabled tenant profiles that are incompletely configured: <b>")
                .append(incompleteConfig.size()).append("</b>");
        // Same table layout as the connection-error section, applied to profiles that are enabled
        // but incompletely configured.
        if(!incompleteConfig.isEmpty()) {
            sb.append("<table border=1><tr>" +
                    "<th><b>Domain ID</th>" +
                    "<th><b>Tenant ID</th>" +
                    "<th><b>Profile ID</th>" +
                    "<th><b>Profile Name</th>" +
                    "<th><b>Host</th>" +
                    "<th><b>Username</th>" +
                    "</tr>");
        }
        for(MailAccount account: incompleteConfig) {
            sb.append("<tr>")
                    .append("<td>").append(htmlText(account.getDomainId()))
                    .append("<td>").append(htmlText(account.getTenantId()))
                    .append("<td>").append(htmlText(account.getProfileId()))
                    .append("<td>").append(htmlText(account.getProfileName()))
                    .append("<td>").append(htmlText(account.getHost()))
                    .append("<td>").append(htmlText(account.getUsername()))
                    .append("</tr>");
        }
        if(!incompleteConfig.isEmpty()) {
            sb.append("</table>");
        }

        return sb.toString();
    }

    private static String htmlText(Object value) {
        // String.valueOf turns a null field into the text null and numbers into their digits
        // before escaping; for example a profile name a<b is rendered as a&lt;b.
        return HtmlUtils.htmlEscape(String.valueOf(value));
    }

    /**
     * Closes the metrics registry.
     * @param request the http request
     */
    @PutMapping("/unregister")
    public void closeMetrics(HttpServletRequest request) {
        // Delegates entirely to the registry; the request parameter is not used.
        metricMonitorRegistry.closeMetrics();
    }

    /**
     * Stops the campaign metrics.
     * @param request the http request
     */
    @PutMapping("/unregister/campaign")
    public void stopCampaignMetrics(HttpServletRequest request) {
        // Stops only the campaign metrics, leaving the rest of the registry to the unregister
        // endpoint above.
        metricMonitorRegistry.stopCampaignMetrics();
    }

    /**
     * Logs a status check for the given tenant profile and always returns true.
     *
     */
    @PostMapping("/tenants/{tenantId}/profiles/{profileId}/status")
    @ResponseStatus(HttpStatus.OK)
    public boolean profileStatus(@PathVariable long tenantId, @PathVariable String profileId) {
        // The handler only logs the ids and returns true whatever they are; profileId is bound as
        // a String here, unlike the numeric ids of the other endpoints.
        LOGGER.debug("Checking status for tenantId[{}], profileId[{}]...", tenantId, profileId);
        return true;
    }

    @GetMapping("/v1/startup-properties")
    public String getStartupProperties() {
        // The config service supplies the text returned to the caller unchanged.
        return configService.getStartupProperties();
    }

    @PostMapping("/v1/startup-properties")
    @ResponseStatus(HttpStatus.OK)
    public boolean updateStartupProperties(@RequestBody StartupPropertyRequest startupPropertyRequest) {
        // The boolean result of the config service is returned to the caller as the response body.
        return configService.updateStartupProperties(startupPropertyRequest);
    }

    @GetMapping("/v1/tenants/{tenantId}/profiles/{profileId}/mailaccount-config")
    public String getMailAccountConfig(@PathVariable long tenantId, @PathVariable long profileId) {
        // The account is looked up with the profile id first, as TenantProfile expects, and passed
        // to the config service as found.
        MailAccount mailAccount = messagingMgr.getAccountForProfile(new TenantProfile(profileId,
                tenantId));
        return configService.getMailAccount(mailAccount);
    }

    @PostMapping("/v1/tenants/{tenantId}/profiles/{profileId}/mailaccount-config")
    @ResponseStatus(HttpStatus.OK)
    public boolean updateMailAccountConfig(@PathVariable long tenantId, @PathVariable long profileId,
                                                      @RequestBody MailAccount mailAccountObj) {
        MailAccount mailAccount = messagingMgr.getAccountForProfile(new TenantProfile(profileId,
                tenantId));
        // An unknown tenant and profile pair is rejected with 400 before anything is changed.
        if (mailAccount == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
        }
        // Only the batch-size override flag and the maximum batch size are copied from the body
        // onto the live account; every other field in the body is ignored.
        mailAccount.setOverrideBatchSizeEnabled(mailAccountObj.getOverrideBatchSizeEnabled());
        mailAccount.setMaxMessageBatchSize(mailAccountObj.getMaxMessageBatchSize());
        // The modified live account, not the request body, is what the config service persists.
        return configService.updateMailAccount(mailAccount);
    }
}
