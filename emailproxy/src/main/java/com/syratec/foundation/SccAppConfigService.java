/*
 * Each call wraps the shared Environment in a new SccAppConfig. For service emailproxy, the
 * settings are read under app.services.emailproxy.
 */
package com.syratec.foundation;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/** Settings of a service, read from app.services.<service>.* */
@Service
public class SccAppConfigService {
    private final Environment environment;

    public SccAppConfigService(Environment environment) {
        this.environment = environment;
    }

    public SccAppConfig getAppSvcSetting(String serviceName) {
        return new SccAppConfig(environment, "app.services." + serviceName);
    }
}
