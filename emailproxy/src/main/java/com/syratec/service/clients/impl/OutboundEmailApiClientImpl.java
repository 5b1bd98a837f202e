/*
 * Writes outbound emails to the email service for a domain. Each method asks
 * cloudConfigurationManager for the generated Retrofit API (OutboundEmailsApi or
 * OutboundEmailContentsApi), passing the domain id parsed as a long. It runs the call
 * synchronously and passes the Response to Utilities.checkResponse or, for creation,
 * Utilities.returnResponseBody. Unlike the inbound client, no check that the domain has a
 * configuration is made before getService is called.
 */
package com.syratec.service.clients.impl;

import com.syratec.email.util.Utilities;
import com.syratec.foundation.discovery.CloudConfigurationManager;
import com.syratec.service.client.annotation.EnableServiceClients;
import com.syratec.service.clients.OutboundEmailApiClient;
import com.syratec.services.email.api.models.CreateOutboundEmailRequest;
import com.syratec.services.email.api.models.Email;
import com.syratec.services.email.api.retrofit2.OutboundEmailContentsApi;
import com.syratec.services.email.api.retrofit2.OutboundEmailsApi;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import retrofit2.Response;

@Component
@EnableServiceClients(basePackages = "com.syratec.service.clients")
public class OutboundEmailApiClientImpl implements OutboundEmailApiClient {

    private static final Logger log = LoggerFactory.getLogger(OutboundEmailApiClientImpl.class);

    /**
     * Sole collaborator; every call resolves its service through it.
     */
    private final CloudConfigurationManager cloudConfigurationManager;

    public OutboundEmailApiClientImpl(CloudConfigurationManager cloudConfigurationManager) {
        this.cloudConfigurationManager = cloudConfigurationManager;
    }

    @Override
    public boolean completeOutboundEmail(String domainId, String emailId) throws IOException {
        // completeOutboundEmail answers with an Email, but only the boolean from checkResponse is
        // returned.
        Response<Email> response = cloudConfigurationManager.getService(OutboundEmailsApi.class, Long.parseLong(domainId))
            .completeOutboundEmail(domainId, emailId).execute();
        return Utilities.checkResponse(response);
    }

    @Override
    public Email createOutboundEmail(CreateOutboundEmailRequest body, String domainId) throws IOException {
        // A non-numeric domainId fails in Long.parseLong with NumberFormatException before any
        // request is sent.
        Response<Email> response = cloudConfigurationManager.getService(OutboundEmailsApi.class, Long.parseLong(domainId))
            .createOutboundEmail(body, domainId).execute();
        return Utilities.returnResponseBody(response);
    }

    @Override
    public boolean deleteOutboundEmail(String domainId, String emailId) throws IOException {
        Response<Void> response = cloudConfigurationManager.getService(OutboundEmailsApi.class, Long.parseLong(domainId))
            .deleteOutboundEmail(domainId, emailId).execute();
        return Utilities.checkResponse(response);
    }

    @Override
    public boolean createOutboundEmailContent(String body, String domainId, String emailId, String type) throws IOException {
        // Content goes through OutboundEmailContentsApi rather than OutboundEmailsApi; body and
        // type are forwarded as given.
        Response<Void> response = cloudConfigurationManager.getService(OutboundEmailContentsApi.class, Long.parseLong(domainId))
            .createOutboundEmailContent(body, domainId, emailId, type).execute();
        return Utilities.checkResponse(response);
    }
}
