package com.syratec.service.clients;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Url;

// Sends attachment bytes to the absolute upload URI the email service issued (AttachmentUpload.uri)
public interface GenericAttachmentUploadApiClient {

    /**
     * An absolute uploadUri replaces the Retrofit base URL for this request.
     */
    @PUT
    Call<Void> uploadFile(@Url String uploadUri, @Body RequestBody body);
}
