/*
 * Builds localized notification email subjects and bodies from JSON translation bundles on the
 * classpath. A caller first loads a key-to-text map with
 * getTemplateTranslationsFromLocalResources, which gets the domain's default locale from
 * VCCDataService and reads the matching bundle. It then passes that map and a
 * NotificationTemplateType to getEmailSubject and getEmailBody. Subjects are chosen by the prefix
 * of the template type's name and bodies through a static EnumMap, and both are filled with
 * String.format positional arguments.
 */
package com.syratec.notifications.services;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.notifications.NotificationsConfigurations;
import com.syratec.notifications.model.NotificationTemplateType;
import com.syratec.notifications.template.TemplateKey;
import com.syratec.text.common.NotificationType;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateManager {

    /**
     * This path is relative to the classpath and has no leading slash, because it is resolved by a
     * ClassLoader rather than by Class.getResource.
     */
    private static final String TEMPLATE_STORAGE_LOC = "i18n/messages/";
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateManager.class);
    
    /**
     * The map is filled once in the static block and is only read after that. A template type with
     * no entry here makes getEmailBody return an empty string.
     */
    private static final EnumMap<NotificationTemplateType, TemplateKey> notificationTypeTemplateKeyMap = new EnumMap<>(NotificationTemplateType.class);

    static {
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.GENERAL_INBOUND, TemplateKey.EMAIL_CONFIGURATION_ERROR_INBOUND_BODY);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.GENERAL_OUTBOUND, TemplateKey.EMAIL_CONFIGURATION_ERROR_OUTBOUND_BODY);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.GENERAL_BOTH, TemplateKey.EMAIL_CONFIGURATION_ERROR_BOTH_BODY);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.GENERAL_BOTH_FINAL, TemplateKey.EMAIL_CONFIGURATION_ERROR_BOTH_FINAL_BODY);

        notificationTypeTemplateKeyMap.put(NotificationTemplateType.AUTHENTICATION_INBOUND, TemplateKey.EMAIL_AUTHENTICATION_ERROR_INBOUND_BODY);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.AUTHENTICATION_OUTBOUND, TemplateKey.EMAIL_AUTHENTICATION_ERROR_OUTBOUND_BODY);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.AUTHENTICATION_BOTH, TemplateKey.EMAIL_AUTHENTICATION_ERROR_BOTH_BODY);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.AUTHENTICATION_BOTH_FINAL, TemplateKey.EMAIL_AUTHENTICATION_ERROR_BOTH_FINAL_BODY);

        notificationTypeTemplateKeyMap.put(NotificationTemplateType.TOKEN_REVOKED_INBOUND, TemplateKey.EMAIL_TOKEN_REVOKED_INBOUND);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.TOKEN_REVOKED_INBOUND_FINAL, TemplateKey.EMAIL_TOKEN_REVOKED_INBOUND_FINAL);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.TOKEN_REVOKED_OUTBOUND, TemplateKey.EMAIL_TOKEN_REVOKED_OUTBOUND);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.TOKEN_REVOKED_OUTBOUND_FINAL, TemplateKey.EMAIL_TOKEN_REVOKED_OUTBOUND_FINAL);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.TOKEN_REVOKED_BOTH, TemplateKey.EMAIL_TOKEN_REVOKED_BOTH);
        notificationTypeTemplateKeyMap.put(NotificationTemplateType.TOKEN_REVOKED_BOTH_FINAL, TemplateKey.EMAIL_TOKEN_REVOKED_BOTH_FINAL);
    }

    public static String getDomainDefaultLocale(Long domainId, Long tenantId) {
        VCCDataService vccDataSvc =  SccAppContextUtil.getService(VCCDataService.class);
        return vccDataSvc.getDomainDefaultLocale(domainId, tenantId);
    }

    /**
     * The locale is inserted exactly as given, so "en-US" produces
     * "i18n/messages/messages_en-US.json". Its case and separator must therefore match the bundle
     * file name.
     */
    public static String getTemplateResourcepath(String locale) { 
        StringBuilder resourcePath = new StringBuilder();
        resourcePath.append(TEMPLATE_STORAGE_LOC).append("messages_").append(locale).append(".json"); 
        return resourcePath.toString();
    }
    

    /**
     * Returns the bundle as a flat key-to-text map, or null when reading or parsing fails, so
     * callers must handle a null result.
     */
    public static Map<String, String> getTemplateTranslationsFromLocalResources(Long domainId, Long tenantId) {
        String resourcePath = getTemplateResourcepath(getDomainDefaultLocale(domainId, tenantId));
        LOGGER.debug("resourcePath {}", resourcePath);

        // Try-with-resources closes the stream on every exit, including the returns inside the
        // block.
        try (InputStream resourceStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath)) {
        	// When no bundle exists for the domain's locale, the en-US bundle is read instead, so
        	// the notification is still sent in English.
        	if (resourceStream == null) {
                LOGGER.warn("Failed to get translations: resource not found try sending notification using en-US locale");
                resourcePath = getTemplateResourcepath("en-US");
                try (InputStream resourceStreamEN = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath))
        		{
	        		BufferedReader br = new BufferedReader(new InputStreamReader(resourceStreamEN, "UTF-8"));
	                // The anonymous TypeToken subclass keeps the generic Map<String, String> type
	                // at runtime, which Gson needs in order to build string-to-string entries.
	                Type mapType = new TypeToken<Map<String, String>>() {
	                }.getType();
	                return new Gson().fromJson(br, mapType);
        		}
            }else {
            	 BufferedReader br = new BufferedReader(new InputStreamReader(resourceStream, "UTF-8"));
	             Type mapType = new TypeToken<Map<String, String>>() {
	             }.getType();
	             return new Gson().fromJson(br, mapType);
        	}
            
        } catch (JsonSyntaxException | JsonIOException | IOException exception) {
            // IO and JSON errors are logged and swallowed here, and execution then falls through
            // to return null.
            LOGGER.error("Failed to get translations from local resource", exception);
        }
        return null;
    }

    

    /**
     * Chooses the subject key from the GENERAL, AUTHENTICATION or TOKEN prefix of templateType. It
     * then formats the subject with tenantName as the first argument and profileName as the
     * second, so a subject of "%s - %s" with "T1" and "P1" becomes "T1 - P1".
     */
    public static String getEmailSubject(Map<String, String> template, NotificationTemplateType templateType, String tenantName, String profileName) {
		String subject = "";
    	if(templateType.toString().startsWith("GENERAL")) {
    		LOGGER.debug("General error subject");
    		subject = template.get(TemplateKey.EMAIL_CONFIGURATION_ERROR_SUBJECT.toString());
    	}else if(templateType.toString().startsWith("AUTHENTICATION")) {
    		LOGGER.debug("General authentication subject");
    		subject = template.get(TemplateKey.EMAIL_AUTHENTICATION_ERROR_SUBJECT.toString());
    	}else if(templateType.toString().startsWith("TOKEN")) {
    		LOGGER.debug("Token revoked subject");
    		subject = template.get(TemplateKey.EMAIL_TOKEN_REVOKED_SUBJECT.toString());
    	}else {
    		LOGGER.error("Unknown template type: {}", templateType);
    		return "";
    	}
        // String.format ignores extra arguments, so a subject that uses only the tenant name still
        // works. A subject with more than two specifiers throws MissingFormatArgumentException.
        return String.format(subject, tenantName, profileName);
    }

    /**
     * Takes the body text for the mapped key and formats it with mailAccountUserName as the first
     * argument and profileName as the second.
     */
    public static String getEmailBody(Map<String, String> template, NotificationTemplateType templateType, String profileName,  String mailAccountUserName, NotificationType notificationType) {
        String body = "";
        // map the template type to the key of its body template
        TemplateKey templateKey = notificationTypeTemplateKeyMap.get(templateType);
        if (templateKey != null) {
            LOGGER.debug(templateKey.toString());
            body = template.get(templateKey.toString());
            
            // Only GENERAL_BOTH and AUTHENTICATION_BOTH get a third argument, and only for
            // notifications that are not FINAL: the number of days before the account is disabled.
            // Every other type, including the TOKEN_REVOKED_BOTH types, gets two arguments.
            if (isBothFromNotificationtype(templateType) && notificationType != NotificationType.FINAL) {
                return String.format(body, mailAccountUserName, profileName, getNumberOfDaysToDisableEmail(notificationType));
            }
        } else {
            // This branch is reached when templateType has no entry in the map, and the body is
            // then empty.
            LOGGER.error("Unknown template key: {}", templateKey);
            return "";
        }
        return String.format(body, mailAccountUserName, profileName);
    }


    private static boolean isBothFromNotificationtype(NotificationTemplateType templateType) {
        return templateType == NotificationTemplateType.GENERAL_BOTH ||
                templateType == NotificationTemplateType.AUTHENTICATION_BOTH;
    }

    /**
     * Counts down from the configured number of days as the reminders go on. With a configured
     * value of 7, INITIAL gives 7, SECOND gives 5 and THIRD gives 3, while any other type keeps
     * the default of 1. No lower bound is applied, so a configured value below 4 makes THIRD zero
     * or negative.
     */
    private static int getNumberOfDaysToDisableEmail(NotificationType notificationType) {
        NotificationsConfigurations notificationsConfiguration =  SccAppContextUtil.getService(NotificationsConfigurations.class);
        int numberOfDaysToDisableEmailAccount = notificationsConfiguration.getNumberOfDaysToDisableEmailAccount();
        int numberOfDaysLeft = 1;
        switch (notificationType) {
            case INITIAL:
                numberOfDaysLeft = numberOfDaysToDisableEmailAccount;
                break;
            case SECOND:
                numberOfDaysLeft = numberOfDaysToDisableEmailAccount - 2;
                break;
            case THIRD:
                numberOfDaysLeft = numberOfDaysToDisableEmailAccount - 4;
                break;
            default:
                LOGGER.debug("Default");
        }
        return numberOfDaysLeft;
    }

}
