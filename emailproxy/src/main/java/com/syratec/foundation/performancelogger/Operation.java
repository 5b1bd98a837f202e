package com.syratec.foundation.performancelogger;

/**
 * One timed operation (method) of a flow: how often it ran and its aggregate time in ms.
 */
public class Operation {
    private final String operationName;
    private int numExecutions;
    private long aggregateTime;

    public Operation(String operationName) {
        this.operationName = operationName;
    }

    /**
     * Every call counts as an execution, but its time is added only when addToAggregateTime is
     * set, so the aggregate can cover fewer runs than the count.
     */
    void addExecution(long time, boolean addToAggregateTime) {
        numExecutions++;
        if (addToAggregateTime) {
            aggregateTime += time;
        }
    }

    public String getOperationName() { return operationName; }

    public int getNumExecutions() { return numExecutions; }

    public long getAggregateTime() { return aggregateTime; }
}
