/*
 * Payload for creating an inbound email: campaign and external ids, subject, sender, to and cc
 * contacts, header metadata and relations. It has setters only and no defaults, so any field left
 * unset is null in the created object.
 */
package com.syratec.services.email.api.models;

import java.util.List;

public class CreateInboundEmailRequest {
    private String campaignId;
    private String externalId;
    private String subject;
    private Contact from;
    private List<Contact> to;
    private List<Contact> cc;
    private EmailMeta meta;
    private List<Rel> rels;

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFrom(Contact from) {
        this.from = from;
    }

    public void setTo(List<Contact> to) {
        this.to = to;
    }

    public void setCc(List<Contact> cc) {
        this.cc = cc;
    }

    public void setMeta(EmailMeta meta) {
        this.meta = meta;
    }

    public void setRels(List<Rel> rels) {
        this.rels = rels;
    }
}
