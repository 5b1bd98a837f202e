/*
 * Outcomes of an attachment task; the manager resubmits only the two RETRY states.
 */
package com.syratec.emailproxy.attachment;

enum AttachmentTaskStatus {
	DONE,
	NOT_DONE,
	RETRY_SYNC,
	RETRY_ASYNC;
}
