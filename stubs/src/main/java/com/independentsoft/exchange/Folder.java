// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

public class Folder {
    final FolderId folderId;
    final String displayName;

    Folder(FolderId folderId, String displayName) {
        this.folderId = folderId;
        this.displayName = displayName;
    }

    public FolderId getFolderId() {
        return folderId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
