/*
 * Runs one polling pass, as a Runnable, for a single tenant profile's mail account. run fetches
 * the account, and processTenantProfile attaches a fresh attachment download manager and calls
 * processTenantAccount. That method resolves the message handler, redispatches orphaned and failed
 * interactions over RMQ, and then has the handler process new messages. The processed count flows
 * back to run, which reschedules the profile with an eager flag, or removes it when there is no
 * account. The orphan and failure time cutoffs are fixed when the worker is constructed.
 */
package com.syratec.emailproxy;

import com.syratec.emailproxy.attachment.AttachmentDLMgr;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.dispatchers.DispatcherService;
import com.syratec.emailproxy.dispatchers.ServiceType;
import com.syratec.emailproxy.logging.LoggingContext;
import com.syratec.emailproxy.messagehandlers.MessageHandler;
import com.syratec.emailproxy.service.DataService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailAccountWorker implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(MailAccountWorker.class);
	
	private static final String FAILED_TO_PROCESS_ORPHAN_EMAIL = "Failed to process orphan email interaction for account";
	private final DataService dataSvc;
	private final Messaging messagingMgr;
	private final TenantProfile tenantProfile;
	/**
	 * Epoch-second cutoff equal to the current time in seconds minus the configured orphan age: a
	 * current time of 1,000,000 s and an age of 3600 give 996,400. It is computed once, in the
	 * constructor, so it stays the same for as long as this worker exists.
	 */
	private final long orphanAge;
	private final int maxOrphanCount;
	private final long timeSinceFail;
	private final int limitForFailedEmail;
	private final boolean eagerEmailPollingEnabled;
	private final int maxMessageBatchSize;
	private final int attachmentRetrievalRetryCount;
	private final long attachmentRetrievalRetryInterval;

	public MailAccountWorker(TenantProfile profile, Messaging messagingMgr, DataService dataSvc, StartupProperties startupProperties) {
		this.tenantProfile = profile;
		this.dataSvc = dataSvc;
		this.messagingMgr = messagingMgr;
		this.orphanAge = (System.currentTimeMillis() / 1000) - startupProperties.getOrphanAge();
		this.maxOrphanCount = startupProperties.getMaxOrphanIntrxCount();
		// Derived the same way as orphanAge but from the time-since-fail setting, and used when
		// fetching failed interactions to redispatch.
		this.timeSinceFail = (System.currentTimeMillis() / 1000) - startupProperties.getTimeSinceFail();
		this.limitForFailedEmail = startupProperties.getLimitForFailedEmail();
        this.eagerEmailPollingEnabled = startupProperties.isEagerEmailPollingEnabled();
        this.maxMessageBatchSize = startupProperties.getMaxMessageBatchSize();
        this.attachmentRetrievalRetryCount = startupProperties.getAttachmentRetrievalRetryCount();
        this.attachmentRetrievalRetryInterval = startupProperties.getAttachmentRetrievalRetryInterval();
	}
	
	@Override
	public void run() {
        long total = 0;
        MailAccount account = messagingMgr.getAccountForProfile(tenantProfile);

		try {
			// A missing account still reaches the finally block, which removes the profile from
			// the pool instead of rescheduling it.
			if(account == null) {
				return;
			}

			total = processTenantProfile(account);
		}
        catch (Throwable e) {
            LOGGER.error("Failed while processing tenant profile", e);
        } finally {
            if (account != null){
                // Eager polling is requested only when the pass returned exactly a full batch.
                // With a batch size of 50, processing 50 gives true and processing 49 gives false.
                // The account's connection-failure state is passed along as well.
                messagingMgr.addTenantProfileToThreadPool(tenantProfile, maxMessageBatchSize == total && eagerEmailPollingEnabled, account.hasConnectionFailed());
            } else {
                messagingMgr.removeTenantProfileFromThreadPool(tenantProfile);
            }
            // Clears the logging context set during this pass so that it is not left on the
            // thread.
            LoggingContext.clearAllContext();
        }
	}

    /**
     * Process the tenant profile
     *
     * @param account The account
     */
    private long processTenantProfile(MailAccount account) {
        long count = 0;
    	// A new download manager is made for each pass and shut down in the finally below, so it
    	// must not be kept after this method returns.
    	AttachmentDLMgr attachDLMgr = AttachmentDLMgr.newInstance(attachmentRetrievalRetryCount, attachmentRetrievalRetryInterval);
    	account.setAttachmentDLMgr(attachDLMgr); 
        try {
            LOGGER.debug("*** Begin processing tenant profile");
            ProfileTimer profileTimer = new ProfileTimer();
            count = processTenantAccount(account);
            LOGGER.debug("ET:{}  **** End processing tenant profile", profileTimer.getElapsedTime());
        } catch (Exception e) {
            LOGGER.error("Failed while processing tenant profile: {}", account.getConfigDescription(), e);
        } finally {
            // The reset and the cleanup run even when processing fails, and in that case count
            // stays 0.
            account.setMsgCount(0);
            attachDLMgr.shutdownAndCleanUp();            
        }
        return count;
    }

    /**
     * Process the tenant for a mailbox.
     *
     * @param account The account
     */
    private long processTenantAccount(MailAccount account) {

        // Look up the message handler for the account.
        // This is needed to obtain the specific
        // message handler based on the mail account type.
    	MessageHandler messageHandler = null;
    	// Errors while getting the handler are logged and treated the same as a null handler, so
    	// the pass returns 0 without dispatching or processing anything.
    	try {
    		messageHandler = account.getMessageHandler();
    	}
    	catch (Exception e) {
    		LOGGER.error("Exception in retrieving handler", e);
    	}

        if (messageHandler == null) {
        	LOGGER.error("Handler is not defined for account");
            return 0;
        }
        
        //Dispatch EW orphan interactions 
        if(messageHandler.isProfileEnabledForEW()) { 
        	// Each dispatch step has its own catch, so a failure in one does not stop the other
        	// step or the message processing.
        	try {
    			dispatchEWOrphanIntrxToRMQ(account); 
    		} catch (Exception e) {
    			LOGGER.error(FAILED_TO_PROCESS_ORPHAN_EMAIL, e);
    		}
		}  
        //Dispatch failed email interactions
    	try {
    		dispatchOrphanedIntrxToRMQ(account);
		} catch (Exception e) {
			LOGGER.error(FAILED_TO_PROCESS_ORPHAN_EMAIL, e);
		}  
        
		// Runs after both redispatch steps. Its count is what run compares against the batch size.
		return messageHandler.processMessages();
    }
     	
    private void dispatchOrphanedIntrxToRMQ(MailAccount account) {
    	LOGGER.trace("Checking for failed email interactions");
	    // Fetches at most limitForFailedEmail failed interactions, using the timeSinceFail cutoff.
	    List<EmailMessage> intrxList =  dataSvc.getSocialItemSvc().getFailedEmailIntrxFromDB(account, timeSinceFail, limitForFailedEmail);
	    if (intrxList.isEmpty()) {  return; }
	    
	    // Log time and count for dispatching failed interactions to AgentConsole
	    int count = 0;
	    ProfileTimer profileTimer = new ProfileTimer();

	    // A single try wraps the whole loop, so the first dispatch exception ends it. With five
	    // items and a failure on the third, two are dispatched and counted, and the remaining ones
	    // are not dispatched in this pass.
	    try {
	    	for (EmailMessage intrx : intrxList) {
	    		DispatcherService.dispatch(intrx, null, ServiceType.RMQ);
	    		count++;
	    	}
    	} catch (Exception e) {
    		LOGGER.error("Error in dispatching failed email interaction for account", e);
    	}
	    
	   if(count > 0){
		   LOGGER.debug("ET:{}  Count of failed email interactions dispatched to AgentConsole:  {}", profileTimer.getElapsedTime(), count);
	   }
	}
    
    private void dispatchEWOrphanIntrxToRMQ(MailAccount account) {
    	LOGGER.trace("Checking for orphaned interactions");
    	// Fetches at most maxOrphanCount orphaned interactions, using the orphanAge cutoff.
    	List<EmailMessage> intrxList =  dataSvc.getSocialItemSvc().getOrphanIntrxFromDB(account, orphanAge, maxOrphanCount);
	    if (intrxList.isEmpty()) {  return; }
	    
	    // Log time and count for dispatching orphans to AgentConsole
	    int count = intrxList.size();
	    ProfileTimer profileTimer = new ProfileTimer();
	    
	    for (EmailMessage intrx : intrxList) {
	    	// Each orphan is marked as worked before it is dispatched and stays marked even if the
	    	// dispatch below fails. An exception from this update is not caught here, so it ends
	    	// the loop and reaches the caller's catch.
	    	dataSvc.getSocialItemSvc().updateSIWorkedById(account, intrx);
	    	try {
	    		DispatcherService.dispatch(intrx, null, ServiceType.RMQ);	
	    	} catch (Exception e) {
	    		LOGGER.error(FAILED_TO_PROCESS_ORPHAN_EMAIL, e);
	    		count--;
	    	}
    	}
	    
	   if(count > 0){
		   LOGGER.debug("ET:{}  Count of orphaned email interactions dispatched to AgentConsole:  {}", profileTimer.getElapsedTime(), count);
	   }
	}	
}
