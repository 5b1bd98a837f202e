package com.syratec.services.email.api.retrofit2;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The email id is in the path, so the email must be created before any content is posted.
 */
public interface InboundEmailContentsApi {

    // body is the content text (TEXT or HTML), sent as text/plain by the scalars converter
    @POST("email/v1/domains/{domainId}/inbound-emails/{emailId}/contents/{type}")
    Call<Void> createInboundEmailContent(@Body String body, @Path("domainId") String domainId,
                                         @Path("emailId") String emailId, @Path("type") String type);
}
