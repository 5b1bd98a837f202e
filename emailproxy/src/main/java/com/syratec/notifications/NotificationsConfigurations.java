/*
 * Spring component holding the day count from app.notifications.numberOfDaysToDisableEmailAccount;
 * 7 applies when the property is absent.
 */
package com.syratec.notifications;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class NotificationsConfigurations {

    @Value("${app.notifications.numberOfDaysToDisableEmailAccount:7}")
    private int numberOfDaysToDisableEmailAccount;

    public int getNumberOfDaysToDisableEmailAccount() {
        return numberOfDaysToDisableEmailAccount;
    }
}
