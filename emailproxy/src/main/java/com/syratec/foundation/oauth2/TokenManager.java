/*
 * Fetches and refreshes tenants' OAuth2 tokens from a token service with the JDK HttpClient and
 * Gson. getToken sends a GET to a per-token URL and refreshToken sends a POST to that URL plus
 * /refresh. Both go through send, which parses a 200 body into a Token and turns failed calls and
 * non-200 answers into a TokenException. For error answers, send extracts the OAuth2 error code
 * from the JSON body so OAuth2Utils.isRefreshTokenRevoked can recognise invalid_grant.
 */
package com.syratec.foundation.oauth2;

import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.foundation.oauth2.model.Token;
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

/** Client of the OAuth2 token service: tenants' tokens by id, and their refresh. */
@Component
public class TokenManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenManager.class);
    private static final Gson GSON = new Gson();

    private final String tokenServiceUrl;
    /**
     * One client is shared by all calls, with a 10 s connect timeout; send adds a 30 s timeout per
     * request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public TokenManager(@Value("${app.oauth2.tokenServiceUrl:http://127.0.0.1:8099}") String tokenServiceUrl) {
        this.tokenServiceUrl = StringUtils.removeEnd(tokenServiceUrl.trim(), "/");
    }

    public Token getToken(Long tenantId, Long tokenId) {
        LOGGER.debug("Getting token {} of tenant {}", tokenId, tenantId);
        return send(HttpRequest.newBuilder(tokenUri(tenantId, tokenId, "")).GET());
    }

    public Token refreshToken(Token token) {
        LOGGER.debug("Refreshing token {} of tenant {}", token.getTokenId(), token.getTenantId());
        return send(HttpRequest.newBuilder(tokenUri(token.getTenantId(), token.getTokenId(), "/refresh"))
                .POST(HttpRequest.BodyPublishers.noBody()));
    }

    private URI tokenUri(Long tenantId, Long tokenId, String suffix) {
        // For tenant 7, token 42 and suffix "/refresh" this gives
        // <url>/oauth2/tenants/7/tokens/42/refresh. Ids are concatenated as they are, so a null id
        // appears as "null".
        return URI.create(tokenServiceUrl + "/oauth2/tenants/" + tenantId + "/tokens/" + tokenId + suffix);
    }

    private Token send(HttpRequest.Builder request) {
        HttpResponse<String> response;
        try {
            response = httpClient.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new TokenException("Token service call interrupted", null, e);
        } catch (Exception e) {
            // Transport failures carry no OAuth2 error code, so the error is null and
            // isRefreshTokenRevoked answers false for them.
            throw new TokenException("Token service call failed: " + e.getMessage(), null, e);
        }
        // Only 200 counts as success; any other status, 2xx included, takes the error path.
        if (response.statusCode() == 200) {
            return GSON.fromJson(response.body(), Token.class);
        }
        // A body {"error":"invalid_grant","error_description":"revoked"} gives error invalid_grant
        // and description revoked. Without error_description, the code itself is the description.
        // A non-JSON body, or JSON without "error", keeps the raw body as the description and a
        // null error.
        String error = null;
        String description = response.body();
        try {
            JsonObject json = GSON.fromJson(response.body(), JsonObject.class);
            if (json != null && json.has("error")) {
                error = json.get("error").getAsString();
                description = json.has("error_description") ? json.get("error_description").getAsString() : error;
            }
        } catch (RuntimeException e) {
            // body is not JSON: keep it as the description
        }
        throw new TokenException("Token service answered " + response.statusCode() + " for " + response.uri() + ": "
                + description, error, null);
    }
}
