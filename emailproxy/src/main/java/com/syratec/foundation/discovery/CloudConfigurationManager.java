package com.syratec.foundation.discovery;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/** Settings and Retrofit clients of the cloud email service; one base URL (app.cloud.email.url) serves all domains. */
@Component
public class CloudConfigurationManager {

    /** A domain's cloud email service settings. */
    public static class CloudConfiguration {
        private final Long domainId;
        private final String baseUrl;

        public CloudConfiguration(Long domainId, String baseUrl) {
            this.domainId = domainId;
            this.baseUrl = baseUrl;
        }

        public Long getDomainId() {
            return domainId;
        }

        public String getBaseUrl() {
            return baseUrl;
        }
    }

    private final String baseUrl;
    private final Retrofit retrofit;

    public CloudConfigurationManager(@Value("${app.cloud.email.url:http://127.0.0.1:8099}") String baseUrl) {
        this.baseUrl = StringUtils.isBlank(baseUrl) ? null : StringUtils.appendIfMissing(baseUrl.trim(), "/");
        // Built once and shared by every domain, since all domains use the same base URL.
        this.retrofit = this.baseUrl == null ? null : new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /** The cloud email settings of the domain, or null when the cloud email service is not configured. */
    public CloudConfiguration getConfigurationForDomain(Long domainId) {
        // Every domain gets the same base URL; only the domain id differs.
        return baseUrl == null ? null : new CloudConfiguration(domainId, baseUrl);
    }

    /** A Retrofit client of the given API for the domain's cloud email service, or null when not configured. */
    public <T> T getService(Class<T> apiClass, Long domainId) {
        // The same Retrofit instance serves every domain. Each call creates a new client proxy of
        // apiClass.
        return retrofit == null ? null : retrofit.create(apiClass);
    }
}
