// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

/** Describes an attachment of a message: the index-th attachment part of the item. */
public class AttachmentInfo {
    ItemId itemId;
    int index;
    String name;
    String contentType;
    int size;
    boolean inline;
    String contentId;

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getSize() {
        return size;
    }

    public boolean isInline() {
        return inline;
    }

    public String getContentId() {
        return contentId;
    }
}
