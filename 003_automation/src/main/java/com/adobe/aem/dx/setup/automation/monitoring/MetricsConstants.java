/*
 * Holds the metric name prefix and the name parts passed to Metrics, which prepends the prefix to
 * each.
 */
package com.adobe.aem.dx.setup.automation.monitoring;

public class MetricsConstants {

    public static final String METRICS_SERVICE = "metricsService";
    public static final String METRICS_PREFIX = "dx_setup_automation:";
    /**
     * Prepended to the error names below, so a full counter reads e.g.
     * "dx_setup_automation:ERROR:JOB_SETUP_FAILED".
     */
    public static final String METRICS_ERROR = "ERROR:";
    public static final String METRICS_JOB_SETUP_COMPLETED = "JOB_SETUP_COMPLETED";

    public static final String METRICS_JOB_STATUS_FAILED = "JOB_STATUS_FAILED";
    public static final String METRICS_JOB_STATUS_TOTAL = "JOB_STATUS_TOTAL";
    public static final String METRICS_JOB_STATUS_SUCCESS = "JOB_STATUS_SUCCESS";

    // ERROR METRICS
    public static final String METRICS_JOB_SETUP_FAILED = METRICS_ERROR + "JOB_SETUP_FAILED";
    public static final String METRICS_JOB_TEARDOWN_FAILED = METRICS_ERROR + "JOB_TEARDOWN_FAILED";

    public static final String METRICS_JOB_STATUS_COMPLETED = "JOB_STATUS_COMPLETED";

    // TRACING
    public static final String METRICS_STEP_START_INTEGRATION_COMPLETED = "STEP_START_INTEGRATION_COMPLETED";
    public static final String METRICS_STEP_FETCH_STATUS_COMPLETED = "STEP_FETCH_STATUS_COMPLETED";

    public static final String METRICS_STEP_CREATE_CLOUD_CONFIG_COMPLETED = "STEP_CREATE_CLOUD_CONFIG_COMPLETED";
    public static final String METRICS_STEP_CREATE_ANALYTICS_CONFIG_COMPLETED = "STEP_CREATE_ANALYTICS_CONFIG_COMPLETED";
    /**
     * Templates for String.format whose %s slots the caller fills; an API label "X" and status 404
     * give "API_X_HTTP_404_RESPONSE".
     */
    public static final String METRICS_API_ERROR_RESPONSE = "API_%s_ERROR_RESPONSE";
    public static final String METRICS_API_CODE_RESPONSE = "API_%s_HTTP_%s_RESPONSE";

    /**
     * Holds only constants; the private constructor prevents instances.
     */
    private MetricsConstants() {
        // Purposefully empty.
    }

}
