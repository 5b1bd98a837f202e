/*
 * Holds the email proxy's tuning values, which are bound from properties under
 * app.services.emailproxy and checked by bean validation when the bean is created. The NAS
 * location is the one value not bound here. It is copied in the constructor from the separately
 * bound app-level properties bean, so that bean must exist first. After construction, init writes
 * the configuration to the log through toString, which masks the password. Other components read
 * the values through the getters; Attachment, for example, combines the storage path format with
 * the NAS location to build its directory.
 */
package com.syratec.emailproxy;

import javax.annotation.PostConstruct;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

@Configuration
@ConfigurationProperties(prefix = "app.services.emailproxy")
@Validated
public class StartupProperties {

	private static final Logger LOGGER = LoggerFactory.getLogger(StartupProperties.class);

	@Min(1)
	private int serverId;
	/**
	 * Defaults to 19; only the lower bound is checked.
	 */
	@Min(1)
	private int poolSize = 19;
	/**
	 * Only an upper bound is checked, so zero or negative values pass validation.
	 */
	@Max(1048576)
	private int imapFetchSize = 1048576;
	@Min(1)
	private int maxMessageBatchSize = 100;
	/**
	 * The attachment size limits carry only upper bounds and their defaults equal those bounds, so
	 * configuration can lower them but not raise them.
	 */
	@Max(35_872_340)
	private int maxAttachmentSize = 35_872_340;
	@Max(26_214_710)
	private int maxExchangeAttachmentSize = 26_214_710;
	/**
	 * Has a setter and a default; toString leaves it out only if it has been set to null.
	 */
	private String attachmentServicePath = "/strsvcs/rs/svc/attachments/interactions/email/";
	// Used when isCompatibilityModeEnabled=true
	private String attachmentStoragePath = "%s/tenants/%s/emailAttachments/%s";
	/**
	 * Defaults to false, as an unset boolean field does.
	 */
	private boolean intrxServiceBypassEnabled;
	/**
	 * The intrx service connection fields have no default and no validation, so each stays null
	 * unless configured, and toString skips them while null.
	 */
	private String intrxServiceUrl;
	private String intrxServiceUserName;
	/**
	 * Held in plain form here, but toString prints only a mask when it is set.
	 */
	private String intrxServicePassword;
	private String five9ManualFolderName = "Five9Manual";
	// age of an orphan message (in seconds, default 10 min)
	@Min(1)
	private int orphanAge = 600;
	// number of orphan messages to process
	@Min(1)
	private int maxOrphanIntrxCount = 10;
	//every X mail uids will repeat checkNewMail
	@Min(0)
	private int emailProxyDelayBetweenMailCheck = 10;
	//enable the check Delay between email
	private boolean emailProxyDelayBetweenMailCheckEnabled = true;
	// every X seconds checks if emailProxy has to reload all configuration.
	@Min(10)
	private int delayBetweenConfigChecks = 30;
	// path for attachments
	@NotEmpty
	private final String naslocation;
	// Time since last intrx failure in seconds, older than will be moved on next message
	// processing if it failed more than limitForFailedEmail times
	@Min(1)
	private int timeSinceFail = 600;
	// how many times an intrx could be not found, after this processing of the exiting intrx
	// will be aborted
	@Min(1)
	private int limitForFailedEmail = 10;
	// create intrx and save attachment in NAS as soon as the email is downloaded 
	// instead of saving intrx first and retrieving it after
	private boolean eagerEmailPollingEnabled = true;

	/**
	 * Exposed through isPOP3FileCachingEnabled and setPOP3FileCachingEnabled, whose capitalization
	 * differs from the field name.
	 */
	private boolean pop3FileCachingEnabled = true;

	// try again to download attachment if it fail at first
	@Min(1)
	private int attachmentRetrievalRetryCount = 3;
	// interval between retry on attachment retrieval
	@Min(0)
	private long attachmentRetrievalRetryInterval = 1000;

	public StartupProperties(StartupPropertiesApp appProps) {
		this.naslocation = appProps.getNaslocation();
	}

	/**
	 * Runs once after the bean has been created and logs every value that toString includes, so
	 * the effective configuration appears in the startup log.
	 */
	@PostConstruct
	public void init() {
		LOGGER.info("{}", this);
	}

	public boolean isPOP3FileCachingEnabled() {
		return pop3FileCachingEnabled;
	}

	public void setPOP3FileCachingEnabled(boolean enableFileCaching) {
		this.pop3FileCachingEnabled = enableFileCaching;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	/**
	 * There is no matching setter, so the three-placeholder format keeps its default. Callers fill
	 * the placeholders in order with the NAS location, a tenant id and an item id, as Attachment
	 * does.
	 */
	public String getAttachmentStoragePath() {
		return attachmentStoragePath;
	}

	public String getAttachmentServicePath() {
		return attachmentServicePath;
	}

	public void setAttachmentServicePath(String attachmentServicePath) {
		this.attachmentServicePath = attachmentServicePath;
	}

	public int getMaxAttachmentSize() {
		return maxAttachmentSize;
	}

	public void setMaxAttachmentSize(int maxAttachmentSize) {
		this.maxAttachmentSize = maxAttachmentSize;
	}

	public int getMaxExchangeAttachmentSize() {
		return maxExchangeAttachmentSize;
	}

	public void setMaxExchangeAttachmentSize(int maxExchangeAttachmentSize) {
		this.maxExchangeAttachmentSize = maxExchangeAttachmentSize;
	}

	public String getIntrxServiceUrl() {
		return intrxServiceUrl;
	}

	public void setIntrxServiceUrl(String intrxServiceUrl) {
		this.intrxServiceUrl = intrxServiceUrl;
	}

	public String getIntrxServiceUserName() {
		return intrxServiceUserName;
	}

	public void setIntrxServiceUserName(String intrxServiceUserName) {
		this.intrxServiceUserName = intrxServiceUserName;
	}

	public String getIntrxServicePassword() {
		return intrxServicePassword;
	}

	public void setIntrxServicePassword(String intrxServicePassword) {
		this.intrxServicePassword = intrxServicePassword;
	}

	public boolean isIntrxServiceBypassEnabled() {
		return intrxServiceBypassEnabled;
	}

	public void setIntrxServiceBypassEnabled(boolean intrxServiceBypassEnabled) {
		this.intrxServiceBypassEnabled = intrxServiceBypassEnabled;
	}

	public String getFive9ManualFolderName() {
		return five9ManualFolderName;
	}

	public void setFive9ManualFolderName(String five9ManualFolderName) {
		this.five9ManualFolderName = five9ManualFolderName;
	}

	public int getOrphanAge() {
		return orphanAge;
	}

	public void setOrphanAge(int orphanAge) {
		this.orphanAge = orphanAge;
	}

	public int getMaxOrphanIntrxCount() {
		return maxOrphanIntrxCount;
	}

	public void setMaxOrphanIntrxCount(int maxOrphanIntrxCount) {
		this.maxOrphanIntrxCount = maxOrphanIntrxCount;
	}

	public int getImapFetchSize() {
		return imapFetchSize;
	}

	public void setImapFetchSize(int imapFetchSize) {
		this.imapFetchSize = imapFetchSize;
	}

	public int getMaxMessageBatchSize() {
		return maxMessageBatchSize;
	}

	public void setMaxMessageBatchSize(int maxMessageBatchSize) {
		this.maxMessageBatchSize = maxMessageBatchSize;
	}

	public int getEmailProxyDelayBetweenMailCheck() {
		return emailProxyDelayBetweenMailCheck;
	}

	public void setEmailProxyDelayBetweenMailCheck(int emailProxyDelayBetweenMailCheck) {
		this.emailProxyDelayBetweenMailCheck = emailProxyDelayBetweenMailCheck;
	}

	public boolean isEmailProxyDelayBetweenMailCheckEnabled() {
		return emailProxyDelayBetweenMailCheckEnabled;
	}

	public void setEmailProxyDelayBetweenMailCheckEnabled(boolean emailProxyDelayBetweenMailCheckEnabled) {
		this.emailProxyDelayBetweenMailCheckEnabled = emailProxyDelayBetweenMailCheckEnabled;
	}

	public int getDelayBetweenConfigChecks() {
		return delayBetweenConfigChecks;
	}

	public void setDelayBetweenConfigChecks(int delayBetweenConfigChecks) {
		this.delayBetweenConfigChecks = delayBetweenConfigChecks;
	}

	/**
	 * Returns the value copied from the app-level properties bean at construction; with no setter
	 * it cannot change afterwards.
	 */
	public String getNasLocation() {
		return naslocation;
	}

	public int getTimeSinceFail() {
		return timeSinceFail;
	}

	public void setTimeSinceFail(int timeSinceFail) {
		this.timeSinceFail = timeSinceFail;
	}

	public int getLimitForFailedEmail() {
		return limitForFailedEmail;
	}

	public void setLimitForFailedEmail(int limitForFailedEmail) {
		this.limitForFailedEmail = limitForFailedEmail;
	}

	public boolean isEagerEmailPollingEnabled() {
		return this.eagerEmailPollingEnabled;
	}

	public void setEagerEmailPollingEnabled(boolean eagerEmailPollingEnabled) {
		this.eagerEmailPollingEnabled = eagerEmailPollingEnabled;
	}

	public int getAttachmentRetrievalRetryCount() {
		return attachmentRetrievalRetryCount;
	}

	public void setAttachmentRetrievalRetryCount(int attachmentRetrievalRetryCount) {
		this.attachmentRetrievalRetryCount = attachmentRetrievalRetryCount;
	}

	public long getAttachmentRetrievalRetryInterval() {
		return attachmentRetrievalRetryInterval;
	}

	public void setAttachmentRetrievalRetryInterval(long attachmentRetrievalRetryInterval) {
		this.attachmentRetrievalRetryInterval = attachmentRetrievalRetryInterval;
	}

	/**
	 * Builds a one-line summary for logging. Numeric and boolean fields are always written, while
	 * each string field is written only when non-null, so an unset value drops out instead of
	 * printing null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("StartupPropertiesAppServices [serverId=")
		.append(serverId)
		.append(", ")
		.append("poolSize=")
		.append(poolSize)
		.append(", maxMessageBatchSize=")
		.append(maxMessageBatchSize)
		.append(", ");
		if (attachmentServicePath != null) {
			builder.append("attachmentServicePath=")
			.append(attachmentServicePath)
			.append(", ");
		}
		builder.append("maxAttachmentSize=")
		.append(maxAttachmentSize)
		.append(", ");
		if (intrxServiceUrl != null) {
			builder.append("intrxServiceUrl=")
			.append(intrxServiceUrl)
			.append(", ");
		}
		if (intrxServiceUserName != null) {
			builder.append("intrxServiceUserName=")
			.append(intrxServiceUserName)
			.append(", ");
		}
		if (intrxServicePassword != null) {
			// never expose the password itself in logs
			builder.append("intrxServicePassword=")
			.append("****")
			.append(", ");
		}
		builder.append("intrxServiceBypassEnabled=")
		.append(intrxServiceBypassEnabled)
		.append(", ");
		if (five9ManualFolderName != null) {
			builder.append("five9ManualFolderName=")
			.append(five9ManualFolderName)
			.append(", ");
		}		
		builder.append("orphanAge=")
		.append(orphanAge)
		.append(", maxOrphanIntrxCount=")
		.append(maxOrphanIntrxCount)
		.append(", emailProxyDelayBetweenMailCheck=")
		.append(emailProxyDelayBetweenMailCheck)
		.append(", emailProxyDelayBetweenMailCheckEnabled=")
		.append(emailProxyDelayBetweenMailCheckEnabled)
		.append(", ");
		if (this.naslocation != null) {
			builder.append("naslocation=")
			.append(naslocation)
			.append(", ");
		}
		// The remaining numeric fields close the summary; for example, a default configuration
		// with serverId 5 begins "StartupPropertiesAppServices [serverId=5, poolSize=19,
		// maxMessageBatchSize=100, ".
		builder.append("delayBetweenConfigChecks=")
		.append(delayBetweenConfigChecks)
		.append(", timeSinceFail=").append(timeSinceFail)
		.append(", limitForFailedEmail=").append(limitForFailedEmail)
		.append(", attachmentRetrievalRetryCount=").append(attachmentRetrievalRetryCount)
		.append(", attachmentRetrievalRetryInterval=").append(attachmentRetrievalRetryInterval)
		.append("]");
		return builder.toString();
	}

}
