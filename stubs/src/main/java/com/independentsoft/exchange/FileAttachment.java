// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FileAttachment extends Attachment {
    final byte[] content;

    FileAttachment(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }
}
