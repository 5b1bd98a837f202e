// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

import java.util.Date;
import java.util.List;

public class Message extends Item {
    Mailbox from;
    Mailbox sender;
    List<Mailbox> toRecipients;
    List<Mailbox> ccRecipients;
    List<Mailbox> bccRecipients;
    List<Mailbox> replyTo;
    Date sentTime;
    Body body;
    List<InternetMessageHeader> internetMessageHeaders;
    List<AttachmentInfo> attachments;

    public Mailbox getFrom() {
        return from;
    }

    public Mailbox getSender() {
        return sender;
    }

    public List<Mailbox> getToRecipients() {
        return toRecipients;
    }

    public List<Mailbox> getCcRecipients() {
        return ccRecipients;
    }

    public List<Mailbox> getBccRecipients() {
        return bccRecipients;
    }

    public List<Mailbox> getReplyTo() {
        return replyTo;
    }

    public Date getSentTime() {
        return sentTime;
    }

    public Body getBody() {
        return body;
    }

    public List<InternetMessageHeader> getInternetMessageHeaders() {
        return internetMessageHeaders;
    }

    public List<AttachmentInfo> getAttachments() {
        return attachments;
    }
}
