package com.syratec.emailproxy.dispatchers;

import com.syratec.emailproxy.WebEmailData;
import com.syratec.emailproxy.db.model.EmailMessage;
import com.syratec.emailproxy.exception.DispatchException;

/**
 * Service for dispatching an email interaction to an outside service via a specific
 * DispatchHandler.
 */
public final class DispatcherService {

    // Private constructor to prevent instantiation
    private DispatcherService() {
    }

    /**
     * Dispatches an email interaction to an outside service
     *
     * @param inputData email as a EmailMessage model
     * @param webEmailData Web Email Data
     * @param svcType Type of dispatch of ServiceType
     * @throws DispatchException If an unrecoverable error occurs during dispatch
     */
    public static void dispatch(EmailMessage inputData, WebEmailData webEmailData, ServiceType svcType)
            throws DispatchException {
        // Let's get the right dispatcher
        DispatchHandler dispatcher = getDispatcher(svcType);
        // getDispatcher throws for any type without an entry, so this check only skips a listed
        // type whose handler is null. Exceptions from the handler pass through unchanged.
        if (dispatcher != null) {
            // Dispatch the email using the correct dispatch controller
            dispatcher.dispatch(inputData, webEmailData);
        }
    }

    /**
     * Returns the DispatchHandler object to use to process the email
     *
     * @param type ServiceType type of service
     * @return DispatchHandler object to correct processor
     * @throws DispatchException If an unrecoverable error occurs getting the dispatcher
     */
    private static DispatchHandler getDispatcher(ServiceType type) throws DispatchException {
        // Returns the single handler instance held by DispatcherType, shared by every dispatch
        // call.
        return DispatcherType.getHandler(type);
    }
}
