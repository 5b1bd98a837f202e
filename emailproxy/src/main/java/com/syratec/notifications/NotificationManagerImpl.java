/*
 * Decides which reminder email, if any, a tenant's mail-account profile should get, and posts it
 * to the outbound email service. handleNotification is the entry point. It checks the tenant's
 * notification flag, reads the profile's status through SCCDataService and picks a notice stage
 * with getNotificationType. Before an initial notice it resets the status rows, then calls
 * sendNotification, which fills in the Notification's profile name, recipients, subject and body
 * before sendNotifications posts it as JSON. The same Notification object is changed along the
 * way, and after a final notice an account of type BOTH is disabled.
 */
package com.syratec.notifications;

import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.cache.ProfilesNameCache;
import com.syratec.foundation.discovery.SccServiceDiscoveryManager;
import com.syratec.foundation.httpclient.HttpConfig;
import com.syratec.foundation.httpclient.HttpService;
import com.syratec.notifications.model.Notification;
import com.syratec.notifications.model.NotificationRequest;
import com.syratec.notifications.model.NotificationTemplateType;
import com.syratec.notifications.services.SCCDataService;
import com.syratec.notifications.services.TemplateManager;
import com.syratec.text.common.MailAccountType;
import com.syratec.text.common.NotificationType;
import com.syratec.text.common.NotificationsStatus;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Service("sccNotificationManager")
public class NotificationManagerImpl implements NotificationManager {

    private final static Logger LOGGER = LoggerFactory.getLogger(NotificationManagerImpl.class);

    /**
     * Resolves the cluster endpoint registered as "SES" for the domain, appends the notifications
     * path and fills in both placeholders from the map. For example, domain 7 and profile 12 give
     * ".../domains/7/profiles/12". Encoding is applied after expansion, so the expanded values are
     * encoded too.
     */
    public static String getOutboundEmailServiceUrl(Long domainId, Long profileId) {
        SccServiceDiscoveryManager sccSvcDiscoveryMgr = SccAppContextUtil
                .getService(SccServiceDiscoveryManager.class);
        String clusterLB = sccSvcDiscoveryMgr.getClusterEndpointUrlByDomainId(domainId,
                "SES") + "/outbound-email/v1/email/notifications/domains/{domainId}/profiles/{profileId}";
        Map<String, Object> params = new HashMap<>();
        params.put("domainId", domainId);
        params.put("profileId", profileId);
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(clusterLB).buildAndExpand(params).encode();
        return uriComponents.toUriString();
    }

    /**
     * Builds the request from the Notification's current fields, so sendNotification must set the
     * recipients, subject and body first. The HTTP outcome is only logged and never returned to
     * the caller.
     */
    public void sendNotifications(Notification notification, NotificationType notificationType) {
        String serviceUrl = getOutboundEmailServiceUrl(notification.getDomainId(), notification.getProfileId());
        HttpService httpSvc = SccAppContextUtil.getHttpService();
        NotificationRequest notificationRequest = new NotificationRequest(
                notification.getToAddresses(),
                notification.getSubject(),
                notification.getBody(),
                notification.getMailAccountType(),
                notificationType);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<NotificationRequest> requestEntity = new HttpEntity<>(notificationRequest, headers);

        LOGGER.debug("Invoking outboundemail-service notifications POST REST for url[{}]", serviceUrl);

        ResponseEntity<String> respEntity = httpSvc.invokePost(new HttpConfig(serviceUrl, null, null),
                String.class, requestEntity, (Object[]) null);
        // A null response and any non-2xx status both take the error branch, which logs the whole
        // response entity, or null.
        if (respEntity != null && respEntity.getStatusCode().is2xxSuccessful()) {
            LOGGER.debug("Success outboundemail-service notifications response result status [{}] body [{}]",
                    respEntity.getStatusCode(), respEntity.getBody());
        } else {
            LOGGER.error("Failure outboundemail-service notifications response result status [{}]", respEntity);
        }
    }

    /**
     * Chooses the stage from how many notices were sent and the whole days since the last one. The
     * checks run in order: count 0 gives INITIAL whatever the time; count 3 gives FINAL once the
     * gap reaches the disable period minus 5 days; count 2 needs 2 days and gives THIRD; count 1
     * needs 3 days and gives SECOND; anything else gives NONE. For example, with a 30-day period
     * and count 3, a 25-day gap gives FINAL and a 24-day gap gives NONE.
     */
    public NotificationType getNotificationType(NotificationsStatus status, int numberOfDaysToDisableEmailAccount) {
        int numberOfNotificationsSent = status.getCount();
        // toDays truncates, so a gap of 71 hours counts as 2 days. A status with no stored time is
        // mapped to the epoch, which makes the gap very large.
        long differenceBetweenLastEmailSentToCurrentDate =
                Duration.between(status.getSentTime(), Instant.now()).toDays();

        if (numberOfNotificationsSent == 0) {
            LOGGER.debug("Initial notice : Either notification not sent or email account settings updated");
            return NotificationType.INITIAL;
        }

        if (numberOfNotificationsSent == 3 && (differenceBetweenLastEmailSentToCurrentDate >= numberOfDaysToDisableEmailAccount - 5)) {
            LOGGER.debug("Final notice : numberOfDaysToDisableEmailAccount {} differenceBetweenLastEmailSentToCurrentDate {}",
                    numberOfDaysToDisableEmailAccount, differenceBetweenLastEmailSentToCurrentDate);
            return NotificationType.FINAL;
        }

        if (numberOfNotificationsSent == 2 && differenceBetweenLastEmailSentToCurrentDate >= 2) {
            LOGGER.debug("Third notice : differenceBetweenLastEmailSentToCurrentDate {}", differenceBetweenLastEmailSentToCurrentDate);
            return NotificationType.THIRD;
        }

        if (numberOfNotificationsSent == 1 && differenceBetweenLastEmailSentToCurrentDate >= 3) {
            LOGGER.debug("Second notice : differenceBetweenLastEmailSentToCurrentDate {}", differenceBetweenLastEmailSentToCurrentDate);
            return NotificationType.SECOND;
        }
        
        // Count 4 only gets its own log line here; the result is the same NONE as the fallback
        // below.
        if (numberOfNotificationsSent == 4) {
            LOGGER.debug("All the notifications has been sent count={}", numberOfNotificationsSent);
            return NotificationType.NONE;
        }

        return NotificationType.NONE;
    }

    /**
     * Only the BOTH type, which getNotificationsStatus reports when inbound and outbound share an
     * identical configuration, leads to the update that sets enableEmail to 0. Other types are
     * only logged. The boolean from disableMailAccountSettingsForProfile is ignored.
     */
    public void updateMailAccountsSettings(Long tenantId, Long profileId, MailAccountType mailAccountType) {
        if (MailAccountType.BOTH == mailAccountType) {
            LOGGER.debug("Disabling the email account after final notice sent...");
            SCCDataService sccDataSvc = SccAppContextUtil.getService(SCCDataService.class);
            sccDataSvc.disableMailAccountSettingsForProfile(tenantId, profileId);
        } else {
            LOGGER.debug("Can not disable the email account either inbound or outbound is in use");
        }
    }

    /**
     * When no translations are found for the domain and tenant, the new request is returned with
     * its subject and body left at their defaults, so this method never returns null.
     */
    public NotificationRequest getNotificationsTemplate(NotificationTemplateType templateType, NotificationType notificationType, Notification notification) {
        NotificationRequest notificationRequest = new NotificationRequest();
        Map<String, String> templateResource = TemplateManager
                .getTemplateTranslationsFromLocalResources(notification.getDomainId(), notification.getTenantId());
        if (templateResource != null) {
            notificationRequest.setSubject(TemplateManager.getEmailSubject(templateResource, templateType, notification.getTenantName(), notification.getProfileName()));
            notificationRequest.setBody(TemplateManager.getEmailBody(templateResource, templateType, notification.getProfileName(), notification.getMailAccountUserName(), notificationType));
        }
        return notificationRequest;
    }

    @Override
    public void handleNotification(Notification notification) {
        // An unknown tenant ends processing silently, with no log entry.
        Five9TenantInfo tenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(notification.getTenantId());
        if (tenantInfo == null) {
            return;
        }

        if (!tenantInfo.isNotificationEnabled()) {
            LOGGER.debug("Notifications not enabled...");
            return;
        }

        SCCDataService sccDataSvc = SccAppContextUtil.getService(SCCDataService.class);
        // Null comes back when the profile has no undeleted mailaccounts row or the query fails,
        // because SCCDataService catches the exception.
        NotificationsStatus notificationsStatus = sccDataSvc.getNotificationsStatus(notification.getTenantId(), notification.getProfileId(), notification.getMailAccountType());

        if (notificationsStatus == null) {
            LOGGER.debug("No e-mail profile...");
            return;
        }

        notification.setTenantName(tenantInfo.getName());
        // May replace the caller's account type with BOTH. The template name, the reset and the
        // disable step below all use this replaced type.
        notification.setMailAccountType(notificationsStatus.getMailAccountType());

        NotificationsConfigurations notificationsConfiguration =
                SccAppContextUtil.getService(NotificationsConfigurations.class);
        NotificationType notificationType =
                getNotificationType(notificationsStatus,
                        notificationsConfiguration.getNumberOfDaysToDisableEmailAccount());
        if (notificationType == NotificationType.NONE) {
            LOGGER.debug("Do nothing, total emails sent count : {}", notificationsStatus.getCount());
            return;
        }
        // if initial notification for the profile need to reset the existing status rows
        if (notificationType == NotificationType.INITIAL) {
            // Passes the status's account type, so a profile with an identical configuration
            // resets its BOTH row rather than a single direction.
            sccDataSvc.resetNotificationStatus(notification.getTenantId(), notification.getProfileId(),
                    notificationsStatus.getMailAccountType());
        }
        LOGGER.debug("Sending {} notification, total emails sent count : {}", notificationType, notificationsStatus.getCount());

        boolean sent = sendNotification(notification, notificationType, notificationsStatus);
        // sent being true only means a profile name and recipients existed and the POST was
        // attempted, not that the service accepted it.
        if (sent && notificationType == NotificationType.FINAL) {
            updateMailAccountsSettings(notification.getTenantId(), notification.getProfileId(), notificationsStatus.getMailAccountType());
        }
    }

    /**
     * Returns false without sending when the profile name is not cached or the tenant has no
     * notification addresses, which makes the concatenated email column null. The template
     * constant name is the error type plus "_" plus the account type, with "_FINAL" added for a
     * FINAL notice to a BOTH account. For example, error type E gives "E_BOTH_FINAL". valueOf
     * throws IllegalArgumentException if no constant has that name.
     */
    public boolean sendNotification(Notification notification, NotificationType notificationType, NotificationsStatus status) {
        ProfilesNameCache profilesNameCache = ProfilesNameCache.getInstance();

        String profileName = profilesNameCache.getProfileName(notification.getTenantId(), notification.getProfileId());
        if (profileName == null) {
            return false;
        }

        String recipients = status.getEmail();
        if (recipients == null) {
            return false;
        }
        notification.setProfileName(profileName);
        notification.setToAddresses(recipients);
        String notificationTemplateType = notification.getEmailErrorType().toString() + "_" + notification.getMailAccountType();
        if ((notificationType == NotificationType.FINAL) && (notification.getMailAccountType() == MailAccountType.BOTH)) {
            notificationTemplateType = notificationTemplateType + "_FINAL";
        }

        NotificationRequest notificationRequest = getNotificationsTemplate(
                NotificationTemplateType.valueOf(notificationTemplateType), notificationType, notification);

        // Overwrites the notification's subject and body with the template result, which may be
        // unset when no translations were found.
        if (notificationRequest != null) {
            notification.setSubject(notificationRequest.getSubject());
            notification.setBody(notificationRequest.getBody());
        }
        sendNotifications(notification, notificationType);
        return true;
    }

}
