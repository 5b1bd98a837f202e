/*
 * Spring Boot entry point that imports the SccFoundation and SccNotifications configurations,
 * turns on scheduled tasks and scans the three listed packages for components.
 */
package com.syratec.emailproxy;

import com.syratec.foundation.SccFoundation;
import com.syratec.notifications.SccNotifications;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

@Import({ SccFoundation.class, SccNotifications.class })
@EnableScheduling
@Component
@SpringBootApplication
@ComponentScan(value = {"com.syratec.service.clients", 
        "com.syratec.emailproxy", "com.syratec.services"})
public class EmailProxySvcApp {

	public static void main(String[] args) {

		// Boots the context; MailAccountManager.start runs on its timer only because
		// @EnableScheduling is declared above.
		SpringApplication.run(EmailProxySvcApp.class, args);

	}

}
