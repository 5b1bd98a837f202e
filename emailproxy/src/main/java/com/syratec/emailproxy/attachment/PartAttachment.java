package com.syratec.emailproxy.attachment;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.exception.MessagingException;
import com.syratec.emailproxy.messagehandlers.MessageHandler;
import com.syratec.services.email.api.models.AttachmentUpload;
import com.google.common.io.CountingInputStream;

import jakarta.mail.Part;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attachment sub-class that gets its data from an email message part
 */
public class PartAttachment extends Attachment {

    private static final Logger LOGGER = LoggerFactory.getLogger(PartAttachment.class);

    private final Part attachment;

    public PartAttachment(EmailBodyPart bodyPart, Part part, String itemId,
                          MailAccount mailAccount, MessageHandler handler,
                          String cloudEmailId, boolean isCompatibilityModeEnabled) {

        super(bodyPart, itemId, mailAccount, handler, cloudEmailId, isCompatibilityModeEnabled);
        this.attachment = part;
    }

    /**
     * Determine whether folder reopen is needed
     * @param ioEx IO Exception that throws
     * @throws MessagingException A Messaging Exception
     */
    private void handleReopen(IOException ioEx) throws MessagingException {
        // Try to reopen the folder; if that succeeds, flag to sync again later,
        //  otherwise rethrow the failure.
        if (handler.reopenFolder()) {
            setStatus(AttachmentTaskStatus.RETRY_ASYNC);
            LOGGER.debug("Successfully reopened folder");
        }
        else {
            throw new MessagingException(ioEx);
        }
    }

    /**
     * Saves the attachment to the provided filesystem path defined by an attachment
     *  data part such as from java mail.
     *
     * @param filePath - Path to save the file to.
     * @return - True if successful.
     * @throws MessagingException - Any of the underlying causes.
     */
    @Override
    protected boolean saveToNAS(Path filePath) throws MessagingException {

        // try-with-resources closes the part stream on every path.
        try (InputStream in = attachment.getInputStream()) {
            // REPLACE_EXISTING overwrites a partial file from an earlier attempt.
            long size = Files.copy(in, filePath,
                    StandardCopyOption.REPLACE_EXISTING);
            if (bodyPart != null) {
                bodyPart.setSize(size);
            }
            LOGGER.debug("Saved attachment to NAS, Id: {}", getUploadId());

            return true;
        }
        catch (IOException ioEx) {
            // Returns here only if the folder was reopened. Execution then falls through to return
            // false.
            handleReopen(ioEx);
        }
        catch (Exception e) {
            throw new MessagingException(e);
        }

        // false means "not saved now, retry later"; every other failure throws.
        return false;
    }

    /**
     * Saves the attachment to the File Services APIs defined by an attachment
     *  data part such as from java mail.
     *
     * @param upload - wrapper of attachment data coming from the File Service APIs
     * @return - True if successful.
     * @throws MessagingException - Any of the underlying causes.
     */
    @Override
    protected boolean saveToEmailService(AttachmentUpload upload) throws MessagingException {
        CountingInputStream is = null;
        try {
            is = new CountingInputStream(attachment.getInputStream());
            getClient().uploadAttachment(upload.getUri(), is);
            LOGGER.debug("Saved attachment to file service, Id: {}", getUploadId());
            // Set after the upload has finished, from the number of bytes the client read.
            setSizeFromInputStream(is);

            return true;
        }
        catch (IOException ioEx) {
            // As in saveToNAS, a successful reopen leads to return false rather than an exception.
            handleReopen(ioEx);
        }
        catch (Exception e) {
            throw new MessagingException(e);
        }
        finally {
            IOUtils.closeQuietly(is);
        }

        return false;
    }
}
