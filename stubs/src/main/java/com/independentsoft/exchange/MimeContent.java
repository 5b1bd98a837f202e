// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

/** The raw RFC 822 text of an item. */
public class MimeContent {
    final String text;

    MimeContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
