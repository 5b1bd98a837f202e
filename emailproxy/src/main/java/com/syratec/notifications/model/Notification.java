/*
 * Mutable carrier for one mailbox failure notice. The constructor fixes tenantId and profileId;
 * every other field starts null and is filled through its setter. Nothing is validated or
 * defaulted, so readers must expect null in any field that was never set. The account details, the
 * EmailErrorType and the prepared recipients, subject and body travel together in this one object
 * to whichever NotificationManager handles it.
 */
package com.syratec.notifications.model;

import com.syratec.text.common.MailAccountType;

/**
 * A mailbox failure to notify the tenant about.
 */
public class Notification {

    /**
     * Final together with profileId, so a notice's tenant and profile cannot change after
     * construction; both are still null if null was passed in.
     */
    private final Long tenantId;
    private final Long profileId;
    private Long domainId;
    private String tenantName;
    private String profileName;
    private String mailAccountUserName;
    private MailAccountType mailAccountType;
    /**
     * Null until setEmailErrorType is called; otherwise one of GENERAL, AUTHENTICATION or
     * TOKEN_REVOKED.
     */
    private EmailErrorType emailErrorType;
    private String toAddresses;
    private String subject;
    private String body;

    public Notification(Long tenantId, Long profileId) {
        this.tenantId = tenantId;
        this.profileId = profileId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getMailAccountUserName() {
        return mailAccountUserName;
    }

    public void setMailAccountUserName(String mailAccountUserName) {
        this.mailAccountUserName = mailAccountUserName;
    }

    public MailAccountType getMailAccountType() {
        return mailAccountType;
    }

    public void setMailAccountType(MailAccountType mailAccountType) {
        this.mailAccountType = mailAccountType;
    }

    public EmailErrorType getEmailErrorType() {
        return emailErrorType;
    }

    public void setEmailErrorType(EmailErrorType emailErrorType) {
        this.emailErrorType = emailErrorType;
    }

    public String getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(String toAddresses) {
        this.toAddresses = toAddresses;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
