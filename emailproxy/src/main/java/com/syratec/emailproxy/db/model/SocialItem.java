/*
 * Mutable bean for one social item row, keyed by a string id, tenant, profile and socialItemId,
 * with scalar attributes and an attached Author contact. Four setters (url, title, authorAccount
 * and author) pass their argument through MessageUtils.reduceStringLength with a size limit and a
 * label. Every other setter stores its argument as given. toString prints every field, including
 * the contact, for logging.
 */
package com.syratec.emailproxy.db.model;

import com.syratec.emailproxy.util.MessageUtils;

public class SocialItem {
	/**
	 * Size limits passed to reduceStringLength by the matching setters. Changing a constant
	 * changes what those setters store.
	 */
	public final static int MAX_TITLE_SIZE = 255;
	/**
	 * Only url uses this limit: linkUrl, iconURL, pictureURL and videoURL go through plain setters
	 * with no limit.
	 */
	public final static int MAX_URL_SIZE = 555;
	public final static int MAX_AUTHORACCOUNT_SIZE = 255;
	/**
	 * The author name limit of 128 is lower than the 255 used for authorAccount.
	 */
	public final static int MAX_AUTHOR_NAME_SIZE = 128;

	
	private String id;
	private long tenantId;
	private long profileId;
	private String socialItemId ;
	private String url ;
	private String title ;
	private String publicationId ;
	private String authorAccount ;
	private String datePublished ;
	private int mediaType ;
	private String author ;
	/**
	 * influenceScore and relevancy are boxed, so they stay null until set. Their setters take a
	 * primitive double and can never store null back. Unboxing the getter result before a set
	 * throws NullPointerException.
	 */
	private Double influenceScore ;
	private Double relevancy ;
	/**
	 * The primitive long and int fields start at 0, so a value that was never set reads the same
	 * as an explicit zero.
	 */
	private long startTime ;
	/**
	 * Primitive here, while HistoryItem carries the worker id as a nullable Long. On this class a
	 * missing value shows up as 0, not null.
	 */
	private long workedById ;
	private long dispositionId ;
	private int wasResponded ;
	/**
	 * Exposed through getRespondedDate and setRespondedDate rather than accessors named after the
	 * field.
	 */
	private long resDate ;
	private int gotAuthor ;
	/**
	 * Exposed as getNLUTask and setNLUTask. Because the first two letters are capitals,
	 * java.beans.Introspector keeps the property name as NLUTask, not nluTask.
	 */
	private int nluTask ;
	private long nluTime ;
	private long assignedTime ;
	private String source ;
	private String authorId ;
	private double sentiment ;
	private long dispositionTime ;
	private String personId ;
	private String topicThreadId ;
	private long lastDispositionId ;
	private String lang;
	/**
	 * Exposed as getLinkURL and setLinkURL, so bean introspection names the property linkURL, not
	 * linkUrl.
	 */
	private String linkUrl ;
	private String linkCaption ;
	private String iconURL ;
	private long likeCount ;
	private String pictureURL ;
	private String description;
	private String place ;
	private String videoURL ;
	private String parentId ;
	private int retweet ;
	private int favorite ;
	private String contentId ;
	private long groupId ;
	private int previewChat ;
	private int previewEngaged ;
	private int previewOffer ;
	private int submediaType ;
	private int analyticsProvider ;
	private int escalatedToVideo ;
	private long decisionTime ;
	private int initialVideo ;
	private int video ;
	
	/**
	 * Held by reference and stored as given. toString prints it through Author's own toString.
	 */
	private Author contact;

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

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public String getSocialItemId() {
		return socialItemId;
	}

	public void setSocialItemId(String socialItemId) {
		this.socialItemId = socialItemId;
	}
	
	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		// The stored url is whatever reduceStringLength returns for the 555 limit and the label
		// "url". The other limited setters follow the same pattern with their own limit and label.
		this.url = MessageUtils.reduceStringLength(url, MAX_URL_SIZE, "url");
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Uses the 255 title limit with the label "Title".
		this.title = MessageUtils.reduceStringLength(title, MAX_TITLE_SIZE, "Title");
	}

	public String getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(String publicationId) {
		this.publicationId = publicationId;
	}

	public String getAuthorAccount() {
		return authorAccount;
	}

	public void setAuthorAccount(String authorAccount) {
		// Uses the 255 account limit with the label "Authoraccount".
		this.authorAccount = MessageUtils.reduceStringLength(authorAccount,MAX_AUTHORACCOUNT_SIZE, "Authoraccount");
	}

	public String getDatePublished() {
		return datePublished;
	}

	public void setDatePublished(String datePublished) {
		this.datePublished = datePublished;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		// Uses the 128 author name limit with the label "Authorname".
		this.author = MessageUtils.reduceStringLength(author, MAX_AUTHOR_NAME_SIZE, "Authorname");
	}

	public Double getInfluenceScore() {
		return influenceScore;
	}

	/**
	 * The primitive argument is autoboxed on assignment, so after any call the getter returns a
	 * non-null value.
	 */
	public void setInfluenceScore(double influenceScore) {
		this.influenceScore = influenceScore;
	}

	public Double getRelevancy() {
		return relevancy;
	}

	/**
	 * Same as setInfluenceScore: a primitive argument, boxed on assignment.
	 */
	public void setRelevancy(double relevancy) {
		this.relevancy = relevancy;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getWorkedById() {
		return workedById;
	}

	public void setWorkedById(long workedById) {
		this.workedById = workedById;
	}

	public long getDispositionId() {
		return dispositionId;
	}

	public void setDispositionId(long dispositionId) {
		this.dispositionId = dispositionId;
	}

	public int getWasResponded() {
		return wasResponded;
	}

	public void setWasResponded(int wasResponded) {
		this.wasResponded = wasResponded;
	}

	/**
	 * Reads the resDate field. toString prints it under the label resDate, not respondedDate.
	 */
	public long getRespondedDate() {
		return resDate;
	}

	public void setRespondedDate(long resDate) {
		this.resDate = resDate;
	}

	public int getGotAuthor() {
		return gotAuthor;
	}

	public void setGotAuthor(int gotAuthor) {
		this.gotAuthor = gotAuthor;
	}

	public int getNLUTask() {
		return nluTask;
	}

	public void setNLUTask(int nLUTask) {
		this.nluTask = nLUTask;
	}

	/**
	 * Like getNLUTask, the capitalised prefix makes the bean property name NLUTime.
	 */
	public long getNLUTime() {
		return nluTime;
	}

	public void setNLUTime(long nLUTime) {
		this.nluTime = nLUTime;
	}

	public long getAssignedTime() {
		return assignedTime;
	}

	public void setAssignedTime(long assignedTime) {
		this.assignedTime = assignedTime;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public double getSentiment() {
		return sentiment;
	}

	public void setSentiment(double sentiment) {
		this.sentiment = sentiment;
	}

	public long getDispositionTime() {
		return dispositionTime;
	}

	public void setDispositionTime(long dispositionTime) {
		this.dispositionTime = dispositionTime;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getTopicThreadId() {
		return topicThreadId;
	}

	public void setTopicThreadId(String topicThreadId) {
		this.topicThreadId = topicThreadId;
	}

	public long getLastDispositionId() {
		return lastDispositionId;
	}

	public void setLastDispositionId(long lastDispositionId) {
		this.lastDispositionId = lastDispositionId;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * Returns the linkUrl field. It is not passed through any size limit, unlike url.
	 */
	public String getLinkURL() {
		return linkUrl;
	}

	public void setLinkURL(String linkURL) {
		this.linkUrl = linkURL;
	}

	public String getLinkCaption() {
		return linkCaption;
	}

	public void setLinkCaption(String linkCaption) {
		this.linkCaption = linkCaption;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public long getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(long likeCount) {
		this.likeCount = likeCount;
	}

	public String getPictureURL() {
		return pictureURL;
	}

	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getVideoURL() {
		return videoURL;
	}

	public void setVideoURL(String videoURL) {
		this.videoURL = videoURL;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getRetweet() {
		return retweet;
	}

	public void setRetweet(int retweet) {
		this.retweet = retweet;
	}

	public int getFavorite() {
		return favorite;
	}

	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public int getPreviewChat() {
		return previewChat;
	}

	public void setPreviewChat(int previewChat) {
		this.previewChat = previewChat;
	}

	public int getPreviewEngaged() {
		return previewEngaged;
	}

	public void setPreviewEngaged(int previewEngaged) {
		this.previewEngaged = previewEngaged;
	}

	public int getPreviewOffer() {
		return previewOffer;
	}

	public void setPreviewOffer(int previewOffer) {
		this.previewOffer = previewOffer;
	}

	public int getSubmediaType() {
		return submediaType;
	}

	public void setSubmediaType(int submediaType) {
		this.submediaType = submediaType;
	}

	public int getAnalyticsProvider() {
		return analyticsProvider;
	}

	public void setAnalyticsProvider(int analyticsProvider) {
		this.analyticsProvider = analyticsProvider;
	}

	public int getEscalatedToVideo() {
		return escalatedToVideo;
	}

	public void setEscalatedToVideo(int escalatedToVideo) {
		this.escalatedToVideo = escalatedToVideo;
	}

	public long getDecisionTime() {
		return decisionTime;
	}

	public void setDecisionTime(long decisionTime) {
		this.decisionTime = decisionTime;
	}

	public int getInitialVideo() {
		return initialVideo;
	}

	public void setInitialVideo(int initialVideo) {
		this.initialVideo = initialVideo;
	}


	public int getVideo() {
		return video;
	}

	public void setVideo(int video) {
		this.video = video;
	}
	
	

	public Author getContact() {
		return contact;
	}

	public void setContact(Author contact) {
		this.contact = contact;
	}

	/**
	 * Prints fields in declaration order as name=value pairs, using field names rather than
	 * accessor names. A field added to the class must also be added here to appear in logs.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SocialItem [id=");
		builder.append(id);
		builder.append(", tenantId=");
		builder.append(tenantId);
		builder.append(", profileId=");
		builder.append(profileId);
		builder.append(", socialItemId=");
		builder.append(socialItemId);
		builder.append(", url=");
		builder.append(url);
		builder.append(", title=");
		builder.append(title);
		builder.append(", publicationId=");
		builder.append(publicationId);
		builder.append(", authorAccount=");
		builder.append(authorAccount);
		builder.append(", datePublished=");
		builder.append(datePublished);
		builder.append(", mediaType=");
		builder.append(mediaType);
		builder.append(", author=");
		builder.append(author);
		builder.append(", influenceScore=");
		builder.append(influenceScore);
		builder.append(", relevancy=");
		builder.append(relevancy);
		builder.append(", startTime=");
		builder.append(startTime);
		builder.append(", workedById=");
		builder.append(workedById);
		builder.append(", dispositionId=");
		builder.append(dispositionId);
		builder.append(", wasResponded=");
		builder.append(wasResponded);
		builder.append(", resDate=");
		builder.append(resDate);
		builder.append(", gotAuthor=");
		builder.append(gotAuthor);
		builder.append(", nluTask=");
		builder.append(nluTask);
		builder.append(", nluTime=");
		builder.append(nluTime);
		builder.append(", assignedTime=");
		builder.append(assignedTime);
		builder.append(", source=");
		builder.append(source);
		builder.append(", authorId=");
		builder.append(authorId);
		builder.append(", sentiment=");
		builder.append(sentiment);
		builder.append(", dispositionTime=");
		builder.append(dispositionTime);
		builder.append(", personId=");
		builder.append(personId);
		builder.append(", topicThreadId=");
		builder.append(topicThreadId);
		builder.append(", lastDispositionId=");
		builder.append(lastDispositionId);
		builder.append(", lang=");
		builder.append(lang);
		builder.append(", linkUrl=");
		builder.append(linkUrl);
		builder.append(", linkCaption=");
		builder.append(linkCaption);
		builder.append(", iconURL=");
		builder.append(iconURL);
		builder.append(", likeCount=");
		builder.append(likeCount);
		builder.append(", pictureURL=");
		builder.append(pictureURL);
		builder.append(", description=");
		builder.append(description);
		builder.append(", place=");
		builder.append(place);
		builder.append(", videoURL=");
		builder.append(videoURL);
		builder.append(", parentId=");
		builder.append(parentId);
		builder.append(", retweet=");
		builder.append(retweet);
		builder.append(", favorite=");
		builder.append(favorite);
		builder.append(", contentId=");
		builder.append(contentId);
		builder.append(", groupId=");
		builder.append(groupId);
		builder.append(", previewChat=");
		builder.append(previewChat);
		builder.append(", previewEngaged=");
		builder.append(previewEngaged);
		builder.append(", previewOffer=");
		builder.append(previewOffer);
		builder.append(", submediaType=");
		builder.append(submediaType);
		builder.append(", analyticsProvider=");
		builder.append(analyticsProvider);
		builder.append(", escalatedToVideo=");
		builder.append(escalatedToVideo);
		builder.append(", decisionTime=");
		builder.append(decisionTime);
		builder.append(", initialVideo=");
		builder.append(initialVideo);
		builder.append(", video=");
		builder.append(video);
		builder.append(", contact=");
		// StringBuilder.append(Object) writes "null" when no contact has been set, so a missing
		// contact never throws here.
		builder.append(contact);
		builder.append("]");
		return builder.toString();
	}
}
