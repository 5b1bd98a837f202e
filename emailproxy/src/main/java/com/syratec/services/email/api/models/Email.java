/*
 * Email returned by the service. getRels substitutes a new empty list when rels is null, so
 * callers can iterate it directly.
 */
package com.syratec.services.email.api.models;

import java.util.ArrayList;
import java.util.List;

public class Email {
    private String id;
    private List<Rel> rels = new ArrayList<>();

    public String getId() {
        return id;
    }

    public List<Rel> getRels() {
        return rels == null ? new ArrayList<>() : rels;
    }
}
