// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

/** Names a message property that FindItem/GetItem should return. */
public class PropertyPath {
    final String name;

    PropertyPath(String name) {
        this.name = name;
    }
}
