/*
 * Builds the attachment download action for attachments held as Jakarta Mail parts. Each instance
 * creates one upload id, writes it and the file name onto the body part, then registers the part
 * on the email message with the account and this message handler. getUploadId returns that same
 * id.
 */
package com.syratec.emailproxy.messagehandlers;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.attachment.AttachmentDLAction;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.util.MessageUtils;

import jakarta.mail.Part;

class JMAttachmentDLAction implements AttachmentDLAction {

    final Part part;
    final EmailMessage emailMessage;
    /**
     * Created when the instance is built, so every call on this instance reports the same id it
     * stamps on body parts.
     */
    final String uploadId = MessageUtils.newUploadId();
    final String fileName;

    private final MessageHandler handler;
    final MailAccount mailAccount;

    JMAttachmentDLAction(Part part, EmailMessage emailMessage, MailAccount mailAccount, String fileName, MessageHandler handler) {
        this.part = part;
        this.emailMessage = emailMessage;
        this.fileName = fileName;
        this.handler = handler;
        this.mailAccount = mailAccount;
    }

    @Override
    public String submitDownloadTask(EmailBodyPart bodyPart) {
        bodyPart.setUploadId(uploadId);
        bodyPart.setFileName(fileName);
        // Unlike the IDS-based action, this passes the mail part and the message handler to
        // addAttachment.
        return emailMessage.addAttachment(bodyPart,part,mailAccount,handler, emailMessage.getCloudEmailId());
    }

    @Override
    public String getUploadId() {
        return uploadId;
    }

}
