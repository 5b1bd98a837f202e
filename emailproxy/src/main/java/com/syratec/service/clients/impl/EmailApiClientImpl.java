/*
 * Reads email data from the email service for a domain and downloads stored content and
 * attachments by URI. Lookups ask cloudConfigurationManager for the generated Retrofit API
 * (EmailsApi, EmailContentsApi or EmailAttachmentsApi), passing the domain id parsed as a long.
 * They run the call synchronously with execute() and hand the Response to
 * Utilities.returnResponseBody. The two download methods skip the domain lookup and fetch
 * targetUri through downloadApiClient instead. Both collaborators arrive through the constructor
 * and are never reassigned.
 */
package com.syratec.service.clients.impl;

import com.syratec.email.util.Utilities;
import com.syratec.foundation.discovery.CloudConfigurationManager;
import com.syratec.service.client.annotation.EnableServiceClients;
import com.syratec.service.clients.EmailApiClient;
import com.syratec.service.clients.GenericAttachmentDownloadApiClient;
import com.syratec.services.email.api.models.Attachment;
import com.syratec.services.email.api.models.AttachmentUris;
import com.syratec.services.email.api.models.ContentUris;
import com.syratec.services.email.api.models.FullEmail;
import com.syratec.services.email.api.models.ListEmailsResponse;
import com.syratec.services.email.api.retrofit2.EmailAttachmentsApi;
import com.syratec.services.email.api.retrofit2.EmailContentsApi;
import com.syratec.services.email.api.retrofit2.EmailsApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import retrofit2.Response;
import retrofit2.http.Streaming;

@Component
@EnableServiceClients(basePackages = "com.syratec.service.clients")
public class EmailApiClientImpl implements EmailApiClient {

    private static final Logger log = LoggerFactory.getLogger(EmailApiClientImpl.class);

    /**
     * Resolves a per-domain service instance on each lookup call; no instance is cached in this
     * class.
     */
    private final CloudConfigurationManager cloudConfigurationManager;
    /**
     * Fetches a given URI, used for content and attachment bodies that come back as raw bytes.
     */
    private final GenericAttachmentDownloadApiClient downloadApiClient;

    public EmailApiClientImpl(CloudConfigurationManager cloudConfigurationManager, GenericAttachmentDownloadApiClient downloadApiClient) {
        this.cloudConfigurationManager = cloudConfigurationManager;
        this.downloadApiClient = downloadApiClient;
    }

    @Override
    @Streaming
    public File downloadEmailAttachment(String targetUri, String attachmentFilePath) throws IOException {
        // Runs synchronously on the calling thread; a network failure from execute() surfaces as
        // this method's IOException.
        Response<ResponseBody> response = downloadApiClient.downloadFile(targetUri).execute();
        ResponseBody body = Utilities.returnResponseBody(response);
        File file = new File(attachmentFilePath);
        // Both streams are closed by try-with-resources even if the copy fails; FileOutputStream
        // creates the file or truncates an existing one, so a failed copy can leave a partial file
        // at attachmentFilePath.
        try (InputStream is = body.byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
            IOUtils.copy(is, fos);
        }
        return file;
    }

    @Override
    public ContentUris retrieveEmailContentUris(String domainId, String emailId, String type) throws IOException {

        // Long.parseLong throws NumberFormatException for a non-numeric domainId such as "abc"
        // before any request is made; the request itself still carries the unparsed string.
        Response<ContentUris> response = cloudConfigurationManager.getService(EmailContentsApi.class, Long.parseLong(domainId))
            .retrieveEmailContentUris(domainId, emailId, type).execute();
        return Utilities.returnResponseBody(response);
    }

    @Override
    public AttachmentUris retrieveEmailAttachmentUris(String domainId, String emailId, String attachmentId) throws IOException {
        Response<AttachmentUris> response = cloudConfigurationManager.getService(EmailAttachmentsApi.class, Long.parseLong(domainId))
            .retrieveEmailAttachmentUris(domainId, emailId, attachmentId).execute();
        return Utilities.returnResponseBody(response);
    }

    @Override
    public FullEmail retrieveFullEmail(String domainId, String emailId, boolean includeMeta) throws IOException {
        Response<FullEmail> response = cloudConfigurationManager.getService(EmailsApi.class, Long.parseLong(domainId))
            .retrieveEmail(domainId, emailId, includeMeta).execute();
        return Utilities.returnResponseBody(response);
    }

    @Override
    public Attachment retrieveEmailAttachment(String domainId, String emailId, String attachmentId) throws IOException {
        Response<Attachment> response = cloudConfigurationManager.getService(EmailAttachmentsApi.class, Long.parseLong(domainId))
            .retrieveEmailAttachment(domainId, emailId, attachmentId).execute();
        return Utilities.returnResponseBody(response);
    }

    @Override
    public String downloadEmailContent(String targetUri) throws IOException {
        Response<ResponseBody> response = downloadApiClient.downloadFile(targetUri).execute();
        ResponseBody body = Utilities.returnResponseBody(response);
        String ret = "";
        // A null result from returnResponseBody yields an empty string rather than null, so
        // callers need no null check.
        if (body != null) {
            // OkHttp's string() reads the whole body into memory and closes it, decoding with the
            // charset from Content-Type or UTF-8 by default.
            ret = body.string();
        }
        return ret;
    }

    @Override
    public ListEmailsResponse listEmail(String domainId, String interactionId) throws IOException {
        Response<ListEmailsResponse> response = cloudConfigurationManager.getService(EmailsApi.class, Long.parseLong(domainId))
            .listEmails(domainId, null, null, interactionId, null).execute();
        return Utilities.returnResponseBody(response);
    }
}
