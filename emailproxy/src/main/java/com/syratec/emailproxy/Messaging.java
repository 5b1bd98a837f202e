/*
 * Keeps a live registry of mail accounts keyed by tenant profile, schedules one worker task per
 * active account on a shared scheduled pool, and turns web-form messages from per-tenant queues
 * into stored and dispatched email messages. Configuration refreshes go through
 * addNewTenantProfiles and updateExistingTenantProfiles, which adjust the registry, queue
 * subscriptions and scheduled tasks together. Each incoming message is matched to a registered
 * account, built into an EmailMessage, and saved with its custom fields and thread. It is then
 * dispatched either to the Interaction Service with a queue fallback or straight to the queue. The
 * registry and the map of scheduled futures are the shared state these paths read and change.
 */
package com.syratec.emailproxy;

import com.syratec.email.util.Utilities;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.dispatchers.DispatcherService;
import com.syratec.emailproxy.dispatchers.ServiceType;
import com.syratec.emailproxy.email.svc.GenericInboundEmailClientHandler;
import com.syratec.emailproxy.exception.DispatchException;
import com.syratec.emailproxy.logging.LoggingContext;
import com.syratec.emailproxy.messagehandlers.EmailConsoleConsumerListener;
import com.syratec.emailproxy.metrics.MetricMonitorRegistry;
import com.syratec.emailproxy.model.ACInteractionMessage;
import com.syratec.emailproxy.service.DataService;
import com.syratec.emailproxy.service.EmailService;
import com.syratec.emailproxy.util.MessageUtils;
import com.syratec.foundation.rmq.RabbitMqService;
import com.syratec.foundation.serializer.SerializerUtil;
import com.syratec.text.common.MessageType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Messaging {
    private static final Logger LOGGER = LoggerFactory.getLogger(Messaging.class);
    /**
     * Prefix of the per-tenant exchange used by sendMessage; the tenant id is appended directly
     * with no separator.
     */
    private static final String AGENT_MESSAGES = "five9.AgentRequests.";
    /**
     * Prefix of the per-tenant queue subscribed with an EmailConsoleConsumerListener; the tenant
     * id is appended, so one queue serves all profiles of a tenant.
     */
    private static final String EMAILCONSOLE_MESSAGES = "five9.EmailServerRequests_";

    // Profiles/configuration
    private final Map<TenantProfile, MailAccount> mapTenantProfiles = new ConcurrentHashMap<>();

    // Thread handling
    private final Map<TenantProfile, Future<?>> futures = new ConcurrentHashMap<>();

    /**
     * All three delays are in seconds, because addTenantProfileToThreadPool schedules with
     * TimeUnit.SECONDS; the mail-check delay applies only when this flag is on and the value is
     * above zero.
     */
    private boolean emailProxyDelayBetweenMailCheckEnabled;
    private int emailProxyDelayBetweenMailCheck;
    private int emailProxyDelayBetweenConfigCheck;

    /**
     * Shared pool that runs every MailAccountWorker; its size comes from the startup properties.
     */
    private ScheduledThreadPoolExecutor executor;

    private final MetricMonitorRegistry metricMonitorRegistry;

    final DataService dataSvc;
    final EmailService emailSvc;
    final StartupProperties startupProperties;
    final GenericInboundEmailClientHandler client;

    /**
     * Reads the delay settings once, at construction, and builds the worker pool before any
     * profile is registered.
     */
    public Messaging(StartupProperties startupProperties,
            DataService dataSvc, EmailService emailSvc,
            MetricMonitorRegistry metricMonitorRegistry,
            GenericInboundEmailClientHandler client) {
        this.dataSvc = dataSvc;
        this.emailSvc = emailSvc;
        this.startupProperties = startupProperties;
        this.metricMonitorRegistry = metricMonitorRegistry;
        this.client = client;

        this.emailProxyDelayBetweenConfigCheck = startupProperties.getDelayBetweenConfigChecks();
        this.emailProxyDelayBetweenMailCheck = startupProperties.getEmailProxyDelayBetweenMailCheck();
        this.emailProxyDelayBetweenMailCheckEnabled = startupProperties.isEmailProxyDelayBetweenMailCheckEnabled();

        int poolSize = startupProperties.getPoolSize();
        LOGGER.debug("Starting thread pool [{}] for procssing external email servers", poolSize);
        // The cast holds because Executors.newScheduledThreadPool returns a
        // ScheduledThreadPoolExecutor, and the concrete type is needed for
        // setRemoveOnCancelPolicy.
        this.executor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(poolSize);
        // Cancelled tasks leave the work queue at once instead of waiting out their delay, so
        // cancelled profiles do not pile up there.
        this.executor.setRemoveOnCancelPolicy(true);
    }

    @PostConstruct
    public void initialize() {
        // Runs after construction so the metrics registry is handed the pool that already exists.
        metricMonitorRegistry.initMetrics(executor);
    }

    /**
     * Returns null for an unknown profile and leaves the logging context untouched; on a hit it
     * tags the logging context with the account's tenant, profile and mail account details.
     */
    public MailAccount getAccountForProfile(TenantProfile tenantProfile) {
        MailAccount account = mapTenantProfiles.get(tenantProfile);
        if (account != null) {
            LoggingContext.injectTenantContext(account);
            LoggingContext.injectProfileEwContext(account);
            LoggingContext.injectMailAccountContext(account);
        }
        return account;
    }

    /**
     * Counts distinct tenant ids across all registered profiles; for example, three profiles
     * belonging to tenants 7, 7 and 9 give 2.
     */
    public int getTenantCount() {
        Set<Long> tenants = new HashSet<>();
        for (Map.Entry<TenantProfile, MailAccount> entry : mapTenantProfiles.entrySet()) {
            TenantProfile tenantProfile = entry.getKey();
            if (!tenants.contains(tenantProfile.getTenantId())) {
                tenants.add(tenantProfile.getTenantId());
            }
        }

        return tenants.size();
    }

    /**
     * Counts every registered profile, whatever its enabled or configured state.
     */
    public int getEmailConsoleCount() {
        return mapTenantProfiles.size();
    }

    /**
     * Builds a new list on each call from the accounts currently marked as having a failed
     * connection.
     */
    public List<MailAccount> getConnectionErrorProfiles() {
        List<MailAccount> connectionErrorProfiles = new ArrayList<>();
        for (Map.Entry<TenantProfile, MailAccount> entry : mapTenantProfiles.entrySet()) {
            MailAccount account = entry.getValue();
            if (account.hasConnectionFailed()) {
                connectionErrorProfiles.add(account);
            }
        }

        return connectionErrorProfiles;
    }

    /**
     * Accounts switched on for the proxy but lacking a configured account type;
     * addTenantProfileToThreadPool never schedules these.
     */
    public List<MailAccount> getIncompletelyConfiguredProfiles() {
        List<MailAccount> incompleteConfig = new ArrayList<>();
        for (Map.Entry<TenantProfile, MailAccount> entry : mapTenantProfiles.entrySet()) {
            MailAccount account = entry.getValue();
            if (account.isEnabledForEmailProxy() && !account.isAccountTypeConfigured()) {
                incompleteConfig.add(account);
            }
        }

        return incompleteConfig;
    }

    /**
     * Counts exactly the accounts addTenantProfileToThreadPool will schedule: enabled for the
     * proxy and with an account type configured.
     */
    public int getEmailProxyCount() {
        int count = 0;
        for (Map.Entry<TenantProfile, MailAccount> entry : mapTenantProfiles.entrySet()) {
            MailAccount account = entry.getValue();
            if (account.isEnabledForEmailProxy() && account.isAccountTypeConfigured()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts accounts with isEnabledForEW4Email and a configured type, regardless of the proxy
     * flag.
     */
    public int getEngagementWorkflowCount() {
        int count = 0;
        for (Map.Entry<TenantProfile, MailAccount> entry : mapTenantProfiles.entrySet()) {
            MailAccount account = entry.getValue();
            if (account.isEnabledForEW4Email() && account.isAccountTypeConfigured()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Registers only profiles not already known; known ones are left to
     * updateExistingTenantProfiles. Listeners are keyed by queue name, so several new profiles of
     * one tenant, say profiles 1 and 2 of tenant 7, yield a single listener for that tenant's
     * queue. All new queues are subscribed in one call, and none when nothing new arrived.
     */
    public void addNewTenantProfiles(Map<TenantProfile, MailAccount> mapUpdatedTenantProfiles) {
        Map<String, Consumer<JSONObject>> listeners = new ConcurrentHashMap<>();
        for (Map.Entry<TenantProfile, MailAccount> entry : mapUpdatedTenantProfiles.entrySet()) {
            TenantProfile tenantProfile = entry.getKey();
            if (!mapTenantProfiles.containsKey(tenantProfile)) {
                MailAccount account = entry.getValue();
                // The account must be in the registry before scheduling, because
                // addTenantProfileToThreadPool reads it from there.
                mapTenantProfiles.put(tenantProfile, account);
                listeners.put(EMAILCONSOLE_MESSAGES + tenantProfile.getTenantId(), new EmailConsoleConsumerListener(tenantProfile.getTenantId(), this));

                if (!futures.containsKey(tenantProfile)) {
                    // Eager scheduling runs the first check with no delay; a disabled or
                    // unconfigured account gets no task at all.
                    addTenantProfileToThreadPool(tenantProfile, true, false);
                }
            }
        }
        if (!listeners.isEmpty()) {
            RabbitMqService.subscribeMultipleQueues(listeners);
        }
    }

    /**
     * Walks the currently registered profiles, not the update, so profiles that appear only in the
     * update are not added here. Removing entries during the walk is allowed because
     * ConcurrentHashMap iterators are weakly consistent.
     */
    public void updateExistingTenantProfiles(Map<TenantProfile, MailAccount> mapUpdatedTenantProfiles) {
        for (Map.Entry<TenantProfile, MailAccount> entry : mapTenantProfiles.entrySet()) {
            TenantProfile tenantProfile = entry.getKey();
            MailAccount oldAccount = entry.getValue();
            MailAccount newAccount = mapUpdatedTenantProfiles.get(tenantProfile);

            if (newAccount == null) {
                // A profile absent from the update is dropped from the registry.
                mapTenantProfiles.remove(tenantProfile);
                // the queue serves all of the tenant's profiles
                if (mapTenantProfiles.keySet().stream().noneMatch(tp -> tp.getTenantId().equals(tenantProfile.getTenantId()))) {
                    RabbitMqService.unsubscribe(EMAILCONSOLE_MESSAGES + tenantProfile.getTenantId());
                }
            } else {
                // The new account object replaces the old one, so state held only on the old
                // object is lost unless copied, as the connection-failed flag is below.
                mapTenantProfiles.put(tenantProfile, newAccount);
                // If the old account was already active, a task already exists and only the
                // failure flag carries over; otherwise the account may have just become active and
                // gets an eager task if none is pending.
                if (oldAccount.isEnabledForEmailProxy() && oldAccount.isAccountTypeConfigured()) {
                    //Nothing to do
                    newAccount.setConnectionFailed(oldAccount.hasConnectionFailed());
                } else {
                    if (!futures.containsKey(tenantProfile)) {
                        addTenantProfileToThreadPool(tenantProfile, true, false);
                    }
                }
            }
        }
    }

    // Add the tenantProfile to the thread pool and store a reference to the work request
    void addTenantProfileToThreadPool(TenantProfile tenantProfile, boolean bEager, boolean bConnectionFailed) {
        // Re-checks the registry on every call, so a profile that is gone, disabled or
        // unconfigured has its pending future cancelled instead of being rescheduled. A failed
        // connection waits the config-check delay even when eager. Otherwise a non-eager call
        // waits the mail-check delay only if that is enabled and positive, and everything else
        // runs at once. For example, eager=false and failed=false with 30 configured gives 30
        // seconds, while eager=true gives 0.
        try {
            MailAccount account = mapTenantProfiles.get(tenantProfile);

            // the account may have been removed from the thread pool, check that it is still active
            if (account == null || !account.isEnabledForEmailProxy() || !account.isAccountTypeConfigured()) {
                removeTenantProfileFromThreadPool(tenantProfile);
            } else {
                Runnable task = new MailAccountWorker(tenantProfile, this, dataSvc, startupProperties);

                int delay = 0;
                if (bConnectionFailed) {
                    delay = emailProxyDelayBetweenConfigCheck;
                } else if (!bEager && emailProxyDelayBetweenMailCheckEnabled && emailProxyDelayBetweenMailCheck > 0) {
                    delay = emailProxyDelayBetweenMailCheck;
                }

                Future<?> future = executor.schedule(task, delay, TimeUnit.SECONDS);
                // Overwrites any earlier future for the profile, so one task per profile is
                // tracked.
                futures.put(tenantProfile, future);
            }
        } catch (Exception e) {
            // Failures are logged rather than thrown, so callers looping over many profiles carry
            // on with the rest.
            LOGGER.error("Error while adding tenant profile to thread pool: {}", tenantProfile, e);
        }
    }

    // Remove the tenantProfile from the work request
    void removeTenantProfileFromThreadPool(TenantProfile tenantProfileToRemove) {
        // cancel(false) lets a task that is already running finish, while a waiting one never
        // starts and, with the remove-on-cancel policy, leaves the pool queue. An unknown profile
        // is a no-op.
        Future<?> future = futures.get(tenantProfileToRemove);
        if (future != null) {
            future.cancel(false);
            futures.remove(tenantProfileToRemove);
        }
    }

    /**
     * A null message is ignored without touching any metrics.
     */
    public void handleWebEmailMessage(Long tenantId, JSONObject message) {
        if (message == null) {
            return;
        }

        WebEmailData webEmail = null;
        // Zero ids keep a usable metrics key for the catch block when the failure comes before the
        // account lookup.
        long profileId = 0L;
        long domainId = 0L;
        MailAccount account = null;

        try {
            LOGGER.debug("Handling new message from EmailConsole for tenant [{}]", tenantId);

            profileId = MessageUtils.getJSONLongVal(message, "profileId");

            // refer to EmailConsole message format
            boolean useDefaultMailAccount = MessageUtils.getJSONBooleanVal(message, "useDefaultMailAccount");

            //find the account that matches tenant and profile id
            for (Map.Entry<TenantProfile, MailAccount> entry : mapTenantProfiles.entrySet()) {
                // Linear scan of the registry; the first entry matching both tenant and profile id
                // wins.
                TenantProfile tp = entry.getKey();
                if (tp.getTenantId().equals(tenantId) && tp.getProfileId().equals(profileId)) {
                    account = entry.getValue();
                    domainId = account.getDomainId();
                    break;
                }
            }

            // Ignore this message if the account is null.  This indicates the account was either (1) updated
            //  by the Global Router, in which case the BDC endpoint should have sent the message again and
            //  it should show up again here shortly; or (2) recently reconfigured, in which case the BDC
            //  endpoint should send the messages again soon after the configuration completes.
            if (account == null) {
                LOGGER.debug("Account is null for tenant [{}]; may have been GR'd (try again on BDC) or had its configuration changed (try again soon)", tenantId);
                return;
            }

            // The finally block clears this context, so the next message starts without leftover
            // tags.
            LoggingContext.injectTenantContext(account);
            LoggingContext.injectProfileEwContext(account);
            LoggingContext.injectMailAccountContext(account);

            // Create WebEmailData and EmailMessage objects
            webEmail = new WebEmailData(tenantId, profileId, message, useDefaultMailAccount ? account : null);
            // Wrap the external id in Message-ID form
            webEmail.setSocialItemId("<" + webEmail.getSocialItemId() + "@webform.example>");

            // Must follow the Message-ID wrapping above, since createEmailMsg copies the social
            // item id into the message.
            EmailMessage emailMessage = createEmailMsg(account, webEmail);
            emailMessage.setMsgSource("EMAIL_WEB_FORM");
            LoggingContext.injectInteractionContext(emailMessage);

            // Dispatch happens only after the message and its thread are saved; a false return
            // counts the message as unprocessed and skips dispatch. An exception from dispatch
            // skips the processed counter and reaches the catch block, which counts the message as
            // unprocessed.
            if (prepareCustFieldAndSave2SccDB(account, emailMessage, webEmail)) {
                //Dispatch email message
                dispatch(account, emailMessage, webEmail);
                MetricMonitorRegistry.incCampaignProcessedRMQMsgs(new MetricMonitorRegistry.CampaignKey(profileId, domainId));
            } else {
                MetricMonitorRegistry.incCampaignUnprocessedRMQMsgs(new MetricMonitorRegistry.CampaignKey(profileId, domainId));
            }

            LOGGER.debug("Done handling new message from EmailConsole");
        } catch (Exception e) {
            if (webEmail != null) {
                LOGGER.error("Failed while processing message from EmailConsole:  from[{}] itemId[{}] externalId[{}]",
                        webEmail.getFromAddress(), webEmail.getItemId(), webEmail.getSocialItemId(), e);
            } else {
                LOGGER.error("Failed while processing message from EmailConsole", e);
            }
            // Counted once per failed message, with zero ids if the failure came before the
            // account lookup.
            MetricMonitorRegistry.incCampaignUnprocessedRMQMsgs(new MetricMonitorRegistry.CampaignKey(profileId, domainId));
        } finally {
            LoggingContext.clearAllContext();
        }
    }

    /**
     * The header custom field is set first, and the web data merge follows on top of it.
     * Exceptions from the contact and cloud-store calls propagate to the caller; only the thread
     * save is caught here. Returns false when the message save reports failure, which is also
     * counted per campaign, or when the thread save throws.
     */
    public boolean prepareCustFieldAndSave2SccDB(MailAccount account, EmailMessage emailMessage, WebEmailData webEmail) {
        // add omni special fields to custom fields
        addOmniEmailHeadersToCustFields(emailMessage, account, webEmail);
        // merge backAgentname backSkill with customFields
        MessageUtils.mergeCustFieldsWithOmni(emailMessage, webEmail);
        dataSvc.getEmailSvc().handleVccContact(account.getFive9PartitionId(), emailMessage);
        // store the webform data and its body part in the cloud email store
        client.createCloudEmail(emailMessage, account.getDomainId(), account.getReplyEmailAddress());
        client.saveBodyPartToCloud(emailMessage, account.getDomainId().toString());

        // *** save message to database before returning
        if (!dataSvc.getEmailSvc().saveMessage(account, emailMessage)) {
            MetricMonitorRegistry.incCampaignSaveToDBFailures(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()));
            return false;
        }

        try {
            dataSvc.getSocialItemSvc().saveEmailThread(emailMessage);
        } catch(Exception ex) {
            LOGGER.error("Error while saving thead information [{}]", emailMessage.getLogString(), ex);
            return false;
        }
        return true;
    }

    /**
     * Packs the headers into one JSON string. The To header is the account's username, not the
     * address given on the form.
     */
    private void addOmniEmailHeadersToCustFields(EmailMessage emailMessage, MailAccount account, WebEmailData webEmail) {
        Map<String, Object> headerMap = new HashMap<>();    // Api format string map
        JSONObject jsonObject = new JSONObject();

        // prepare the email headers in json format for processing in omni
        jsonObject.put("To", account.getUsername());
        jsonObject.put("From", emailMessage.getFrom());
        jsonObject.put("Subject", emailMessage.getTitle());
        // Creation time is read as epoch milliseconds.
        jsonObject.put("Date", new Date(emailMessage.getCreationTime()));
        jsonObject.put("Message-ID", webEmail.getSocialItemId());

        // Single entry under a fixed marker key, holding the headers serialized as JSON text.
        headerMap.put("__OmniEmailHeaders__", jsonObject.toString());
        emailMessage.setCustomFields(headerMap);
    }

    /**
     * Accounts with isEnabledForEW4Email publish the cloud email and try the Interaction Service
     * first. If that throws, the failure is counted, the worked-by id is updated and the message
     * goes to the queue instead. Other accounts go straight to the queue. The cloud email is
     * marked complete only when the chosen send returns normally; a DispatchException from a queue
     * send skips it and reaches the caller.
     */
    public void dispatch(MailAccount account, EmailMessage emailMessage, WebEmailData webEmail) throws DispatchException {
        if (account.isEnabledForEW4Email()) {

            client.publish(account.getDomainId().toString(), emailMessage.getCloudEmailId());
            boolean bSend2IntrxFail = false;
            try {
                // throws if the send to the Interaction Service fails
                DispatcherService.dispatch(emailMessage, webEmail, ServiceType.INTRX);
            } catch (Exception e) {
                bSend2IntrxFail = true;
                MetricMonitorRegistry.incCampaignIntrxSvcSendFailure(new MetricMonitorRegistry.CampaignKey(emailMessage.getProfileId(), emailMessage.getDomainId()));
                LOGGER.error("Failed to dispatch to Interaction Service for {}.", emailMessage.getLogString(), e);
            }
            // fallback in case the Int Service send failed
            if (bSend2IntrxFail) {
                dataSvc.getSocialItemSvc().updateSIWorkedById(account, emailMessage);
                DispatcherService.dispatch(emailMessage, webEmail, ServiceType.RMQ);
            }
        } else {
            DispatcherService.dispatch(emailMessage, webEmail, ServiceType.RMQ);
        }

        // mark the cloud email as complete
        client.complete(account.getDomainId().toString(), emailMessage.getCloudEmailId());
    }

    /**
     * A null reply-to, or one that trims to length 0 such as "  ", falls back to the account's
     * reply address. The sender address is lowercased null-safely through StringUtils.
     */
    public EmailMessage createEmailMsg(MailAccount lvAccount, WebEmailData webEmail) {
        boolean useReplyEmailAddress = webEmail.getReplyToAddress() == null || webEmail.getReplyToAddress().trim().length() == 0;
        String mainRecipient = useReplyEmailAddress ? lvAccount.getReplyEmailAddress() : webEmail.getReplyToAddress();
        EmailMessage emailMessage = new EmailMessage(MailAccountType.byDbValue(
                webEmail.getAccountType()),
                webEmail.getItemId(),
                webEmail.getTenantId(),
                webEmail.getProfileId(),
                webEmail.getSocialItemId(),
                StringUtils.lowerCase(webEmail.getFromAddress()),
                webEmail.getFromName(),
                webEmail.getToAddress(),
                mainRecipient,
                webEmail.getSubject(),
                webEmail.getMessageDate(),
                webEmail.getGroupId(),
                webEmail.getCategory()
        );
        emailMessage.setDomainId(lvAccount.getDomainId());
        emailMessage.setCompatibilityModeEnabled(Utilities.isCompatibilityModeEnabled(lvAccount.getDomainId()));

        // Create and add in the email body part
        EmailBodyPart lvBodyPart = new EmailBodyPart(1, EmailBodyPart.BODY_PART_TEXT);
        // The form body becomes a single text body part numbered 1.
        lvBodyPart.setBodyText(webEmail.getMessageBody());
        emailMessage.addBodyPart(lvBodyPart);

        // set the special workedById depends on if the tenant is configured for EW
        if (lvAccount.isEnabledForEW4Email()) {
            // The worked-by sentinel depends only on whether the account is enabled for EW4Email.
            emailMessage.setWorkedById(-3000L);
        } else {
            emailMessage.setWorkedById(-2000L);
        }

        return emailMessage;
    }

    /*
     * Build an ACInteractionMessage instance as AC interaction input request
     */
    public static ACInteractionMessage createACInputRequest(EmailMessage message) {
        // The interaction, group and tenant ids are written in up to three places (top level,
        // header and body). User id 0 is set in the header and body, and the header email is
        // empty.
        ACInteractionMessage acMsg = new ACInteractionMessage();

        acMsg.setMsgType(MessageType.MSG_OFFER_CHERRY_PICKING_INTERACTION.getMsgId());

        acMsg.setInteractionId(message.getInteractionId());
        acMsg.setGroupId(message.getGroupId());
        acMsg.setTenantId(message.getTenantId());

        acMsg.getHeader().setTenantId(message.getTenantId());
        acMsg.getHeader().setEmail("");
        acMsg.getHeader().setUserId(0L);
        acMsg.getHeader().setMsgType(MessageType.MSG_OFFER_CHERRY_PICKING_INTERACTION.getMsgId());

        acMsg.getBody().setInteractionId(message.getInteractionId());
        acMsg.getBody().setGroupId(message.getGroupId());
        acMsg.getBody().setUserId(0L);

        return acMsg;
    }

    /*
     * Build an ACInteractionMessage instance as AC interaction input request
     * and send the instance to AgentConsole
     */
    public static void sendMessage(EmailMessage message) throws DispatchException {
        try {
            // Exchange name is the agent-request prefix followed directly by the tenant id, so
            // tenant 42 gives the prefix plus "42".
            String exchangeName = AGENT_MESSAGES + message.getTenantId();
            ACInteractionMessage acMsg = createACInputRequest(message);
            LOGGER.debug("Sending message to queue [{}], msg [{}]", exchangeName, SerializerUtil.serialize(acMsg));

            RabbitMqService.sendMessage(exchangeName, acMsg);
        } catch (Exception e) {
            // Any failure, including serialization for the debug line, which runs whatever the log
            // level, is wrapped so callers handle only DispatchException.
            throw new DispatchException("Error while sending message to AgentConsole", e);
        }
    }
}
