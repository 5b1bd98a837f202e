/*
 * Builds the attachment download action for attachments described by an IDSAttachmentInfo rather
 * than a mail part. One upload id is created per instance and written onto the body part before
 * the attachment is registered on the email message. That id is the same value getUploadId
 * returns.
 */
package com.syratec.emailproxy.messagehandlers;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.attachment.AttachmentDLAction;
import com.syratec.emailproxy.attachment.IDSAttachmentInfo;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.util.MessageUtils;

class IDSAttachmentDLAction implements AttachmentDLAction {

    private final IDSAttachmentInfo idsAttachmentInfo;
    private final EmailMessage emailMessage;
    /**
     * Set once when the instance is created, so repeated submitDownloadTask calls on one instance
     * reuse the same upload id.
     */
    final String uploadId = MessageUtils.newUploadId();

    private final String fileName;
    private final MailAccount mailAccount;

    IDSAttachmentDLAction(IDSAttachmentInfo idsAttachmentInfo, EmailMessage emailMessage, MailAccount mailAccount, String fileName) {
        this.idsAttachmentInfo = idsAttachmentInfo;
        this.emailMessage = emailMessage;
        this.fileName = fileName;
        this.mailAccount = mailAccount;
    }

    @Override
    public String submitDownloadTask(EmailBodyPart bodyPart) {
        bodyPart.setUploadId(uploadId);
        bodyPart.setFileName(fileName);
        // No message handler is passed, unlike the Part-based action. The caller receives whatever
        // addAttachment returns.
        return emailMessage.addAttachment(bodyPart,idsAttachmentInfo,
                mailAccount,null, emailMessage.getCloudEmailId());
    }

    @Override
    public String getUploadId() {
        return uploadId;
    }

}
