/*
 * Retrofit client for inbound emails. create returns an Email whose id fills emailId in the
 * delete, publish and complete paths. publish and complete also answer with the Email.
 */
package com.syratec.services.email.api.retrofit2;

import com.syratec.services.email.api.models.CreateInboundEmailRequest;
import com.syratec.services.email.api.models.Email;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface InboundEmailsApi {

    /**
     * No emailId is passed here: the service assigns it, and it comes back in the returned Email.
     */
    @POST("email/v1/domains/{domainId}/inbound-emails")
    Call<Email> createInboundEmail(@Body CreateInboundEmailRequest body, @Path("domainId") String domainId);

    @DELETE("email/v1/domains/{domainId}/inbound-emails/{emailId}")
    Call<Void> deleteInboundEmail(@Path("domainId") String domainId, @Path("emailId") String emailId);

    @POST("email/v1/domains/{domainId}/inbound-emails/{emailId}/publish")
    Call<Email> publishInboundEmail(@Path("domainId") String domainId, @Path("emailId") String emailId);

    @POST("email/v1/domains/{domainId}/inbound-emails/{emailId}/complete")
    Call<Email> completeInboundEmail(@Path("domainId") String domainId, @Path("emailId") String emailId);
}
