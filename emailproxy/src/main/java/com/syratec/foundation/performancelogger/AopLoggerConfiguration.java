package com.syratec.foundation.performancelogger;

import com.syratec.foundation.SccAppContextUtil;

import java.lang.reflect.Method;

import javax.annotation.PostConstruct;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.interceptor.AbstractMonitoringInterceptor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.event.EventListener;
import org.springframework.util.StopWatch;
import org.springframework.validation.annotation.Validated;

/**
 * AopLoggerConfiguration - configuration for AOP method timings.
 *
 *
 */
@Configuration
@EnableAspectJAutoProxy
@Aspect
@Validated
@ConfigurationProperties("performancelogger")
@Conditional(AopLoggerEnabledCondition.class)
public class AopLoggerConfiguration {
    /**
     * Defaults of the performancelogger.* settings. With showNonFlow false, only calls made while
     * the thread holds a TimedOperation are recorded.
     */
    final static int DEFAULT_FLOW_PERCENTAGE = 0;
      final static boolean DEFAULT_SHOW_NON_FLOW = false;

    private final static Logger LOGGER = LoggerFactory.getLogger(AopLoggerConfiguration.class);

    // always log the stack trace
    private static final boolean SHOW_STACK_TRACE = true;

    /**
     * When true, calls outside a timed operation are timed and logged as well.
     */
    private boolean showNonFlow = DEFAULT_SHOW_NON_FLOW;

    private int reportSlowOperationThreshold = 1000;
    /**
     * In ms. A call taking at least this long gets a debug line.
     */
    private int logSlowOperationThreshold = 1000;

    @Max(100)
    @Min(0)
    private int flowPercentage = DEFAULT_FLOW_PERCENTAGE;
    /**
     * 0 turns duplicate checking off, and a negative value is rejected at binding. 1 logs a
     * warning at start-up.
     */
    @Min(0)
    private int reportDuplicateOperationThreshold = 2;

    public int getReportSlowOperationThreshold() { return reportSlowOperationThreshold; }

    public int getFlowPercentage() { return flowPercentage; }

    public int getReportDuplicateOperationThreshold() { return reportDuplicateOperationThreshold; }

    public int getLogSlowOperationThreshold() { return logSlowOperationThreshold; }

    /**
     * Threshold 2 gives ON; 0 gives OFF.
     */
    public boolean isDuplicateCheckingOn() {
        return reportDuplicateOperationThreshold > 0; }

    public void setShowNonFlow(boolean showNonFlow) { this.showNonFlow = showNonFlow; }

    public void setReportSlowOperationThreshold(int reportSlowOperationThreshold) {
        this.reportSlowOperationThreshold = reportSlowOperationThreshold;
    }

    public void setLogSlowOperationThreshold(int logSlowOperationThreshold) {
        this.logSlowOperationThreshold = logSlowOperationThreshold;
    }
    public void setFlowPercentage(int flowPercentage) { this.flowPercentage = flowPercentage; }
    public void setReportDuplicateOperationThreshold(int reportDuplicateOperationThreshold) {
        this.reportDuplicateOperationThreshold = reportDuplicateOperationThreshold;
    }


    /**
     *
     * "around" processing code (before/after execution of methods) added by AOP
     *
     */
    final class PerformanceInterceptor extends AbstractMonitoringInterceptor {
        private static final long serialVersionUID = -8268222953931887708L;

        @Override
        protected boolean isInterceptorEnabled(MethodInvocation invocation, Log logger) {
            // always enabled.  The AOP logger configuration is controlled at a higher level
            return true;
        }

        /**
         *     The interceptor prefix followed by the fully qualified name of the
         *     class declaring the invoked method.
         */
        private String getInvocationClassName(MethodInvocation invocation) {
            // With the interceptor's default empty prefix, this is the plain declaring class name,
            // which processF9stackTrace matches against stack frames.
            StringBuilder sb = new StringBuilder(getPrefix());
            Method method = invocation.getMethod();
            Class<?> clazz = method.getDeclaringClass();
            sb.append(clazz.getName());
            return sb.toString();
        }

        @Override
        protected Object invokeUnderTrace(MethodInvocation invocation, Log logger) throws Throwable {

            // Captured before the call and written back afterwards, so the thread holds the same
            // operation after the call as before it.
            TimedOperation timedOperation = StopWatchThreadLocal.getTimedOperation();

            String name = createInvocationTraceName(invocation);

            String className = getInvocationClassName(invocation);

            StopWatch stopWatch = new StopWatch(name);
            // Started after the names are built so building them is not timed.
            stopWatch.start(name);

            try {
                return invocation.proceed();
            } finally {
                // Runs in finally, so calls that throw are timed and recorded too.
                stopWatch.stop();

                // log slow method times on a debug line
                if (showNonFlow || timedOperation != null) {
                    // Inclusive: with a threshold of 1000, a call of exactly 1000 ms is logged.
                    if (stopWatch.getTotalTimeMillis() >= getLogSlowOperationThreshold()) {
                        LOGGER.debug("ET: {} for task '{}'",
                            stopWatch.getTotalTimeMillis(), stopWatch.getId());
                    }
                    // Captures the full stack on every recorded call. False keeps this call's time
                    // out of the aggregate.
                    boolean addToAggregateTime = processF9stackTrace(className);
                        if (timedOperation != null) {
                            timedOperation.addNewSubOperation(name, stopWatch.getTotalTimeMillis(), addToAggregateTime);
                            // Restores the captured operation in case a nested call replaced the
                            // thread's value.
                            StopWatchThreadLocal.setTimedOperation(timedOperation);
                        }
                }
            }
        }
     }

    /*
     * decide whether we should add the execution time to the aggregate total for
     * this method.
     *
     * If there is more than a single use of
     * the F9 class in the stack trace, ignore this execution as the methods
     * called by this instance will also be given a time.  This avoids double (or more) -
     * counting of the same time.
     *
     * cases we prevent double counting for:
     *
     *      method t1:
     *          method t2->com.syratec.service.Service
     *              method1 com.syratec.service.Service
     *              method2 com.syratec.service.Service
     */

    private boolean processF9stackTrace(String className) {
        // Counts stack frames whose class is under "com.syratec." and whose name contains
        // className. Two or more means an enclosing call into the same class is still running.
        Thread thread = Thread.currentThread();
        StackTraceElement [] stackTraceElements = thread.getStackTrace();
        StringBuilder stackString = new StringBuilder();
        int methodCount = 0;
        // skip the last one
        for (int i = 0; i < stackTraceElements.length - 1; i++) {

            StringBuilder fullMethod = new StringBuilder();
            fullMethod.append(stackTraceElements[i].getClassName()).append(".").append(stackTraceElements[i].getMethodName()).append(" (line: ").append(stackTraceElements[i].getLineNumber()).append(")");

            // do not print the stack frames from outside the com.syratec package
            if (!fullMethod.toString().startsWith("com.syratec")) { continue; }

            // note we don't include ourselves in the stack trace
            if (fullMethod.toString().contains("AopLoggerConfiguration")) { continue; }

            if (SHOW_STACK_TRACE) {
                stackString.append(fullMethod.insert(0, "    ")).append("\n");
            }

            // count how many times this appears

            if (stackTraceElements[i].getClassName().contains(className)
                && stackTraceElements[i].getClassName().startsWith("com.syratec.")) {
                methodCount += 1;
            }
        }
        if (methodCount > 1) {
            LOGGER.debug("Nested operation found for service {}.  Stacktrace: \n{}", className,  stackString);
        } else {
            LOGGER.trace("StackTrace: \n{}", stackString);
        }

        // True (add to the aggregate) only with fewer than two matching frames.
        return methodCount < 2;
    }



    /**
     * definition of a pointcut:
     *
     * A pointcut is an expression which describes the intersections between a piece
     * of business logic and technical concerns intercepted by an Advice.
     */

    // match the performance logger annotation given to a specific class, NOT a method.
    @Pointcut( "within(@com.syratec.foundation.performancelogger.PerformanceLogger *)" )
    public void beanAnnotatedWithPerformanceLogger() {
    }


    // match any public method in a class
    @Pointcut( "execution(public * *(..))" )
    public void publicMethod() {
    }

    // match both - any public method in an annotated class
    @Pointcut( "publicMethod() && beanAnnotatedWithPerformanceLogger()" )
    public void monitor() {
    }


    /**
     * The bean for interception.
     */
    @Bean
    public MethodInterceptor performanceMonitorInterceptor() {
        return new PerformanceInterceptor();
    }


    /**
     * The bean for the application of the advice.
     */
    @Bean
    public Advisor performanceMonitorAdvisor() {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Names the monitor() pointcut: public methods of classes annotated with
        // @PerformanceLogger. An annotation on a method alone never matches.
        pointcut.setExpression("com.syratec.foundation.performancelogger.AopLoggerConfiguration.monitor()");
        // In a @Configuration class, this call returns the container's singleton, so the advisor
        // and the bean share one interceptor.
        return new DefaultPointcutAdvisor(pointcut, performanceMonitorInterceptor());
    }

    /////////////////////////////////////
    // once we have configured the object, log the loaded settings
    ////////////////////////////////////

    @PostConstruct
    public void initialize() {

        // Any operation repeated at least once reaches the threshold, so every operation in a flow
        // would be reported.
        if (reportDuplicateOperationThreshold == 1) {
            LOGGER.warn("reportDuplicateOperationThreshold is set to 1.  This will log every operation in a flow, even if it is not duplicated.");
        }

        // Prints the bound settings through toString().
        LOGGER.info("Performance logger configuration settings loading completed: {}", this);
    }

    ///////////////////////////////////////
    // static singleton methods to get to the Spring configuration instance
    ///////////////////////////////////////

    // checks the global static for the existence of context - avoids initialization errors
    static boolean isEnabled() {
        // Guards static callers that run before the context exists or when the condition left this
        // class out.
        ApplicationContext applicationContext = SccAppContextUtil.getApplicationContext();
        // "aopLoggerConfiguration" is the default bean name of this class. Renaming the class or
        // naming the bean makes this return false.
        if (applicationContext == null || !applicationContext.containsBean("aopLoggerConfiguration")) {
            return false;
        }
        return true;
    }
    /*
     * pull out the configuration Spring Bean instance as a singleton
     */
    static AopLoggerConfiguration getInstance() {
        return SccAppContextUtil.getService(AopLoggerConfiguration.class);
    }

    ///////////////////////////////////////
    // bits of Spring support
    ///////////////////////////////////////

    @EventListener
    public void onRefreshScopeRefreshed(final RefreshScopeRefreshedEvent event) {
    }

    ///////////////////////////////////////
    // utility methods
    ///////////////////////////////////////

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[");

        sb.append("performancelogger.showNonFlow:").append(showNonFlow);
        sb.append(", performancelogger.flowPercentage:").append(flowPercentage);
        sb.append(", performancelogger.reportSlowOperationThreshold:").append(reportSlowOperationThreshold);
        sb.append(", performancelogger.logSlowOperationThreshold:").append(logSlowOperationThreshold);
        sb.append(", duplicate checking is: ").append(isDuplicateCheckingOn() ? "ON" : "OFF");
        sb.append(", performancelogger.reportDuplicateOperationThreshold:").append(reportDuplicateOperationThreshold);

        sb.append("]");

        return sb.toString();

    }

}
