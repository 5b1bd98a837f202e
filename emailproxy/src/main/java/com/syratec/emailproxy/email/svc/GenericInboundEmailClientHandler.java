/*
 * Wraps the inbound email API client for each step of moving a stored EmailMessage into the email
 * service: create the record, upload text and HTML bodies, request and upload attachments, link an
 * interaction, then publish, complete or delete. Every remote call catches IOException, logs it
 * and reports failure as false, null or nothing instead of throwing. createCloudEmail writes the
 * new email id back onto the EmailMessage, and saveBodyPartToCloud reads it from there, so
 * creation must succeed first.
 */
package com.syratec.emailproxy.email.svc;

import com.syratec.emailproxy.db.model.ContentType;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.foundation.cache.ProfilesIdCache;
import com.syratec.service.clients.InboundEmailApiClient;
import com.syratec.services.clients.model.RelationType;
import com.syratec.services.email.api.models.AttachmentUpload;
import com.syratec.services.email.api.models.CreateInboundEmailAttachmentRequest;
import com.syratec.services.email.api.models.CreateInboundEmailRequest;
import com.syratec.services.email.api.models.Email;
import com.syratec.services.email.api.models.Rel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GenericInboundEmailClientHandler {
    // Body part types that are sent as email content
    private static final int EMAIL_BODY_TYPE_TEXT = 1;
    private static final int EMAIL_BODY_TYPE_HTML = 2;

    /**
     * Injected by Spring, so the handler must come from the application context; if it is built
     * with new, this field stays null.
     */
    @Autowired
    private InboundEmailApiClient client;
    private static final Logger LOGGER = LoggerFactory.getLogger(GenericInboundEmailClientHandler.class);

    public boolean createCloudEmail(EmailMessage emailMessage, long domainId, String campaignEmail) {
        try {
            // If the cache returns null, String.valueOf turns it into the text "null", which is
            // then sent as the campaign id.
            Long campaignId = ProfilesIdCache.getInstance().getCampaignId(emailMessage.getTenantId(),
                    emailMessage.getProfileId());
            CreateInboundEmailRequest request = CreateInboundEmailRequestMapper
                    .getCreateInboundEmailRequest(emailMessage, campaignEmail, String.valueOf(campaignId));
            Email email = client.createInboundEmail(request, String.valueOf(domainId));
            // With one argument, isAllEmpty is true for a null or empty id, so an email without an
            // id counts as failure and leaves the EmailMessage unchanged.
            if (StringUtils.isAllEmpty(email.getId())) {
                return false;
            }

            // The cloud id must be stored here before saveBodyPartToCloud runs, because that
            // method reads it from the EmailMessage.
            setEmailInfo(email, emailMessage);
            LOGGER.debug("Successfully created email in email-svc email id[{}] ]", email.getId());
            return true;
        } catch (IOException e) {
            LOGGER.error("Failed to create email in email-svc.", e);
            return false;
        }
    }

    public boolean saveBodyPartToCloud(EmailMessage emailMessage, String domainId) {
        // Returns false at the first part that fails, so later parts are not attempted while
        // earlier uploads remain; an empty map returns true.
        for (Map.Entry<Integer, EmailBodyPart> entry: emailMessage.getBodyParts().entrySet()) {
            EmailBodyPart part = entry.getValue();
            // Let's create the correct type
            if (part.getBodyType() == EMAIL_BODY_TYPE_HTML || part.getBodyType() == EMAIL_BODY_TYPE_TEXT) {
                // Example: a part with body type 1 is sent as ContentType.TEXT and one with type 2
                // as HTML; all other types were skipped above.
                String contentType = part.getBodyType() == EMAIL_BODY_TYPE_TEXT ? ContentType.TEXT.toString() : ContentType.HTML.toString();
                if (!createCloudEmailContent(part.getTextBodyPart(), domainId, emailMessage.getCloudEmailId(), contentType)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean createCloudEmailContent(String body, String domainId, String emailId, String contentType) {
        try {
            return client.createInboundEmailContent(body, domainId, emailId, contentType);
        } catch (IOException e) {
            LOGGER.error("Failed to create email content for email-svc email id[{}]]", emailId, e);
        }
        return false;
    }

    /**
     * Returns null when the call throws IOException, so callers must check before reading the
     * upload details.
     */
    public AttachmentUpload createCloudEmailAttachment(CreateInboundEmailAttachmentRequest request, String domainId, String cloudEmailID) {
        try {
            return client.createInboundEmailAttachment(request, domainId, cloudEmailID);
        } catch (IOException e) {
            LOGGER.error("Failed to create email attachment URI for email-svc email id[{}]", cloudEmailID, e);
        }
        return null;
    }

    /**
     * The method returns nothing, so a failed upload shows only in the log.
     */
    public void uploadAttachment(String uploadUri, InputStream inputStream) {
        try {
            client.uploadInboundEmailAttachment(uploadUri, inputStream);
        } catch (IOException e) {
            LOGGER.error("Failed to upload email attachment URI [{}]", uploadUri, e);
        }
    }

    /**
     * Like complete and addEmailToInteraction, this returns the client's result, or false when the
     * client throws IOException.
     */
    public boolean publish(String domainId, String emailId) {
        try {
            return client.publishInboundEmail(domainId, emailId);
        } catch (IOException e) {
            LOGGER.error("Failed to publish email for email-svc email id [{}]", emailId, e);
        }
        return false;
    }

    public boolean complete(String domainId, String emailId) {
        try {
            return client.completeInboundEmail(domainId, emailId);
        } catch (IOException e) {
            LOGGER.error("Failed to complete email for email-svc email id [{}]", emailId, e);
        }
        return false;
    }

    public void deleteInboundEmail(String domainId, String emailId)  {
        try {
            client.deleteInboundEmail(domainId, emailId);
        } catch (IOException e) {
            LOGGER.error("Failed to delete email for email-svc email id [{}]", emailId, e);
        }
    }

    public boolean addEmailToInteraction(String domainId, String emailId, String interactionId){
        try {
            return client.addEmailToInteraction(domainId, emailId, interactionId);
        }
        catch (IOException e) {
            LOGGER.error("Failed to add email to interaction email-svc email id [{}]", emailId, e);
        }
        return  false;
    }

    private void setEmailInfo (Email email, EmailMessage emailMessage) {
        // Let's try to set the threadId if possible
        emailMessage.setCloudEmailId(email.getId());
        // If several relations have the THREAD type, the last in list order wins; with none, the
        // thread id keeps its earlier value.
        for (Rel rel: email.getRels()) {
            if (rel.getType().equals(RelationType.THREAD.toString())) {
                emailMessage.setThreadId(rel.getId());
            }
        }
    }

}
