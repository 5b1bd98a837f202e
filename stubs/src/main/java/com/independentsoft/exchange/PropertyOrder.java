// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

public class PropertyOrder {
    final PropertyPath path;

    public PropertyOrder(PropertyPath path, SortDirection direction) {
        this.path = path;
    }
}
