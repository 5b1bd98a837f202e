package com.syratec.emailproxy.attachment;

import java.util.concurrent.Callable;

/**
 * Holds a lazily evaluated task that fetches an exchange attachment, along with the attachment name.
 */
public class IDSAttachmentInfo {

    private final Callable<com.independentsoft.exchange.Attachment> attachmentTask;
    private final String attachmentName;

    public IDSAttachmentInfo(Callable<com.independentsoft.exchange.Attachment> attachmentTask, String attachmentName) {
        this.attachmentTask = attachmentTask;
        this.attachmentName = attachmentName;
    }

    public com.independentsoft.exchange.Attachment getAttachment() throws Exception {
        // Runs the task on every call with no caching, so each call repeats the fetch; the task's
        // exceptions reach the caller unchanged.
        return attachmentTask.call();
    }

    public String getName() {
        return attachmentName;
    }
}
