package com.syratec.emailproxy.redaction;

import com.syratec.foundation.redaction.RedactorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eagerly created singleton that builds an EmailRedactor for a tenant and profile from the rules
 * returned by the inherited getRules.
 */
public class EmailRedactorFactory extends RedactorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailRedactorFactory.class);
    private static final EmailRedactorFactory INSTANCE = new EmailRedactorFactory();

    private EmailRedactorFactory() {
        LOGGER.debug("Instantiating RedactorFactory...");
    }

    // Return singleton of EmailRedactorFactory
    public static EmailRedactorFactory getInstance() {
        return INSTANCE;
    }

    public EmailRedactor findByProfileId(Long tenantId, Long profileId) {
        // A fresh redactor is built on each call, so callers get no shared instance between
        // lookups.
        return new EmailRedactor(getRules(tenantId, profileId));
    }

}
