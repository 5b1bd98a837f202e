/*
 * Adds email-specific logging fields to the foundation LoggingContext and provides helpers that
 * copy values from mail account, attachment and profile objects into logging fields.
 */
package com.syratec.emailproxy.logging;

import com.syratec.foundation.logging.ILoggingProfileContext;
import com.syratec.foundation.logging.LoggingField;

public class LoggingContext extends com.syratec.foundation.logging.LoggingContext {
  /**
   * Each constant's toString returns its short context name, AT or LP, rather than the constant
   * name.
   */
  public enum EmailField implements LoggingField {
    ACCOUNT_TYPE("AT"),
    LAST_PROCESSED("LP")
    ;

    private final String ctxName;
    private EmailField(String ctxName) {
      this.ctxName = ctxName;
    }

    @Override
    public String toString() {
      return ctxName;
    }
  }

  public static void injectMailAccountContext(ILoggingMailAccountContext ma) {
    // Each helper returns without changes on null input. Here the account type must also be
    // non-null, because getDbValue is called on it directly.
    if(ma == null) return;
    EmailField.LAST_PROCESSED.setValue(ma.getLastProcessedTime());
    EmailField.ACCOUNT_TYPE.setValue(ma.getAccountType().getDbValue());
  }
  
  public static void injectAttachmentContext(ILoggingAttachmentContext attachment) {
	    if(attachment == null) return;
	    Field.FILE_PATH.setValue(attachment.getFilePath());
	    // The attachment's item id is recorded under INTERACTION_ID.
	    Field.INTERACTION_ID.setValue(attachment.getItemId());
	    Field.TENANT_ID.setValue(attachment.getTenantId());
	    Field.PROFILE_ID.setValue(attachment.getProfileId());
	  }
  
	public static void injectProfileEwContext(ILoggingProfileContext profile) {
		if (profile == null) return;
		Field.PROFILE_ID.setValue(profile.getProfileId());
		Field.PROFILE_NAME.setValue(profile.getProfileName());
		// The boolean flag is stored as Y or N.
		Field.EW_EMAIL_ENABLED.setValue(profile.isEnabledForEW4Email() ? "Y" : "N");
	}
  
}
