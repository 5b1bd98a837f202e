/*
 * Attachment creation response; callers can read only its uri.
 */
package com.syratec.services.email.api.models;

public class AttachmentUpload {
    private String id;
    private String uri;

    public String getUri() {
        return uri;
    }
}
