/*
 * Polls a mail account's INBOX through Jakarta Mail and turns each fetched message into an
 * EmailMessage that is registered with the email service client; the original is later copied into
 * a processed or unprocessed folder. getMessagesFromFolder opens INBOX read-write, fetches at most
 * one batch from the start, and passes it to convertToFive9Messages. That method builds each
 * EmailMessage with createEmailMessage and then walks its MIME tree through getBodyParts,
 * handleMultipart, handleMultipartType and handlePart. Converted messages are kept in allMessages
 * under their external id, so that saveToProcessedFolder, saveToUnprocessedFolder and
 * markForDeletion can find the source Message later. The store must already be connected, for
 * example with the basic or OAuth2 helpers, before polling, and close() expunges INBOX and empties
 * the map.
 */
package com.syratec.emailproxy.messagehandlers;

import com.syratec.email.util.Utilities;
import com.syratec.emailproxy.FileExtensionsManager;
import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.db.model.Author;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.email.svc.GenericInboundEmailClientHandler;
import com.syratec.emailproxy.metrics.MetricMonitorRegistry;
import com.syratec.emailproxy.metrics.MetricMonitorRegistry.CampaignKey;
import com.syratec.emailproxy.metrics.MsgPollFailureType;
import com.syratec.emailproxy.util.MessageUtils;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.file.FileUtils;
import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.foundation.oauth2.model.Token;

import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.FolderClosedException;
import jakarta.mail.FolderNotFoundException;
import jakarta.mail.Header;
import jakarta.mail.IllegalWriteException;
import jakarta.mail.Message;
import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.ReadOnlyFolderException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.StoreClosedException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-poll state in instance fields: the open folders, the id-to-Message map and the
 * attachment name set. Only reopenFolder synchronizes, so the other methods rely on one poll
 * running at a time.
 */
public abstract class JMMessageHandler extends MessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(JMMessageHandler.class);
    private static final String MULTIPART_ALL = "multipart/*";
    /**
     * Maps the external id chosen by getUniqueId to its source Message. Entries are added only
     * after a message's body parts have parsed, and close() discards the whole map.
     */
    Map<String, Message> allMessages = new HashMap<String, Message>();
    /**
     * Never assigned in this class; it must be connected before getMessagesFromFolder runs,
     * because that method dereferences it directly.
     */
    Store store;
    /**
     * Reassigned to INBOX on every getMessagesFromFolder call; close() expunges it.
     */
    Folder folder;
    protected Session session;
    /**
     * Opened lazily on the first save into it and then held open until close().
     */
    Folder campaignProcessedFolder;
    Folder campaignUnprocessedFolder;

    /**
     * Recreated for each top-level multipart in handleMultipart and reused by handleMultipartType
     * for nested parts, so file names stay unique across the whole message.
     */
    private HashSet<String> attachmentFilenames;
    private GenericInboundEmailClientHandler client;

    public JMMessageHandler(MailAccount account) {
        super(account);
        // Looked up once from the application context; createEmailMessage uses it to register each
        // message.
        this.client = SccAppContextUtil.getService(GenericInboundEmailClientHandler.class);
    }

    /**
     * Session.getInstance builds a new session from the given properties on each call instead of
     * returning the shared default session.
     */
    Session getSession(Properties properties) {
        return Session.getInstance(properties);
    }

    /**
     * Does nothing for a null or closed folder. Passing expunge=true permanently removes the
     * messages flagged DELETED when the folder closes.
     */
    private void closeFolder(Folder f, boolean expunge) {
        if (f == null || !f.isOpen()) {
            return;
        }
        try {
            f.close(expunge);
        } catch (IllegalStateException e) {
            LOGGER.error("Folder already closed: {}", f.getFullName(), e);
        } catch (MessagingException e) {
            LOGGER.error("Failure while closing folder {}.", f.getFullName(), e);
        }
    }

    @Override
    public void close() {
        // INBOX is closed with expunge so that messages flagged by markForDeletion are actually
        // removed. The two copy-target folders are closed without expunge because nothing is
        // flagged in them.
        closeFolder(folder, true);
        closeFolder(campaignProcessedFolder, false);
        closeFolder(campaignUnprocessedFolder, false);

        // Any failure here is only logged, so the map below is still reset.
        try {
            if (store != null) {
                store.close();
            }
        } catch (Exception e) {
            LOGGER.error("Failure while closing mail store", e);
        }

        // Message objects from a closed folder can no longer be read, so the map is replaced
        // rather than kept.
        allMessages = new HashMap<String, Message>();
    }

    /**
     * Maps the exception's subclass to a failure type, checked in the order listed. Any other
     * MessagingException counts as DEFAULT; for example, a StoreClosedException is counted as
     * STORE_CLOSED.
     */
    private void logMessagingExceptionMetric(MessagingException e) {
        MsgPollFailureType failType = MsgPollFailureType.DEFAULT;
        if (e instanceof AuthenticationFailedException) {
            failType = MsgPollFailureType.AUTHENTICATION_FAILURE;
        } else if (e instanceof FolderClosedException) {
            failType = MsgPollFailureType.FOLDER_CLOSED;
        } else if (e instanceof FolderNotFoundException) {
            failType = MsgPollFailureType.FOLDER_NOT_FOUND;
        } else if (e instanceof IllegalWriteException) {
            failType = MsgPollFailureType.ILLEGAL_WRITE;
        } else if (e instanceof MessageRemovedException) {
            failType = MsgPollFailureType.MESSAGE_REMOVED;
        } else if (e instanceof ReadOnlyFolderException) {
            failType = MsgPollFailureType.READ_ONLY_FOLDER;
        } else if (e instanceof StoreClosedException) {
            failType = MsgPollFailureType.STORE_CLOSED;
        }

        MetricMonitorRegistry.incCampaignMsgPollFailureCounter(
                new CampaignKey(account.getProfileId(), account.getDomainId()), failType);
    }

    @Override
    public boolean reopenFolder() {
        // Locks on the handler so that two callers cannot open the folder at once. The method
        // returns true only when this call did the opening, and false when the folder was already
        // open or opening failed.
        synchronized (this) {
            try {
                if (folder.isOpen()) {
                    return false;
                }
                // Read-write mode is needed so that DELETED flags can be set and expunged later.
                folder.open(Folder.READ_WRITE);
                return true;

            } catch (MessagingException e) {
                LOGGER.error("Failed to reopen folder", e);
            }
            return false;
        }
    }

    @Override
    public Collection<EmailMessage> getMessagesFromFolder() {
        Message messages[] = null;

        try {
            folder = store.getFolder("INBOX");
            folder.open(Folder.READ_WRITE);

            int totalMsgCnt = folder.getMessageCount();
            if (totalMsgCnt > 0) {
                // The account's own batch size wins when its override is enabled; otherwise the
                // startup value applies. For example, with 250 messages and a batch of 100,
                // getMessages(1, 100) fetches message numbers 1 to 100 (1-based and inclusive),
                // and the other 150 wait for later polls.
                int batchSize = (account.getOverrideBatchSizeEnabled()) ? account.getMaxMessageBatchSize() : getStartupProperties().getMaxMessageBatchSize();
                if (totalMsgCnt > batchSize) {
                    totalMsgCnt = batchSize;
                }
                messages = folder.getMessages(1, totalMsgCnt);
            }
            // messages stays null when the folder reported a count of 0.
            if (messages == null || messages.length == 0) {
                LOGGER.debug("Account {} has 0 messages", account.getConfigDescription());
                return Collections.emptyList();
            }

            LOGGER.debug("Account {} has {} messages", account.getConfigDescription(), messages.length);
            return convertToFive9Messages(messages);

        } catch (MessagingException e) {
            // On failure the poll yields an empty list after the metric is counted. The folder is
            // left in whatever state the failure reached.
            LOGGER.error("Failed to retrieve messages from folder for {}", account.getConfigDescription(), e);
            logMessagingExceptionMetric(e);
        }
        return Collections.emptyList();
    }

    /**
     * Converts each message on its own, so one bad message is moved aside without stopping the
     * rest. The one exception is a closed folder, which ends the batch early.
     */
    private Collection<EmailMessage> convertToFive9Messages(Message[] messages) throws MessagingException {
        if (messages == null || messages.length == 0) {
            return Collections.emptyList();
        }
        List<EmailMessage> result = new ArrayList<>();

        EmailMessage emailMessage = null;
        for (Message message : messages) {
            // Reset on every pass so that a failure below never reuses the previous message's
            // EmailMessage.
            emailMessage = null;
            try {
                // Messages that are already flagged or expunged can still fall inside the fetched
                // range until the folder is expunged.
                if (message.getFlags().contains(Flags.Flag.DELETED) || message.isExpunged()) {
                    LOGGER.debug("message DELETED already or expunged");
                    continue;
                }

                emailMessage = createEmailMessage(message);

            } catch (FolderClosedException fce) {
                // Returns what was converted so far. The current message and every later one are
                // neither copied nor flagged, so they stay in INBOX for the next poll.
                CampaignKey key = new CampaignKey(account.getProfileId(), account.getDomainId());
                MetricMonitorRegistry.incCampaignMsgPollFailureCounter(key, MsgPollFailureType.FOLDER_CLOSED);
                //If a socket error occurs we should not process or delete remaning messages
                LOGGER.error("Skipping message due to socket error, leaving remaining messages in inbox", fce);
                return result;

            } catch (MessagingException | com.syratec.emailproxy.exception.MessagingException e) {
                // The message is copied to the unprocessed folder and flagged for deletion.
                // emailMessage stays null, so body parsing is skipped and the loop moves on.
                LOGGER.error("Failure to create email message, moving to unprocessed folder", e);
                CampaignKey key = new CampaignKey(account.getProfileId(), account.getDomainId());
                MetricMonitorRegistry.incCampaignFailureToCreateEmail(key);
                MetricMonitorRegistry.incCampaignUnprocessedEmail(key);
                saveToUnprocessedFolder(message);
                markForDeletion(message);
            }

            if (emailMessage != null) {
                try {
                    // createEmailMessage has already passed the message to the email service
                    // client, so body parts are collected after that registration.
                    // fromInputStream=false allows one re-parse from the raw stream.
                    getBodyParts(emailMessage, message, false);
                    // The map entry is added only after parsing succeeds, so later lookups by
                    // external id find only fully converted messages.
                    allMessages.put(emailMessage.getExternalId(), message);
                    result.add(emailMessage);

                } catch (OutOfMemoryError oom) {
                    // The message is copied and flagged first, then the error is rethrown. The
                    // whole batch aborts, and results built so far never reach the caller.
                    LOGGER.error("Insufficient memory to process message", oom);
                    CampaignKey key = new CampaignKey(account.getProfileId(), account.getDomainId());
                    MetricMonitorRegistry.incCampaignUnprocessedEmail(key);
                    MetricMonitorRegistry.incCampaignOOMExceptions(key);
                    saveToUnprocessedFolder(message);
                    markForDeletion(message);

                    throw oom;

                } catch (IOException | MessagingException e) {
                    LOGGER.error("Failed to get body parts for {} for {}", emailMessage.getLogString(), account.getConfigDescription(), e);

                    // An expunged message can no longer be read, so it is neither copied nor
                    // flagged.
                    if (!message.isExpunged()) {
                        saveToUnprocessedFolder(message);
                        markForDeletion(message);
                    }
                    CampaignKey key = new CampaignKey(account.getProfileId(), account.getDomainId());
                    MetricMonitorRegistry.incCampaignFailureToCreateEmail(key);
                    MetricMonitorRegistry.incCampaignUnprocessedEmail(key);
                }
            }
        }
        return result;

    }

    /**
     * Creates the folder when it does not exist, then opens it read-write. Any MessagingException
     * along the way yields null.
     */
    private Folder openFolder(String fName) {
        LOGGER.debug("Attempting to open {} folder...", fName);
        Folder f = null;
        try {
            f = store.getFolder(fName);

            //if folder does not exist attempt to create it
            if (!f.exists()) {
                f.create(Folder.HOLDS_MESSAGES);
            }

            f.open(Folder.READ_WRITE);

            LOGGER.debug("Folder {} for {} successfully opened.", fName, account.getConfigDescription());
            return f;

        } catch (MessagingException e) {
            LOGGER.error("ALERT: Failed in opening/creating {} folder for {}.", fName, account.getConfigDescription(), e);
        }
        return null;
    }

    /**
     * Makes at most two attempts. If both fail, saving processed mail is switched off on the
     * account, so later saveToProcessedFolder calls return early.
     */
    private void openProcessedFolder() {
        if ((campaignProcessedFolder = openFolder(campaignProcessedFolderName)) == null) {
            // Retry once after a failed attempt to open
            campaignProcessedFolder = openFolder(campaignProcessedFolderName);
            if (campaignProcessedFolder == null) {
                LOGGER.error("Messages will not be saved this session due to failed to open folder [{}]", campaignProcessedFolderName);
                account.setEnableSaveProcessedEmail(false);
                return;
            }
        }
    }

    /**
     * appendMessages copies the message into the target folder, and the original stays in INBOX
     * until it is flagged and expunged. Failures are only logged.
     */
    private void saveToFolder(Message message, Folder f, String fName) {
        try {
            f.appendMessages(new Message[]{message});
            LOGGER.debug("Message successfully saved to {} folder", fName);
        } catch (Exception e) {
            LOGGER.error("Message {} failed to save to {} folder", message, fName, e);
        }
    }

    @Override
    public void saveToProcessedFolder(String externalID) {
        // An unknown id is logged even when saving processed mail is disabled.
        if (allMessages.get(externalID) == null) {
            LOGGER.error("ERROR: could not find message, ID: {}", externalID);
            return;
        }
        if (!account.isEnableSaveProcessedEmail()) {
            return;
        }

        // If opening fails, openProcessedFolder has already switched saving off, so the method
        // simply returns.
        if (campaignProcessedFolder == null) {
            openProcessedFolder();
            if (campaignProcessedFolder == null) {
                return;
            }
        }

        saveToFolder(allMessages.get(externalID), campaignProcessedFolder, campaignProcessedFolderName);
    }

    @Override
    public void saveToUnprocessedFolder(String externalID) {
        // Passes null for an unknown id; the overload below logs that case and returns.
        saveToUnprocessedFolder(allMessages.get(externalID));
    }

    /**
     * Also called directly for messages that never reached allMessages. Unlike the processed
     * folder, opening is tried once per call, and because the field stays null on failure, each
     * later call tries again.
     */
    public void saveToUnprocessedFolder(Message message) {
        if (message == null) {
            LOGGER.error("ERROR: could not find message.");
            return;
        }

        if (campaignUnprocessedFolder == null) {
            campaignUnprocessedFolder = openFolder(campaignUnprocessedFolderName);
        }
        if (campaignUnprocessedFolder == null) {
            LOGGER.error("ERROR: Failed to open {}", campaignUnprocessedFolderName);
            return;
        }

        saveToFolder(message, campaignUnprocessedFolder, campaignUnprocessedFolderName);
    }

    @Override
    public void markForDeletion(EmailMessage emailMessage) {
        // A null message or an id not in the map is silently ignored.
        if (emailMessage != null) {
            Message message = allMessages.get(emailMessage.getExternalId());
            if (message != null) {
                markForDeletion(message);
            }
        }
    }

    /**
     * Only sets the flag; the message disappears when close() expunges INBOX.
     */
    private void markForDeletion(Message message) {
        try {
            message.setFlag(Flags.Flag.DELETED, true);
        } catch (Exception e) {
            LOGGER.error("Failed to set deleted flag for message {} for {}", message, account.getConfigDescription(), e);
        }
    }

    /**
     * On UnsupportedEncodingException the raw stream is re-parsed into a new MimeMessage and
     * walked again with fromInputStream=true. That allows one retry; a second failure propagates.
     */
    private void getBodyParts(EmailMessage emailMessage, Message msg, boolean fromInputStream) throws IOException, MessagingException {
        try {
            Object content = msg.getContent();
            if (content instanceof Multipart) {
                handleMultipart(emailMessage, (Multipart) content);
            } else {
                // Pass (Part) message to handle the case where it is an attachment
                handlePart(msg, emailMessage, 1, msg.getFileName(), false);
            }
        } catch (UnsupportedEncodingException e1) {
            if (fromInputStream) {
                throw e1;
            }

            // Uses the protected session field, which must be set before a re-parse is needed.
            Message newMsg = new MimeMessage(session, msg.getInputStream());
            getBodyParts(emailMessage, newMsg, true);

        } catch (MessageRemovedException mrEx) {
            // MessageRemovedException is a MessagingException, so catching it first rethrows it
            // without the error log below.
            throw mrEx;

        } catch (MessagingException ex) {
            LOGGER.error("Failed to get body parts", ex);
            throw ex;
        }
    }

    /**
     * Gives each top-level part a file name, makes that name unique, and dispatches it with its
     * 1-based position as numberId.
     */
    private void handleMultipart(EmailMessage emailMessage, Multipart multipart) throws MessagingException, IOException {

        // Resetting here stops names from one message from forcing renames in the next.
        attachmentFilenames = new HashSet<String>();
        int n = multipart.getCount();
        for (int i = 0; i < n; i++) {
            String fileName = multipart.getBodyPart(i).getFileName();

            // A nameless part marked attachment or inline is parsed as a message and named after
            // its Subject, as for a forwarded email. If no subject is found, the default name is
            // used.
            if ((StringUtils.isEmpty(fileName)) && multipart.getBodyPart(i).getDisposition() != null && (multipart.getBodyPart(i).getDisposition().equalsIgnoreCase(Part.ATTACHMENT) || (multipart.getBodyPart(i).getDisposition().equalsIgnoreCase(Part.INLINE)))) {
                fileName = getSubjectFromAttachment(multipart.getBodyPart(i));

                if (fileName == null) {
                    LOGGER.debug("Filename is null, assigning default name");
                    fileName = DEFAULT_ATTACHMENT_FILE_NAME;
                }
            }

            fileName = FileUtils.normalizeFileName(fileName, DEFAULT_ATTACHMENT_FILE_NAME);

            if (fileName != null) {
                // A part whose content type mentions rfc822 and whose name lacks an accepted
                // extension gets ".eml" appended; for example, "Weekly notes" becomes "Weekly
                // notes.eml".
                if (!FileExtensionsManager.isFileExtensionValidForRFC822(fileName) && multipart.getBodyPart(i).getContentType() != null && multipart.getBodyPart(i).getContentType().toLowerCase().contains("rfc822")) {
                    fileName = fileName + ".eml";
                }
                // A repeated name is replaced by getUniqueFileName, checked against every name
                // already used in this message.
                if (attachmentFilenames.contains(fileName)) {
                    fileName = getUniqueFileName(fileName, attachmentFilenames);
                }
                attachmentFilenames.add(fileName);
            }
            LOGGER.debug("Calling handlePart [{}]", (i + 1));
            // Positions are 0-based in the loop but 1-based for numberId; for example, the first
            // part gets numberId 1.
            handlePart(multipart.getBodyPart(i), emailMessage, i + 1, fileName, false);
        }
    }

    /**
     * Reads the part as a complete MIME message and returns its Subject. The result is null on any
     * exception or when no Subject header is present.
     */
    private String getSubjectFromAttachment(Part part) {
        try {
            MimeMessage m = new MimeMessage(session, part.getInputStream());
            return m.getSubject();
        } catch (Exception e) {
            LOGGER.error("Error while trying to fetch attachment file name.", e);
        }
        return null;
    }

    /**
     * isMimeType compares only the primary and sub type, so parameters such as charset do not
     * affect the match.
     */
    private boolean isBodyPartHTML(Part part) throws MessagingException {
        return part != null && part.isMimeType("text/html");
    }

    private boolean isBodyPartText(Part part) throws MessagingException {
        return part != null && part.isMimeType("text/plain");
    }

    /**
     * Walks a nested multipart. Every child keeps the parent's numberId, so all of them share one
     * position. Unlike handleMultipart, it does no subject lookup here, and normalization happens
     * later in handlePart.
     */
    private void handleMultipartType(final Part part, final EmailMessage emailMessage, int numberId) throws MessagingException, IOException {

        Multipart mp = (Multipart) part.getContent();
        int cnt = mp.getCount();
        LOGGER.trace("{}:  count {}", MULTIPART_ALL, cnt);
        for (int i = 0; i < cnt; i++) {
            String fileName = mp.getBodyPart(i).getFileName();

            if (fileName != null) {
                if (!FileExtensionsManager.isFileExtensionValidForRFC822(fileName) && mp.getBodyPart(i).getContentType() != null && mp.getBodyPart(i).getContentType().toLowerCase().contains("rfc822")) {
                    fileName = fileName + ".eml";
                }
                // Shares attachmentFilenames with handleMultipart, so a nested name that clashes
                // with a top-level one is renamed too.
                if (attachmentFilenames.contains(fileName)) {
                    fileName = getUniqueFileName(fileName, attachmentFilenames);
                }
                attachmentFilenames.add(fileName);
            }

            LOGGER.debug("Handling multipart part {} of {}", i + 1, cnt);
            handlePart(mp.getBodyPart(i), emailMessage, numberId, fileName, false);
        }
    }

    /*
     * Dispatches a part by disposition and content type into body text,
     * attachments or nested parts.
     */
    private void handlePart(final Part part, final EmailMessage emailMessage, int numberId, String fileName, boolean fromInputStream) throws MessagingException, IOException {


        // The try covers the whole dispatch. IOException and MessageRemovedException propagate and
        // fail the message; other exceptions are logged and only this part is skipped.
        try {
            String disposition = part.getDisposition();
            String contentType = part.getContentType();

            // Normalization runs again here because recursive calls pass raw file names taken from
            // child parts.
            fileName = FileUtils.normalizeFileName(fileName, DEFAULT_ATTACHMENT_FILE_NAME);

            if (disposition == null) {      // not an attachment
                // check if plain
                if (isBodyPartText(part)) {
                    EmailBodyPart bodyPart = new EmailBodyPart(numberId, EmailBodyPart.BODY_PART_TEXT);
                    bodyPart.setBodyText(part.getContent().toString());
                    emailMessage.addBodyPart(bodyPart);

                } else if (isBodyPartHTML(part)) {
                    EmailBodyPart bodyPart = new EmailBodyPart(numberId, EmailBodyPart.BODY_PART_HTML);
                    bodyPart.setBodyText(part.getContent().toString());
                    emailMessage.addBodyPart(bodyPart);

                } else if (contentType.length() >= 21 && "multipart/alternative".equals(contentType.toLowerCase().substring(0, 21))) {
                    if (part.getContent() instanceof Multipart) {

                        Multipart mp = (Multipart) part.getContent();
                        int cnt = mp.getCount();
                        LOGGER.trace("multipart/alternative:  count {}", cnt);

                        for (int i = 0; i < cnt; i++) {
                            Part bp = mp.getBodyPart(i);
                            // Text and HTML children are dispatched as body parts, nested
                            // multiparts go to handleMultipartType, and any other child is dropped
                            // with a debug log.
                            if (isBodyPartHTML(bp) || isBodyPartText(bp)) {
                                LOGGER.debug("Handling multipart/alternative part {} of {}", i, cnt);
                                handlePart(bp, emailMessage, numberId, bp.getFileName(), false);
                            } else {
                                if (bp.isMimeType(MULTIPART_ALL)) {
                                    handleMultipartType(bp, emailMessage, numberId);
                                } else {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("1. Part not handled.  Content Type: {}", bp != null ? bp.getContentType() : "<cannot determine content type>");
                                    }
                                }
                            }
                        }
                    } else {
                        // Content that does not parse as a Multipart is kept only when it has a
                        // name, in which case it becomes an attachment.
                        if (fileName == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("2. Part not handled.  Content Type: {}", part.getContentType());
                            }
                        } else
                            // Attachment
                            handleAttachment(fileName, part.getSize(), emailMessage, numberId, contentType, new JMAttachmentDLAction(part, emailMessage, account, fileName, this));
                    }
                } else if (contentType.length() >= 24 && "APPLICATION/OCTET-STREAM".equals(contentType.toUpperCase().substring(0, 24))) {
                    if (part.getContent() instanceof Multipart) {
                        Multipart mp = (Multipart) part.getContent();
                        if (mp.getCount() > 0) {
                            //check for html content
                            int selectedPart = 0;
                            for (int i = 0; i < mp.getCount(); i++) {
                                if (isBodyPartHTML(mp.getBodyPart(i))) {
                                    selectedPart = i;
                                    break;
                                }
                            }
                            Part bp = mp.getBodyPart(selectedPart);
                            handlePart(bp, emailMessage, numberId, bp.getFileName(), false);
                            // With an empty multipart this return is not reached, and the part
                            // produces nothing.
                            return;
                        }
                    } else {
                        if (fileName == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("3. Part not handled.  Content Type: {}", part.getContentType());
                            }
                        } else
                            // Attachment
                            handleAttachment(fileName, part.getSize(), emailMessage, numberId, contentType, new JMAttachmentDLAction(part, emailMessage, account, fileName, this));
                    }
                } else if (fileName != null) {
                    // Attachment
                    handleAttachment(fileName, part.getSize(), emailMessage, numberId, contentType, new JMAttachmentDLAction(part, emailMessage, account, fileName, this));
                } else if (part.isMimeType(MULTIPART_ALL)) {
                    handleMultipartType(part, emailMessage, numberId);
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("4. Part not handled.  Content Type: {}", part.getContentType());
                    }
                }
            } else if (disposition.equalsIgnoreCase(Part.ATTACHMENT)) {
                // An explicit attachment is always stored, using the normalized name or its
                // default.
                handleAttachment(fileName, part.getSize(), emailMessage, numberId, contentType, new JMAttachmentDLAction(part, emailMessage, account, fileName, this));

            } else if (disposition.equalsIgnoreCase(Part.INLINE)) {
                // An inline part that has a Content-ID becomes an inline attachment referenced by
                // that id. Without one it falls back to text, then HTML, then a named attachment,
                // in that order.
                String attId = getAttachmentHeaderId(part, emailMessage);
                if (!StringUtils.isEmpty(attId)) {
                    // inline attachment
                    handleInlineAttachment(fileName, part.getSize(), attId, emailMessage, new JMAttachmentDLAction(part, emailMessage, account, fileName, this));
                } else if (isBodyPartText(part)) {
                    EmailBodyPart bodyPart = new EmailBodyPart(numberId, EmailBodyPart.BODY_PART_TEXT);
                    bodyPart.setBodyText(part.getContent().toString());
                    emailMessage.addBodyPart(bodyPart);
                } else if (isBodyPartHTML(part)) {
                    EmailBodyPart bodyPart = new EmailBodyPart(numberId, EmailBodyPart.BODY_PART_HTML);
                    bodyPart.setBodyText(part.getContent().toString());
                    emailMessage.addBodyPart(bodyPart);
                } else if (fileName != null) {
                    // inline attachment with empty MessageHeader id
                    LOGGER.debug("Empty inline header id, extract as normal attachment for message {} account {}", emailMessage.getLogString(), account.getConfigDescription());

                    // The part keeps its name but loses any link to an inline position in the
                    // body.
                    handleAttachment(fileName, part.getSize(), emailMessage, numberId, contentType, new JMAttachmentDLAction(part, emailMessage, account, fileName, this));
                } else {
                    LOGGER.warn("Attachment ignored due to null filename. Content type: {}", contentType);
                }
            } else {
                // Other
                LOGGER.debug("Part not handled.  Disposition {}", disposition);
            }
        } catch (UnsupportedEncodingException e1) {
            // Same one-retry rule as getBodyParts: the raw part is re-parsed as a MimeBodyPart and
            // handled again with fromInputStream=true.
            if (fromInputStream) {
                throw e1;
            }

            MimeBodyPart mimeBody = new MimeBodyPart(part.getInputStream());
            handlePart(mimeBody, emailMessage, numberId, fileName, true);

        } catch (IOException | MessageRemovedException ex) {
            // Rethrown so that convertToFive9Messages sends the whole message to the unprocessed
            // folder.
            throw ex;

        } catch (Exception e) {
            // Catching here means the message still counts as converted even though this part is
            // missing from it.
            LOGGER.error("EXCEPTION in handling attachments. Attachment for message {} account {}", emailMessage.getLogString(), account.getConfigDescription(), e);
        }

    }

    /**
     * Returns the first Content-ID value exactly as the header holds it. The result is null when
     * the header is absent or cannot be read.
     */
    private String getAttachmentHeaderId(final Part part, final EmailMessage emailMessage) {
        try {
            String headers[] = part.getHeader("Content-ID");
            if (headers != null && headers.length > 0) {
                return headers[0];
            }
        } catch (Exception e) {
            LOGGER.error("Could not extract inline attachment header id for message {} account {}", emailMessage.getLogString(), account.getConfigDescription(), e);
        }
        return null;
    }


    /**
     * Reads the identity, addresses, subject and sent time, then attaches contacts and headers.
     * Registration with the email service client comes last, and a false result there becomes the
     * custom exception that sends the message to the unprocessed folder.
     */
    private EmailMessage createEmailMessage(Message message) throws FolderClosedException, com.syratec.emailproxy.exception.MessagingException {
        // May be null when no header qualifies; the EmailMessage is still built with that value.
        String externalId = getUniqueId(message);
        String fromAddress = getFromAddress(message, account.isReplyToHeaderEnable());
        String fromName = getFromName(message);
        // Recipients are collected after the sender address, because removeUnwantedCcContacts
        // filters against it.
        Map<String, Author> ccContacts = getAllRecipients(message, fromAddress);
        String ccAddress = getCcRecipientsStringValue(ccContacts);

        String subject = getSubject(message);

        // The body is left empty here; convertToFive9Messages adds body parts afterwards.
        EmailMessage emailMessage = new EmailMessage(
                account.getAccountType(),
                MessageUtils.newItemId(), // Five9 Email ID
                account.getTenantId(),
                account.getProfileId(),
                externalId, // External ID
                fromAddress,
                fromName,
                ccAddress,  // The CC string value
                account.getReplyEmailAddress(),
                subject,
                getSentTimestamp(message),
                account.getGroupId(),
                ""  // Message Body
        );
        emailMessage.setCcContacts(ccContacts);
        emailMessage.setDomainId(account.getDomainId());
        emailMessage.setCompatibilityModeEnabled(Utilities.isCompatibilityModeEnabled(account.getDomainId()));
        // check from field
        fromAddress = emailMessage.getFrom();
        if (fromName == null || fromName.trim().length() == 0) {
            emailMessage.setFromName(fromAddress);
        }

        Map<String, Object> headerMap = new HashMap<>();
        // All headers are stored as one JSON string under a single custom field key.
        headerMap.put("__OmniEmailHeaders__", getMessageHeader(message, emailMessage).toString());
        emailMessage.setCustomFields(headerMap);

        // save contacts
        saveContacts(account.getFive9PartitionId(), emailMessage);

        boolean isCloudEmailCreated = client.createCloudEmail(emailMessage, account.getDomainId(), account.getReplyEmailAddress());
        if (!isCloudEmailCreated) {
            throw new com.syratec.emailproxy.exception.MessagingException("Failed to create email to email-service");
        }

        LOGGER.trace("Email message: {}", emailMessage);
        return emailMessage;
    }


    /**
     * Builds two views of the headers. In the JSON, a repeated name is merged by MessageUtils into
     * an array value; in the list map, every value is kept in arrival order, so two Received
     * headers give a list of two. If the headers cannot be read, the result is empty JSON and
     * setHeaders is never called.
     */
    private static JSONObject getMessageHeader(Message message, EmailMessage emailMessage) {
        JSONObject jsonHeader = new JSONObject();
        Enumeration<Header> headers = null;
        Map<String, List<String>> emailHeaders = new HashMap<String, List<String>>();
        try {
            headers = message.getAllHeaders();
        } catch (MessagingException e) {
            LOGGER.error("Error fetching message headers", e);
            return jsonHeader;
        }
        while (headers != null && headers.hasMoreElements()) {
            Header header = headers.nextElement();
            if (jsonHeader.has(header.getName()))
                jsonHeader.put(header.getName(), MessageUtils.getArrayValueOfEmailHeader(header.getValue(), jsonHeader.get(header.getName())));
            else
                jsonHeader.put(header.getName(), header.getValue());

            List<String> values = emailHeaders.get(header.getName());
            if (values == null)
                values = new ArrayList<String>();
            values.add(header.getValue());
            emailHeaders.put(header.getName(), values);
        }

        emailMessage.setHeaders(emailHeaders);
        return jsonHeader;

    }

    /**
     * Collects every recipient type, lowercased and keyed by address. A repeated address keeps the
     * last name seen, and removeUnwantedCcContacts then filters the map using the sender address.
     */
    private Map<String, Author> getAllRecipients(Message message, String fromAddress) {
        Map<String, Author> ccContacts = new HashMap<>();
        Address[] addresses = null;
        try {
            addresses = message.getAllRecipients();
        } catch (MessagingException e) {
            LOGGER.error("Failed to get message recipients", e);
        }

        if (addresses == null || addresses.length == 0) {
            return ccContacts;
        }
        for (Address recipient : addresses) {
            // The cast assumes each recipient is an InternetAddress.
            String address = StringUtils.lowerCase(((InternetAddress) recipient).getAddress());
            String name = ((InternetAddress) recipient).getPersonal();
            if (!StringUtils.isEmpty(address)) {

                Author author = new Author();
                author.setEmail(address);
                author.setName(name);
                ccContacts.put(address, author);
            }
        }
        removeUnwantedCcContacts(ccContacts, fromAddress);
        return ccContacts;
    }

    /**
     * Used only in log messages; it returns placeholder text when the description cannot be read.
     */
    private String getDescription(Message message) {
        try {
            return message.getDescription();
        } catch (MessagingException e) {
            LOGGER.error("Error fetching message description", e);
            return "Message description not available";
        }
    }

    /**
     * Returns the value of the first header whose name MailAccount.isUniqueId accepts.
     * FolderClosedException propagates so the batch can stop; other failures, or no match, yield
     * null.
     */
    private String getUniqueId(Message message) throws FolderClosedException {
        Enumeration<Header> headers;
        try {
            headers = message.getAllHeaders();
        } catch (FolderClosedException fce) {
            throw fce;
        } catch (MessagingException e) {
            LOGGER.error("Failed to fetch message headers", e);
            return null;
        }

        while (headers.hasMoreElements()) {
            Header header = headers.nextElement();
            if (MailAccount.isUniqueId(header.getName())) {
                return header.getValue();
            }
        }
        LOGGER.error("Failed to retrieve message's unique id: {}", getDescription(message));
        return null;
    }

    /**
     * "[subject]" is returned only on an exception; a message with no subject returns null.
     */
    private static String getSubject(Message message) {
        try {
            return message.getSubject();
        } catch (MessagingException e) {
            LOGGER.error("Failed to get subject from email", e);
        }
        return "[subject]";
    }

    /**
     * Converts milliseconds to whole seconds; for example, 1,700,000,000,123 ms becomes
     * 1,700,000,000. A missing date or a failure yields 0.
     */
    private long getSentTimestamp(Message message) {
        try {
            Date messageSentDate = message.getSentDate();
            if (messageSentDate != null) {
                return messageSentDate.getTime() / 1000;

            } else {
                LOGGER.info("Could not determine message's sent date: {}", getDescription(message));
            }
        } catch (MessagingException e) {
            LOGGER.error("Failed to get message sent date", e);
        }
        return 0;
    }

    /**
     * When reply-to is enabled, the first Reply-To address is used, and a MimeMessage's getReplyTo
     * falls back to From when that header is absent. Any exception, such as an empty array or a
     * non-InternetAddress, yields null.
     */
    private static String getFromAddress(Message message, boolean isReplyToHeaderEnable) {
        try {
            Address address = null;
            if (isReplyToHeaderEnable) {
                address = message.getReplyTo()[0];
            }
            if (address == null) {
                address = message.getFrom()[0];
            }
            return StringUtils.lowerCase(((InternetAddress) address).getAddress());
        } catch (Exception e) {
            LOGGER.error("Failed to get message 'address' field.", e);
        }
        return null;
    }

    /**
     * Always reads From, even when the address came from Reply-To, so the name and address can
     * belong to different mailboxes.
     */
    private static String getFromName(Message message) {
        try {
            Address sender = message.getFrom()[0];
            return ((InternetAddress) sender).getPersonal();
        } catch (Exception e) {
            LOGGER.error("Failed to get message 'name' field.", e);
        }
        return null;
    }

    /**
     * Plain username and password login against the account's host and port.
     */
    protected void connectUsingBasicAuthentication(Store store) throws MessagingException {
        store.connect(account.getHost(), account.getPort(), account.getUsername(), account.getPassword());
    }

    /**
     * Connects with the token's username and access token. Only an AuthenticationFailedException
     * triggers a single refresh and a second connect; if the refresh yields nothing, the original
     * exception is rethrown.
     */
    protected void connectUsingOAuth2Authentication(Store store, TokenManager tokenManager) throws Exception {
        Token token = null;
        Long tenantId = account.getTenantId();
        Long tokenId = account.getTokenId();
        try {
            token = tokenManager.getToken(tenantId, tokenId);
            store.connect(account.getHost(), account.getPort(), token.getUsername(), token.getAccessTokenValue());

        } catch (AuthenticationFailedException authEx) {
            token = doRefreshToken(token, tokenManager);
            if (token == null) {
                throw authEx;
            } else {
                store.connect(account.getHost(), account.getPort(), token.getUsername(), token.getAccessTokenValue());
            }
        }
    }

    /**
     * Returns null when there is no token or the refresh fails, which tells the caller to give up.
     */
    private Token doRefreshToken(Token token, TokenManager tokenManager) {
        if (token == null) {
            return null;
        }

        try {
            token = tokenManager.refreshToken(token);
        } catch (TokenException e) {
            LOGGER.error("Error while refreshing refresh token for tokenId {}", token.getTokenId(), e);
            return null;
        }
        return token;
    }

    /**
     * Builds keys under the protocol prefix; for "imaps", for example, the timeout key is
     * "mail.imaps.timeout". Server identity checking is switched on, and the account's connect and
     * read timeouts are passed through unchanged.
     */
    protected Properties newCommonMailProperties(String protocol) {
        Properties properties = new Properties();
        String prefix = "mail." + protocol;
        properties.setProperty(prefix + ".ssl.checkserveridentity", String.valueOf(true));
        properties.setProperty(prefix + ".connectiontimeout", String.valueOf(account.getConnectiontimeout()));
        properties.setProperty(prefix + ".timeout", String.valueOf(account.getTimeout()));

        return properties;
    }
}
