/*
 * Two relation targets: an interaction or a thread.
 */
package com.syratec.services.clients.model;

public enum RelationType {
    INTERACTION,
    THREAD
}
