/*
 * Maps each ServiceType to one handler instance built once when the enum loads, so every lookup
 * for a type returns the same shared handler.
 */
package com.syratec.emailproxy.dispatchers;

import com.syratec.emailproxy.exception.DispatchException;

enum DispatcherType {
    INTRX_SVC(ServiceType.INTRX, new IntrxSvcDispatchHandler()),
    RMQ_SVC(ServiceType.RMQ, new RmqDispatchHandler());

    final ServiceType type;
    final DispatchHandler handler;

    DispatcherType(ServiceType type, DispatchHandler handler) {
        this.type = type;
        this.handler = handler;
    }

    /**
     * Scans the constants in declaration order; OLD_IVR and null match none of them, so both throw
     * DispatchException.
     */
    public static DispatchHandler getHandler(ServiceType svcType) throws DispatchException {
        for (DispatcherType dispatchType : values()) {
            if (svcType == dispatchType.type) {
                return dispatchType.handler;
            }
        }
        // throw DispatchException.
        throw new DispatchException(String.format("ServiceType type not found: %s", svcType));
    }
}
