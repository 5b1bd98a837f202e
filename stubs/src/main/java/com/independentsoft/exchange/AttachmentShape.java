// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

public class AttachmentShape {
    final boolean includeMimeContent;

    public AttachmentShape(boolean includeMimeContent) {
        this.includeMimeContent = includeMimeContent;
    }
}
