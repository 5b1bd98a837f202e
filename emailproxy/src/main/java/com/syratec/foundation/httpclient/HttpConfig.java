package com.syratec.foundation.httpclient;

/** Target of an HTTP call: URL and optional connect/read timeouts in ms (null = HttpService defaults). */
public class HttpConfig {
    private final String url;
    private final Integer connectTimeout;
    private final Integer readTimeout;

    /**
     * Timeouts are in ms. Null falls back to the app.http defaults (10000 connect, 30000 read).
     * The URL may hold {placeholders} filled from invokePost's uriVariables.
     */
    public HttpConfig(String url, Integer connectTimeout, Integer readTimeout) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public String getUrl() {
        return url;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }
}
