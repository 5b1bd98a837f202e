// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

public class Item {
    ItemId itemId;
    String subject;
    MimeContent mimeContent;

    public ItemId getItemId() {
        return itemId;
    }

    public String getSubject() {
        return subject;
    }

    public MimeContent getMimeContent() {
        return mimeContent;
    }
}
