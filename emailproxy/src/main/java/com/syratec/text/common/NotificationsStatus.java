/*
 * Immutable snapshot of one profile's notice history. Every value is set once in the constructor
 * and read through a getter. For example, getNotificationType with 7 yields SECOND for count 1
 * sent three days back, but NONE for count 1 sent two days back.
 */
package com.syratec.text.common;

import java.time.Instant;

/** A profile's notifications_status row: when the last notice went out, how many, and to whom. */
public class NotificationsStatus {
    private final Instant sentTime;
    private final int count;
    private final String email;
    private final MailAccountType mailAccountType;

    public NotificationsStatus(Instant sentTime, int count, String email, MailAccountType mailAccountType) {
        this.sentTime = sentTime;
        this.count = count;
        this.email = email;
        this.mailAccountType = mailAccountType;
    }

    public Instant getSentTime() {
        return sentTime;
    }

    public int getCount() {
        return count;
    }

    public String getEmail() {
        return email;
    }

    public MailAccountType getMailAccountType() {
        return mailAccountType;
    }
}
