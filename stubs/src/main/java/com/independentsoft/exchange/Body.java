// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

public class Body {
    final BodyType type;
    final String text;

    Body(BodyType type, String text) {
        this.type = type;
        this.text = text;
    }

    public BodyType getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
