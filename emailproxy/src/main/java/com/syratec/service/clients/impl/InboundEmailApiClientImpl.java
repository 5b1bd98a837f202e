/*
 * Writes inbound emails to the email service one step at a time for a domain. Each domain-scoped
 * method first asks cloudConfigurationManager for the domain's configuration. If there is none, it
 * logs a warning and returns null, false or nothing without any remote call. Otherwise it fetches
 * the matching generated Retrofit API for the domain, runs the call synchronously and passes the
 * Response to Utilities.checkResponse or Utilities.returnResponseBody.
 * uploadInboundEmailAttachment is the exception: it sends bytes to a caller-supplied URI through
 * genericFileUploadApi with no domain check.
 */
package com.syratec.service.clients.impl;

import com.syratec.email.util.StreamingRequestBody;
import com.syratec.email.util.Utilities;
import com.syratec.foundation.discovery.CloudConfigurationManager;
import com.syratec.service.client.annotation.EnableServiceClients;
import com.syratec.service.clients.GenericAttachmentUploadApiClient;
import com.syratec.service.clients.InboundEmailApiClient;
import com.syratec.services.email.api.models.AttachmentUpload;
import com.syratec.services.email.api.models.CreateInboundEmailAttachmentRequest;
import com.syratec.services.email.api.models.CreateInboundEmailRequest;
import com.syratec.services.email.api.models.Email;
import com.syratec.services.email.api.retrofit2.EmailsApi;
import com.syratec.services.email.api.retrofit2.InboundEmailAttachmentsApi;
import com.syratec.services.email.api.retrofit2.InboundEmailContentsApi;
import com.syratec.services.email.api.retrofit2.InboundEmailsApi;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import retrofit2.Response;

@Component
@EnableServiceClients(basePackages = "com.syratec.service.clients")
public class InboundEmailApiClientImpl implements InboundEmailApiClient {

    private static final Logger log = LoggerFactory.getLogger(InboundEmailApiClientImpl.class);
    /**
     * Client that sends to a given upload URI, used only by uploadInboundEmailAttachment.
     */
    private final GenericAttachmentUploadApiClient genericFileUploadApi;
    /**
     * Consulted twice on every domain-scoped call, first for the domain's configuration and then
     * for the service instance.
     */
    private final CloudConfigurationManager cloudConfigurationManager;
    /**
     * SLF4J fills the {} placeholder with the domainId argument passed to warn, so domain 42 is
     * logged as "...for this domain 42." and the rest of the text.
     */
    private final String WARNING_MSG = "Cloud configuration is not defined for this domain {}." + "Can not process email interaction.";

    public InboundEmailApiClientImpl(GenericAttachmentUploadApiClient genericFileUploadApi, CloudConfigurationManager cloudConfigurationManager) {
        this.genericFileUploadApi = genericFileUploadApi;
        this.cloudConfigurationManager = cloudConfigurationManager;
    }

    @Override
    public Email createInboundEmail(CreateInboundEmailRequest body, String domainId) throws IOException {
        // Guard shared by all domain-scoped methods: Long.parseLong runs before any remote call,
        // so a non-numeric domainId throws NumberFormatException, and a domain with no
        // configuration gets a warning and a null result instead of an exception.
        if (cloudConfigurationManager == null || cloudConfigurationManager.getConfigurationForDomain(Long.parseLong(domainId)) == null) {
            LOGGER.warn(WARNING_MSG, domainId);
            return null;
        }
        Response<Email> response = cloudConfigurationManager.getService(InboundEmailsApi.class, Long.parseLong(domainId))
            .createInboundEmail(body, domainId).execute();
        return Utilities.returnResponseBody(response);
    }

    @Override
    public void deleteInboundEmail(String domainId, String emailId) throws IOException {
        // With no configuration the delete is skipped apart from the warning, and the caller sees
        // the same normal return as after a delete.
        if (cloudConfigurationManager == null || cloudConfigurationManager.getConfigurationForDomain(Long.parseLong(domainId)) == null) {
            LOGGER.warn(WARNING_MSG, domainId);
            return;
        }
        Response<Void> response = cloudConfigurationManager.getService(InboundEmailsApi.class, Long.parseLong(domainId))
            .deleteInboundEmail(domainId, emailId).execute();
        // The boolean from checkResponse is dropped, since this method returns void.
        Utilities.checkResponse(response);
    }

    @Override
    public boolean createInboundEmailContent(String body, String domainId, String emailId, String type) throws IOException {
        // Returns false without storing anything when the domain is unconfigured; otherwise the
        // flag comes from checkResponse.
        if (cloudConfigurationManager == null || cloudConfigurationManager.getConfigurationForDomain(Long.parseLong(domainId)) == null) {
            LOGGER.warn(WARNING_MSG, domainId);
            return false;
        }
        Response<Void> response = cloudConfigurationManager.getService(InboundEmailContentsApi.class, Long.parseLong(domainId))
            .createInboundEmailContent(body, domainId, emailId, type).execute();
        return Utilities.checkResponse(response);
    }

    @Override
    public AttachmentUpload createInboundEmailAttachment(CreateInboundEmailAttachmentRequest body, String domainId, String emailId) throws IOException {
        // A null AttachmentUpload means either the domain is unconfigured or returnResponseBody
        // yielded null; in the first case no attachment record was requested.
        if (cloudConfigurationManager == null || cloudConfigurationManager.getConfigurationForDomain(Long.parseLong(domainId)) == null) {
            LOGGER.warn(WARNING_MSG, domainId);
            return null;
        }
        Response<AttachmentUpload> response = cloudConfigurationManager.getService(InboundEmailAttachmentsApi.class, Long.parseLong(domainId))
            .createInboundEmailAttachment(body, domainId, emailId).execute();
        return Utilities.returnResponseBody(response);
    }

    @Override
    public void deleteInboundEmailAttachment(String domainId, String emailId, String attachmentId) throws IOException {
        if (cloudConfigurationManager == null || cloudConfigurationManager.getConfigurationForDomain(Long.parseLong(domainId)) == null) {
            LOGGER.warn(WARNING_MSG, domainId);
            return;
        }
        Response<Void> response = cloudConfigurationManager.getService(InboundEmailAttachmentsApi.class, Long.parseLong(domainId))
            .deleteInboundEmailAttachment(domainId, emailId, attachmentId).execute();
        Utilities.checkResponse(response);
    }

    @Override
    public void uploadInboundEmailAttachment(String uploadUri, InputStream inputStream) throws IOException {
        // No domain guard or configuration lookup: uploadUri is used as given and the bytes are
        // wrapped in a StreamingRequestBody over the caller's stream.
        final Response<Void> uploadResponse =
            genericFileUploadApi
                .uploadFile(uploadUri, new StreamingRequestBody(inputStream))
                .execute();

        Utilities.checkResponse(uploadResponse);
    }

    @Override
    public boolean publishInboundEmail(String domainId, String emailId) throws IOException {
        if (cloudConfigurationManager == null || cloudConfigurationManager.getConfigurationForDomain(Long.parseLong(domainId)) == null) {
            LOGGER.warn(WARNING_MSG, domainId);
            return false;
        }
        // The publish call answers with an Email, but only checkResponse's boolean is returned and
        // the body is discarded.
        Response<Email> response = cloudConfigurationManager.getService(InboundEmailsApi.class, Long.parseLong(domainId))
            .publishInboundEmail(domainId, emailId).execute();
        return Utilities.checkResponse(response);
    }

    @Override
    public boolean completeInboundEmail(String domainId, String emailId) throws IOException {
        if (cloudConfigurationManager == null || cloudConfigurationManager.getConfigurationForDomain(Long.parseLong(domainId)) == null) {
            LOGGER.warn(WARNING_MSG, domainId);
            return false;
        }
        // As with publish, the returned Email is discarded and only the status check result is
        // passed back.
        Response<Email> response = cloudConfigurationManager.getService(InboundEmailsApi.class, Long.parseLong(domainId))
            .completeInboundEmail(domainId, emailId).execute();
        return Utilities.checkResponse(response);
    }

    @Override
    public boolean addEmailToInteraction(String domainId, String emailId, String interactionId) throws IOException {
        if (cloudConfigurationManager == null || cloudConfigurationManager.getConfigurationForDomain(Long.parseLong(domainId)) == null) {
            LOGGER.warn(WARNING_MSG, domainId);
            return false;
        }

        // Linking goes through the general EmailsApi rather than the inbound-specific APIs, yet
        // shares the same configuration guard.
        Response<Void> response = cloudConfigurationManager.getService(EmailsApi.class, Long.parseLong(domainId))
            .addEmailToInteraction(domainId, emailId, interactionId).execute();
        return Utilities.checkResponse(response);
    }

    /**
     * Static, so it is initialised when the class loads and is usable by the instance methods
     * above even though it is declared last; the guards log through this logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InboundEmailApiClientImpl.class);
}
