/*
 * Extends the work item request with an interaction id and a tenant id, and adds the interaction
 * id to the Omni field map that the base class builds.
 */
package com.syratec.emailproxy.intrxsvc;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkItemCustFieldRequest extends WorkItemRequest {
	
	/**
	 * Sets both identifiers through the setters, and every other field keeps its default until it
	 * is set.
	 */
	public WorkItemCustFieldRequest(long tenantId, String interactionId){
		super();
		this.setTenantId(tenantId);
		this.setInteractionId(interactionId);
	}
	private static final Logger LOGGER = LoggerFactory.getLogger(WorkItemCustFieldRequest.class);
	private String interactionId;
	private long tenantId;

	/**
	 * Make Omni map primarily for custom input fields
	 */
	@Override 
	public Map<String, Object> toOmniInMap() {
		// Stays null if the base call fails, and then null is returned. If a later step fails, the
		// error is logged and the base map is returned without the interaction entry.
		Map<String, Object> map = null;

		try {
			map = super.toOmniInMap();
			map.put(WorkItemRequest.OMNI_GROUP + "interaction_id", this.interactionId);
			
		} catch (Exception e) {
			LOGGER.error("Exception in preparing email Omni fields for interactionId[{}] fromEmail[{}] source[{}]", getInteractionId(), getFromEmail(), getSource(), e);
		}
		
		return map;
	}
	public String getInteractionId() {
		return interactionId;
	}

	public void setInteractionId(String interactionId) {
		this.interactionId = interactionId;
	}


	public long getTenantId() {
		return tenantId;
	}

	public void setTenantId(long tenantId) {
		this.tenantId = tenantId;
	}
}
