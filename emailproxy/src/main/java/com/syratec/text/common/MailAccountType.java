package com.syratec.text.common;

/** Which side of a profile's mail configuration (notifications_status.direction). */
public enum MailAccountType {
    INBOUND,
    OUTBOUND,
    /**
     * BOTH is one account used inbound and outbound alike.
     */
    BOTH
}
