/*
 * Supplies attachment identifiers and the file path for LoggingContext to record.
 */
package com.syratec.emailproxy.logging;

public interface ILoggingAttachmentContext {
	  public String getItemId();
	  public String getUploadId();
	  public Long getTenantId();
	  Long getProfileId();
	  String getFilePath();
	}
