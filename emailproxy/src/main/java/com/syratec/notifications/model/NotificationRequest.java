/*
 * JSON body of the notifications request: recipients, subject and body, plus the MailAccountType
 * and NotificationType of the notice. Recipients and the two type fields can be set only through
 * the full constructor, while subject and body can also be replaced later through their setters.
 */
package com.syratec.notifications.model;

import com.syratec.text.common.MailAccountType;
import com.syratec.text.common.NotificationType;

/**
 * Body of the outbound-email service notifications request (sent as JSON).
 * toAddresses holds the recipients separated by ';'.
 */
public class NotificationRequest {

    private String toAddresses;
    private String subject;
    private String body;
    private MailAccountType mailAccountType;
    private NotificationType notificationType;

    /**
     * Leaves every field null, which lets a JSON library create the object before filling its
     * fields.
     */
    public NotificationRequest() {
    }

    public NotificationRequest(String toAddresses, String subject, String body, MailAccountType mailAccountType,
            NotificationType notificationType) {
        this.toAddresses = toAddresses;
        this.subject = subject;
        this.body = body;
        this.mailAccountType = mailAccountType;
        this.notificationType = notificationType;
    }

    public String getToAddresses() {
        return toAddresses;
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

    public MailAccountType getMailAccountType() {
        return mailAccountType;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }
}
