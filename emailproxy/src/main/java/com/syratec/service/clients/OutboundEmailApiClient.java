/*
 * Declares the outbound email operations for a domain: creating an email record, storing its
 * content, completing it and deleting it; all but creation report their result as a boolean.
 */
package com.syratec.service.clients;

import com.syratec.services.email.api.models.CreateOutboundEmailRequest;
import com.syratec.services.email.api.models.Email;

import java.io.IOException;

public interface OutboundEmailApiClient {

    public boolean completeOutboundEmail(String domainId, String emailId) throws IOException;

    public Email createOutboundEmail(CreateOutboundEmailRequest body, String domainId) throws IOException;

    public boolean deleteOutboundEmail(String domainId, String emailId) throws IOException;

    public boolean createOutboundEmailContent(String body, String domainId, String emailId, String type) throws IOException;
}
