/*
 * Mutable bean for a data record tied to a social item, holding its own id, the tenant,
 * socialItemId, profile and creation time, plus several string payload and status fields. Every
 * setter stores its argument unchanged. Unlike SocialItem, no size limits are applied.
 */
package com.syratec.emailproxy.db.model;

public class SocialItemData {
	private String id;
	/**
	 * The tenant is declared before socialItemId here, while SocialItem declares profileId before
	 * socialItemId. The order affects nothing, since there is no toString or constructor.
	 */
	private long tenantId;
	private String socialItemId ;
	private long profileId ;
	/**
	 * A primitive long, so it reads 0 until set. Its unit is not fixed by this class.
	 */
	private long creationTime ;
	/**
	 * fullData and replyData are free-form strings with no length or format check at this level.
	 */
	private String fullData;
	private String replyData;
	private String telligentKnowledged;
	private String telligentContainerId;
	/**
	 * A plain string, so any value, including null, is accepted.
	 */
	private String sidProcessingStatus;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public long getTenantId() {
		return tenantId;
	}
	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}
	public String getSocialItemId() {
		return socialItemId;
	}
	public void setSocialItemId(String socialItemId) {
		this.socialItemId = socialItemId;
	}
	public long getProfileId() {
		return profileId;
	}
	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	public String getFullData() {
		return fullData;
	}
	public void setFullData(String fullData) {
		this.fullData = fullData;
	}
	public String getReplyData() {
		return replyData;
	}
	public void setReplyData(String replyData) {
		this.replyData = replyData;
	}
	public String getTelligentKnowledged() {
		return telligentKnowledged;
	}
	public void setTelligentKnowledged(String telligentKnowledged) {
		this.telligentKnowledged = telligentKnowledged;
	}
	public String getTelligentContainerId() {
		return telligentContainerId;
	}
	public void setTelligentContainerId(String telligentContainerId) {
		this.telligentContainerId = telligentContainerId;
	}
	public String getSidProcessingStatus() {
		return sidProcessingStatus;
	}
	public void setSidProcessingStatus(String sidProcessingStatus) {
		this.sidProcessingStatus = sidProcessingStatus;
	}
	
	

}
