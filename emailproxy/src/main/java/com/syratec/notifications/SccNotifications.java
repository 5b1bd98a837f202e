/*
 * Configuration that scans com.syratec.notifications and its subpackages for Spring components.
 */
package com.syratec.notifications;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("com.syratec.notifications")
public class SccNotifications {
}
