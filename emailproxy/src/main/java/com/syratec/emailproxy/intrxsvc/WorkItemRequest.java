/*
 * Holds the details of one incoming email (recipients, sender, subject, source, timings and body
 * sizes) and converts them into a flat map whose keys carry the Omni. prefix. Subclasses extend
 * that map with their own entries, and toString prints the same map as JSON. When Jackson
 * serializes the object itself it leaves out null properties, but the primitive times and sizes
 * are always written.
 */
package com.syratec.emailproxy.intrxsvc;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkItemRequest {
	private static final Logger LOGGER = LoggerFactory.getLogger(WorkItemRequest.class);
	/**
	 * Prefix for every key in the Omni map, so that subject becomes Omni.subject.
	 */
	public static final String OMNI_GROUP = "Omni.";
	
	/**
	 * Recipient addresses, which are added to the Omni map only when non-null.
	 */
	private String[] to;
	private String mainRecipient;
	private String fromEmail;
	private String fromName;
	private long startTime;
	private long publishedTime;
	private long totalBodyBytesSize;
	private long totalBodyCharsSize;

	private String subject;
	private String source;
	
	/**
	 * Carried on the request but not written into the map by toOmniInMap.
	 */
	private Map<String, Object> customVariables;

	public String[] getTo() {
		return to;
	}
	public void setTo(String[] to) {
		this.to = to;
	}
	public String getFromEmail() {
		return fromEmail;
	}
	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}
	
	public String getFromName() {
		return fromName;
	}
	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getMainRecipient() {
		return mainRecipient;
	}
	public void setMainRecipient(String mainRecipient) {
		this.mainRecipient = mainRecipient;
	}
	
	public long getTotalBodyBytesSize() {
		return totalBodyBytesSize;
	}
	
	public void setTotalBodyBytesSize(long totalBodyBytesSize) {
		this.totalBodyBytesSize = totalBodyBytesSize;
	}
	
	public long getTotalBodyCharsSize() {
		return totalBodyCharsSize;
	}
	
	public void setTotalBodyCharsSize(long totalBodyCharsSize) {
		this.totalBodyCharsSize = totalBodyCharsSize;
	}
	
	public long getPublishedTime() {
		return publishedTime;
	}
	
	public void setPublishedTime(long publishedTime) {
		this.publishedTime = publishedTime;
	}
	
	/**
	 * @return customVariables
	 */
	
	public Map<String, Object> getCustomVariables() {
		return customVariables;
	}
	
	/**
	 * @param customVariables set customVariables values
	 */
	
	public void setCustomVariables(Map<String, Object> customVariables) {
		this.customVariables = customVariables;
	}
	
	/**
	 * Make Omni map primarily for system input fields
	 * @return map of Omni field names to values
	 */
	public Map<String, Object> toOmniInMap() {
		// A new map is built on every call, so callers and subclasses can add to it freely. It
		// holds 11 entries when to is set and 10 when it is not. The other getters are put even
		// when they return null, and the long fields always appear, as 0 when unset.
		Map<String, Object> map = new HashMap<>();

		try {
			
			map.put(WorkItemRequest.OMNI_GROUP + "name", getFromName());
			map.put(WorkItemRequest.OMNI_GROUP + "subject", this.getSubject());
			if(getTo() != null) {
				map.put(WorkItemRequest.OMNI_GROUP + "to", getTo());			
			}
			map.put(WorkItemRequest.OMNI_GROUP + "email", this.getFromEmail());
			map.put(WorkItemRequest.OMNI_GROUP + "main_recipient", this.getMainRecipient());
			map.put(WorkItemRequest.OMNI_GROUP + "start_time", this.getStartTime());
			map.put(WorkItemRequest.OMNI_GROUP + "published_time", this.getPublishedTime());
			map.put(WorkItemRequest.OMNI_GROUP + "total_body_chars_size", this.getTotalBodyCharsSize());
			map.put(WorkItemRequest.OMNI_GROUP + "total_body_bytes_size", this.getTotalBodyBytesSize());

			map.put(WorkItemRequest.OMNI_GROUP + "source", this.getSource());

			// map subject to 'question' as well
			map.put(WorkItemRequest.OMNI_GROUP + "question", this.getSubject());
			
		
		} catch (Exception e) {
			// Any failure is logged with the sender and source, and the entries put so far are
			// still returned.
			LOGGER.error("Exception in preparing email Omni fields for fromEmail[{}] fromName[{}] source[{}]", getFromEmail(), getFromName(), getSource(), e);
		}
		
		return map;
	}
	
	@Override
	public String toString() {
		// JSON text of the Omni map, so the output shows Omni keys rather than Java field names,
		// and a subclass that overrides toOmniInMap changes this output too.
		JSONObject jsonObject = new JSONObject(toOmniInMap());
		return jsonObject.toString();
	}
}
