package com.syratec.emailproxy.attachment;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.exception.MessagingException;
import com.syratec.emailproxy.messagehandlers.MessageHandler;
import com.syratec.services.email.api.models.AttachmentUpload;
import com.google.common.io.CountingInputStream;
import com.independentsoft.exchange.FileAttachment;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.ItemAttachment;
import com.independentsoft.exchange.MimeContent;
import com.independentsoft.exchange.ServiceException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attachment sub-class that gets its data from the attached execution info object
 */
public class IDSAttachment extends Attachment {

    private static final Logger LOGGER = LoggerFactory.getLogger(IDSAttachment.class);

    /**
     * Response codes that mark the call as refused for load. These set RETRY_SYNC before the
     * exception is rethrown.
     */
    private static final Set<String> SERVER_BUSY_RESPONSE_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "503", "ErrorExceededConnectionCount", "ErrorExceededSubscriptionCount",
            "ErrorExceededFindCountLimit", "ErrorServerBusy")));

    final IDSAttachmentInfo idsAttachInfo;

    public IDSAttachment(EmailBodyPart bodyPart, IDSAttachmentInfo idsAttachInfo,
                         String itemId, MailAccount mailAccount,
                         MessageHandler handler, String cloudEmailId,
                         boolean isCompatibilityModeEnabled) {

        super(bodyPart, itemId, mailAccount, handler, cloudEmailId, isCompatibilityModeEnabled);
        this.idsAttachInfo = idsAttachInfo;
    }

    /**
     * Checks whether the exchange service exception's response code indicates that the server is busy.
     *
     * @param e - Exchange service exception.
     * @return - True if the response code is one of the server busy codes.
     */
    private boolean isServerBusyException(ServiceException e) {
        return SERVER_BUSY_RESPONSE_CODES.contains(e.getResponseCode());
    }

    /**
     * Saves the attachment to the provided filesystem path defined data from an IDS
     *  execution info object.
     *
     * @param filePath - Path to save the file to.
     * @return - True if successful.
     * @throws MessagingException - Any of the underlying causes.
     */
    @Override
    protected boolean saveToNAS(Path filePath) throws MessagingException {
        // Stays 0 when the file content is null or the attachment is neither type, and that 0 is
        // then written to bodyPart.
        long size = 0;
        InputStream is = null;

        try {
            // With no info object nothing is written, and the call still returns true.
            if (idsAttachInfo != null) {
                com.independentsoft.exchange.Attachment attachment = idsAttachInfo.getAttachment();

                // Check for various attachment processing methods depending on the type of attachment
                if (attachment instanceof FileAttachment) {
                    FileAttachment fileAttachment = (FileAttachment) attachment;

                    if (fileAttachment.getContent() != null) {
                        is = fileAttachment.getInputStream();
                        // REPLACE_EXISTING overwrites a file left by an earlier attempt. The item
                        // branch keeps an existing file instead.
                        size = Files.copy(is, filePath, StandardCopyOption.REPLACE_EXISTING);
                    }
                    else {
                        LOGGER.warn("Could not download attachment because attachment was empty");
                    }

                } else if (attachment instanceof ItemAttachment) {
                    ItemAttachment itemAttachment = (ItemAttachment) attachment;

                    size = extractAndSaveAttachmentToNAS(filePath, itemAttachment);
                }

                // bodyPart may be null, and then the size is only used for the copy.
                if (bodyPart != null) {
                    bodyPart.setSize(size);
                }
            }

            LOGGER.debug("Saved attachment to NAS");
            
            return true;
        }
        catch (ServiceException e) {
            // The status is set before the rethrow so the caller sees the retry reason with the
            // exception.
            if (isServerBusyException(e)) {
                setStatus(AttachmentTaskStatus.RETRY_SYNC);
            }
            throw new MessagingException(e);
        }
        catch (Exception e) {
            throw new MessagingException(e);
        }
        finally {
            // is stays null when nothing was opened; closeQuietly accepts that.
            IOUtils.closeQuietly(is);
        }
    }

    private long extractAndSaveAttachmentToNAS(Path filePath,
                                               ItemAttachment itemAtt) throws IOException {
        File file = filePath.toFile();
        // An existing file is left as it is and reported as size 0, so bodyPart gets size 0 on a
        // repeat attempt.
        if(file.exists()){
            LOGGER.warn("File already exists in NAS: {}", filePath);
            return 0;
        }
        Item item = itemAtt.getItem();

        // Writes the item's MIME content as UTF-8 text
        if (item != null) {
            try (FileOutputStream stream = new FileOutputStream(file);
                 BufferedOutputStream out = new BufferedOutputStream(stream, 4096);
                 OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {

                MimeContent mimeContent = item.getMimeContent();
                String text = mimeContent.getText();
                writer.write(text);

            } catch (IOException e) {
                LOGGER.error("Error while saving ItemAttachment: ", e);
                throw e;
            }
        }
        // Byte length of the UTF-8 text, so "é" counts as 2.
        return file.length();
    }

    private void extractAndSaveAttachmentToFileService(AttachmentUpload upload,
                                               ItemAttachment itemAtt) throws Exception {

        Item item = itemAtt.getItem();
        InputStream is = null;
        CountingInputStream cis = null;
        // A null item uploads nothing and leaves the size unset.
        if (item != null) {
            try {
                MimeContent mimeContent = item.getMimeContent();
                String text = mimeContent.getText();

                is = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
                cis = new CountingInputStream(is);
                client.uploadAttachment(upload.getUri(), cis);
                // Read after the upload, so the size is the number of bytes the client consumed.
                setSizeFromInputStream(cis);
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(cis);
            }
        }
    }

    /**
     * Saves the attachment to the File Service APIs and sets the attachment size accordingly.
     * It gets its data from the IDS provided execution info object.
     *
     * @param upload - wrapper of attachment data coming from the File Service APIs
     * @return - True if successful.
     * @throws MessagingException - Any of the underlying causes.
     */
    @Override
    protected boolean saveToEmailService(AttachmentUpload upload) throws MessagingException {
        CountingInputStream is = null;

        try {
            // A missing info object returns false here, while saveToNAS returns true.
            if (idsAttachInfo == null) {
                return false;
            }

            com.independentsoft.exchange.Attachment attachment = idsAttachInfo.getAttachment();

            // Check for various attachment processing methods depending on the type of attachment
            if (attachment instanceof FileAttachment) {
                FileAttachment fileAttachment = (FileAttachment) attachment;

                if (fileAttachment.getContent() != null) {
                    is = new CountingInputStream(fileAttachment.getInputStream());

                    getClient().uploadAttachment(upload.getUri(), is);
                    setSizeFromInputStream(is);
                }
                else {
                    LOGGER.warn("Could not download attachment because attachment was empty");
                }

            } else if (attachment instanceof ItemAttachment) {
                ItemAttachment itemAttachment = (ItemAttachment) attachment;

                extractAndSaveAttachmentToFileService(upload, itemAttachment);
            }

            LOGGER.debug("Saved attachment to file service");
            
            return true;
        }        
        catch(ServiceException e) {
            if (isServerBusyException(e)) {
                setStatus(AttachmentTaskStatus.RETRY_SYNC);
            }
            throw new MessagingException(e);
        }
        catch (IOException ioEx) {
            // IO failures during upload are marked for a later asynchronous retry before being
            // wrapped.
            setStatus(AttachmentTaskStatus.RETRY_ASYNC);
            throw new MessagingException(ioEx);
        }
        catch (Exception e) {
            throw new MessagingException(e);
        }
        finally {
            IOUtils.closeQuietly(is);
        }
    }
}
