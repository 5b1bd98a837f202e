package com.syratec.foundation.asyncwebclient;

import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/** Non-blocking HTTP calls over Spring WebClient. */
@Service
public class F9WebClient {
    private final WebClient webClient;

    public F9WebClient(WebClient.Builder webClientBuilder) {
        // Built once from the injected builder, so the builder's customizations apply to every
        // call.
        this.webClient = webClientBuilder.build();
    }

    /** POSTs the body to the url; the Mono fails with WebClientResponseException on a 4xx/5xx answer. */
    public <T> Mono<T> invokeWebClientPostSvc(String url, Class<T> responseType, Object body, HttpHeaders headers) {
        return webClient.post()
                .uri(URI.create(url))
                .headers(h -> h.addAll(headers))
                .bodyValue(body)
                .retrieve()
                .bodyToMono(responseType);
    }
}
