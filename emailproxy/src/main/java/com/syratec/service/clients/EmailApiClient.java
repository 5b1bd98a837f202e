/*
 * Declares the read side of the email service: looking up an email, its content and attachment
 * URIs, attachment records and the emails of an interaction within a domain. It also declares two
 * fetches by target URI that take no domain at all. Every method may throw IOException.
 */
package com.syratec.service.clients;

import com.syratec.services.email.api.models.Attachment;
import com.syratec.services.email.api.models.AttachmentUris;
import com.syratec.services.email.api.models.ContentUris;
import com.syratec.services.email.api.models.FullEmail;
import com.syratec.services.email.api.models.ListEmailsResponse;

import java.io.File;
import java.io.IOException;

public interface EmailApiClient {

    /**
     * EmailApiClientImpl writes the fetched bytes to attachmentFilePath and returns that same
     * File.
     */
    public File downloadEmailAttachment(String targetUri, String attachmentFilePath) throws IOException;

    public ContentUris retrieveEmailContentUris(String domainId, String emailId, String type) throws IOException;

    public AttachmentUris retrieveEmailAttachmentUris(String domainId, String emailId, String attachmentId) throws IOException;

    public Attachment retrieveEmailAttachment(String domainId, String emailId, String attachmentId) throws IOException;

    public FullEmail retrieveFullEmail(String domainId, String emailId, boolean includeMeta) throws IOException;

    public ListEmailsResponse listEmail(String domainId, String interactionId) throws IOException;

    public String downloadEmailContent(String targetUri) throws IOException;
}
