package com.syratec.emailproxy.dispatchers;

import com.syratec.emailproxy.StartupProperties;
import com.syratec.emailproxy.WebEmailData;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.exception.DispatchException;
import com.syratec.emailproxy.intrxsvc.WorkItemRequest;
import com.syratec.emailproxy.metrics.MetricMonitorRegistry;
import com.syratec.emailproxy.service.DataService;
import com.syratec.emailproxy.util.MessageUtils;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.asyncwebclient.F9WebClient;
import com.syratec.foundation.discovery.SccServiceDiscoveryManager;
import com.syratec.foundation.discovery.info.VirtualEndpoint;
import com.syratec.foundation.serializer.SerializerUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import reactor.core.publisher.Mono;

/**
 * Sends an email interaction to the interaction service as a work item. The HTTP call is
 * asynchronous, so dispatch returns before any response arrives. A failed call is handled later in
 * handleErrorDispatch, which falls back to RMQ.
 */
public final class IntrxSvcDispatchHandler implements DispatchHandler {
    // Class declarations
    private static final Logger LOGGER = LoggerFactory.getLogger(IntrxSvcDispatchHandler.class);
    /**
     * Looked up once, when the handler is built. The service URL itself is read on every dispatch,
     * so a change to that property applies to the next email.
     */
    private final StartupProperties startupProperties = SccAppContextUtil.getService(StartupProperties.class);

    /**
     * Dispatches an email interaction to an outside service
     *
     * @param message  email as a EmailMessage model
     * @param webEmail WebEmail Data
     * @throws DispatchException If an unrecoverable error occurs during dispatch
     */
    @Override
    public void dispatch(EmailMessage message, WebEmailData webEmail) throws DispatchException {
        String intrxBaseUrl = startupProperties.getIntrxServiceUrl();
        String farmName = null;

        // A configured URL always wins. Only when it is null or empty is the tenant's cluster
        // endpoint looked up, and only then is farmName set; otherwise the debug log shows null
        // for the farm.
        if (intrxBaseUrl == null || intrxBaseUrl.isEmpty()) {
            SccServiceDiscoveryManager sccSvcDiscoveryMgr = SccAppContextUtil.getService(SccServiceDiscoveryManager.class);
            VirtualEndpoint endpoint = sccSvcDiscoveryMgr.getClusterEndpointByTenantId(message.getTenantId(), "SIS");
            // Without an endpoint there is no URL to post to. This is the only case where dispatch
            // itself throws; later HTTP failures never reach the caller.
            if (endpoint == null) {
                String errMsg = "SCC cluster endpoint is unknown. Please check SAT config that tenant is added to a farm. " +
                        "Skipping Engagement Workflow.";
                LOGGER.error(errMsg);
                throw new DispatchException(errMsg);
            }

            intrxBaseUrl = endpoint.getBaseUrl();
            farmName = endpoint.getFarm();
        }

        // build the entire discovery path to intrx-svc
        String url = String.format("%s/interaction/orgs/%s/workitems/%s/new", intrxBaseUrl,
                message.getDomainId(), message.getInteractionId());

        LOGGER.debug("Invoking EW in farm [{}], url [{}]", farmName, url);
        WorkItemRequest wi = MessageUtils.createWorkItem(message, false);
        // Custom fields are attached only when web data is present and has them; otherwise
        // customVariables stays null and is left out of the JSON.
        if (webEmail != null && webEmail.hasCustField()) {
            wi.setCustomVariables(webEmail.getCustomFields());
        }
        // create headers
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        // serialize WI to JSON
        String entity = SerializerUtil.serialize(wi);
        LOGGER.trace("Invoking EW with url[{}] input[{}]", url, entity);


        // call out to EW using the Reactive WebClient Service
        F9WebClient wcs = SccAppContextUtil.getWebClientService();
        // Nothing is sent until the Mono is subscribed below.
        Mono<String> result = wcs.invokeWebClientPostSvc(url, String.class, entity, headers);

        // subscribe to response
        result.subscribe(
                // Native Lambda functions to handle different response cases.
                value -> this.handleSuccessDispatch(value),
                error -> this.handleErrorDispatch(message, webEmail, error)
        );
    }

    /**
     * Private method to handler the data result of the API call.
     *
     * @param respEntity data result of the API call.
     */
    private void handleSuccessDispatch(String respEntity) {
        // A null body is logged but gets no RMQ fallback; only an error signal triggers
        // handleErrorDispatch.
        if (respEntity == null) {
            // call state had no data returned
            LOGGER.error("Response Entity returned Null.");
        } else {
            LOGGER.debug("EW completed successfully: {}", respEntity);
        }
    }

    /**
     * Private method that handles errors
     *
     * @param message  email as a EmailMessage model
     * @param webEmail Web Email Data
     * @param error    the reason the dispatch failed.
     */
    private void handleErrorDispatch(EmailMessage message, WebEmailData webEmail, Throwable error) {
        // This runs in the reactive callback, not on the caller's thread, so a DispatchException
        // from the RMQ fallback cannot propagate and is only logged. Order: count the failure,
        // mark the social item worked, then re-dispatch over RMQ.
        LOGGER.error("Exception", error);
        MetricMonitorRegistry.incCampaignIntrxSvcSendFailure(new MetricMonitorRegistry.CampaignKey(
                message.getProfileId(), message.getDomainId()));
        DataService dataSvc = SccAppContextUtil.getService(DataService.class);
        try {
            dataSvc.getSocialItemSvc().updateSIWorkedById(
                    message.getTenantId(), message.getProfileId(), message);
            DispatcherService.dispatch(message, webEmail, ServiceType.RMQ);
        } catch (DispatchException e) {
            // unable to dispatch.
            LOGGER.error("Failed to send email interaction through RMQ", e);
        }
    }
}
