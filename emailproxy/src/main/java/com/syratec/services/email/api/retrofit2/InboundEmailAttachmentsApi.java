/*
 * Retrofit client for an inbound email's attachments. One call creates an attachment record and
 * returns an AttachmentUpload; the other deletes an attachment by its id.
 */
package com.syratec.services.email.api.retrofit2;

import com.syratec.services.email.api.models.AttachmentUpload;
import com.syratec.services.email.api.models.CreateInboundEmailAttachmentRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface InboundEmailAttachmentsApi {

    /**
     * GenericAttachmentUploadApiClient sends the attachment bytes to the returned
     * AttachmentUpload's uri. The domain and email ids only fill this path.
     */
    @POST("email/v1/domains/{domainId}/inbound-emails/{emailId}/attachments")
    Call<AttachmentUpload> createInboundEmailAttachment(@Body CreateInboundEmailAttachmentRequest body,
                                                        @Path("domainId") String domainId, @Path("emailId") String emailId);

    @DELETE("email/v1/domains/{domainId}/inbound-emails/{emailId}/attachments/{attachmentId}")
    Call<Void> deleteInboundEmailAttachment(@Path("domainId") String domainId, @Path("emailId") String emailId,
                                            @Path("attachmentId") String attachmentId);
}
