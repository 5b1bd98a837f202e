// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

/** An attached message (a message/rfc822 part). */
public class ItemAttachment extends Attachment {
    final Item item;

    ItemAttachment(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }
}
