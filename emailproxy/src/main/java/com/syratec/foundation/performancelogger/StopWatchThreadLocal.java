package com.syratec.foundation.performancelogger;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

/*
 * used to track and report slow calls for a call task
 *
 */
public class StopWatchThreadLocal {
    /**
     * Holds at most one TimedOperation per thread. startAndLog sets it and stopAndLog removes it.
     */
    private static final ThreadLocal<TimedOperation> timedOperationThreadLocal = new ThreadLocal<>();
    private final static Logger LOGGER = LoggerFactory.getLogger(AopLoggerConfiguration.class);


    private StopWatchThreadLocal() { /* Private to prevent instantiation */ }


    /*
     * accessors for the current thread's timed operation
     */

    public static TimedOperation getTimedOperation() {
        return timedOperationThreadLocal.get();
    }

    public static void setTimedOperation(TimedOperation timedOperation) {
        timedOperationThreadLocal.set(timedOperation);
    }

    /*
     * main functional routine.  Finalizes the StopWatch time sample, sends results to the log
     */
    public static void stopAndLog() {

        // here we pull the stopwatch out of the speed logging code to see
        // where any time-consuming methods are usually found

        // but if profiling is not enabled, we don't know this information.

        // just returns if we don't have profile information to gather
        if (!AopLoggerConfiguration.isEnabled()) {
            return;
        }

        // Null when this thread's flow was not picked by the sampling in startAndLog, or was
        // already stopped.
        TimedOperation timedOperation = timedOperationThreadLocal.get();
        if (timedOperation == null) { return; }

        StopWatch stopWatch = timedOperation.getStopWatch();
        // this should never be null according to this routine's existing logic
        if (stopWatch != null) {
            stopWatch.stop();

            StringBuilder sb = new StringBuilder();
            AopLoggerConfiguration aopLoggerConfiguration = AopLoggerConfiguration.getInstance();
            for (Map.Entry<String, Operation> entry : timedOperation.getSubOperationMap().entrySet()) {
                Operation operation = entry.getValue();
                // An operation is reported when it ran at least the duplicate threshold times
                // (only with duplicate checking on) or its aggregate time is strictly above the
                // slow threshold. E.g. threshold 100: 100ms is not reported, 101ms is.
                if ((aopLoggerConfiguration.isDuplicateCheckingOn() && operation.getNumExecutions() >= aopLoggerConfiguration.getReportDuplicateOperationThreshold() ) || operation.getAggregateTime() > aopLoggerConfiguration.getReportSlowOperationThreshold()) {
                    sb.append("   [")
                        .append(operation.getNumExecutions())
                        .append("] executions (")
                        .append(operation.getAggregateTime())
                        .append("ms) of ")
                        .append(operation.getOperationName())
                        .append("\n");

                }
            }

            // Nothing is logged when no operation crossed a threshold.
            if (sb.length() > 0) {
                LOGGER.info("ET: {}  Capture complete: Total timed operations:[{}] Total timed operations ET [{}]", stopWatch.getTotalTimeMillis(), timedOperation.getNumSubOperations(), timedOperation
                    .getSubOperationTime());
                if (aopLoggerConfiguration.isDuplicateCheckingOn()) {
                    LOGGER.info("Timing Exceptions found: operations that execute at least {} times or exceed {}ms:\n{}",aopLoggerConfiguration.getReportDuplicateOperationThreshold(), aopLoggerConfiguration.getReportSlowOperationThreshold() , sb);
                } else {
                    LOGGER.info("Timing Exceptions found: operations that exceed {}ms:\n{}",aopLoggerConfiguration.getReportSlowOperationThreshold() , sb);
                }
            }
        } else {
            LOGGER.error("Null stopwatch found");
        }
        // Removed even when nothing was logged, so a pooled thread does not carry this flow into
        // its next task.
        timedOperationThreadLocal.remove();
    }

    /*
     * generate a random number and see if we track the method time at all
     */
    public static void startAndLog(String msg) {
        // do nothing if we're not profiling
        if (!AopLoggerConfiguration.isEnabled()) { return; }

        // see whether we want to time this particular call by comparing
        // a random number against the configured flow percentage
        double share = (double) AopLoggerConfiguration.getInstance().getFlowPercentage() / 100;
        // nextDouble is in [0,1), so 100 always samples and 0 never does. E.g. flowPercentage 25
        // gives share 0.25, about one flow in four.
        double randomValue = ThreadLocalRandom.current().nextDouble();
        if (randomValue < share) {
            StopWatch stopWatch = new StopWatch(msg);
            stopWatch.start(msg);

            TimedOperation timedOperation = new TimedOperation(msg);
            timedOperation.setStopWatch(stopWatch);
            // Overwrites whatever TimedOperation this thread held before.
            timedOperationThreadLocal.set(timedOperation);
        }
    }

}
