// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

public class IndexedPageView {
    int offset;
    int maxEntriesReturned = Integer.MAX_VALUE;

    public IndexedPageView() {
    }

    public IndexedPageView(int offset, IndexBasePoint basePoint, int maxEntriesReturned) {
        this.offset = offset;
        this.maxEntriesReturned = maxEntriesReturned;
    }

    public void setMaxEntriesReturned(int maxEntriesReturned) {
        this.maxEntriesReturned = maxEntriesReturned;
    }
}
