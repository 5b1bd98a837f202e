/*
 * Holds one mail account's connection settings, credentials or OAuth2 token id, routing ids and
 * runtime counters, and serves as tenant, profile and mail-account logging context.
 * isAccountTypeConfigured decides whether the settings are complete, with a positive tokenId
 * replacing the username/password check. Header-name helpers classify message headers
 * case-insensitively, and getMessageHandler asks the account type for a handler bound to this
 * account. redactEmail loads a redactor on first use and keeps it. equals and hashCode leave out
 * runtime state (counters, timestamps, connection flag, redactor, attachment manager) and the as*
 * fields.
 */
package com.syratec.emailproxy;

import com.syratec.emailproxy.attachment.AttachmentDLMgr;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.logging.ILoggingMailAccountContext;
import com.syratec.emailproxy.messagehandlers.MessageHandler;
import com.syratec.emailproxy.redaction.EmailRedactor;
import com.syratec.emailproxy.redaction.EmailRedactorFactory;
import com.syratec.foundation.logging.ILoggingProfileContext;
import com.syratec.foundation.logging.ILoggingTenantContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailAccount implements ILoggingMailAccountContext, ILoggingProfileContext, ILoggingTenantContext {

	private static final Logger LOGGER = LoggerFactory.getLogger(MailAccount.class);

	private String id;
	private Long tenantId;
	private Long profileId;
	private MailAccountType accountType;
	private String host;
	private int port;
	private String username;
	private String password;
	private long usernameVaultId;
	private long passwordVaultId;
	private Long lastCheck;
	private String replyEmailAddress;
	/**
	 * Reported to logging through isEnabledForEW4Email; stays false unless setEnabledForEW is
	 * called.
	 */
	private boolean enabledForEW = false;
	private boolean enabledForEmailProxy;
	private boolean enableSaveProcessedEmail;
	/**
	 * Kept as an int; isReplyToHeaderEnable treats only the value 1 as enabled, so 2 or -1 count
	 * as disabled.
	 */
	private int enableReplyToHeader;
	private int connectiontimeout;
	private int timeout;
	private Long groupId;
	private Long five9DomainId;
	private Long five9PartitionId;
	private String profileName = "";
 	private Long lastProcessedTime;   
	private long lastProcessedCount;
	/**
	 * Null until redactEmail first loads one for this tenant and profile; setRedactor can preset
	 * it so no lookup happens.
	 */
	private EmailRedactor redactor = null;
	private AttachmentDLMgr attDLMgr;
		
	/**
	 * Runtime state, not part of equals or hashCode, so accounts differing only here compare
	 * equal.
	 */
	private int msgCount;
	private boolean bConnectionFailed;

	private int maxMessageBatchSize;
	private boolean overrideBatchSizeEnabled;
	
	/**
	 * Any value above zero switches the account to OAuth2; null or zero or below means
	 * username/password.
	 */
	private Long tokenId;
        
	private int asHistoricalAgeForAgentMatchInDays;
	private int asEnable;
	
	public boolean getOverrideBatchSizeEnabled() {
		return overrideBatchSizeEnabled;
	}
	
	public void setOverrideBatchSizeEnabled(boolean overrideBatchSizeEnabled) {
		this.overrideBatchSizeEnabled = overrideBatchSizeEnabled;
	}
	
	public int getMaxMessageBatchSize() {
		return maxMessageBatchSize;
	}
	
	public void setMaxMessageBatchSize(int maxMessageBatchSize) {
		this.maxMessageBatchSize = maxMessageBatchSize;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	@Override
	public MailAccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(MailAccountType accountType) {
		this.accountType = accountType;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		// Leading and trailing whitespace is stripped, so " mail.host " is stored as "mail.host"
		// and compares equal to it; null stays null.
		this.host = StringUtils.strip(host);
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getUsernameVaultId() {
		return usernameVaultId;
	}

	public void setUsernameVaultId(long usernameVaultId) {
		this.usernameVaultId = usernameVaultId;
	}

	public long getPasswordVaultId() {
		return passwordVaultId;
	}

	public void setPasswordVaultId(long passwordVaultId) {
		this.passwordVaultId = passwordVaultId;
	}

	public Long getTokenId() {
		return tokenId;
	}

	public void setTokenId(Long tokenId) {
		this.tokenId = tokenId;
	}

        public int getAsHistoricalAgeForAgentMatchInDays() {
		return asHistoricalAgeForAgentMatchInDays;
	}

	public void setAsHistoricalAgeForAgentMatchInDays(int asHistoricalAgeForAgentMatchInDays) {
		this.asHistoricalAgeForAgentMatchInDays = asHistoricalAgeForAgentMatchInDays;
	}
        
        public int getAsEnable() {
		return asEnable;
	}

	public void setAsEnable(int asEnable) {
		this.asEnable = asEnable;
	}
        
	public String getReplyEmailAddress() {
		return replyEmailAddress;
	}

	public void setReplyEmailAddress(String replyEmailAddress) {
		this.replyEmailAddress = replyEmailAddress;
	}

	public int getConnectiontimeout() {
		return connectiontimeout;
	}

	public void setConnectiontimeout(int connectiontimeout) {
		this.connectiontimeout = connectiontimeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	
	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	
	public Long getDomainId() {
		return five9DomainId;
	}

	public void setFive9DomainId(Long five9DomainId) {
		this.five9DomainId = five9DomainId;
	}
	
	public Long getFive9PartitionId() {
		return five9PartitionId;
	}

	public void setFive9PartitionId(Long five9PartitionId) {
		this.five9PartitionId = five9PartitionId;
	}

	@Override
	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	@Override
	public boolean isEnabledForEW4Email() {
		return enabledForEW;
	}

	public void setEnabledForEW(boolean bEnabledForEW) {
		enabledForEW = bEnabledForEW;
	}

	/**
	 * Always false, whatever the account settings.
	 */
	public boolean isEnabledForEW4Chat() {
		return false;
	}
	
	public boolean isEnabledForEmailProxy() {
		return enabledForEmailProxy;
	}

	public void setEnabledForEmailProxy(boolean bEnabled) {
		enabledForEmailProxy = bEnabled;
	}
	
	public boolean isEnableSaveProcessedEmail() {
		return enableSaveProcessedEmail;
	}

	public void setEnableSaveProcessedEmail(boolean enableSaveProcessedEmail) {
		this.enableSaveProcessedEmail = enableSaveProcessedEmail;
	}
	
	public EmailRedactor getRedactor() {
		return redactor;
	}
	
	public void setRedactor(EmailRedactor redactor) {
		this.redactor = redactor;
	}

	public void setAttachmentDLMgr(AttachmentDLMgr attDLMgr) {
		this.attDLMgr = attDLMgr;
	}

	public Long getLastCheck() {
		return lastCheck;
	}
	
	public int getEnableReplyToHeader() {
		return enableReplyToHeader;
	}
	
	@Override
	public Long getLastProcessedTime() {
		return lastProcessedTime;
	}

	public long getLastProcessedCount() {
		return lastProcessedCount;
	}

	/**
	 * Checks run in order and the first failure returns false. Example: an enabled non-Exchange
	 * type, username "u", password "p", host "imap.example" and port 0 fails only at the last
	 * step; the same values on MS_EXCHANGE or OLD_EXCHANGE pass, since those types need no port.
	 * With tokenId 7 the username and password checks are skipped entirely.
	 */
	public boolean isAccountTypeConfigured() {

		if (MailAccountType.UNKNOWN.equals(accountType)) {

			return false;
		}

		if (!accountType.enabled()) {

			return false;
		}

		if (!isOAuth2Authentication()) {

			if (username == null || username.trim().isEmpty()) {

				return false;
			}

			if (password == null || password.trim().isEmpty()) {

				return false;
			}
		}

		// The host is trimmed first, so "  ab  " (two characters) is rejected.
		if (host == null || host.trim().length() < 3) {

			return false;
		}

		return port != 0 || MailAccountType.MS_EXCHANGE.equals(accountType) || MailAccountType.OLD_EXCHANGE.equals(accountType);
	}

	/**
	 * Static because it needs no account state; matches Message-Id, Unique-Id and UIDL ignoring
	 * case, anything else, including null, gives false.
	 */
	public static boolean isUniqueId(String headerName) {
		if ("Message-Id".equalsIgnoreCase(headerName)) {

			return true;
		}

		if ("Unique-Id".equalsIgnoreCase(headerName)) {

			return true;
		}

		if ("UIDL".equalsIgnoreCase(headerName)) {

			return true;
		}

		return false;
	}

	/**
	 * Like the helpers below, an exact case-insensitive name match; null returns false.
	 */
	public boolean isFromAddress(String headerName) {

		return "From".equalsIgnoreCase(headerName);
	}

	public boolean isCCAddress(String headerName) {

		return "cc".equalsIgnoreCase(headerName);
	}

	public boolean isToAddress(String headerName) {

		return "To".equalsIgnoreCase(headerName);

	}

	public boolean isReplyToAddress(String headerName) {
		return "Reply-To".equalsIgnoreCase(headerName);
	}

	public boolean isDate(String headerName) {
		return "Date".equalsIgnoreCase(headerName);
	}
	
	public AttachmentDLMgr getAttachmentDLMgr() {
		return attDLMgr;
	}
	
	/**
	 * Delegates to the account type, passing this account so the handler works with its settings.
	 */
	public MessageHandler getMessageHandler() {
		return accountType.getMessageHandler(this);
	}

        
	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int count) {
		msgCount = count;
	}

	public boolean hasConnectionFailed() {
		return bConnectionFailed;
	}

	public void setConnectionFailed(boolean bConnFailed) {
		bConnectionFailed = bConnFailed;
	}

	public void setLastCheck(Long newLastCheck) {
		this.lastCheck = newLastCheck;
	}

	public boolean isReplyToHeaderEnable() {
		return this.enableReplyToHeader == 1;
	}
	
	public void setEnableReplyToHeader(int enableReplyToHeader) {
		this.enableReplyToHeader = enableReplyToHeader;
	}

	public boolean isOAuth2Authentication() {

		// Null, zero and negative token ids all mean no OAuth2.
		return tokenId != null && tokenId > 0;
	}

	/**
	 * Never throws for redaction errors: a failure to load rules logs and returns with the message
	 * unredacted, and a failure while redacting is logged and swallowed, so the caller carries on
	 * with the message either way.
	 */
	public void redactEmail(EmailMessage emailMessage) {
		try {
			if (redactor == null) {
				// Looked up once per account and cached; later calls reuse the same redactor
				// without querying the factory.
				redactor = EmailRedactorFactory.getInstance().findByProfileId(tenantId, profileId);
			}
		} catch (Exception ex) {
			LOGGER.error("Exception in loading Redaction Rules for {}", emailMessage.getLogString(), ex);
			return;
		}
		try {
			redactor.redactEmailMessage(emailMessage);
		} catch (Exception ex) {
			LOGGER.error("Exception in redacting message for {}", emailMessage.getLogString(), ex);
		}
	}

	/**
	 * Builds a one-line summary for logs that never includes the password. Example: host "imap.x",
	 * port 993, username "u" gives "host[imap.x] port[993] username[u]"; an Exchange type with
	 * tokenId 12 gives "host[imap.x] tokenId[12]".
	 */
	public String getConfigDescription() {

		StringBuilder sb = new StringBuilder("host[").append(host).append("]");

		// Port is omitted for both Exchange types, matching isAccountTypeConfigured, which does
		// not need one for them.
		if (MailAccountType.MS_EXCHANGE != accountType && MailAccountType.OLD_EXCHANGE != accountType) {

			sb.append(" port[").append(port).append("]");
		}

		if (!isOAuth2Authentication()) {

			sb.append(" username[").append(username).append("]");

		} else {

			sb.append(" tokenId[").append(tokenId).append("]");
		}

		return sb.toString();
	}
	
	public void setLastProcessedTime(Long lastProcessedTime) {
		this.lastProcessedTime = lastProcessedTime;
	}

	public void setLastProcessedCount(long newLastProcessedCount) {
		this.lastProcessedCount = newLastProcessedCount;
	}
	
	/**
	 * Combines configuration fields with the usual multiply-by-31 scheme; long vault ids are
	 * folded to int by XOR of their high and low halves. The two enable flags checked in equals
	 * but not here keep the contract, since equal objects still hash alike.
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + ((accountType == null) ? 0 : accountType.hashCode());
		result = prime * result + connectiontimeout;
		result = prime * result + ((five9DomainId == null) ? 0 : five9DomainId.hashCode());
		result = prime * result + ((five9PartitionId == null) ? 0 : five9PartitionId.hashCode());
		result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
		result = prime * result + ((host == null) ? 0 : host.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + port;
		result = prime * result + (enableSaveProcessedEmail ? 1 : 0);
		result = prime * result + ((profileId == null) ? 0 : profileId.hashCode());
		result = prime * result + ((profileName == null) ? 0 : profileName.hashCode());
		result = prime * result + ((replyEmailAddress == null) ? 0 : replyEmailAddress.hashCode());
		result = prime * result + ((tenantId == null) ? 0 : tenantId.hashCode());
		result = prime * result + timeout;
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		result = prime * result + (int) (usernameVaultId ^ (usernameVaultId >>> 32));
		result = prime * result + (int) (passwordVaultId ^ (passwordVaultId >>> 32));
		result = prime * result + ((tokenId == null) ? 0 : tokenId.hashCode());
		result = prime * result + (overrideBatchSizeEnabled ? 1 : 0);
		result = prime * result + maxMessageBatchSize;
		return result;
	}

	/**
	 * Compares configuration fields only; the as* fields, lastCheck, counters, redactor and
	 * attachment manager are ignored.
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Exact class match, so an instance of a subclass never equals a plain MailAccount.
		if (getClass() != obj.getClass()) {
			return false;
		}

		MailAccount other = (MailAccount) obj;

		// Compared by identity, not with equals.
		if (accountType != other.accountType) {
			return false;
		}

		if (connectiontimeout != other.connectiontimeout) {
			return false;
		}

		if (five9DomainId == null) {
			if (other.five9DomainId != null) {
				return false;
			}
		} else if (!five9DomainId.equals(other.five9DomainId)) {
			return false;
		}

		if (five9PartitionId == null) {
			if (other.five9PartitionId != null) {
				return false;
			}
		} else if (!five9PartitionId.equals(other.five9PartitionId)) {
			return false;
		}

		if (groupId == null) {
			if (other.groupId != null) {
				return false;
			}
		} else if (!groupId.equals(other.groupId)) {
			return false;
		}

		if (host == null) {
			if (other.host != null) {
				return false;
			}
		} else if (!host.equals(other.host)) {
			return false;
		}

		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}

		if (enabledForEmailProxy != other.enabledForEmailProxy) {
			return false;
		}

		if (enableSaveProcessedEmail != other.enableSaveProcessedEmail) {
			return false;
		}

		if (enabledForEW != other.enabledForEW) {
			return false;
		}

		if (password == null) {
			if (other.password != null) {
				return false;
			}
		} else if (!password.equals(other.password)) {
			return false;
		}

		if (port != other.port) {
			return false;
		}

		if (profileId == null) {
			if (other.profileId != null) {
				return false;
			}
		} else if (!profileId.equals(other.profileId)) {
			return false;
		}

		if (profileName == null) {
			if (other.profileName != null) {
				return false;
			}
		} else if (!profileName.equals(other.profileName)) {
			return false;
		}

		if (replyEmailAddress == null) {
			if (other.replyEmailAddress != null) {
				return false;
			}
		} else if (!replyEmailAddress.equals(other.replyEmailAddress)) {
			return false;
		}

		if (tenantId == null) {
			if (other.tenantId != null) {
				return false;
			}
		} else if (!tenantId.equals(other.tenantId)) {
			return false;
		}

		if (timeout != other.timeout) {
			return false;
		}

		if (tokenId == null) {
			if (other.tokenId != null) {
				return false;
			}
		} else if (!tokenId.equals(other.tokenId)) {
			return false;
		}

		if (username == null) {
			if (other.username != null) {
				return false;
			}
		} else if (!username.equals(other.username)) {
			return false;
		}

		if (passwordVaultId != other.passwordVaultId) {
			return false;
		}

		if (maxMessageBatchSize != other.maxMessageBatchSize) {
			return false;
		}

		if (overrideBatchSizeEnabled != other.overrideBatchSizeEnabled) {
			return false;
		}

		if (usernameVaultId != other.usernameVaultId) {
			return false;
		}

		return true;
	}
}
