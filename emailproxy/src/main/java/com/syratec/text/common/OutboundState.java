package com.syratec.text.common;

/** State of a sent notification (notifications_status.status). */
public enum OutboundState {
    /**
     * Only PENDING is modelled, though the table also holds other statuses such as SUCCESS.
     */
    PENDING
}
