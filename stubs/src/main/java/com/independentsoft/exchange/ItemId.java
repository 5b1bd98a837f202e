// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

/** Identifies a message on the IMAP server: UIDVALIDITY:UID:folder-full-name. */
public class ItemId {
    final String id;

    ItemId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
