/*
 * Keeps the Spring ApplicationContext in a static field so that code outside Spring, such as the
 * singletons, can look up beans by type. Spring calls setApplicationContext when it creates this
 * component, and the static getters work only after that call.
 */
package com.syratec.foundation;

import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.foundation.asyncwebclient.F9WebClient;
import com.syratec.foundation.httpclient.HttpService;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** Static access to the Spring application context and its beans. */
@Component
public class SccAppContextUtil implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static <T> T getService(Class<T> serviceClass) {
        // getBean by type throws when there is no bean, or more than one bean, of that type.
        return applicationContext.getBean(serviceClass);
    }

    public static IDBAccessService getDBAccessService() {
        return getService(IDBAccessService.class);
    }

    public static HttpService getHttpService() {
        return getService(HttpService.class);
    }

    public static F9WebClient getWebClientService() {
        return getService(F9WebClient.class);
    }
}
