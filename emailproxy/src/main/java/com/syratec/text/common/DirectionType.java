package com.syratec.text.common;

/** Direction of an interaction, stored as socialitems_ext.direction. */
public enum DirectionType {
    /**
     * Stored by id, so changing 1 misreads rows already written.
     */
    INBOUND(1);

    private final int id;

    DirectionType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
