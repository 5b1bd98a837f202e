/*
 * Retrofit client for the emails API. Its one call links an existing email to an interaction, and
 * all three ids go into the path.
 */
package com.syratec.services.email.api.retrofit2;

import retrofit2.Call;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface EmailsApi {

    @PUT("email/v1/domains/{domainId}/emails/{emailId}/interactions/{interactionId}")
    Call<Void> addEmailToInteraction(@Path("domainId") String domainId, @Path("emailId") String emailId,
                                     @Path("interactionId") String interactionId);
}
