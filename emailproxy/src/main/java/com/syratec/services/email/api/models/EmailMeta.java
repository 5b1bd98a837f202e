/*
 * Email headers keyed by name, each mapped to a list so repeated headers keep every value.
 */
package com.syratec.services.email.api.models;

import java.util.List;
import java.util.Map;

public class EmailMeta {
    private Map<String, List<String>> headers;

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }
}
