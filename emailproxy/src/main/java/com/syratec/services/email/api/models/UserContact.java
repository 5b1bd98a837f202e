/*
 * Contact that carries a contactId alongside its address.
 */
package com.syratec.services.email.api.models;

public class UserContact extends Contact {
    private String contactId;

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }
}
