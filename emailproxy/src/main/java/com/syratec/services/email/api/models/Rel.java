/*
 * Relation of an email: an id and a type, both plain strings with getters and setters.
 */
package com.syratec.services.email.api.models;

public class Rel {
    private String id;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
