/*
 * Kinds of mailbox failure that a Notification can report.
 */
package com.syratec.notifications.model;

public enum EmailErrorType {
    GENERAL,
    AUTHENTICATION,
    TOKEN_REVOKED
}
