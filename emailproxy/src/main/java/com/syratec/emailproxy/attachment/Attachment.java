/*
 * Stores one email body part as a runnable task. In compatibility mode it first writes the part to
 * a per-item NAS directory, and in every mode it then uploads the part to the email service;
 * subclasses supply the actual writes through saveToNAS and saveToEmailService. The constructor
 * derives the target directory and refuses file names that would land outside it. run records the
 * outcome in a status field, which the download manager reads afterwards to decide on retries.
 */
package com.syratec.emailproxy.attachment;

import com.syratec.emailproxy.MailAccount;
import com.syratec.emailproxy.StartupProperties;
import com.syratec.emailproxy.db.model.EmailBodyPart;
import com.syratec.emailproxy.email.svc.GenericInboundEmailClientHandler;
import com.syratec.emailproxy.exception.MessagingException;
import com.syratec.emailproxy.logging.ILoggingAttachmentContext;
import com.syratec.emailproxy.logging.LoggingContext;
import com.syratec.emailproxy.messagehandlers.MessageHandler;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.utility.MessageUtils;
import com.syratec.services.email.api.models.AttachmentUpload;
import com.syratec.services.email.api.models.CreateInboundEmailAttachmentRequest;
import com.google.common.io.CountingInputStream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Attachment implements Runnable, ILoggingAttachmentContext {

	private static final Logger LOGGER = LoggerFactory.getLogger(Attachment.class);

	protected final StartupProperties startupProperties;

	String fileName;
	Path containingPath;
	Path fullFilePath;
	Long tenantId;
	String itemId;
	EmailBodyPart bodyPart;
	Long profileId;
	String domainId;
	final MessageHandler handler;
	boolean isCompatibilityModeEnabled;
	String cloudEmailId;
	/**
	 * Volatile because run may execute on a pool thread while the manager reads the status from
	 * another thread.
	 */
	volatile AttachmentTaskStatus status = AttachmentTaskStatus.NOT_DONE;
	GenericInboundEmailClientHandler client;

	public GenericInboundEmailClientHandler getClient() {
		return client;
	}
	
	/**
	 * Example: with NAS location /data, tenant 42 and item m1, the default format gives
	 * /data/tenants/42/emailAttachments/m1, normalized and made absolute before initPaths compares
	 * file paths against it.
	 */
	protected Attachment(EmailBodyPart bodyPart, String itemId, MailAccount mailAccount, MessageHandler handler, 
			String cloudEmailId, boolean isCompatibilityModeEnabled) {
		client = SccAppContextUtil.getService(GenericInboundEmailClientHandler.class);
		startupProperties = SccAppContextUtil.getService(StartupProperties.class);
		this.bodyPart = bodyPart;
		this.tenantId = mailAccount.getTenantId();
		this.itemId = itemId;
		this.profileId = mailAccount.getProfileId();
		this.containingPath = Paths.get(
			String.format(startupProperties.getAttachmentStoragePath(), startupProperties.getNasLocation(),
				tenantId, itemId)).normalize().toAbsolutePath();
		this.handler = handler;
		this.isCompatibilityModeEnabled = isCompatibilityModeEnabled;
		this.domainId = mailAccount.getDomainId().toString();
		this.cloudEmailId = cloudEmailId;
		initPaths(bodyPart.getFileName());
	}

	protected abstract boolean saveToNAS(Path filePath) throws MessagingException;
	protected abstract boolean saveToEmailService(AttachmentUpload upload) throws MessagingException;

	/**
	 * Path.startsWith compares whole name elements, so a name such as ../../x, which normalizes to
	 * /data/tenants/42/x, is rejected and leaves fullFilePath null, and a sibling such as .../m10
	 * is not taken as inside .../m1. A rejected name makes the NAS step report failure.
	 */
	void initPaths(String filename) {
		this.fileName = filename;
		Path filePath = this.containingPath.resolve(this.fileName).normalize().toAbsolutePath();
		if (!filePath.startsWith(this.containingPath)) {
			LOGGER.error(
				"Attachment file path [{}] points outside of container [{}], ignoring attachment",
				filePath, this.containingPath);
		} else {
			this.fullFilePath = filePath;
		}
	}

	@Override
	public String getFilePath() {
		return fullFilePath != null ? fullFilePath.toString() : null;
	}
	
	@Override
	public String getUploadId() {
		return bodyPart != null ? bodyPart.getUploadId() : null;
	}

	private Path createContainingPath() {
		if (Files.exists(this.containingPath)) {
			return this.containingPath;
		}
		try {
			return Files.createDirectories(this.containingPath);
		} catch (IOException e) {
			LOGGER.error("Failed to create directory [{}] for attachment uploadId [{}]", this.containingPath,
				bodyPart != null ? bodyPart.getUploadId() : "inline", e);
		}
		return null;
	}

	@Override
	public String getItemId() {
		return itemId;
	}

	@Override
	public Long getTenantId() {
		return tenantId;
	}

	@Override
	public Long getProfileId() {
		return profileId;
	}

	/**
	 * Status is reset first so that a rerun does not keep an earlier retry flag. The upload step
	 * runs even if the NAS step failed, but DONE is set only when the upload succeeded and, in
	 * compatibility mode, the NAS write did too.
	 */
	@Override
	public final void run() {
		boolean savedToNAS = false;
		boolean savedToEmailSvc = false;
		setStatus(AttachmentTaskStatus.NOT_DONE);

		try {
			LoggingContext.injectAttachmentContext(this);
			if (this.isCompatibilityModeEnabled) {
				savedToNAS = runSaveToNAS();
			}
			savedToEmailSvc = runSaveToEmailService();
			if (savedToEmailSvc && (savedToNAS ||
				!this.isCompatibilityModeEnabled)) {
				setStatus(AttachmentTaskStatus.DONE);
			}
		} catch (Exception ex) {
			LOGGER.error("Error while saving attachment", ex);
		} finally {
			// Clears the logging context so a pooled thread does not carry this attachment's
			// fields into its next task.
			LoggingContext.clearAllContext();
		}
	}
	
	/**
	 * Any exception, including one from the subclass write, is logged and reported as false, so
	 * the NAS step never aborts run.
	 */
	private boolean runSaveToNAS() throws IOException{
		if (fullFilePath == null) {
			return false;
		}
		try {
			LOGGER.debug("Saving attachment to file");
			Path filePath = createContainingPath();
			if (filePath == null) {
				return false;
			}
			return saveToNAS(this.fullFilePath);
		} catch (Exception e) {
			LOGGER.error("Error while saving attachment to file", e);
			return false;
		}
	}
	
	/**
	 * A missing upload URI marks the task RETRY_ASYNC for the manager to resubmit. An exception
	 * from the subclass upload only returns false, which leaves the task NOT_DONE and outside the
	 * retry set. An exception from createCloudEmailAttachment propagates to run.
	 */
	private boolean runSaveToEmailService() {
		CreateInboundEmailAttachmentRequest attachmentRequest = new CreateInboundEmailAttachmentRequest();
		attachmentRequest.setFileName(fileName);
		attachmentRequest.setExternalId(MessageUtils.getHash(getUploadId()));
		attachmentRequest.setInline(bodyPart.isInline());

		AttachmentUpload attachmentUpload = client.createCloudEmailAttachment(
			attachmentRequest, this.domainId, this.cloudEmailId);

		if (attachmentUpload == null || attachmentUpload.getUri() == null) {
			LOGGER.error("Unable to get file upload uri from email service");
			setStatus(AttachmentTaskStatus.RETRY_ASYNC);
			return false;
		}
		
		try {
			LOGGER.debug("Saving attachment to email service");
			return saveToEmailService(attachmentUpload);
		} catch (Exception e) {
			LOGGER.error("Error while saving attachment to email service", e);
		}
		return false;
	}

	public void setSizeFromInputStream(CountingInputStream inputStream) {
		if (this.bodyPart != null) {
			this.bodyPart.setSize(inputStream.getCount());
		}
	}

	public AttachmentTaskStatus getStatus() {
		return this.status;
	}

	protected void setStatus(AttachmentTaskStatus status) {
		this.status = status;
	}

}
