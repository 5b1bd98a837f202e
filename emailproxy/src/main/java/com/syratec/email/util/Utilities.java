/*
 * Holds helpers for Retrofit responses and for a domain's email compatibility mode.
 * returnResponseBody gives the body of a successful answer or throws an IOException naming the
 * method, URL, status and error body. checkResponse logs the same details and returns whether the
 * call succeeded. The compatibility flag comes from FeatureManager, with a default read from the
 * application settings.
 */
package com.syratec.email.util;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.featuremanager.FeatureManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

import retrofit2.Response;

public final class Utilities {

    private static final Logger LOGGER = LoggerFactory.getLogger(Utilities.class);
    static final String COMPATIBILITY_MODE_FLAG = "email-compatibility-mode";
    static final String COMPATIBILITY_MODE_DEFAULT_KEY = "app.feature-flags.email-compatibility-mode";

    private Utilities() {
    }

    public static <T> T returnResponseBody(Response<T> response) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("Request " + response.raw().request().method() + " " + response.raw().request().url()
                + " failed: " + response.code() + " " + errorBody(response));
        }
        return response.body();
    }

    public static boolean checkResponse(Response<?> response) throws IOException {
        if (!response.isSuccessful()) {
            LOGGER.error("Request {} {} failed: {} {}", response.raw().request().method(), response.raw().request().url(),
                response.code(), errorBody(response));
        }
        return response.isSuccessful();
    }

    // The domain's compatibility mode flag (LaunchDarkly), defaulting to the setting when LD has no answer
    public static boolean isCompatibilityModeEnabled(Long domainId) {
        // When app.feature-flags.email-compatibility-mode is not set, the default handed to the
        // feature manager is false.
        boolean defaultValue = SccAppContextUtil.getService(Environment.class)
            .getProperty(COMPATIBILITY_MODE_DEFAULT_KEY, Boolean.class, false);
        return SccAppContextUtil.getService(FeatureManager.class)
            .isEnabled(COMPATIBILITY_MODE_FLAG, domainId, defaultValue);
    }

    private static String errorBody(Response<?> response) throws IOException {
        // Reading the error body consumes it, so a failed response can be described only once; a
        // response without an error body adds no text after the status code.
        return response.errorBody() == null ? "" : response.errorBody().string();
    }
}
