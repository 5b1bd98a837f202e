package com.syratec.text.common;

/** Media type of an interaction, stored as socialitems.mediatype. */
public enum MediaType {
    /**
     * Stored by id, so 4 must stay fixed for rows already written.
     */
    EMAIL(4);

    private final int id;

    MediaType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
