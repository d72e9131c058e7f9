/*
 * Checks and reads the HTTP responses of outbound API calls made by async jobs.
 * validateHttpResponseAndRecordMetrics records a timing metric named after the API and the status
 * class, returns on 2xx, and throws otherwise, marking the job failed for non-retryable codes.
 * getAndLogHttpEntityString turns the body into a string and logs it in full. The job ID comes
 * from the execution context key "jobId".
 */
package com.adobe.aem.dx.setup.automation.asyncjob.util;

import com.adobe.aem.dx.setup.automation.monitoring.Metrics;
import com.adobe.granite.jobs.async.AsyncExecutionContext;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.sling.commons.metrics.MetricsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseUtil {

    private static final Logger log = LoggerFactory.getLogger(HttpResponseUtil.class);

    public static void validateHttpResponseAndRecordMetrics(
            HttpResponse response, AsyncExecutionContext executionContext, String apiName, MetricsService metricsService,
            long apiStartTime) {
        String jobId = executionContext.get("jobId", String.class);

        if (response != null && response.getStatusLine() != null) {

            int httpStatusCode = response.getStatusLine().getStatusCode();
            // Integer division groups codes by class: 404 / 100 = 4, giving
            // API_<apiName>_HTTP_4XX_RESPONSE.
            Metrics.addMetricPerf(metricsService, apiStartTime, String.format("API_%s_HTTP_%s_RESPONSE", apiName,
                    (httpStatusCode / 100) + "XX"));
            if (httpStatusCode >= 200 && httpStatusCode < 300) {
                return;
            }
            // 429 and 5xx responses do not mark the job as failed
            if (httpStatusCode < 500 && (httpStatusCode != 429)) {
                // Codes below 200, 3xx, and 4xx other than 429 set jobStatus to failed; the
                // exception below is still thrown for every non-2xx code.
                executionContext.set("jobStatus", "failed");
            }
            throw new RuntimeException("JobId: " + jobId + "-" + apiName + " API call failed with statusCode "
                    + response.getStatusLine().getStatusCode() + " and reason "
                    + response.getStatusLine().getReasonPhrase());
        } else {
            // A null response or status line records an ERROR metric and throws without touching
            // jobStatus.
            Metrics.addMetricPerf(metricsService, apiStartTime, String.format("API_%s_ERROR_RESPONSE", apiName));
            throw new RuntimeException("JobId: " + jobId + "-Invalid http response in " + apiName + " API call");
        }
    }

    public static String getAndLogHttpEntityString(HttpResponse response, String jobId, String apiName) {
        String entityString = null;

        // Returns null when there is no response, no entity, or reading fails; a failure is only
        // logged.
        if (response != null && response.getEntity() != null) {
            try {
                // This consumes the entity content, so callers should use the returned string
                // rather than read the entity again.
                entityString = EntityUtils.toString(response.getEntity());
                log.info("JobId: {} {} API call response: {}", jobId, apiName, entityString);
            } catch (IOException ex) {
                log.error("JobId: {} {} API call entity parsing failed: {}", jobId, apiName, ex);
            }
        }
        return entityString;
    }
}
