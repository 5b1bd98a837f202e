/*
 * Email participant holding a single address, set but never read here.
 */
package com.syratec.services.email.api.models;

public class Contact {
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
