/*
 * Reads mail from an Exchange inbox through the Exchange client library and turns each message
 * into an EmailMessage for the rest of the proxy. connect must run first to load the inbox.
 * getMessagesFromFolder then fetches one batch, oldest first, loads a fixed set of properties for
 * each item, creates the cloud email, reads headers, recipients and body, and queues attachment
 * downloads that each open their own Service. Converted messages are kept in allItems by external
 * id, so saveToProcessedFolder, saveToUnprocessedFolder and markForDeletion can find the server
 * item later. close runs the queued hard deletes, skipping moved items, then clears the
 * per-session state and drops the service.
 */
package com.syratec.emailproxy.messagehandlers;

import com.syratec.email.util.IDSUtils;
import com.syratec.email.util.Utilities;
import com.syratec.emailproxy.FileExtensionsManager;
import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.attachment.IDSAttachmentInfo;
import com.syratec.emailproxy.db.model.Author;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.email.svc.GenericInboundEmailClientHandler;
import com.syratec.emailproxy.exception.MessagingException;
import com.syratec.emailproxy.metrics.MetricMonitorRegistry;
import com.syratec.emailproxy.metrics.MsgPollFailureType;
import com.syratec.emailproxy.notifications.NotificationHandler;
import com.syratec.emailproxy.util.MessageUtils;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.file.FileUtils;
import com.syratec.foundation.oauth2.model.Token;
import com.syratec.foundation.oauth2.support.TokenServiceWrapperFactory;
import com.independentsoft.exchange.Attachment;
import com.independentsoft.exchange.AttachmentInfo;
import com.independentsoft.exchange.AttachmentShape;
import com.independentsoft.exchange.Body;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.DeleteType;
import com.independentsoft.exchange.FindFolderResponse;
import com.independentsoft.exchange.FindItemResponse;
import com.independentsoft.exchange.Folder;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.IndexBasePoint;
import com.independentsoft.exchange.IndexedPageView;
import com.independentsoft.exchange.InternetMessageHeader;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.ItemAttachmentInfo;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.MessagePropertyPath;
import com.independentsoft.exchange.OAuthToken;
import com.independentsoft.exchange.PropertyOrder;
import com.independentsoft.exchange.PropertyPath;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.SortDirection;
import com.independentsoft.exchange.StandardFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message handler for an Exchange mailbox. One instance holds one Service plus per-session
 * bookkeeping, so calls must follow the order connect, getMessagesFromFolder, the save and mark
 * calls, then close.
 */
public class IDSMessageHandler extends MessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(IDSMessageHandler.class);

    /**
     * Properties requested when each found item is loaded in full. The search itself asks for
     * every message property path (see getIDSPropertyPath), while attachments are loaded
     * separately with their own path.
     */
    private static final List<PropertyPath> MESSAGE_PROPS = getIDSMessageProperties();

    /**
     * Name of the single placeholder attachment that marks a message as still being scanned.
     * isATPScanInProgress compares against it.
     */
    private static final String ATP_SCAN_IN_PROGRESS = "ATP Scan In Progress";

    /**
     * Kept so each deferred attachment download can build a fresh Service with the same
     * authentication as the main one.
     */
    private final TokenServiceWrapperFactory tokenServiceWrapperFactory;

    /**
     * Created in the constructor and set to null by close. Afterwards deleteItem and the two
     * public save methods see null and do nothing.
     */
    private Service service;
    /**
     * Set by connect. getMessagesInternal searches this folder, so it must be loaded before
     * messages are fetched.
     */
    private Folder inbox = null;

    /**
     * Looked up or created on first use and then cached until close. A null value means not yet
     * opened or not available.
     */
    private Folder campaignProcessedFolder = null;
    private Folder campaignUnprocessedFolder = null;

    /**
     * Maps an EmailMessage external id (the Message-ID header or the Exchange item id) to the
     * server ItemId. It is filled by convertAndAddItem and read by the save methods and close.
     */
    private Map<String, ItemId> allItems = new HashMap<String, ItemId>();
    /**
     * ItemIds that moveItem reported as moved. close removes these from the delete list, because
     * their ids no longer point at items in the inbox.
     */
    private List<ItemId> movedItems = new LinkedList<ItemId>();
    /**
     * External ids queued by markForDeletion. They are resolved through allItems and deleted only
     * in close.
     */
    private List<String> toDelete = new LinkedList<String>();

    /**
     * Downstream email service used to create the cloud copy of each message and to delete it
     * again when attachments are not ready yet.
     */
    private GenericInboundEmailClientHandler client = SccAppContextUtil.getService(GenericInboundEmailClientHandler.class);

    /**
     * Builds the Service straight away, so a failure in createService propagates out of the
     * constructor.
     */
    public IDSMessageHandler(MailAccount account, TokenServiceWrapperFactory tokenServiceWrapperFactory) {
        super(account);
        this.tokenServiceWrapperFactory = tokenServiceWrapperFactory;
        this.service = createService(account, tokenServiceWrapperFactory);
    }

    /**
     * Configures host and timeouts, then picks basic credentials or an OAuth2 wrapper, depending
     * on the account. In the OAuth2 case the factory returns a wrapped Service that uses setToken
     * to install tokens and isAuthenticationFailure to recognise failures. The exchange version is
     * applied to whichever Service results. Any exception is logged and rethrown unchanged.
     */
    private static Service createService(MailAccount account, TokenServiceWrapperFactory tokenServiceWrapperFactory) {
        try {
            Service service = new Service(account.getHost());
            service.setConnectTimeout(account.getConnectiontimeout());
            service.setReadTimeout(account.getTimeout());
            if (!account.isOAuth2Authentication()) {
                LOGGER.debug("Using basic authentication");
                service.setUsername(account.getUsername());
                service.setPassword(account.getPassword());
            } else {
                LOGGER.debug("Using OAuth 2 authentication");
                service = tokenServiceWrapperFactory.wrap(account.getTenantId(), account.getTokenId(), service, IDSMessageHandler::setToken, IDSMessageHandler::isAuthenticationFailure);
            }
            IDSUtils.setExchangeVersion(service);
            return service;
        } catch (Exception ex) {
            LOGGER.error("Failed to instantiate the ExchangeService. Can be due to missing required IDS libraries.",
                ex);
            throw ex;
        }
    }

    /**
     * Callback for the token wrapper. It puts the access token value on the Service as an
     * OAuthToken.
     */
    private static void setToken(Service service, Token token) {
        service.setOAuthToken(new OAuthToken(token.getAccessTokenValue()));
    }

    /**
     * Callback for the token wrapper. Only a ServiceException whose response code is exactly "401"
     * counts as an authentication failure, and any other throwable returns false.
     */
    private static boolean isAuthenticationFailure(Throwable t) {
        if (t instanceof ServiceException) {
            ServiceException serviceException = (ServiceException) t;
            return "401".equals(serviceException.getResponseCode());
        }
        return false;
    }

    @Override
    public boolean connect() {
        try {
            LOGGER.debug("Connecting to account...");
            inbox = service.getFolder(StandardFolder.INBOX);
            LOGGER.debug("Connected to account");
            return true;
        } catch (Exception e) {
            LOGGER.warn("Failed to connect to account. Check that account settings are correct and connection succeeded upon next retry. {}", account.getConfigDescription(), e);

            NotificationHandler handler = new NotificationHandler();
            handler.handleNotifications(e, account);

            return false;
        }
    }

    /**
     * Hard delete, so the item does not go to a deleted-items folder. A not-found error is ignored
     * because the item is already gone. Other errors are logged and do not stop the remaining
     * deletes in close.
     */
    private void deleteItem(ItemId itemId) {
        try {
            if (service != null) {
                service.deleteItem(itemId, DeleteType.HARD_DELETE);
            }
        } catch (Exception e) {
            if (!isItemNotFound(e)) {
                LOGGER.error("Failed to delete item {} for account: {}", itemId, account.getConfigDescription(), e);
            }
        }
    }

    /**
     * Recognises the store's not-found error only by this text in the exception message. A null
     * message counts as not found = false.
     */
    private boolean isItemNotFound(Exception e) {
        return e.getMessage() != null && e.getMessage().contains("The specified object was not found in the store.");
    }

    @Override
    public void close() {
        if (!toDelete.isEmpty() && service != null) {
            // External ids are translated to ItemIds through allItems, so this has to happen
            // before allItems is cleared below.
            List<ItemId> deleteList = new LinkedList<ItemId>();
            for (String id : toDelete) {
                deleteList.add(allItems.get(id));
            }
            // Can't delete what has been moved into another folder
            deleteList.removeAll(movedItems);
            if (!deleteList.isEmpty()) {
                LOGGER.debug("Deleting {} messages from external email server for {}", deleteList.size(), account.getConfigDescription());
                for (ItemId itemId : deleteList) {
                    deleteItem(itemId);
                }
                deleteList.clear();
            }
            toDelete.clear();
        }
        if (movedItems != null && !movedItems.isEmpty()) {
            movedItems.clear();
        }
        if (allItems != null && !allItems.isEmpty()) {
            allItems.clear();
        }
        inbox = null;
        campaignProcessedFolder = null;
        campaignUnprocessedFolder = null;
        service = null;
    }

    @Override
    public Collection<EmailMessage> getMessagesFromFolder() {
        try
        {
            List<Item> messages = getMessages();

            LOGGER.debug("Got {} messages from account {}", messages.size(), account.getConfigDescription());

            // An empty batch returns before conversion, so no folders are opened and allItems
            // stays empty.
            if (messages.isEmpty())
            {
                return Collections.emptyList();
            }
            Collection<EmailMessage> msgList = convertToFive9Messages(messages);

            // movedItems at this point holds only the items moved by this batch's conversion
            // failures, because nothing else has run since the last close.
            if ((movedItems != null) && !movedItems.isEmpty())
            {
                LOGGER.debug("Account has {} bad messages being moved into {}", movedItems.size(), campaignUnprocessedFolderName);
            }

            return msgList;
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to load messages from folder for account: {}", account.getConfigDescription(), e);
            MetricMonitorRegistry.incCampaignMsgPollFailureCounter(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()), MsgPollFailureType.IDS_DEFAULT);
            return Collections.emptyList();
        }


    }

    /**
     * Wraps the fetch so a search failure is logged, counted in the poll-failure metric and turned
     * into an empty list instead of an exception.
     */
    private List<Item> getMessages(int batchSize) {
        try {
            return getMessagesInternal(batchSize);
        } catch (Exception e) {
            LOGGER.error("Failed to load batch of messages for {}", account.getConfigDescription(), e);
            MetricMonitorRegistry.incCampaignMsgPollFailureCounter(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()), MsgPollFailureType.IDS_DEFAULT);
        }
        return Collections.emptyList();
    }

    private List<Item> getMessagesInternal(int batchSize) throws ServiceException {
        return getMessagesInternal(batchSize, 0);
    }

    /**
     * Reads up to batchSize items from the inbox, starting at offset, sorted by received time in
     * ascending order so the oldest mail comes first. Example: batchSize 50 with 120 items in the
     * inbox returns 50 items and records 50. The finally block always stores the count on the
     * account, and a failed search records 0.
     */
    private List<Item> getMessagesInternal(int batchSize, int offset) throws ServiceException {
        int msgCount = 0;
        IndexedPageView view = new IndexedPageView(offset, IndexBasePoint.BEGINNING, batchSize);
        PropertyOrder order = new PropertyOrder(MessagePropertyPath.RECEIVED_TIME, SortDirection.ASCENDING);
        List<PropertyPath> propPaths = getIDSPropertyPath();
        FindItemResponse findResults = null;

        try {
            findResults = service.findItem(inbox.getFolderId(), propPaths, order, view);
            if (findResults == null || findResults.getItems() == null || findResults.getItems().isEmpty()) {
                return Collections.emptyList();
            } else {
                msgCount = findResults.getItems().size();
                return findResults.getItems();
            }
        } finally {
            account.setMsgCount(msgCount);
        }
    }

    /**
     * Returns a fresh mutable list holding every message property path. It is used only for the
     * inbox search, not for loading each item.
     */
    public List<PropertyPath> getIDSPropertyPath() {
        List<PropertyPath> propertyPaths = new ArrayList<PropertyPath>();
        propertyPaths.addAll(MessagePropertyPath.getAllPropertyPaths());
        return propertyPaths;
    }

    /**
     * Fixed list of fields needed to build an EmailMessage: sender and from, subject, sent and
     * received times, all recipient lists, reply-to, body, the attachment flag and the raw
     * internet headers.
     */
    private static List<PropertyPath> getIDSMessageProperties() {
        List<PropertyPath> propertyPaths = new ArrayList<PropertyPath>();
        propertyPaths.add(MessagePropertyPath.SENDER);
        propertyPaths.add(MessagePropertyPath.FROM);
        propertyPaths.add(MessagePropertyPath.SUBJECT);
        propertyPaths.add(MessagePropertyPath.SENT_TIME);
        propertyPaths.add(MessagePropertyPath.RECEIVED_TIME);
        propertyPaths.add(MessagePropertyPath.TO_RECIPIENTS);
        propertyPaths.add(MessagePropertyPath.BCC_RECIPIENTS);
        propertyPaths.add(MessagePropertyPath.CC_RECIPIENTS);
        propertyPaths.add(MessagePropertyPath.REPLY_TO);
        propertyPaths.add(MessagePropertyPath.BODY);
        propertyPaths.add(MessagePropertyPath.HAS_ATTACHMENTS);
        propertyPaths.add(MessagePropertyPath.INTERNET_MESSAGE_HEADERS);
        return propertyPaths;
    }

    private List<Item> getMessages() {
        // Uses the account's own batch size when its override is enabled, and otherwise the value
        // from the startup properties.
        int batchSize = account.getOverrideBatchSizeEnabled() ? account.getMaxMessageBatchSize() : getStartupProperties().getMaxMessageBatchSize();
        return getMessages(batchSize);
    }

    /**
     * Converts each found item in turn. An item is marked bad when it is not a Message, when
     * loading its full properties returns null, or when conversion throws. Bad items are moved to
     * the unprocessed folder and counted in the metrics. When createEmailMessage returns null,
     * which happens while an attachment scan is in progress, the item is neither added nor moved,
     * so it stays in the inbox for the next poll.
     */
    private Collection<EmailMessage> convertToFive9Messages(List<Item> items) {
        if (items != null && !items.isEmpty()) {
            List<EmailMessage> result = new ArrayList<EmailMessage>();

            boolean bBadEmail;

            for (Item item : items) {

                // Null entries from the search are skipped without being counted as bad.
                if (item == null) {
                    continue;
                }

                bBadEmail = false;

                if (item instanceof Message) {
                    try {
                        LOGGER.debug("Processing message id[{}] for {}", item.getItemId(), account.getConfigDescription());

                        // A second round trip per item, because the search result does not carry
                        // everything that MESSAGE_PROPS asks for.
                        Message message = loadMessage(item, MESSAGE_PROPS);
                        if (message != null) {
                            convertAndAddItem(result, message);
                        } else {
                            logFailedToLoadAndConvertEx(item, null);
                            bBadEmail = true;
                        }
                    } catch (Exception convertEx) {
                        logFailedToLoadAndConvertEx(item, convertEx);
                        bBadEmail = true;
                    }
                } else {
                    logItemNotRecognized(item);
                    bBadEmail = true;
                }

                if (bBadEmail) {
                    // bad emails are moved into the unprocessed folder
                    saveToUnprocessedFolder(item.getItemId());
                    MetricMonitorRegistry.CampaignKey key = new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId());
                    MetricMonitorRegistry.incCampaignUnprocessedEmail(key);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * ex is null when the load returned null instead of throwing. Reading the item id or subject
     * can throw, so a second log line with only the account is the fallback.
     */
    private void logFailedToLoadAndConvertEx(Item item, Exception ex) {
        try {
            LOGGER.error("Failed to load and convert email for id[{}] subject[{}] for {}", item.getItemId(), item.getSubject(), account.getConfigDescription(), ex);
        } catch (Exception itemEx) {
            // exception can occur if cannot log ItemId and Subject. Just log account in this case.
            LOGGER.error("Failed to load and convert email for {}", account.getConfigDescription(), itemEx);
        }
    }

    /**
     * Logs at debug level with the concrete class name, because a non-message item (for example a
     * meeting request) is expected. It falls back to an error that names only the account if the
     * item accessors throw.
     */
    private void logItemNotRecognized(Item item) {
        try {
            LOGGER.debug("Item is not recognized as an email message by IDS API for id[{}] type[{}] for {}", item.getItemId(), getItemType(item), account.getConfigDescription());
        } catch (Exception itemEx) {
            // exception can occur if cannot log ItemId and type. Just log account in this case.
            LOGGER.error("Item is not recognized as an email message by IDS API for {}", account.getConfigDescription(), itemEx);
        }
    }

    private String getItemType(Item item) {
        return item.getClass().getSimpleName();
    }

    // return false if bad email
    private boolean convertAndAddItem(List<EmailMessage> result, Message item) throws MessagingException {
        EmailMessage emailMessage = createEmailMessage(item);
        if (emailMessage == null) {
            return false;
        }
        String fromAddress = emailMessage.getFrom();
        boolean bHasAddress = true;
        // fromAddress keeps the original value here, so the name fallback below uses the real
        // address and never the placeholder.
        if (fromAddress == null || fromAddress.trim().length() == 0) {
            bHasAddress = false;
            emailMessage.setFrom(MessageUtils.UNKNOWN_FROM_ADDRESS);
            try {
                LOGGER.debug("No valid sender address id[{}] for {}. Setting to default address [{}]", item.getItemId(), account.getConfigDescription(), MessageUtils.UNKNOWN_FROM_ADDRESS);
            } catch (Exception e) {
                LOGGER.debug("No valid sender address for {}. Setting to anynomous address.", account.getConfigDescription(), e);
            }
        }
        String fromName = emailMessage.getFromName();
        if ((fromName == null) || (fromName.trim().length() == 0)) {
            if (bHasAddress) {
                emailMessage.setFromName(fromAddress);
            } else {
                emailMessage.setFromName("[unknown]");
            }
        }
        result.add(emailMessage);
        // If two messages share an external id, the later ItemId replaces the earlier one.
        allItems.put(emailMessage.getExternalId(), item.getItemId());
        return true;
    }

    private EmailMessage createEmailMessage(Message item) throws MessagingException {
        Message message = item;
        // Taken from reply-to whatever the account setting is. The setting only decides whether
        // the display name also comes from the reply-to mailbox.
        String fromAddress = getReplyTo(item); // empty string if there is no reply-to address

        String fromName = null;

        Mailbox emailSender = null;
        if (account.isReplyToHeaderEnable()) {
            List<Mailbox> replyEmailAddress = item.getReplyTo();

            if (replyEmailAddress != null && !replyEmailAddress.isEmpty()) {
                emailSender = replyEmailAddress.get(0);
                LOGGER.debug("ReplyToHeader {} enabled", account.isReplyToHeaderEnable() ? "" : "not ");
            }
        }
        if (emailSender == null) {
            emailSender = item.getSender();
        }
        if ((emailSender != null) && (emailSender.getEmailAddress() != null)) {
            if ((fromAddress == null) || (fromAddress.trim().length() == 0)) {
                fromAddress = emailSender.getEmailAddress().toLowerCase();
            }
            // The name comes from the chosen mailbox even when the address came from reply-to, so
            // address and name can belong to different mailboxes.
            fromName = emailSender.getName();
        }

        if (StringUtils.isBlank(fromAddress)) {
            emailSender = message.getFrom();
            if ((emailSender != null) && (emailSender.getEmailAddress() != null)) {
                fromAddress = emailSender.getEmailAddress().toLowerCase();
                fromName = emailSender.getName();
            }
        }

        Map<String, Author> ccContacts = new HashMap<String, Author>();
        // A failure while reading recipients is logged and leaves an empty map, so the message is
        // still created without CC contacts.
        try {
            ccContacts = getCCAddress(message, fromAddress);
        } catch (Exception ex) {
            LOGGER.error("Failed to extract recipient addresses for id[{}] for {}", item.getItemId(), account.getConfigDescription(), ex);
        }
        String ccAddress = getCcRecipientsStringValue(ccContacts);

        String subject = message.getSubject();
        if (subject == null) {
            subject = "";
        }
        Map<String, Object> customFields = new HashMap<String, Object>();
        // No headers have been stored yet, so this returns "" and the external id is the Exchange
        // item id. The same id is the key used later in allItems.
        String messageId = getMessageId(customFields);
        String externalId = getExternalId(messageId, item);

        // Sent time is converted from milliseconds to whole seconds by integer division, for
        // example 5,500 ms becomes 5.
        EmailMessage emailMessage = new EmailMessage(account.getAccountType(), MessageUtils.newItemId(), account.getTenantId(),
                account.getProfileId(), externalId, fromAddress, fromName, ccAddress,
                account.getReplyEmailAddress(), subject, message.getSentTime().getTime() / 1000, account.getGroupId(), "");

        emailMessage.setDomainId(account.getDomainId());
        // Headers are stored as a JSON string under this custom-field key, which getMessageId
        // reads back.
        customFields.put("__OmniEmailHeaders__", getMessageHeader(message, emailMessage).toString());
        // the Message-ID is known once the headers are read
        emailMessage.setMessageId(getExternalId(getMessageId(customFields), item));

        emailMessage.setCustomFields(customFields);
        emailMessage.setCcContacts(ccContacts);
        emailMessage.setCompatibilityModeEnabled(Utilities.isCompatibilityModeEnabled(account.getDomainId()));
        // Contacts are saved before the cloud email is created, so they are stored even when that
        // creation fails afterwards.
        saveContacts(account.getFive9PartitionId(), emailMessage);

        return retrieveEmailMessageBodyAndAttachment(emailMessage, item);
    }

    /**
     * Creates the cloud email first, since the attachment actions below refer to it. A failed
     * creation throws MessagingException, which makes the caller treat the item as bad. A negative
     * attachment result means the scan is still running: the cloud email is deleted and null is
     * returned. Other attachment errors are only logged, and the message is returned without those
     * attachments.
     */
    private EmailMessage retrieveEmailMessageBodyAndAttachment(EmailMessage emailMessage, Message item) throws MessagingException {
        boolean isCloudEmailCreated = client.createCloudEmail(emailMessage, account.getDomainId(), account.getReplyEmailAddress());
        if (!isCloudEmailCreated) {
            throw new MessagingException("Failed to create email to email-service");
        }

        Body body = item.getBody();
        if (body != null) {
            extractText(body, emailMessage);
        }

        try {
            long ts = System.currentTimeMillis();
            int attNum = extractAttachments(item, emailMessage);
            if (attNum > 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Done preparing to download {} attachment(s).  ET: {}", attNum, (System.currentTimeMillis() - ts));
                }
            } else if (attNum < 0) {
                // the cloud email is created again when the message is retried
                client.deleteInboundEmail(account.getDomainId().toString(), emailMessage.getCloudEmailId());
                return null;
            }
        } catch (Exception ex) {
            LOGGER.error("Failed to extract attachment for id[{}] subject[{}] for {}", item.getItemId(), item.getSubject(), account.getConfigDescription(), ex);
        }

        LOGGER.debug("Completed creating email with id {}", item.getItemId());
        return emailMessage;
    }

    /**
     * Prefers the Message-ID and falls back to the Exchange item id. If reading the item id
     * throws, it returns "".
     */
    private String getExternalId(String messageId, Message item) {
        String externalId = "";
        if (StringUtils.isNotBlank(messageId)) {
            externalId = messageId;
        } else {
            try {
                externalId = item.getItemId().getId();

            } catch (Exception e) {
                // if errors happens when trying to get external ID, it's ok to leave it blank
                LOGGER.error("Failed to fetch message's unique id", e);
            }
        }
        return externalId;
    }

    /**
     * Parses the stored header JSON and returns its "Message-ID" entry. The lookup is
     * case-sensitive, so a header spelled differently is not found and "" is returned.
     */
    private String getMessageId(Map<String, Object> customFields) {
        if (customFields.containsKey("__OmniEmailHeaders__")) {
            JSONObject jsonObject = new JSONObject((String) customFields.get("__OmniEmailHeaders__"));
            if (jsonObject != null && jsonObject.has("Message-ID")) {
                return jsonObject.getString("Message-ID");
            }
        }

        return "";
    }

    /**
     * Builds two views of the raw headers. The JSON object holds one value per name, and
     * MessageUtils.getArrayValueOfEmailHeader merges repeated names. The map on emailMessage keeps
     * every value in arrival order. Example: two Received headers give a map list of two strings.
     * If reading the headers throws, an empty JSON object is returned and emailMessage headers are
     * left unset.
     */
    private static JSONObject getMessageHeader(Message message, EmailMessage emailMessage) {
        JSONObject emailHeaderJson = new JSONObject();
        Map<String, List<String>> emailHeaders = new HashMap<String, List<String>>();

        List<InternetMessageHeader> headers = null;
        try {
            headers = message.getInternetMessageHeaders();
        } catch (Exception e) {
            LOGGER.error("Failed to retrieve IDS message header", e);
            return emailHeaderJson;
        }

        for (InternetMessageHeader header : headers) {
            if (emailHeaderJson.has(header.getName())) {
                emailHeaderJson.put(header.getName(), MessageUtils.getArrayValueOfEmailHeader(header.getValue(), emailHeaderJson.get(header.getName()))); // emailHeaderJson.get(header.getName()) returns Object
            } else {
                emailHeaderJson.put(header.getName(), header.getValue());
            }

            List<String> values = emailHeaders.get(header.getName());
            if (values == null) {
                values = new ArrayList<String>();
            }
            values.add(header.getValue());
            emailHeaders.put(header.getName(), values);
        }

        emailMessage.setHeaders(emailHeaders);
        return emailHeaderJson;
    }

    /**
     * Returns the lowercased address of the first reply-to mailbox. It returns "" when there is
     * none or when reading throws.
     */
    private String getReplyTo(Message message) {
        try {
            List<Mailbox> replyList = message.getReplyTo();
            if (replyList == null || replyList.isEmpty()) {
                return "";
            }
            return StringUtils.lowerCase(replyList.get(0).getEmailAddress());
        } catch (Exception e) {
            LOGGER.error("Failed to retrieve IDS message replyTo account[{}", account.getConfigDescription(), e);
        }

        return "";
    }

    /**
     * True only for exactly one attachment that has the placeholder name and no content type. An
     * empty list returns false.
     */
    private boolean isATPScanInProgress(List<AttachmentInfo> attachments) {
        return (attachments.size() == 1 && ATP_SCAN_IN_PROGRESS.equals(attachments.get(0).getName())
                && attachments.get(0).getContentType() == null);
    }

    /**
     * Queues downloads and returns how many attachments the handlers accepted. It returns 0 when
     * the attachment list cannot be loaded and -1 while a scan is still in progress. Content is
     * not fetched here: each action holds a Callable that opens a new Service and downloads when
     * run. Inline parts do not take an attachment number. Regular ones are numbered from 1 in
     * message order.
     */
    private int extractAttachments(Message item, EmailMessage emailMessage) {

        int numberId = 0; // Start attachment Id from 1.
        int processedAttachments = 0; // Count of successfully handled attachments.

        List<AttachmentInfo> attachments = null;
        {
            // Attachments are loaded in a separate request that asks only for the ATTACHMENTS
            // property.
            Message message = loadMessage(item, new ArrayList<PropertyPath>(Arrays.asList(MessagePropertyPath.ATTACHMENTS)));
            if (message == null) {
                return numberId;
            }

            attachments = message.getAttachments();

            if (isATPScanInProgress(attachments)) {
                LOGGER.error("ATP scan still in progress for {}, will reattempt to process next polling cycle.", emailMessage.getInteractionId());
                return -1;
            }

            Set<String> attachmentFilenames = null;
            // Duplicate-name tracking is needed only when there is more than one attachment.
            if(attachments.size()>1){
                attachmentFilenames = new HashSet<String>();                
            }
            for (AttachmentInfo attInfo : attachments) {
                int filesize = attInfo.getSize();
                String filename = FileUtils.normalizeFileName(attInfo.getName(), DEFAULT_ATTACHMENT_FILE_NAME);
                // Embedded items without a content type are treated as message/rfc822, so they
                // take the .eml rule below.
                if (attInfo.getContentType() == null && attInfo instanceof ItemAttachmentInfo) {
                    //IDS item may be MSG
                    attInfo.setContentType("message/rfc822");
                }
                if (filename != null) {
                    // Example: an rfc822 attachment named "note", whose extension
                    // FileExtensionsManager does not accept for rfc822, is saved as "note.eml".
                    if (!FileExtensionsManager.isFileExtensionValidForRFC822(filename)
                            && (attInfo.getContentType() != null && attInfo.getContentType().toLowerCase().contains("rfc822"))) {
                        // rfc822 attachments without a matching extension are saved as .eml
                        filename = filename + ".eml";
                    }

                    if(attachmentFilenames != null && filename != null){
                        // A repeated name is replaced with the result of getUniqueFileName. Adding
                        // the final name to the set lets a third copy of the name collide as well.
                        if(attachmentFilenames.contains(filename)){
                            filename = getUniqueFileName(filename,attachmentFilenames);
                        }
                        
                        attachmentFilenames.add(filename);
                    }
                    
                    // Runs later, possibly on another thread, so it builds its own Service instead
                    // of sharing the field that close sets to null.
                    Callable<Attachment> attachmentTask = () -> {
                        Service service = createService(account, tokenServiceWrapperFactory);
                        return service.getAttachment(attInfo, new AttachmentShape(true));
                    };
                    IDSAttachmentDLAction attDLAction = new IDSAttachmentDLAction(
                        new IDSAttachmentInfo(attachmentTask, attInfo.getName()), emailMessage, account,
                        filename);

                    // Inline parts go to handleInlineAttachment with their content id, and
                    // continue skips the numbering below.
                    if (attInfo.isInline()) {
                        if (handleInlineAttachment(filename, filesize, attInfo.getContentId(), emailMessage,
                                attDLAction)) {
                            processedAttachments++;
                        }

                        continue;
                    }

                    // Attachment Ids represent order in the message.
                    // Inline attachments are skipped as they are not "real" attachments and should
                    // not be counted.
                    numberId++;
                    if (handleAttachment(filename, filesize, emailMessage, numberId, attInfo.getContentType(),
                            attDLAction)) {
                        processedAttachments++;
                    }

                } else {
                    LOGGER.warn("Attachment ignored due to null filename. Content type: {}", attInfo.getContentType());
                }
            }
        }
        return processedAttachments;
    }

    /**
     * Stores the whole body as body part 1, marked HTML when the body type is HTML and text
     * otherwise.
     */
    private void extractText(Body body, EmailMessage emailMessage) {
        int partType = (body.getType() == BodyType.HTML) ? EmailBodyPart.BODY_PART_HTML : EmailBodyPart.BODY_PART_TEXT;
        EmailBodyPart bodyPart = new EmailBodyPart(1, partType);
        bodyPart.setBodyText(body.getText());
        emailMessage.addBodyPart(bodyPart);
    }

    /**
     * Merges the TO, CC and BCC lists into one map keyed by lowercased address. An address found
     * in a later list replaces the earlier entry, so BCC wins over CC and CC over TO.
     * removeUnwantedCcContacts then receives the map together with the resolved sender address,
     * and the same map is returned.
     */
    private Map<String, Author> getCCAddress(Message message, String fromAddress) {
        Map<String, Author> allRecipients = new HashMap<String, Author>();
        if (message.getToRecipients() != null) {
            Map<String, Author> toRecipients = convertEmailAddresses(message.getToRecipients());
            LOGGER.debug("Message Id {} came with {} TO", message.getItemId().getId(), toRecipients.size());
            allRecipients.putAll(toRecipients);
        }
        if (message.getCcRecipients() != null) {
            Map<String, Author> ccRecipients = convertEmailAddresses(message.getCcRecipients());
            LOGGER.debug("Message Id {} came with {} CC", message.getItemId().getId(), ccRecipients.size());
            allRecipients.putAll(ccRecipients);
        }
        if (message.getBccRecipients() != null) {
            Map<String, Author> bccRecipients = convertEmailAddresses(message.getBccRecipients());
            LOGGER.debug("Message Id {} came with {} BCC", message.getItemId().getId(), bccRecipients.size());
            allRecipients.putAll(bccRecipients);
        }

        removeUnwantedCcContacts(allRecipients, fromAddress);

        return allRecipients;
    }

    /**
     * Skips mailboxes with a null or empty address. Within one list a repeated address keeps the
     * last name.
     */
    private Map<String, Author> convertEmailAddresses(List<Mailbox> addresses) {
        Map<String, Author> result = new HashMap<String, Author>();
        String addr = null;
        String name = "";
        for (Mailbox address : addresses) {
            addr = StringUtils.lowerCase(address.getEmailAddress());
            name = address.getName();
            if (!StringUtils.isEmpty(addr)) {
                Author author = new Author();
                author.setEmail(addr);
                author.setName(name);
                result.put(addr, author);
            }
        }
        return result;
    }

    /**
     * If the folder cannot be found or created, saving processed email is turned off for the
     * account. Because saveToUnprocessedFolder(String) checks the same flag, that public path
     * stops too.
     */
    private void openProcessedFolder() {
        campaignProcessedFolder = checkAndCreateFive9Folder(campaignProcessedFolder,
                campaignProcessedFolderName);

        if (campaignProcessedFolder == null) {
            LOGGER.warn("Folder is not available: {}", campaignProcessedFolderName);
            account.setEnableSaveProcessedEmail(false);
        }
    }

    /**
     * Only a successful move is recorded in movedItems. A failed move is logged, and the item then
     * stays eligible for deletion in close.
     */
    private void saveToFolder(ItemId itemId, Folder folder, String fName) {
        try {
            service.moveItem(itemId, folder.getFolderId());
            LOGGER.debug("Message successfully saved to folder: {}", fName);
            movedItems.add(itemId);
        } catch (Exception e) {
            LOGGER.error("Message failed to save to folder: {}", fName, e);
        }


    }

    @Override
    public void saveToProcessedFolder(String externalID) {
        if (!account.isEnableSaveProcessedEmail()) {
            return;
        }

        if (service == null) {
            LOGGER.warn("Service unavailable, won't attempt to save to processed folder, ID: {}", externalID);
            return;
        }

        if (allItems.get(externalID) == null) {
            LOGGER.error("Could not find message ID: {}", externalID);
            return;
        }

        if (campaignProcessedFolder == null) {
            openProcessedFolder();
            if (campaignProcessedFolder == null) {
                return;
            }
        }

        saveToFolder(allItems.get(externalID), campaignProcessedFolder, campaignProcessedFolderName);
    }

    @Override
    public void saveToUnprocessedFolder(String externalID) {
        if (!account.isEnableSaveProcessedEmail()) {
            return;
        }

        if (service == null) {
            LOGGER.warn("Service unavailable, won't attempt to save to unprocessed folder, ID: {}", externalID);
            return;
        }

        if (allItems.get(externalID) == null) {
            LOGGER.error("Could not find message ID [{}]", externalID);
            return;
        }

        saveToUnprocessedFolder(allItems.get(externalID));
    }

    /**
     * Does not check the account flag, so items that fail conversion are moved even when saving
     * processed email is disabled. It gives up with an error if the folder cannot be opened or
     * created.
     */
    private void saveToUnprocessedFolder(ItemId itemId) {
        if (campaignUnprocessedFolder == null) {
            campaignUnprocessedFolder = checkAndCreateFive9Folder(campaignUnprocessedFolder,
                    campaignUnprocessedFolderName);
        }

        if (campaignUnprocessedFolder == null) {
            LOGGER.error("ERROR: Failed to open {}", campaignUnprocessedFolderName);
            return;
        }

        saveToFolder(itemId, campaignUnprocessedFolder, campaignUnprocessedFolderName);
    }

    @Override
    public void markForDeletion(EmailMessage emailMessage) {
        toDelete.add(emailMessage.getExternalId());
    }

    /**
     * Fetches the item with the given properties. Any failure is logged with the subject and
     * returns null, which callers treat as a load failure.
     */
    private Message loadMessage(Item item, List<PropertyPath> propertyPaths) {
        try {
            return service.getMessage(item.getItemId(), propertyPaths);
        } catch (Exception e) {
            LOGGER.error("Failed to load message details for item subject[{}]", item.getSubject(), e);
            return null;
        }
    }

    /**
     * Returns the cached folder if there is one. Otherwise it looks the folder up by name under
     * the mailbox root and creates it when missing. When creation fails with an "already exists"
     * error, the folder is looked up again. A failed lookup, or any other creation error, returns
     * null.
     */
    private Folder checkAndCreateFive9Folder(Folder folder, String folderName) {
        if (folder != null) {
            return folder;
        }

        try {
            folder = getFolderByName(folderName);
        } catch (Exception e) {
            LOGGER.error("Failed to connect to folder {}", folderName, e);
            return null;
        }

        if (folder == null) {
            LOGGER.debug("Creating {} folder for {} ", folderName, account.getConfigDescription());
            try {
                FolderId folderId = service.createFolder(folderName, StandardFolder.MAILBOX_ROOT);
                folderId.setId(folderName);
                folder = getFolderByName(folderName);
                LOGGER.debug("Creating {} folder completed successfully for {}", folderName, account.getConfigDescription());
            } catch (Exception ex2) {
                String errMsg = ex2.toString();
                if (errMsg.indexOf("already exists") > -1) {
                    // folder already exist
                    LOGGER.debug("{} folder already exists for {}", folderName, account.getConfigDescription());
                    try {
                        folder = getFolderByName(folderName);
                    } catch (Exception e) {
                        LOGGER.error("Failed to re-connect to folder {}", folderName, e);
                    }
                } else {
                    folder = null;
                    LOGGER.error("Exception in creating {} folder for {}", folderName, account.getConfigDescription(), ex2);
                }
            }
        }
        return folder;
    }

    /**
     * Compares at most the first 100 folders directly under the mailbox root, matching the display
     * name without regard to case. It returns null when none match or when the response is null.
     */
    private Folder getFolderByName(String folderName) throws ServiceException {
        FindFolderResponse findFolderResponse = null;

        IndexedPageView view = new IndexedPageView();
        view.setMaxEntriesReturned(100);
        findFolderResponse = service.findFolder(StandardFolder.MAILBOX_ROOT, view);
        Folder folder = null;
        if (findFolderResponse != null) {
            for (Folder element : findFolderResponse.getFolders()) {
                folder = element;
                if (folderName.equalsIgnoreCase(folder.getDisplayName())) {
                    return folder;
                }
            }
        }

        return null;
    }

    @Override
    public boolean reopenFolder() {
        return false;
    }
}
