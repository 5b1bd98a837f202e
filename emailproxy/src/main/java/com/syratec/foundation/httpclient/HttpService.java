/*
 * Sends blocking POST requests through a RestTemplate built anew for each call. Its timeouts come
 * from the HttpConfig where set and otherwise from the service's configured defaults. The error
 * handler is replaced, so 4xx and 5xx answers come back as an ordinary ResponseEntity for the
 * caller to judge by status. Any RestClientException, such as a connection, read or body
 * conversion failure, is logged and becomes a null result, so callers must check for null before
 * reading the status.
 */
package com.syratec.foundation.httpclient;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/** Blocking HTTP calls over RestTemplate. Error statuses come back as the response; I/O failures as null. */
@Service
public class HttpService {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpService.class);

    /**
     * Default timeouts in milliseconds: app.http.connectTimeoutMs (10000 when unset) and
     * app.http.readTimeoutMs (30000 when unset).
     */
    private final int connectTimeout;
    private final int readTimeout;

    public HttpService(@Value("${app.http.connectTimeoutMs:10000}") int connectTimeout,
                       @Value("${app.http.readTimeoutMs:30000}") int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public <T> ResponseEntity<T> invokePost(HttpConfig config, Class<T> responseType, HttpEntity<?> requestEntity,
                                            Object... uriVariables) {
        RestTemplate restTemplate = restTemplate(config);
        try {
            // With no URI variables the URL goes in as a ready-made URI and is used as written,
            // with no template expansion. A malformed URL makes URI.create throw
            // IllegalArgumentException, which is not caught here. With variables, RestTemplate
            // fills placeholders such as {id} from the arguments in order.
            if (uriVariables == null || uriVariables.length == 0) {
                return restTemplate.exchange(URI.create(config.getUrl()), HttpMethod.POST, requestEntity, responseType);
            }
            return restTemplate.exchange(config.getUrl(), HttpMethod.POST, requestEntity, responseType, uriVariables);
        } catch (RestClientException e) {
            LOGGER.error("POST to url[{}] failed", config.getUrl(), e);
            return null;
        }
    }

    private RestTemplate restTemplate(HttpConfig config) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // A per-call value wins over the default. For example, a config with readTimeout null and
        // the defaults unchanged reads with 30000 ms.
        factory.setConnectTimeout(config.getConnectTimeout() != null ? config.getConnectTimeout() : connectTimeout);
        factory.setReadTimeout(config.getReadTimeout() != null ? config.getReadTimeout() : readTimeout);
        RestTemplate restTemplate = new RestTemplate(factory);
        // Because hasError returns false, no status raises HttpClientErrorException or
        // HttpServerErrorException, and the error response reaches the caller.
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }
        });
        return restTemplate;
    }
}
