/*
 * Carries one email's identifiers, sender and recipients, subject, timestamps in epoch seconds,
 * headers, custom fields, numbered body parts and the attachments to download. The full
 * constructor stamps creation, modification and sent times, derives publishedTime and, except for
 * RIGHTNOW_EMAIL accounts, replaces externalId with its hash. addAttachment collects attachments;
 * saveAttachmentAsync needs setAttachmentMgr to have installed a manager, and awaitAndCleanUp
 * waits for pending downloads and drops that manager. toString and getLogString keep addresses and
 * the subject out of log text.
 */
package com.syratec.emailproxy.db.model;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.MailAccountType;
import com.syratec.emailproxy.attachment.Attachment;
import com.syratec.emailproxy.attachment.AttachmentDLMgr;
import com.syratec.emailproxy.attachment.IDSAttachment;
import com.syratec.emailproxy.attachment.IDSAttachmentInfo;
import com.syratec.emailproxy.attachment.PartAttachment;
import com.syratec.emailproxy.messagehandlers.MessageHandler;
import com.syratec.foundation.logging.ILoggingInteractionContext;
import com.syratec.foundation.utility.MessageUtils;
import com.syratec.text.common.MediaType;

import jakarta.mail.Part;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailMessage implements ILoggingInteractionContext{

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailMessage.class);
    /**
     * Replaces the values of personal fields in toString, so only whether they are set shows.
     */
    private static final String MASK_STRING="******";

    private String itemId;
    private String cloudEmailId;
    private Long tenantId;
    private Long profileId;
    private String externalId;

    // original Message-ID from the email object
    private String originalMessageId;
    private String from;
    private String ccAddress;
    private String title;
    private String replyToAddress;
    private Long domainId;
    private String fromName;
    private String publicationId;
    private Long groupId;

    /**
     * The full constructor sets these times in epoch seconds; publishedTime is derived from
     * sentTime and creationTime and is not set directly.
     */
    Long publishedTime;
    Long creationTime;
    Long deletionTime;
    Long modificationTime;
    Long sentTime;
    MailAccountType accountType = MailAccountType.UNKNOWN;
    private Map<String, Object> customFields; //includes custom fields that are part of the message
    private Map<String, List<String>> headers;

    private String contactId;
    private String msgSource;
    /**
     * Zero means no worker is set; getUserId then reports the string 0.
     */
    private long workedById = 0;
    private String messageType;

    /**
     * Only the full constructor creates this map, ccContacts and headers; after the no-arg
     * constructor they stay null, and getBodyPartsSize reports 0.
     */
    private Map<Integer, EmailBodyPart> body;
    private AttachmentDLMgr attDLMgr;
    /**
     * Filled by addAttachment and emptied by awaitAndCleanUp; saveAttachmentAsync passes it on
     * without clearing it.
     */
    private List<Attachment> attachments=new LinkedList<Attachment>();
    private Map<String, Author> ccContacts; 
    private Author fromAuthor; 
    private String threadId;
    private boolean isCompatibilityModeEnabled;

    public EmailMessage() {
    }

    /**
     * sentTime may be null, and then takes the creation time. Statement order matters:
     * setPublishedTime compares sentTime with creationTime, so both are assigned first, and
     * setMessageId hashes other fields through toHashString, so it runs last.
     */
    public EmailMessage(MailAccountType accountType, String itemId, Long tenantId, Long profileId, String externalId,
            String from, String fromName, String ccAddress, String replyToAddress, String title, Long sentTime,
            Long groupId, String publicationId) {

        this.accountType = accountType;
        this.itemId = itemId;
        this.tenantId = tenantId;
        this.profileId = profileId;
        this.externalId = externalId;
        this.from = from;
        this.fromName = fromName;
        this.ccAddress = ccAddress;
        this.replyToAddress = replyToAddress;
        this.title = title;
        // Integer division drops the milliseconds, so 12345 ms becomes 12 seconds.
        creationTime = (System.currentTimeMillis()/1000);
        if( sentTime == null) {
        	this.sentTime = creationTime;
        }
        else {
        	this.sentTime = sentTime;
        }
        deletionTime = 0l;
        modificationTime = creationTime;
        this.groupId = groupId;
        this.publicationId = publicationId;

        this.body = new ConcurrentHashMap<Integer, EmailBodyPart>();
        this.ccContacts = new HashMap<String,Author>();
        this.headers = new HashMap<String, List<String>>();
        setPublishedTime();
        
        // For RIGHTNOW_EMAIL accounts, externalId is kept exactly as passed; every other account
        // type stores its hash.
        if( accountType != MailAccountType.RIGHTNOW_EMAIL){
           setMessageId(externalId);
        }
    }
    
    /**
     * Returns a copy, so changes to it do not reach this message; setCcContacts, getHeaders and
     * setHeaders copy the same way, though the Author objects inside are shared.
     */
    public Map<String, Author> getCcContacts() {
        return new HashMap<String, Author>(ccContacts);
    }

    public void setCcContacts(Map<String, Author> cc) {
        this.ccContacts = new HashMap<String, Author>(cc);
    }

    public Map<String, List<String>> getHeaders() {
        return new HashMap<String, List<String>>(headers);
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = new HashMap<String, List<String>>(headers);
    }

    public Author getFromAuthor() {
        return fromAuthor;
    }

    public void setFromAuthor(Author fromAuthor) {
        this.fromAuthor = fromAuthor;
    }

    /**
     * Example with creationTime 1000: sentTime 1500 gives 1000, sentTime 0 gives 1000, and
     * sentTime 800 gives 800.
     */
    private void setPublishedTime() {

        //Set datePublished from the sent time, capped at the creation time
        if( sentTime > creationTime) { //email sent in future

            LOGGER.info("Email's sent time is in the future [{}], adjusting datePublished to the current time [{}]", sentTime, creationTime);
            publishedTime = creationTime;
        }
        else if( sentTime == 0l) { 

            LOGGER.info("Email's sent time could not be determined, adjusting datePublished to the current time [{}]", creationTime);
            publishedTime = creationTime;
        }
        else {  // email sent in the past

            publishedTime = sentTime;
        }
    }

    /**
     * A null or empty id falls back to toHashString, which includes the current externalId, so the
     * result depends on which fields are set at call time. The chosen string is passed through
     * MessageUtils.getHash, and that hash, not the raw id, becomes externalId.
     */
    public void setMessageId(String messageId){
        String msgId = (messageId != null && !messageId.isEmpty()) ? messageId : this.toHashString(); 
        String socialItemId = MessageUtils.getHash(msgId);
        LOGGER.debug("Hashed email's Message-ID [{}] to socialItemId [{}]", msgId, socialItemId);
        this.externalId = socialItemId;
    }

    //Body parts are keyed by their 1-based insertion order
    public void addBodyPart( EmailBodyPart bodyPart){
        // A null part is ignored. Example: with two parts stored, the next goes under key 3; keys
        // stay contiguous only while no entry is removed through the live map from getBodyParts.
        if( bodyPart == null) return; 
        int index = body.size();
        body.put(++index, bodyPart);
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long grpId) {
        this.groupId = grpId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    /**
     * Returns the live map, not a copy, so changes callers make alter this message.
     */
    public Map<Integer, EmailBodyPart>  getBodyParts(){
        return body;
    }

    public int getBodyPartsSize(){
        if( body == null){
            return 0;
        }
        return body.size();
    }

    /**
     * Joins each part's text, each followed by a newline, in the map's iteration order; a message
     * with no parts yields an empty string.
     */
    public String getBody(){
        StringBuilder bodyString = new StringBuilder();
        for( Map.Entry<Integer, EmailBodyPart> bodyPart: body.entrySet() ){
            bodyString.append(bodyPart.getValue().getTextBodyPart()).append("\n");
        }
        return bodyString.toString();
    }

    /**
     * Returns -1 when there are no parts; otherwise it returns the type of whichever part the
     * map's iterator yields first.
     */
    public int getBodyType(){
        //assume single
        int bodyType = -1;
        if( !body.isEmpty()){
            bodyType = body.values().iterator().next().getBodyType();
        }
        return bodyType;
    }

    public String getReplyToAddress() {
        return replyToAddress;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom( String from){
        this.from = from;
    }
    
    public String getCCaddress(){
        return ccAddress;
    }

    // this is the subject of the message
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getPublishedTime() {
        return publishedTime;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public Long getDeletionTime() {
        return deletionTime;
    }

    public Long getModificationTime() {
        return modificationTime;
    }

    public String getOriginalMessageId() {
        return originalMessageId;
    }

    public void setOriginalMessageId(String originalMessageId) {
        this.originalMessageId = originalMessageId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setMsgSource( String msgSource) {
        this.msgSource =msgSource;
    }

    public String getMsgSource() {
        return msgSource;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }
    
    public long getWorkedById() {
        return workedById;
    }

    public void setWorkedById( long id) {
        workedById= id;
    }
    
    public String getInteractionId() {
        return itemId;
    }
    
    public void setInteractionId( String itemId) {
        this.itemId= itemId;
    }
    
    /**
     * Every message reports the EMAIL media type id, whatever its account type.
     */
    public Integer getMediaType() {
        return MediaType.EMAIL.getId();
    }

    public String getUserId() {
        return String.valueOf(workedById);
    }
   
    public MailAccountType getAccountType(){
        return accountType;
    }
    
    public boolean hasCustField(){
        return (customFields != null && !customFields.isEmpty());
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String,Object> customFields) {
        this.customFields =customFields;
    }
    
    public String getCloudEmailId() {
        return cloudEmailId;
    }

    public void setCloudEmailId(String cloudId) {
        this.cloudEmailId= cloudId;
    }

    /**
     * Merges into the map given to setCustomFields, which is stored as passed; that map must exist
     * and accept puts before this is called.
     */
    public void addToCustomField( Map<String, Object> customFields) {
        this.customFields.putAll(customFields);
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * Calls initialize on the manager at once, so the argument must be non-null;
     * saveAttachmentAsync relies on this having run.
     */
    public void setAttachmentMgr(AttachmentDLMgr attachMgr) {
        this.attDLMgr = attachMgr;
        attDLMgr.initialize();
    }

    /**
     * Builds the attachment with the current itemId and compatibility flag, so setInteractionId
     * and setCompatibilityModeEnabled must come first for their values to reach it. Returns the
     * attachment's file path.
     */
    public String addAttachment(EmailBodyPart bodyPart, Part attPart, MailAccount account, MessageHandler handler, String cloudEmailId ) {
        Attachment att= new PartAttachment(bodyPart, attPart, itemId, account, handler, cloudEmailId, isCompatibilityModeEnabled);
        attachments.add(att);
        return att.getFilePath();
    }

    /**
     * Same as the Part overload, but builds an IDSAttachment from attachment info.
     */
    public String addAttachment(EmailBodyPart bodyPart, IDSAttachmentInfo attPart, MailAccount account, MessageHandler handler, String cloudEmailId ) {
        Attachment att= new IDSAttachment(bodyPart, attPart, itemId, account, handler, cloudEmailId, isCompatibilityModeEnabled);
        attachments.add(att);
        return att.getFilePath();
    }

    public boolean isCompatibilityModeEnabled() {
        return isCompatibilityModeEnabled;
    }

    public void setCompatibilityModeEnabled(boolean isCompatibilityModeEnabled) {
        this.isCompatibilityModeEnabled = isCompatibilityModeEnabled;
    }

    /**
     * Hands every collected attachment to the manager and asks it to save; the list itself is kept
     * until awaitAndCleanUp.
     */
    public void saveAttachmentAsync(){
        attDLMgr.addAll(attachments);
        attDLMgr.saveToFile();
    }

    /**
     * Waits only when the manager reports attachments to download. The manager is then set to
     * null, so later calls only clear the already empty list.
     */
    public void awaitAndCleanUp(){
        if( attachments!=null){
        	attachments.clear();
        }
        if( attDLMgr != null){
        	int count = attDLMgr.getAttachmentCount();
        	if(count>0){
        		LOGGER.debug("Number of attachment(s) to download for {}: {}", getLogString(), attDLMgr.getAttachmentCount());
        		attDLMgr.awaitAndCleanUp();
        	}
        	attDLMgr=null;
        }
    }
    
    /**
     * Identifies the message by externalId alone, so log lines carry no address or subject.
     */
    @Override
    public String getLogString() {
        return new StringBuilder("externalId[").append(externalId).append("]").toString();
    }

    /**
     * Null fields are omitted, personal fields show only as the mask, and workedById is printed
     * unconditionally.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EmailMessage [");
        if (itemId != null)
            builder.append("itemId=").append(itemId).append(", ");
        if (tenantId != null)
            builder.append("tenantId=").append(tenantId).append(", ");
        if (profileId != null)
            builder.append("profileId=").append(profileId).append(", ");
        if (externalId != null)
            builder.append("externalId=").append(externalId).append(", ");
        if (originalMessageId != null)
            builder.append("originalMessageId=").append(originalMessageId).append(", ");
        if (from != null)
            builder.append("from=").append(MASK_STRING).append(", ");
        if (ccAddress != null)
            builder.append("ccAddress=").append(MASK_STRING).append(", ");
        if (title != null)
            builder.append("title=").append(MASK_STRING).append(", ");
        if (replyToAddress != null)
            builder.append("replyToAddress=").append(MASK_STRING).append(", ");
        if (domainId != null)
            builder.append("domainId=").append(domainId).append(", ");
        if (fromName != null)
            builder.append("fromNme=").append(MASK_STRING).append(", ");
        if (publicationId != null)
            builder.append("publicationId=").append(publicationId).append(", ");
        if (groupId != null)
            builder.append("groupId=").append(groupId).append(", ");
        if (publishedTime != null)
            builder.append("publishedTime=").append(publishedTime).append(", ");
        if (creationTime != null)
            builder.append("creationTime=").append(creationTime).append(", ");
        if (deletionTime != null)
            builder.append("deletionTime=").append(deletionTime).append(", ");
        if (modificationTime != null)
            builder.append("modificationTime=").append(modificationTime).append(", ");
        if (customFields != null)
            builder.append("customFields=").append(MASK_STRING).append(", ");
        if (contactId != null)
            builder.append("contactId=").append(contactId).append(", ");
        if (msgSource != null)
            builder.append("msgSource=").append(msgSource).append(", ");
        builder.append("workedById=").append(workedById).append(", ");
        if (messageType != null)
            builder.append("messageType=").append(messageType);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Joins nine fields with colons in a fixed order, and StringBuilder writes null fields as the
     * text null. Example: tenant 5, profile 7, sent 100 and all others null give
     * 5:7:100:null:null:null:null:null:null.
     */
    public String toHashString() {
        StringBuilder sb = new StringBuilder();
        sb.append(tenantId).append(':');
        sb.append(profileId).append(':');
        sb.append(sentTime).append(':');
        sb.append(from).append(':');
        sb.append(fromName).append(':');
        sb.append(title).append(':');
        sb.append(externalId).append(':');
        sb.append(replyToAddress).append(':');
        sb.append(ccAddress);

        return sb.toString();
    }
}
