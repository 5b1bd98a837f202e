package com.syratec.emailproxy.messagehandlers;

import com.syratec.emailproxy.FileExtensionsManager;
import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.MailAccountType;
import com.syratec.emailproxy.StartupProperties;
import com.syratec.emailproxy.attachment.AttachmentDLAction;
import com.syratec.emailproxy.db.model.Author;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.db.model.History;
import com.syratec.emailproxy.dispatchers.DispatcherService;
import com.syratec.emailproxy.dispatchers.ServiceType;
import com.syratec.emailproxy.email.svc.GenericInboundEmailClientHandler;
import com.syratec.emailproxy.exception.DispatchException;
import com.syratec.emailproxy.logging.LoggingContext;
import com.syratec.emailproxy.metrics.MetricMonitorRegistry;
import com.syratec.emailproxy.service.DataService;
import com.syratec.emailproxy.service.EmailService;
import com.syratec.emailproxy.service.SocialItemService;
import com.syratec.emailproxy.util.MessageUtils;
import com.syratec.foundation.SccAppContextUtil;
import com.google.api.client.util.Joiner;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

/**
 * Handles email messages retrieved from the server.
 *
 */
@SuppressWarnings("checkstyle:MemberName")
@Component
public abstract class MessageHandler {

	public final static String DEFAULT_ATTACHMENT_FILE_NAME = "attachment";

	private static final Logger LOGGER = LoggerFactory.getLogger(MessageHandler.class);

	/**
	 * Matches the last dot and everything after it, provided no further dot follows, so
	 * "archive.tar.gz" is split only at ".gz".
	 */
	private static final Pattern FILE_EXTENSION_PATTERN = Pattern.compile( "\\.[^\\.]*?$");


	public static final String OMNI_GROUP = "Omni.";
	public static final String CONTACT_ID = "contact_id";
	public static final String EXTERNAL_ID = "external_id";

	protected final MailAccount account;
	protected final DataService dataSvc = SccAppContextUtil.getService(DataService.class);

	private StartupProperties startupProperties;
	protected String campaignProcessedFolderName;
	protected String campaignUnprocessedFolderName;

	private GenericInboundEmailClientHandler client = SccAppContextUtil.getService(GenericInboundEmailClientHandler.class); 
	public MessageHandler(MailAccount account) {
		this.account = account;
		// naming scheme includes the profile name
		this.campaignProcessedFolderName = "Five9Processed_" + account.getProfileName();
		this.campaignUnprocessedFolderName = "Five9Unprocessed_" + account.getProfileName();
	}

	public abstract boolean connect();

	public abstract void close();

	public abstract Collection<EmailMessage> getMessagesFromFolder();

	public abstract void markForDeletion(EmailMessage email);

	public abstract void saveToProcessedFolder(String externalId);

	public abstract void saveToUnprocessedFolder(String externalId);

	public abstract boolean reopenFolder();

	/**
	 * Process existing messages waiting in the account email box.
	 * @return Number of messages processed
	 */
	public long processMessages(){
		SocialItemService siSvc;
		String externalId = null;
		// Stays 0 when no new message is seen, and updateLastCheck then leaves the stored last
		// check alone.
		Long lvSaveLastCheckDate = 0L;
		long lvSaveLastProcessedTime = System.currentTimeMillis();
		long numMessagesProcessed = 0;
		long numMessagesFailed = 0;

		try {
			// Even on this early return the finally block still runs updateLastCheck and close().
			if (!connect()) {
				account.setConnectionFailed(true);
				// Disable IE dispatching if unable to connect to email server.
				account.setEnableSaveProcessedEmail(false);
				return 0;
			} else
				account.setConnectionFailed(false);

			Collection<EmailMessage> emailMessages = getMessagesFromFolder();

			siSvc = dataSvc.getSocialItemSvc();
			// Each message is handled in its own try, so one failure moves that message to the
			// unprocessed folder without stopping the batch.
			for (EmailMessage email : emailMessages) {
				boolean messageProcessSucceeded = true; // The message process status.
				try {
					LoggingContext.injectInteractionContext(email);

					externalId = email.getExternalId();

					boolean itemExists = siSvc.checkIfItemExists(account.getTenantId(), externalId,
							account.getProfileId(), account.getDomainId(), email.isCompatibilityModeEnabled());

					if (!itemExists) {
						// Taken before processMessage runs, so a message that then fails still
						// moves the last check date forward.
						lvSaveLastCheckDate = Math.max(lvSaveLastCheckDate, email.getPublishedTime());
						// if there is no error processing, then success
						if(processMessage(email)){
							numMessagesProcessed++;
						} else {
							messageProcessSucceeded = false;
							numMessagesFailed++;
						}
					} else {
						// Duplicate item, treated as unprocessed.
						messageProcessSucceeded = false;
						// Duplicates are not counted in either processed or failed totals, only in
						// this metric.
						MetricMonitorRegistry.incCampaignDuplicateIntrx(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()));
						LOGGER.warn("Handling only unique email. Ignoring email message: {}", email.getLogString());
					}
				} catch (Exception e) {
					/// Unexpected error
					messageProcessSucceeded = false;
					LOGGER.error("Failed to process message {} for account {}, storing in {}.", email.getLogString(), account.getConfigDescription(), campaignUnprocessedFolderName, e);
				}

				// Put processed messages in the processed folder and the ones failed to process in the unprocessed folder.
				MetricMonitorRegistry.CampaignKey cId = new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId());
				if (messageProcessSucceeded) {
					saveToProcessedFolder(email.getExternalId());
					MetricMonitorRegistry.incCampaignProcessedEmail(cId);
				}else {
					// Save the message in unprocessed archive folder
					saveToUnprocessedFolder(email.getExternalId());
					MetricMonitorRegistry.incCampaignUnprocessedEmail(cId);
					// The cloud copy is deleted for failed and duplicate messages alike.
					client.deleteInboundEmail(account.getDomainId().toString(), email.getCloudEmailId());
				}
				// Mark the email on the mail server to be deleted.
				LOGGER.debug("Message for host[{}] username[{}] {} is marked for deletion", account.getHost(), account.getUsername(), email.getLogString());
				// Every message, whatever its outcome, is marked for deletion after it has been
				// archived to one of the two folders.
				markForDeletion(email);
			}
		} catch (Exception e) {
			LOGGER.error("EXCEPTION while processing messages for account {}", account.getConfigDescription(), e);
			MetricMonitorRegistry.incCampaignInternalFailure(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()));
			// On this path only successful messages are counted, while the normal return also adds
			// the failed ones.
			return numMessagesProcessed;
		} finally {
			updateLastCheck(account, lvSaveLastCheckDate, lvSaveLastProcessedTime, numMessagesProcessed);

			logProcessedMsgCount(numMessagesProcessed, numMessagesFailed);
			close();
		}

		return numMessagesProcessed + numMessagesFailed;
	}

	private void logProcessedMsgCount(long numProcessed, long numFailed) {
		if(numProcessed == 0){
			LOGGER.debug("Number of email processed:  {}", numProcessed);
		} else {
			LOGGER.info("Number of email processed:  {}", numProcessed);
		}
		if(numFailed == 0){
			LOGGER.debug("Number of email unprocessed:  {}", numFailed);
		} else {
			LOGGER.info("Number of email unprocessed:  {}", numFailed);
		}
	}

	/**
	 * Changed the source's last check date and save in datastore if needed.   Will also update in memory values.
	 *
	 * @param account
	 * @param newLastCheck
	 * @param newLastProcessedTime
	 * @param newLastProcessedCount
	 */
	public void updateLastCheck(MailAccount account, Long newLastCheck, long newLastProcessedTime, long newLastProcessedCount) {

		// Time and count are always overwritten, but the last check date below only ever moves
		// forward.
		account.setLastProcessedTime(newLastProcessedTime);
		account.setLastProcessedCount(newLastProcessedCount);

		// A value of 0 means no new message was seen in this run.
		if (newLastCheck > 0) {
			// Check to see if this is older than the latest time already checked.
			if (newLastCheck > account.getLastCheck()) {
				// Only update the table as newer emails are seen in the inbox.
				dataSvc.getEmailSvc().updateLastCheck(account.getTenantId(), account.getId(), newLastCheck);

				account.setLastCheck(newLastCheck);
			}
	}
	}

	/**
	 * Process unread message into email db.
	 *
	 * @param message
	 * @return true if the message was processed successfully
	 * @throws DispatchException
	 */
	private boolean processMessage(EmailMessage message) throws DispatchException {
		LOGGER.debug("Processing message {}", message.getLogString());

		EmailService emailSvc = dataSvc.getEmailSvc();
		SocialItemService socialService = dataSvc.getSocialItemSvc();
		message.setAttachmentMgr(account.getAttachmentDLMgr());

		// Attachment downloads start here and run while the body is prepared; awaitAndCleanUp
		// below must finish them before the cloud save.
		message.saveAttachmentAsync();

		// Join multiple text (plain/html) parts of the Email Message body together as one
		MessageUtils.combineBodyParts(message, EmailBodyPart.BODY_PART_TEXT);
		MessageUtils.combineBodyParts(message, EmailBodyPart.BODY_PART_HTML);
		// Remove duplicate inlines between Text and Html body types
		MessageUtils.removeDuplicateParts(message);

		message.setMsgSource("EMAIL_SERVER");


		// Selective routing logic when dispatching to Interaction Service
		boolean isDispatchToIS = isProfileEnabledForEW();
		if (isDispatchToIS) {
			message.setWorkedById(-3000L);
		} else {
			message.setWorkedById(-2000L);
		}

		account.redactEmail(message);

		// Generate additional omni tag data using last history and save in customer fields
		addLastAgentNameAndSkillToCustFields(message);

		// Merge custom omni key/values to Customer fields
		MessageUtils.mergeCustFieldsWithOmni(message, null);

		// ensure all async processing (parsing, saving attachments) has finished
		message.awaitAndCleanUp();

		// Save body and attachment part in cloud
		boolean isCloudEmailSaved = client.saveBodyPartToCloud(message, account.getDomainId().toString());
		if (!isCloudEmailSaved) {
			// Every false return skips complete(), and the caller then treats the message as
			// unprocessed.
			return false;
		}

		// Open interactions are not looked up in compatibility mode.
		boolean isCompatibilityModeEnabled = message.isCompatibilityModeEnabled();
		String openInteractionId = "";
		if (!isCompatibilityModeEnabled) {
			openInteractionId = socialService.getOpenSocialItemsId(account.getTenantId(), message.getThreadId());
		}

		// add email to open SI
		if (!isCompatibilityModeEnabled && !StringUtils.isEmpty(openInteractionId)) {
			message.setInteractionId(openInteractionId);
			// add email to open interaction
			client.addEmailToInteraction(account.getDomainId().toString(), message.getCloudEmailId(), message.getInteractionId());
		} else {
			if (!emailSvc.saveMessage(account, message)) {
				MetricMonitorRegistry.incCampaignSaveToDBFailures(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()));
				return false;
			}
		}

		if (isDispatchToIS) {
			// Publish the cloud message.
			boolean publishEmail = publishEmailToCloud(account.getDomainId().toString(), message.getCloudEmailId());
			if (!publishEmail) {
				return false;
			}
			//PUB to topic if profile is setup for EW
			boolean bSend2IntrxFail = false;
			try {
				DispatcherService.dispatch(message, null, ServiceType.INTRX);
			} catch (Exception e) {
				bSend2IntrxFail = true;
				MetricMonitorRegistry.incCampaignIntrxSvcSendFailure( new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()));
				LOGGER.error("ERROR dispatching to Interaction Service for {}", message.getLogString(), e);
			}
			// When the Interaction Service dispatch fails, worked-by is updated and the message
			// falls back to RabbitMQ.
			if (bSend2IntrxFail) {
				dataSvc.getSocialItemSvc().updateSIWorkedById(account, message);
				dispatchToRMQ(message);
			}
		} else {
			dispatchToRMQ(message);
		}

		// Mark the cloud message for completion.
		return complete(account.getDomainId().toString(), message.getCloudEmailId());

	}

	/**
	 * Save From/To/Cc contacts in the datastore.
	 *
	 * @param five9PartitionId
	 * @param emailMessage
	 */
	protected void saveContacts(Long five9PartitionId, EmailMessage emailMessage) {
		EmailService emailSvc = dataSvc.getEmailSvc();
		emailSvc.handleVccContact(five9PartitionId, emailMessage);
	}


	/**
	 * Removes the From address, the account username and the reply address from the recipients map.
	 *
	 * @param ccContacts
	 * @param fromAddress
	 */

	@SuppressWarnings("unchecked")
	protected void removeUnwantedCcContacts(Map<String, Author> ccContacts, String fromAddress) {

		// Remove any addresses from the cclist that do not need to be a part of the info sent to EW.
		//  This means to remove the 1)profile username/email address and 2)the reply email address and 3)the From address

		//if there are no cc addresses to start
		if(ccContacts.isEmpty()) return;

		LOGGER.debug("All recipients To/CC/BCC  count {}", ccContacts.size());

		//remove the from address if not null and not empty. Trim should take of spaces. note that ccContacts is a map so we won't have duplicates
		if(fromAddress != null && fromAddress.trim().length() > 0){
			// Keys are expected in lower case. Only the From address is checked for null or blank;
			// the account username and reply address must be non-null.
			ccContacts.remove(fromAddress.toLowerCase());
		}

		ccContacts.remove(account.getUsername().toLowerCase());
		ccContacts.remove(account.getReplyEmailAddress().toLowerCase());

		LOGGER.debug("Final CC list count {}", ccContacts.size());

	}

	protected String getCcRecipientsStringValue(Map<String, Author> ccContacts){
		return Joiner.on(';').join(ccContacts.keySet());
	}

	private boolean publishEmailToCloud(String domainId, String emailId) {
		return client.publish(domainId, emailId);
	}

	private boolean complete(String domainId, String emailId) {
		return client.complete(domainId, emailId);

	}

	/**
	 * Generate additional omni tag data using last history and save in customer fields
	 */
	private void addLastAgentNameAndSkillToCustFields(EmailMessage emailMessage){
		Map<String, Object> headerMap = new HashMap<String, Object>();
		History history = new History(emailMessage, this.dataSvc);
		history.build();
		headerMap.put("Omni.last_agent_name", history.getLastAgentName());
		headerMap.put("Omni.last_skill_name", history.getLastSkillName());
		emailMessage.addToCustomField(headerMap);
	}

	/**
	 * Failures are only logged and counted and never fail the message.
	 */
	private void dispatchToRMQ(EmailMessage message) {
		try {
			DispatcherService.dispatch(message, null, ServiceType.RMQ);
		} catch (Exception e) {
			MetricMonitorRegistry.incCampaignRabbitMQSendFailure(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()));
			LOGGER.error("ERROR dispatching to RabbitMQ for {}", message.getLogString(), e);
		}
	}

	protected boolean handleAttachment(String filename, int size,
			EmailMessage emailMessage, int numberId, String contentType, AttachmentDLAction op) {

		LOGGER.debug("Attachment: fileName[{}] fileSize[{}] contentType[{}] for {}", filename, size, contentType, emailMessage.getLogString());

		if (filename == null) {
			LOGGER.debug("IGNORE ATTACHMENT:  filename is null");
			return false;
		}
		// TODO:  Need per profile max size which is based on type of account
		int maxSize = account.getAccountType() == MailAccountType.MS_EXCHANGE ? getStartupProperties().getMaxExchangeAttachmentSize() : getStartupProperties().getMaxAttachmentSize();
		// validate by file extension.
		boolean isAcceptedFile = FileExtensionsManager.isFileExtensionValid(filename);
		boolean isAcceptedFileSize = (size <= maxSize);
		// create a part for this attachment
		EmailBodyPart bodyPart = new EmailBodyPart(numberId, EmailBodyPart.BODY_PART_ATTACHMENT, false);
		bodyPart.setSize(size);

		if (isAcceptedFile && isAcceptedFileSize) {
			String lvFilename = op.submitDownloadTask(bodyPart);
			if(lvFilename == null){
				// No body part is added when the download cannot be submitted.
				return false;
			}
		} else {
			if(!isAcceptedFileSize) {
				MetricMonitorRegistry.incCampaignInvalidAttachments(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()), filename);
				LOGGER.debug("IGNORE ATTACHMENT TOO BIG: size [{}] bytes, fileName [{}] for account {}", size, filename, account.getConfigDescription());
			}
			else {
				// validate by file extension.
				MetricMonitorRegistry.incCampaignInvalidAttachments(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()), filename);
				LOGGER.debug("File extension not supported: filename={}", filename);
			}
		}

		// Recorded for every attachment with a name, including rejected ones.
		MetricMonitorRegistry.incAttachmentSizeHist(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()), size);

		// Invalid attachments are not downloaded; only their metadata is added to the message.
		String lvURLtoImage = buildAttachmentUrl(emailMessage, filename);
		LOGGER.debug("Part.ATTACHMENT [{}]  fileName[{}]", lvURLtoImage, filename);

		bodyPart.setBodyText(lvURLtoImage);
		bodyPart.setFileName(filename);
		bodyPart.setValidFile(isAcceptedFile && isAcceptedFileSize ? 1 : 0);
		bodyPart.setUploadId(op.getUploadId());
		emailMessage.addBodyPart(bodyPart);


		return true;
	}

	@SuppressWarnings("checkstyle:magicnumber")
	protected boolean handleInlineAttachment(String filename, int size, String contentId,
			 final EmailMessage emailMessage, AttachmentDLAction op) {

		LOGGER.debug("Inline Attachment: fileName[{}] fileSize[{}] contentId[{}] for {}", filename, size, contentId, emailMessage.getLogString());

		if (filename == null) {
			LOGGER.debug("IGNORE ATTACHMENT:  filename is null");
			return false;
		}

		// Same size and extension rules as handleAttachment.
		int maxSize = account.getAccountType() == MailAccountType.MS_EXCHANGE ? getStartupProperties().getMaxExchangeAttachmentSize() : getStartupProperties().getMaxAttachmentSize();
		// validate by file extension.
		boolean isAcceptedFile = FileExtensionsManager.isFileExtensionValid(filename);
		boolean isAcceptedFileSize = (size <= maxSize);
		// create a part for this attachment
		EmailBodyPart bodyPart = new EmailBodyPart(EmailBodyPart.BODY_PART_ATTACHMENT, true);
		bodyPart.setSize(size);

		if (isAcceptedFile && isAcceptedFileSize) {
			String lvFilename = op.submitDownloadTask(bodyPart);
			if(lvFilename == null){
				return false;
			}
		} else {
			if(!isAcceptedFileSize) {
				MetricMonitorRegistry.incCampaignInvalidAttachments(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()), filename);
				LOGGER.debug("IGNORE ATTACHMENT TOO BIG: size [{}] bytes, fileName [{}] for account {}", size, filename, account.getConfigDescription());
			}
			else {
				// validate by file extension.
				MetricMonitorRegistry.incCampaignInvalidAttachments(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()), filename);
				LOGGER.debug("File extension not supported: filename={}", filename);
			}
		}

		MetricMonitorRegistry.incAttachmentSizeHist(new MetricMonitorRegistry.CampaignKey(account.getProfileId(), account.getDomainId()), size);

		// contentId must be non-null here.
		String vContentId = contentId;
		// Strip the angle brackets around the content id
		//FIXME: look at the RFC2045 to find out if <> are the only escaped values for ContentId
		vContentId = vContentId.replace("<", "");
		// For example "<img1@host>" becomes "img1@host", the form that replaceHtmlSrcUrl looks for
		// in the HTML.
		vContentId = vContentId.replace(">", "");

		String lvURLtoImage = buildAttachmentUrl(emailMessage, filename);

		long ts = System.currentTimeMillis();
		MessageUtils.replaceHtmlSrcUrl(emailMessage, vContentId, lvURLtoImage);
		LOGGER.debug("ET:{}  Inline Attachment: replaceSRC fileName[{}] for {}", System.currentTimeMillis()-ts, filename, emailMessage.getLogString());

		// Returns true for rejected files as well, and their src is rewritten all the same.
		return true;
	}

	// Builds the attachment service URL for the given file
	private String buildAttachmentUrl(EmailMessage emailMessage, String filename) {
		StringBuilder uriPath = new StringBuilder(getStartupProperties().getAttachmentServicePath());
		uriPath.append(emailMessage.getInteractionId());
		uriPath.append("/attachment/")
				.append(UriUtils.encodePathSegment(filename, StandardCharsets.UTF_8));
		return uriPath.toString();
	}


	/**
	 * Use this method to determine if a profile is capable of Dispatching to Interaction Service
	 * @return true if the account is enabled for EW email
	 */
	public boolean isProfileEnabledForEW() {
		return account.isEnabledForEW4Email();
	}

	protected StartupProperties getStartupProperties() {
		// Looked up on first use rather than at construction.
		if (this.startupProperties == null) {
			this.startupProperties = SccAppContextUtil.getService(StartupProperties.class);
		}
		return this.startupProperties;
	}

	/**
	 * Always returns a suffixed name, even if the given name is not in the set. Returns null for
	 * null.
	 */
	protected static String getUniqueFileName(String filename, Set<String> setFilenames)
	{
		if (filename == null)
		{
			return filename;
		}
		int index = 0;

		Matcher m = FILE_EXTENSION_PATTERN.matcher(filename.trim());
		if (m.find()) {
			// For example "report.pdf" becomes "report(1).pdf". A name without a dot, "notes",
			// becomes "notes(1)".
			index = filename.lastIndexOf('.');
			filename = new StringBuilder(filename).replace(index, index + 1, "(1).").toString();
		} else
		{
			filename = filename.concat("(1)");
		}
		int i = 2;
		while (setFilenames.contains(filename)) {
			index = filename.lastIndexOf('(');
			// Replaces "(" followed by the previous number with "(" followed by i. For example
			// "report(1).pdf" becomes "report(2).pdf", and at i = 11 the three characters "(10"
			// become "(11".
			filename = new StringBuilder(filename).replace(index, index + (i -1 +"").length()+1, "("+(i++)).toString();
		}
		return filename;
	}
}
