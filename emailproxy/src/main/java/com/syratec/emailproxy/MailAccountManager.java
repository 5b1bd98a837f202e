/*
 * Polls the data service on a fixed delay for the mail accounts assigned to this server and passes
 * them, keyed by profile and tenant, to the messaging manager, first to update known entries and
 * then to add new ones. A shared lock and a shutdown flag order polling against shutdown: once
 * stop has run, no further poll acts. A failed query returns null so the current profiles stay as
 * they are.
 */
package com.syratec.emailproxy;

import com.syratec.emailproxy.logging.LoggingContext;
import com.syratec.emailproxy.service.DataService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class MailAccountManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(MailAccountManager.class);
	
	private DataService dataSvc;
	private Messaging messagingMgr;
	private StartupProperties startupProperties;

	private final Object lock = new Object();
	private Boolean isShuttingDown = Boolean.FALSE;
	
	public MailAccountManager(
			DataService dataSvc,
			Messaging messagingMgr,
			StartupProperties startupProperties
		) {
		
		this.dataSvc = dataSvc; 
		this.messagingMgr = messagingMgr;
		this.startupProperties = startupProperties;
	}
	
	/**
	 * The property value is joined with "000" to form milliseconds, so the default 30 becomes
	 * 30000, a 30-second gap between the end of one run and the start of the next.
	 */
	@Scheduled(fixedDelayString = "${app.services.emailproxy.delayBetweenConfigChecks:30}000")
	void start() {
		synchronized(lock){
			if(isShuttingDown) return;
		
			try {
				Map<TenantProfile, MailAccount> mapTenantProfiles = getTenantProfiles(startupProperties.getServerId());
				/*
				 * Possible null situation: 
				 * - getTenantProfiles returns null when the query fails, and the current profiles are kept
				 * - otherwise mapTenantProfiles is not null
				 */
				if (mapTenantProfiles != null) {
					messagingMgr.updateExistingTenantProfiles(mapTenantProfiles);
					messagingMgr.addNewTenantProfiles(mapTenantProfiles);
				}
			} catch (Exception e) {
				LOGGER.error("Failed to process the latest set of tenant profiles", e);
			}
		}
	}
	
	/**
	 * Holds the same lock as start, so a poll in progress finishes first and every later poll sees
	 * the flag and returns; an empty map is then handed to the messaging manager as the current
	 * profile set.
	 */
	@PreDestroy
	void stop() {
		synchronized(lock){
			try {
				isShuttingDown = Boolean.TRUE;
				messagingMgr.updateExistingTenantProfiles(Collections.emptyMap());
			} catch (Exception e) {
				LOGGER.error("Error while clearing tenant profiles during service shutdown", e);
			}
		}
	}
	
	private Map<TenantProfile, MailAccount> getTenantProfiles(int serverId) {
		LOGGER.trace("Getting mail accounts for tenant profiles assigned to server {}", serverId);
		Map<TenantProfile, MailAccount> mapOfTenants = new HashMap<>();
		// Get email-proxy eligible pairs of T & P.
		List<MailAccount> accounts = null;
		// Its helpful to have this stat regarding time taken by DB query to fetch data
		long startTime = System.nanoTime();
		try {
			accounts = dataSvc.getEmailSvc().getMailAccountsForServer(serverId);
		} catch (Exception e) {
			LOGGER.error("Failed while querying tenant profiles", e);
			// Null, not an empty map, so start leaves the messaging manager untouched instead of
			// treating every profile as gone.
			return null;
		}
		
		for (MailAccount account: accounts) {
			// Set logging context for each account
			if(account == null) continue;
			LoggingContext.injectTenantContext(account);
			LoggingContext.injectProfileEwContext(account);
			LoggingContext.injectMailAccountContext(account);
			try {
				// Key is built profile id first, then tenant id; if two accounts give equal keys,
				// the later one replaces the earlier in the map.
				mapOfTenants.put(new TenantProfile(account.getProfileId(), account.getTenantId()), account);
			} catch (Exception e) {
				LOGGER.error("Failed while getting tenant profile", e);
			} finally {
				LoggingContext.clearAllContext();
			}
		}
		LOGGER.debug("ET:{}  Count of SAT enabled tenant profiles assigned to server {}:  {}",
				TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime), serverId,
				mapOfTenants.size());
		return mapOfTenants;
	}
}
