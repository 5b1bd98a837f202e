/*
 * Contract for getting an upload id and submitting a body part for download.
 */
package com.syratec.emailproxy.attachment;

import com.syratec.emailproxy.db.model.EmailBodyPart;

public interface AttachmentDLAction {

	public String getUploadId();

	public String submitDownloadTask(EmailBodyPart part);
}
