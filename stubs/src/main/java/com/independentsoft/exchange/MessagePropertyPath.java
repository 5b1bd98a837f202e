// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

import java.util.Arrays;
import java.util.List;

public final class MessagePropertyPath {
    public static final PropertyPath SENDER = new PropertyPath("Sender");
    public static final PropertyPath FROM = new PropertyPath("From");
    public static final PropertyPath SUBJECT = new PropertyPath("Subject");
    public static final PropertyPath SENT_TIME = new PropertyPath("DateTimeSent");
    public static final PropertyPath RECEIVED_TIME = new PropertyPath("DateTimeReceived");
    public static final PropertyPath TO_RECIPIENTS = new PropertyPath("ToRecipients");
    public static final PropertyPath CC_RECIPIENTS = new PropertyPath("CcRecipients");
    public static final PropertyPath BCC_RECIPIENTS = new PropertyPath("BccRecipients");
    public static final PropertyPath REPLY_TO = new PropertyPath("ReplyTo");
    public static final PropertyPath BODY = new PropertyPath("Body");
    public static final PropertyPath HAS_ATTACHMENTS = new PropertyPath("HasAttachments");
    public static final PropertyPath INTERNET_MESSAGE_HEADERS = new PropertyPath("InternetMessageHeaders");
    public static final PropertyPath ATTACHMENTS = new PropertyPath("Attachments");

    private MessagePropertyPath() {
    }

    public static List<PropertyPath> getAllPropertyPaths() {
        return Arrays.asList(SENDER, FROM, SUBJECT, SENT_TIME, RECEIVED_TIME, TO_RECIPIENTS, CC_RECIPIENTS,
                BCC_RECIPIENTS, REPLY_TO, BODY, HAS_ATTACHMENTS, INTERNET_MESSAGE_HEADERS, ATTACHMENTS);
    }
}
