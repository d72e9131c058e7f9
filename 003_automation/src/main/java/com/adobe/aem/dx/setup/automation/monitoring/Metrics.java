/*
 * Records timing and counter metrics through Sling's MetricsService under one shared name prefix,
 * and logs each record. Each method takes the service as an argument and skips only the metric
 * when it is null, so the log line is still written. Error counters are named after a hash of an
 * identifier, which for exceptions is built from the type, first matching stack frame and message.
 */
package com.adobe.aem.dx.setup.automation.monitoring;

import static com.adobe.aem.dx.setup.automation.monitoring.MetricsConstants.METRICS_PREFIX;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.commons.metrics.Counter;
import org.apache.sling.commons.metrics.MetricsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Metrics {

    private static final Logger LOG = LoggerFactory.getLogger(Metrics.class);

    private Metrics() {
        // Purposefully empty.
    }

    /**
     * Elapsed time runs from the caller's System.currentTimeMillis value to now; a start taken 250
     * ms earlier records 250 under the prefixed timer name.
     */
    public static void addMetricPerf(MetricsService metricsService, long timestampStart,
            String metricName) {

        long timeInMillis = System.currentTimeMillis() - timestampStart;
        if (metricsService != null) {
            metricsService.timer(METRICS_PREFIX + metricName).update(timeInMillis, TimeUnit.MILLISECONDS);
        }
        LOG.debug("{}{} took {} ms", METRICS_PREFIX, metricName, timeInMillis);
    }

    /**
     * Only obtains the counter, so the name is registered before any increment; nothing is added.
     */
    public static void initializeMetricCount(MetricsService metricsService, String metricName) {
        if (metricsService != null) {
            metricsService.counter(METRICS_PREFIX + metricName);
        }
        LOG.debug("{}{} counter initialized", METRICS_PREFIX, metricName);
    }

    public static void addMetricCount(MetricsService metricsService, String metricName) {
        if (metricsService != null) {
            Counter counter = metricsService.counter(METRICS_PREFIX + metricName);
            counter.increment();
        }
        LOG.debug("{}{} increased +{}", METRICS_PREFIX, metricName, 1);
    }

    public static void addMetricCount(MetricsService metricsService, long count, String metricName) {
        if (metricsService != null) {
            Counter counter = metricsService.counter(METRICS_PREFIX + metricName);
            counter.increment(count);
        }
        LOG.debug("{}{} increased +{}", METRICS_PREFIX, metricName, count);
    }

    public static void addMetricErrorCount(MetricsService metricsService,
            String errorType, String errorName, String errorIdentifier) {
        // The identifier enters the name only through its hashCode, so equal identifier text
        // shares one counter while the full text goes to the error log; type "T", name "N" and
        // hash -42 give "dx_setup_automation:T:N_ID_-42".
        String metricName = METRICS_PREFIX + errorType + ":" + errorName + "_ID_" + errorIdentifier.hashCode();
        if (metricsService != null) {
            metricsService.counter(metricName).increment();
        }
        LOG.error("{} increased +{}, error identifier: {}", metricName, 1, errorIdentifier);
    }

    public static void addMetricErrorCount(MetricsService metricsService,
            String errorType, String errorName, Exception ex) {
        addMetricErrorCount(metricsService, errorType, errorName,
                ex.getClass().getSimpleName() + ": " + getExceptionLocation(ex) + ": " + ex.getMessage());
    }

    /**
     * Returns method name plus source position of the first stack frame whose text contains the
     * prefix checked below, or an empty string if none does; for a frame ending
     * ".Foo.run(Foo.java:42)", the short name is "run", the text after its last occurrence is
     * "(Foo.java:42)", giving "run(Foo.java:42)".
     */
    public static String getExceptionLocation(Exception ex) {
        String result = "";
        for (StackTraceElement el : ex.getStackTrace()) {
            String location = el.toString();
            if (location.contains("com.adobe")) {
                String longMethodName = StringUtils.substringBefore(location, "(");
                String shortMethodName = StringUtils.substringAfterLast(longMethodName, ".");
                String classLocationId = StringUtils.substringAfterLast(location, shortMethodName);
                result = shortMethodName + classLocationId;
                break;
            }
        }
        return result;
    }
}
