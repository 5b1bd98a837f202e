/*
 * Spring condition that matches only when performancelogger.enabled converts to true; a missing
 * property counts as false.
 */
package com.syratec.foundation.performancelogger;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Enables AopLoggerConfiguration when the setting performancelogger.enabled is true (default false).
 */
public class AopLoggerEnabledCondition implements Condition {
    static final String ENABLED_PROPERTY = "performancelogger.enabled";

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // The environment converts the property text to Boolean, so "true" or "false" settings
        // both work.
        return context.getEnvironment().getProperty(ENABLED_PROPERTY, Boolean.class, Boolean.FALSE);
    }
}
