// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

/** The IMAP full name of a folder. */
public class FolderId {
    String id;

    FolderId(String id) {
        this.id = id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
