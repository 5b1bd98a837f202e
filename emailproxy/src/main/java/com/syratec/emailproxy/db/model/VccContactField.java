/*
 * Mutable bean for one named field value of a VCC contact, linked to the contact by its id;
 * contactId is a primitive, so it reads 0 until it is set.
 */
package com.syratec.emailproxy.db.model;

/**
 * One field (name and value) of a VCC contact.
 */
public class VccContactField {

    private long contactId;
    private String fieldName;
    private String fieldValue;

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
