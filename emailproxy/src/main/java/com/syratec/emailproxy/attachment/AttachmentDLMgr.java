/*
 * Collects the attachment tasks of one batch, submits them to an AttachmentService and waits for
 * them, resubmitting those flagged for retry, then clears the queue. Callers add tasks with
 * addAll, start them with saveToFile and finish with awaitAndCleanUp. After shutdownAndCleanUp the
 * service is gone, and awaitAndCleanUp then only clears the queue.
 */
package com.syratec.emailproxy.attachment;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentDLMgr {

	private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentDLMgr.class);

	private final int maxRetries;
	private final long retryInterval;
	private final Deque<Attachment> attachments;
	private AttachmentService service = null;

	private AttachmentDLMgr(int maxRetries, long retryInterval) {
		this.service = AttachmentService.newInstance();
		this.attachments = new ArrayDeque<>();
		this.maxRetries = maxRetries;
		this.retryInterval = retryInterval;
	}

	public static AttachmentDLMgr newInstance(int maxRetries, long retryInterval) {
		return new AttachmentDLMgr(maxRetries, retryInterval);
	}

	/**
	 * An exception from one submission stops the loop, so the remaining attachments in the queue
	 * are not submitted.
	 */
	public void saveToFile() {
		try {
			for (Attachment att : attachments) {
				service.execute(att);
			}
		} catch (Exception e) {
			LOGGER.error("Failed to save attachment to file", e);
		}
	}

	public void addAll(Collection<Attachment> attachments) {
		this.attachments.addAll(attachments);
	}

	public void initialize() {
		if (hasAttachment()) {
			this.attachments.clear();
		}
	}

	public int getAttachmentCount() {
		return attachments.size();
	}

	private boolean shouldRetry(Attachment attachment) {
		AttachmentTaskStatus status = attachment.getStatus();
		return status == AttachmentTaskStatus.RETRY_ASYNC ||
			status == AttachmentTaskStatus.RETRY_SYNC;
	}

	/**
	 * Each round waits for the service and then groups the tasks still marked for retry. With
	 * maxRetries 3, tasks are resubmitted after rounds one and two, and after round three the loop
	 * stops with an error, so there are at most maxRetries minus one resubmissions. RETRY_ASYNC
	 * tasks go back to the service, while RETRY_SYNC tasks run on the calling thread. The queue is
	 * cleared in every case.
	 */
	public void awaitAndCleanUp() {
		if (service != null && hasAttachment()) {
			int retryCounter = 0;
			try {
				boolean done = false;
				while (!done) {
					service.await();
					retryCounter++;
					Map<AttachmentTaskStatus,List<Attachment>> attachmentsToRetry = 
							attachments.stream().filter(this::shouldRetry).collect(Collectors.groupingBy(Attachment::getStatus));
					if (attachmentsToRetry.isEmpty()) {
						done = true;
					} else if (retryCounter >= maxRetries) {
						LOGGER.error("Max retries limit reached, but not all attachment tasks have been completed");
						done = true;
					}

					if (!done) {
						sleepBeforeNextRetry();
						// process failed attachments
						attachmentsToRetry.getOrDefault(AttachmentTaskStatus.RETRY_ASYNC,
								Collections.emptyList()).forEach(service::execute);
						attachmentsToRetry.getOrDefault(AttachmentTaskStatus.RETRY_SYNC, 
							Collections.emptyList()).forEach(Attachment::run);
					}
				}
			} catch (Exception e) {
				LOGGER.error("Failure during attachment awaitAndCleanUp", e);
			}
		}
		initialize();
	}

	/**
	 * An interrupt during the pause restores the thread's interrupt flag, and the retry goes ahead
	 * at once.
	 */
	private void sleepBeforeNextRetry() {
		if (retryInterval > 0) {
			try {
				Thread.sleep(retryInterval);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void shutdownAndCleanUp() {
		try {
			if (service != null) {
				this.service.shutdown();
				service = null;
			}
			initialize();
		} catch (Exception ex) {
			LOGGER.error("Failure during shutdownAndCleanUp", ex);
		}
	}

	private boolean hasAttachment() {
		return !attachments.isEmpty();
	}

}
