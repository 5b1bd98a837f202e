// Stand-in for the com.independentsoft.exchange EWS library: the mailbox is kept on an IMAP server (see Service).
package com.independentsoft.exchange;

/** Describes an attached message (a message/rfc822 part); its content type is left null as EWS does. */
public class ItemAttachmentInfo extends AttachmentInfo {
}
