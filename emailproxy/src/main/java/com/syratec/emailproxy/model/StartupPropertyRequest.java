/*
 * Request body that carries five tunable limits, each defaulting to the value currently held by
 * the StartupProperties bean. Field initializers run on every construction, so a deserializer that
 * builds the object and then sets only the properties present leaves any omitted limit at its
 * current startup value. Each limit is annotated to be at least 1, but that bound is enforced only
 * when the object goes through bean validation.
 */
package com.syratec.emailproxy.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.syratec.emailproxy.StartupProperties;
import com.syratec.foundation.SccAppContextUtil;

import javax.validation.constraints.Min;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StartupPropertyRequest {

    /**
     * The bean is looked up on every construction and must stay declared above the limit fields,
     * because initializers run in textual order and the ones below read from it.
     */
    StartupProperties startupProperties = SccAppContextUtil.getService(StartupProperties.class);

    @Min(1)
    private int orphanAge = startupProperties.getOrphanAge();

    @Min(1)
    private int maxOrphanIntrxCount = startupProperties.getMaxOrphanIntrxCount();

    @Min(1)
    private int timeSinceFail = startupProperties.getTimeSinceFail();

    @Min(1)
    private int limitForFailedEmail = startupProperties.getLimitForFailedEmail();

    @Min(1)
    private int maxMessageBatchSize = startupProperties.getMaxMessageBatchSize();

    public int getOrphanAge() {
        return orphanAge;
    }

    public void setOrphanAge(int orphanAge) {
        this.orphanAge = orphanAge;
    }

    public int getMaxOrphanIntrxCount() {
        return maxOrphanIntrxCount;
    }

    public void setMaxOrphanIntrxCount(int maxOrphanIntrxCount) {
        this.maxOrphanIntrxCount = maxOrphanIntrxCount;
    }

    public int getTimeSinceFail() {
        return timeSinceFail;
    }

    public void setTimeSinceFail(int timeSinceFail) {
        this.timeSinceFail = timeSinceFail;
    }

    public int getLimitForFailedEmail() {
        return limitForFailedEmail;
    }

    public void setLimitForFailedEmail(int limitForFailedEmail) {
        this.limitForFailedEmail = limitForFailedEmail;
    }

    public int getMaxMessageBatchSize() {
        return maxMessageBatchSize;
    }

    public void setMaxMessageBatchSize(int maxMessageBatchSize) {
        this.maxMessageBatchSize = maxMessageBatchSize;
    }

}
