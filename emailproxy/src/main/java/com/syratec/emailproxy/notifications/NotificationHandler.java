/*
 * Decides whether a failure on an inbound mail account should produce a user notification, and
 * sends one if so. Timeouts are suppressed first: a MessagingException whose next exception is a
 * SocketTimeoutException, an exchange ServiceException with response code "360", or a message
 * containing one of four known phrases. Any other failure is classified as authentication, revoked
 * token or general and is handed to a new NotificationManagerImpl along with the account's tenant,
 * profile, domain and reply address.
 */
package com.syratec.emailproxy.notifications;

import com.syratec.emailproxy.MailAccount;
import com.syratec.foundation.oauth2.OAuth2Utils;
import com.syratec.notifications.NotificationManager;
import com.syratec.notifications.NotificationManagerImpl;
import com.syratec.notifications.model.EmailErrorType;
import com.syratec.text.common.MailAccountType;
import com.syratec.notifications.model.Notification;
import com.independentsoft.exchange.ServiceException;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;

import java.net.SocketTimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NotificationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationHandler.class);

    public void handleNotifications(Exception ex, MailAccount mailAccount) {

       // Both suppression checks must be false for a notification to be sent; an exception whose
       // message is null passes the message check and can still be notified.
       if (!isTimeOutException(ex) && !isAuthenticationOrConnectionTimeOutErrorMessage(ex)) {
           Notification notification = new Notification(mailAccount.getTenantId(), mailAccount.getProfileId());
           notification.setDomainId(mailAccount.getDomainId());
           notification.setMailAccountType(MailAccountType.INBOUND);
           // Authentication is tested before token revocation, so an exception that matches both
           // is reported as AUTHENTICATION.
           if ((ex instanceof AuthenticationFailedException) || isAuthenticationFailureForIDS(ex)) {
               notification.setEmailErrorType(EmailErrorType.AUTHENTICATION);
               LOGGER.debug("Authentication error");
           } else if (OAuth2Utils.isRefreshTokenRevoked(ex)) {
               notification.setEmailErrorType(EmailErrorType.TOKEN_REVOKED);
               LOGGER.debug("Token revoked");
           } else {
               notification.setEmailErrorType(EmailErrorType.GENERAL);
           }
           notification.setMailAccountUserName(mailAccount.getReplyEmailAddress());
           LOGGER.debug("Sending to notifications...");
           // A new manager is created for each notification, so no manager state is kept between
           // calls.
           NotificationManager processor = new NotificationManagerImpl();
           processor.handleNotification(notification);
       } else {
           LOGGER.debug("Connection time out error or false authentication error");
       }
    }

    private static boolean isAuthenticationFailureForIDS(Throwable t) {

        if (t instanceof ServiceException) {
            ServiceException serviceException = (ServiceException) t;
            // Only a ServiceException with a response code of exactly "401" counts; any other type
            // or code falls through to the next classification.
            return "401".equals(serviceException.getResponseCode());
        }
        return false;
    }

    private static boolean isTimeOutException(Throwable t) {

        if (t instanceof MessagingException) {
            // Only the directly nested next exception is examined; a timeout buried deeper in the
            // chain is not detected here.
            return ((MessagingException)t).getNextException() instanceof SocketTimeoutException;
        }

        if (t instanceof ServiceException) {
            ServiceException serviceException = (ServiceException) t;
            return "360".equals(serviceException.getResponseCode());
        }
        return false;
    }

    private static boolean isAuthenticationOrConnectionTimeOutErrorMessage(Exception ex) {

        final String timeOutException = "java.net.SocketTimeoutException";
        final String badCredentials = "https://support.google.com/mail/?p=BadCredentials";
        final String mailBoxMoveInProgress = "Mailbox move in progress";
        final String canNotOpenMailbox = "Can not open mailbox";

        // Matching is a case-insensitive substring search, so for example a message of "Error:
        // MAILBOX MOVE IN PROGRESS" is suppressed.
        if (ex.getMessage() != null) {

            return StringUtils.containsIgnoreCase(ex.getMessage(), timeOutException) ||
                    StringUtils.containsIgnoreCase(ex.getMessage(), badCredentials) ||
                    StringUtils.containsIgnoreCase(ex.getMessage(), mailBoxMoveInProgress) ||
                    StringUtils.containsIgnoreCase(ex.getMessage(), canNotOpenMailbox);
        }
        return false;
    }
}
