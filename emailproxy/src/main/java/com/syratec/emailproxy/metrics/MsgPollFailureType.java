/*
 * Lists the kinds of mail polling failure. Each constant carries the exception name used as its
 * fail tag and its own thread-safe map of counters per campaign. MetricMonitorRegistry increments
 * through updateCounter and clears through removeMetrics. All constants share the metric name
 * campaign.emailproxy.emailpollfailures and differ only in the fail tag.
 */
package com.syratec.emailproxy.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Meter;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public enum MsgPollFailureType {

	AUTHENTICATION_FAILURE("AuthenticationFailureException"),
	FOLDER_CLOSED("FolderClosedException"),
	FOLDER_NOT_FOUND("FolderNotFoundException"),
	ILLEGAL_WRITE("IllegalWriteException"),
	MESSAGE_REMOVED("MessageRemovedException"),
	READ_ONLY_FOLDER("ReadOnlyFolderException"),
	STORE_CLOSED("StoreClosedException"),
	DEFAULT("MessagingException"),
	IDS_DEFAULT("IDSException")	;

	private String exceptionType;
	/**
	 * Each enum constant is a single instance, so its map lasts as long as the class and is shared
	 * by all threads.
	 */
	private ConcurrentMap<MetricMonitorRegistry.CampaignKey, Counter> campaignFailureCounter;

	private MsgPollFailureType(String exceptionType) {
		this.exceptionType = exceptionType;
		campaignFailureCounter = new ConcurrentHashMap<>();
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public void removeMetrics() {
		Collection<?> meters = campaignFailureCounter.values();
		for (Object m : meters) {
			// Removes each counter from the registry before clearing the map, so a later update
			// registers a new counter.
			MetricMonitorRegistry.getMeterRegistry().remove((Meter)m);
		}
		campaignFailureCounter.clear();
	}

	//This method handles all calls to update the counters
	public void updateCounter(MetricMonitorRegistry.CampaignKey cId, String exception) {
		// The fail tag is fixed when a campaign key's counter is first created. Later calls for
		// that key reuse it, whatever exception string they pass.
		campaignFailureCounter
			.computeIfAbsent(cId, k -> Counter.builder("campaign.emailproxy.emailpollfailures")
				.description("Total number of failed attempts to poll emails from external server")
				.tag("campaign", Long.toString(cId.getCampaignId()))
				.tag("fail", exception)
				.tag("domain", Long.toString(cId.getDomainId()))
				.register(MetricMonitorRegistry.getMeterRegistry()))
			.increment();			
	}

}
