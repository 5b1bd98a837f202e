/*
 * Keeps Micrometer meters for the mail proxy: thread-pool gauges and a processing timer built from
 * an executor, plus per-campaign counters and an attachment-size summary. Static methods create
 * those campaign meters lazily and cache them in static maps keyed by campaign and domain. A
 * registry customizer decides which metric-name prefixes reach the registry. Two teardown methods
 * remove meters, empty the caches and also clear the MsgPollFailureType counters and the database
 * metrics. The static increment methods fetch the registry from the application context on each
 * call and log instead of throwing, so a metric error does not stop mail processing.
 */
package com.syratec.emailproxy.metrics;

import com.syratec.db.metrics.DBMetricMonitorRegistry;
import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.config.MeterFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class MetricMonitorRegistry {

	/**
	 * These are the tag keys on every campaign meter, and with QUEUE and DOMAIN they also form the
	 * default name prefixes passed by the registry filter.
	 */
	private static final String CAMPAIGN = "campaign";
	private static final String QUEUE = "queue";
	private static final String DOMAIN = "domain";
	
	@Autowired
	private MeterRegistry meterRegistryInstance;
	/**
	 * Set only by initMetrics, so getTimer returns null until that has run.
	 */
	private Timer queueTimer;
	
	/**
	 * Each map caches one meter per CampaignKey, so repeated increments reuse the registered meter
	 * and teardown can find every meter to remove. The maps are static so the static increment
	 * methods share them across threads.
	 */
	private static ConcurrentMap<CampaignKey, Counter> campaignOOMCounter = new ConcurrentHashMap<>();
	private static ConcurrentMap<CampaignKey, Counter> campaignSaveToDBFailCounter = new ConcurrentHashMap<>();
	private static ConcurrentMap<CampaignKey, Counter> campaignProcessedEmailCounter = new ConcurrentHashMap<>();
	private static ConcurrentMap<CampaignKey, Counter> campaignUnprocessedEmailCounter = new ConcurrentHashMap<>();
	private static ConcurrentMap<CampaignKey, Counter> campaignEmailCreateFailureCounter = new ConcurrentHashMap<>();
	/**
	 * Keyed by a two-element list of the CampaignKey and the upper-cased file extension, giving
	 * one counter per campaign, domain and file type.
	 */
	private static ConcurrentMap<List<Object>, Counter> campaignInvalidAttachmentCounter = new ConcurrentHashMap<>();
	private static ConcurrentMap<CampaignKey, Counter> campaignRabbitMQSendFailureCounter = new ConcurrentHashMap<>();
	private static ConcurrentMap<CampaignKey, Counter> campaignIntrxSvcSendFailureCounter = new ConcurrentHashMap<>();
	private static ConcurrentMap<CampaignKey, Counter> campaignInternalErrorCounter = new ConcurrentHashMap<>();
	private static ConcurrentMap<CampaignKey, Counter> campaignDuplicateIntrxCounter = new ConcurrentHashMap<>();
	private static ConcurrentMap<CampaignKey, Counter> campaignProcessedRMQMsgsCounter = new ConcurrentHashMap<>();
	private static ConcurrentMap<CampaignKey, Counter> campaignUnprocessedRMQMsgsCounter = new ConcurrentHashMap<>();

	private static ConcurrentMap<CampaignKey, DistributionSummary> campaignAttachmentSizeHist = new ConcurrentHashMap<>();


	/**
	 * Default for the acceptableMetrics setting when none is configured.
	 */
	private final List<String> availableMetrics = Arrays.asList(QUEUE, DOMAIN, CAMPAIGN);

	private static final Logger LOGGER = LoggerFactory.getLogger(MetricMonitorRegistry.class);

	private MetricMonitorRegistry() {
	}

	// This method configures the registry specifically for campaigns/queue
	@Bean
	private MeterRegistryCustomizer<MeterRegistry> meterRegistryCustomizer(SccAppConfigService configService, MeterRegistry meterRegistry) {

		// The filter setup runs when the customizer is applied. A failure is logged and leaves
		// only the filters added before it.
		return registry -> {
			try {
				meterRegistryInstance = meterRegistry;
				SccAppConfig appConfig = configService.getAppSvcSetting("emailproxy");
				// Metrics stay on unless the emailproxy setting turns enableMetrics off.
				boolean registerMetrics = appConfig.getBoolean("enableMetrics", true);

				if (registerMetrics) {
					List<String> acceptableMetrics = appConfig.getStringList("acceptableMetrics", availableMetrics);
					MeterRegistry.Config registryConfig = meterRegistry.config();
					for (String metric : acceptableMetrics) {
						// An accept filter passes names that start with its prefix and is neutral
						// on the rest, so with the default list a name like
						// queue.emailproxy.active is accepted here.
						registryConfig.meterFilter(acceptString(metric));
					}
					// Added after the accept filters, so a name that matched no prefix falls
					// through to this deny. Added first, it would block every meter.
					registryConfig.meterFilter(MeterFilter.deny());
				} else {
					meterRegistry.config().meterFilter(MeterFilter.deny());
				}
			} catch (Exception e) {
				LOGGER.error("Error while configuring meter registry", e);
			}
		};

	}

	// This method removes all registered metrics
	public void closeMetrics() {

		meterRegistryInstance.close();
		// Every meter the registry holds is removed, including the queue gauges and timer, so the
		// maps below are only emptied and not walked one by one.
		List<Meter> meters = meterRegistryInstance.getMeters();
		for (Meter m : meters) {
			meterRegistryInstance.remove(m);
		}
		
		campaignOOMCounter.clear();
		campaignSaveToDBFailCounter.clear();
		campaignProcessedEmailCounter.clear();
		campaignUnprocessedEmailCounter.clear();
		campaignEmailCreateFailureCounter.clear();
		campaignInvalidAttachmentCounter.clear();
		campaignRabbitMQSendFailureCounter.clear();
		campaignIntrxSvcSendFailureCounter.clear();
		campaignInternalErrorCounter.clear();
		campaignDuplicateIntrxCounter.clear();
		campaignProcessedRMQMsgsCounter.clear();
		campaignUnprocessedRMQMsgsCounter.clear();
		campaignAttachmentSizeHist.clear();

		// The failure counters and database metrics are held outside these maps and are torn down
		// separately.
		removeFailureMetrics();
		stopDBMetrics();
	}

	public void stopDBMetrics() {
    	SccAppContextUtil.getService(DBMetricMonitorRegistry.class).removeMetrics();        	
    }
	
	/**
	 * Unlike closeMetrics, this removes only the meters tracked in the campaign maps plus the
	 * failure and database metrics; the queue gauges and timer stay registered.
	 */
	public void stopCampaignMetrics() {
		
		meterRegistryInstance.close();
		removeMetrics(campaignOOMCounter);
		removeMetrics(campaignSaveToDBFailCounter);
		removeMetrics(campaignProcessedEmailCounter);
		removeMetrics(campaignUnprocessedEmailCounter);
		removeMetrics(campaignEmailCreateFailureCounter);
		removeMetrics(campaignInvalidAttachmentCounter);
		removeMetrics(campaignRabbitMQSendFailureCounter);
		removeMetrics(campaignIntrxSvcSendFailureCounter);
		removeMetrics(campaignInternalErrorCounter);
		removeMetrics(campaignDuplicateIntrxCounter);
		removeMetrics(campaignProcessedRMQMsgsCounter);
		removeMetrics(campaignUnprocessedRMQMsgsCounter);
		removeMetrics(campaignAttachmentSizeHist);

		removeFailureMetrics();
		stopDBMetrics();
	}

	/**
	 * Removes each cached meter from the registry and then empties the map, so a later increment
	 * for the same key registers a fresh meter.
	 */
	private void removeMetrics(ConcurrentMap<?, ?> map) {
		Collection<?> meters = map.values();
		for (Object m : meters) {
			meterRegistryInstance.remove((Meter)m);
		}
		map.clear();
	}

	/**
	 * Each failure type holds its own counter map, and every constant is listed here.
	 */
	private static void removeFailureMetrics() {
		MsgPollFailureType.AUTHENTICATION_FAILURE.removeMetrics();
		MsgPollFailureType.FOLDER_CLOSED.removeMetrics();
		MsgPollFailureType.FOLDER_NOT_FOUND.removeMetrics();
		MsgPollFailureType.ILLEGAL_WRITE.removeMetrics();
		MsgPollFailureType.MESSAGE_REMOVED.removeMetrics();
		MsgPollFailureType.READ_ONLY_FOLDER.removeMetrics();
		MsgPollFailureType.STORE_CLOSED.removeMetrics();
		MsgPollFailureType.DEFAULT.removeMetrics();
		MsgPollFailureType.IDS_DEFAULT.removeMetrics();		
	}
	
	public static MeterFilter acceptString(String prefix) {
		// Matches by raw name prefix: "campaign" accepts campaign.emailproxy.processedemailcount
		// and any other name that starts with those letters.
		return MeterFilter.accept(id -> id.getName().startsWith(prefix));
	}

	
	public Timer getTimer() {
		return queueTimer;
	}

	public void initMetrics(final ThreadPoolExecutor executor) {

		try {
	
			// Each gauge reads the executor whenever it is sampled, so it reports live values with
			// no further calls.
			Gauge
				.builder("queue.emailproxy.active", executor, ThreadPoolExecutor::getActiveCount)
				.description("The current number of active emailproxy threads")
				.register(meterRegistryInstance);

			Gauge
				.builder("queue.emailproxy.poolsize", executor, ThreadPoolExecutor::getPoolSize)
				.description("The current number of threads in the pool for emailproxy")
				.register(meterRegistryInstance);

			Gauge
				.builder("queue.emailproxy.maxpoolsize", executor, ThreadPoolExecutor::getMaximumPoolSize)
				.description("The max number of threads in threadpool")
				.register(meterRegistryInstance);

			Gauge
				.builder("queue.emailproxy.largestpoolsize", executor, ThreadPoolExecutor::getLargestPoolSize)
				.description("The peak number of emailproxy threads")
				.register(meterRegistryInstance);

			// Pending work is measured as the size of the executor's queue.
			Gauge
				.builder("queue.emailproxy.queuecount", executor, executorRef -> executorRef.getQueue().size())
				.description("Current number of tenant profiles waiting in the queue")
				.register(meterRegistryInstance);
		
			// Kept in a field so callers can fetch it through getTimer to time each task. It
			// publishes the 0.5 and 0.95 percentiles.
			queueTimer = Timer
				.builder("queue.timer.emailproxy.emailprocessing.execution")
				.description("Time taken to execute email processing tasks - includes failures")
				.publishPercentiles(0.5, 0.95)
				.register(meterRegistryInstance);

		} catch (Exception e) {
			LOGGER.error("Error while initializing metrics for thread {}", executor, e);
		}
	}

	public static void incAttachmentSizeHist(CampaignKey cId, double fileSize) {

		try {
			// The summary is built and registered once per key, and later calls only record.
			// scale(0.001) multiplies each recorded value, so a fileSize of 2048 is kept as 2.048.
			campaignAttachmentSizeHist.computeIfAbsent(cId, k -> DistributionSummary
					.builder("campaign.emailproxy.attachmentsize")
					.description("Distribution of attachment sizes (kb) from inbound emails per campaign")
					.tag(CAMPAIGN, Long.toString(cId.getCampaignId()))
					.tag(DOMAIN, Long.toString(cId.getDomainId()))
					.publishPercentiles(0.5, 0.95)
					.scale(0.001)
					.register(getMeterRegistry())).record(fileSize);
			
			// Reads the mean of the summary just cached for this key. Micrometer returns the
			// existing gauge when the same name and tags are registered again.
			Gauge.builder("campaign.emailproxy.attachmentsize.average", campaignAttachmentSizeHist.get(cId)::mean)
				.description("Average attachment size (kb) per campaign")
				.tag(CAMPAIGN, Long.toString(cId.getCampaignId()))
				.tag(DOMAIN, Long.toString(cId.getDomainId()))
				.register(getMeterRegistry());
			
		} catch (Exception e) {
			LOGGER.error("Error while updating attachment size histogram", e);
		}
	}

	/**
	 * Reduces a file name to its extension for tagging. "report.final.pdf" and "b.PDF" both give
	 * PDF, while null, "README" and ".bashrc" (dot at index 0) give NOEXT.
	 */
	private static String standardizeAttExt(String fileName) {
		
		if (fileName == null) {
			return "NOEXT";
		}
		
		int position = fileName.lastIndexOf('.');
		if (position <= 0) {
			return "NOEXT";
		}
		
		return fileName.substring(position + 1).toUpperCase();
	}

	public static void incCampaignOOMExceptions(CampaignKey cId) {
		incCampaignCounterMetric(campaignOOMCounter, cId, "campaign.emailproxy.outofmemoryexceptioncount",
				"Total number of OutOfMemoryExceptions per campaign");
	}

	public static void incCampaignSaveToDBFailures(CampaignKey cId) {
		incCampaignCounterMetric(campaignSaveToDBFailCounter, cId, "campaign.emailproxy.savetodbfailurecount",
				"Total number of failures per campaign while saving to socialitems database");
	}

	public static void incCampaignProcessedEmail(CampaignKey cId) {
		incCampaignCounterMetric(campaignProcessedEmailCounter, cId, "campaign.emailproxy.processedemailcount",
				"Total number of processed emails per campaign");
	}

	public static void incCampaignUnprocessedEmail(CampaignKey cId) {
		incCampaignCounterMetric(campaignUnprocessedEmailCounter, cId, "campaign.emailproxy.unprocessedemailcount",
				"Total number of unprocessed emails per campaign");
	}

	public static void incCampaignFailureToCreateEmail(CampaignKey cId) {
		incCampaignCounterMetric(campaignEmailCreateFailureCounter, cId, "campaign.emailproxy.failuretocreateemailcount",
				"Total number of failures per campaign to create Email Message");
	}

	public static void incCampaignInvalidAttachments(CampaignKey cId, String fileName) {

		try {
			// The map key and the FileType tag use the same extension, so a.pdf and b.PDF for one
			// campaign increment one counter. List equality depends on CampaignKey equals and
			// hashCode.
			campaignInvalidAttachmentCounter.computeIfAbsent(List.of(cId, standardizeAttExt(fileName)), 
				k -> Counter
					.builder("campaign.emailproxy.invalidattachmentcount")
					.description("Total number of invalid inbound attachments per campaign")
					.tag(CAMPAIGN, Long.toString(cId.getCampaignId()))
					.tag(DOMAIN, Long.toString(cId.getDomainId()))
					.tag("FileType", standardizeAttExt(fileName))
					.register(getMeterRegistry())
			).increment();	
						
		} catch (Exception e) {
			LOGGER.error("Error while incrementing invalid attachment counter", e);
		}
	}

	public static void incCampaignRabbitMQSendFailure(CampaignKey cId) {
		incCampaignCounterMetric(campaignRabbitMQSendFailureCounter, cId, "campaign.emailproxy.rabbitmqsendfailurecount",
				"Total number of send to RabbitMQ failures per campaign");
	}

	public static void incCampaignIntrxSvcSendFailure(CampaignKey cId) {
		incCampaignCounterMetric(campaignIntrxSvcSendFailureCounter, cId, "campaign.emailproxy.interactionservicesendfailurecount",
				"Total number of send to InteractionService failures per campaign");
	}

	public static void incCampaignInternalFailure(CampaignKey cId) {
		incCampaignCounterMetric(campaignInternalErrorCounter, cId, "campaign.emailproxy.internalerrorcounter",
				"Total number of internal failures while processing emails per campaign");
	}

	public static void incCampaignDuplicateIntrx(CampaignKey cId) {
		incCampaignCounterMetric(campaignDuplicateIntrxCounter, cId, "campaign.emailproxy.duplicationinteractioncounter",
				"Total number of duplicate interaction collisions when saving to socialitems db.");

	}
	
	public static void incCampaignProcessedRMQMsgs(CampaignKey cId) {
		incCampaignCounterMetric(campaignProcessedRMQMsgsCounter, cId, "campaign.emailproxy.processedrmqmessages",
				"Total number of emails polled and processed from RabbitMQ per campaign");
	}

	public static void incCampaignUnprocessedRMQMsgs(CampaignKey cId) {
		incCampaignCounterMetric(campaignUnprocessedRMQMsgsCounter, cId, "campaign.emailproxy.failuretoprocessrmqmessages",
				"Total number of emails per campaign in which an error occurred polling from RabbitMQ");
	}

	public static void incCampaignMsgPollFailureCounter(CampaignKey cId, MsgPollFailureType error) {
		try {
			// The enum constant owns the counter map and passes its own exception name as the fail
			// tag.
			error.updateCounter(cId, error.getExceptionType());
		} catch (Exception e) {
			LOGGER.error("Error while incrementing message poll failure counter", e);
		}
	}
	
	//Counter-specific utility methods to manage unique tracking of metrics by campaign
	public static void incCampaignCounterMetric(ConcurrentMap<CampaignKey, Counter> counter, CampaignKey cId, String metricName, String descr, double incrValue) {

		try {

			// Registers the counter on the first use of a key, using the registry from the
			// application context so static callers work without an instance. The increment
			// applies on every call.
			counter.computeIfAbsent(cId, k -> Counter
					.builder(metricName)
					.description(descr)
					.tag(CAMPAIGN, Long.toString(cId.getCampaignId()))
					.tag(DOMAIN, Long.toString(cId.getDomainId()))
					.register(getMeterRegistry())
			).increment(incrValue);	
						
		} catch (Exception e) {
			LOGGER.error("Error while computing metric: {}", metricName, e );
		}
	}

	public static void incCampaignCounterMetric(ConcurrentMap<CampaignKey, Counter> counter, CampaignKey cId, String metricName, String descr) {
		// Convenience overload that adds one.
		incCampaignCounterMetric(counter, cId, metricName, descr, 1);
	}

	public static MeterRegistry getMeterRegistry() {
		// Looked up on every call, so it needs the application context to be ready.
		return SccAppContextUtil.getService(MeterRegistry.class);
	}
	
	 /**
	  * Map key for campaign meters. Equality on both ids lets separate instances find the same
	  * cached meter.
	  */
	 public static class CampaignKey {
				
		private long campaignId;
		private long domainId;

		public CampaignKey(long campaignId, long domainId) {
			this.campaignId = campaignId;
			this.domainId = domainId;
		}

		public long getCampaignId() {
			return campaignId;
		}

		public long getDomainId() {
			return domainId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds each long into an int by XOR of its halves. For campaignId 5 and domainId 7
			// the result is 31*(31+5)+7 = 1123.
			result = prime * result + (int) (campaignId ^ (campaignId >>> 32));
			result = prime * result + (int) (domainId ^ (domainId >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Compares exact classes, so a subclass instance never equals a CampaignKey.
			if (getClass() != obj.getClass())
				return false;
			CampaignKey other = (CampaignKey) obj;
			if (campaignId != other.campaignId)
				return false;
			if (domainId != other.domainId)
				return false;
			return true;
		}
	}

}
