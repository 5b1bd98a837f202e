/*
 * Contract for handling one mailbox-failure Notification per call.
 */
package com.syratec.notifications;

import com.syratec.notifications.model.Notification;

public interface NotificationManager {

    void handleNotification(Notification notification);
}
