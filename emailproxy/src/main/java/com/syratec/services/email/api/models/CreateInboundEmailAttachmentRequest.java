/*
 * Request that registers one inbound attachment by file name, external id and inline flag; fields
 * are set only.
 */
package com.syratec.services.email.api.models;

public class CreateInboundEmailAttachmentRequest {
    private String fileName;
    private String externalId;
    private Boolean inline;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setInline(Boolean inline) {
        this.inline = inline;
    }
}
