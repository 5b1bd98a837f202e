/*
 * Collects one flow's timings. Each addNewSubOperation finds or creates the Operation for a name,
 * counts an execution there, and updates flow-wide totals across all names. The StopWatch is only
 * held here for whoever times the flow.
 */
package com.syratec.foundation.performancelogger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.StopWatch;

/**
 * A timed flow (kept per thread by StopWatchThreadLocal) and the operations timed within it.
 */
public class TimedOperation {
    private final String operationName;
    /**
     * LinkedHashMap keeps operation names in the order they were first recorded.
     */
    private final Map<String, Operation> subOperationMap = new LinkedHashMap<>();
    private StopWatch stopWatch;
    private int numSubOperations;
    private long subOperationTime;

    public TimedOperation(String operationName) {
        this.operationName = operationName;
    }

    /**
     * Example: ("load", 40, true) then ("load", 25, false) leaves Operation "load" with 2
     * executions and 40 ms. numSubOperations becomes 2 and subOperationTime 40.
     */
    public void addNewSubOperation(String name, long time, boolean addToAggregateTime) {
        subOperationMap.computeIfAbsent(name, Operation::new).addExecution(time, addToAggregateTime);
        numSubOperations++;
        if (addToAggregateTime) {
            subOperationTime += time;
        }
    }

    public StopWatch getStopWatch() { return stopWatch; }

    public void setStopWatch(StopWatch stopWatch) { this.stopWatch = stopWatch; }

    public Map<String, Operation> getSubOperationMap() { return subOperationMap; }

    public int getNumSubOperations() { return numSubOperations; }

    public long getSubOperationTime() { return subOperationTime; }
}
