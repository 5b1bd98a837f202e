/*
 * Reads tenants' secrets from the customer vault over HTTP. The constructor stores the configured
 * base URL in a static field, so the static getSecret works without injection but uses the
 * built-in default URL until the Spring bean has been created. Transport failures, interruptions
 * and non-200 answers become IllegalStateException.
 */
package com.syratec.foundation.vault;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Client of the customer vault: tenants' secrets by vault id. */
@Component
public class CustomerVaultManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerVaultManager.class);
    /**
     * One client is shared by all calls, with a 10 s connect timeout; each request adds a 30 s
     * timeout.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * volatile so a URL set by the bean's constructor on one thread is seen by callers on others.
     */
    private static volatile String vaultUrl = "http://127.0.0.1:8099";

    public CustomerVaultManager(@Value("${app.vault.url:http://127.0.0.1:8099}") String url) {
        vaultUrl = StringUtils.removeEnd(url.trim(), "/");
    }

    /** The secret stored under vaultId for the tenant; throws IllegalStateException when it cannot be read. */
    public static String getSecret(Long tenantId, long vaultId) {
        // For tenant 7 and vault id 3 this gives <vaultUrl>/vault/tenants/7/secrets/3.
        URI uri = URI.create(vaultUrl + "/vault/tenants/" + tenantId + "/secrets/" + vaultId);
        LOGGER.debug("Reading secret {} of tenant {}", vaultId, tenantId);
        HttpResponse<String> response;
        try {
            response = HTTP_CLIENT.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Vault call interrupted", e);
        } catch (Exception e) {
            throw new IllegalStateException("Vault call failed for " + uri, e);
        }
        // The message carries the status and URI but not the response body.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Vault answered " + response.statusCode() + " for " + uri);
        }
        // Expects a JSON object with a string field "secret". A missing field ends in
        // NullPointerException and a non-JSON body in a Gson exception, not IllegalStateException.
        return new Gson().fromJson(response.body(), JsonObject.class).get("secret").getAsString();
    }
}
