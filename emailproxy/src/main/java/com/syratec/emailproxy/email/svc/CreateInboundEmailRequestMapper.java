/*
 * Builds the email service's create request from a stored EmailMessage. CC authors become user
 * contacts, the campaign address is the single system contact in To, and the sender becomes the
 * From contact. Headers go into the metadata, and one interaction relation links the email back to
 * its interaction.
 */
package com.syratec.emailproxy.email.svc;

import com.syratec.emailproxy.db.model.Author;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.services.clients.model.RelationType;
import com.syratec.services.email.api.models.Contact;
import com.syratec.services.email.api.models.CreateInboundEmailRequest;
import com.syratec.services.email.api.models.EmailMeta;
import com.syratec.services.email.api.models.Rel;
import com.syratec.services.email.api.models.SystemContact;
import com.syratec.services.email.api.models.UserContact;

import java.util.ArrayList;
import java.util.List;

public class CreateInboundEmailRequestMapper {

    private CreateInboundEmailRequestMapper () {

    }

    public static CreateInboundEmailRequest getCreateInboundEmailRequest (EmailMessage emailMessage, String campaignEmail, String campaignId) {
        CreateInboundEmailRequest request= new CreateInboundEmailRequest();

        request.setCampaignId(campaignId);
        request.setSubject(emailMessage.getTitle());
        List<Contact> contactsCC = new ArrayList<>();
        // Only the map's values are read, so the keys are dropped; an empty map yields an empty CC
        // list rather than no list.
        for (Author author : emailMessage.getCcContacts().values())  {
            contactsCC.add(createUserContact(author));
        }
        request.setCc(contactsCC);
        List<Contact> contactsTo = new ArrayList<>();
        // To always holds exactly one entry, the campaign address, whatever recipients the
        // original message had.
        SystemContact sysContact = new SystemContact();
        sysContact.setEmail(campaignEmail);
        contactsTo.add(sysContact);
        request.setTo(contactsTo);
        request.setFrom(createUserContact(emailMessage.getFromAuthor()));
        EmailMeta emailMeta = new EmailMeta();
        emailMeta.setHeaders(emailMessage.getHeaders());
        request.setMeta(emailMeta);
        request.setExternalId(emailMessage.getExternalId());
        Rel rel = new Rel();
        rel.setId(emailMessage.getInteractionId());
        // The relation type is sent as the enum's string form, and the id is the message's
        // interaction id.
        rel.setType(RelationType.INTERACTION.toString());
        List<Rel> rels = new ArrayList<>();
        rels.add(rel);
        request.setRels(rels);
        return request;
    }

    private static UserContact createUserContact(Author author) {
        UserContact contact = new UserContact();
        contact.setEmail(author.getEmail());
        // The contact id is sent as text, converted with String.valueOf.
        contact.setContactId(String.valueOf(author.getVccContactId()));
        return contact;
    }
}
