/*
 * Declares the write side for inbound email in a domain: creating and deleting the email record,
 * storing its content, creating and deleting attachment records, publishing, completing and
 * linking an email to an interaction. uploadInboundEmailAttachment alone takes no domain, only a
 * URI and a stream of bytes.
 */
package com.syratec.service.clients;

import com.syratec.services.email.api.models.AttachmentUpload;
import com.syratec.services.email.api.models.CreateInboundEmailAttachmentRequest;
import com.syratec.services.email.api.models.CreateInboundEmailRequest;
import com.syratec.services.email.api.models.Email;

import java.io.IOException;
import java.io.InputStream;

public interface InboundEmailApiClient {

    public Email createInboundEmail(CreateInboundEmailRequest body, String domainId) throws IOException;

    public void deleteInboundEmail(String domainId, String emailId) throws IOException;

    public boolean createInboundEmailContent(String body, String domainId, String emailId, String type) throws IOException;

    /**
     * InboundEmailApiClientImpl returns null here when the domain has no cloud configuration.
     */
    public AttachmentUpload createInboundEmailAttachment(CreateInboundEmailAttachmentRequest body, String domainId, String emailId) throws IOException;

    public void uploadInboundEmailAttachment(String uploadUri, InputStream inputStream) throws IOException;

    public boolean publishInboundEmail(String domainId, String emailId) throws IOException;

    public boolean completeInboundEmail(String domainId, String emailId) throws IOException;

    public boolean addEmailToInteraction(String domainId, String emailId, String interactionId) throws IOException;

    public void deleteInboundEmailAttachment(String domainId, String emailId, String attachmentId) throws IOException;
}
