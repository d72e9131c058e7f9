/*
 * Small guards for async job steps: recording the current step under the execution context key
 * "stepName", and validating inputs so that a missing value throws a RuntimeException naming the
 * value and the job ID.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.util;

import com.adobe.granite.jobs.async.AsyncExecutionContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StepUtil {

    private static final Logger log = LoggerFactory.getLogger(StepUtil.class);

    private StepUtil() {
    }

    /**
     * A null context or empty name is silently skipped, leaving any earlier stepName in place.
     */
    public static void addStepName(AsyncExecutionContext executionContext, String stepName) {
        if (executionContext != null && StringUtils.isNotEmpty(stepName)) {
            executionContext.set("stepName", stepName);
        }
    }

    /**
     * Returns the value so it can be checked inline in an assignment; the message always names the
     * createcloudconfig step, whoever calls it.
     */
    public static String validateNotNullAndNotEmpty(String value, String name, String jobId) {
        if (StringUtils.isEmpty(value)) {
            log.error("JobId: {} - {} value can't be null or empty in createcloudconfig step", jobId, name);
            throw new RuntimeException("JobId: " + jobId + " - " + name + " value can't be null or empty in createcloudconfig step");
        }
        return value;
    }

    /**
     * Same pattern for any type; unlike the string check, an empty string passes.
     */
    public static <T> T validateNotNull(T value, String name, String jobId) {
        if (value == null) {
            log.error("JobId: {} - {} can't be null in createcloudconfig step", jobId, name);
            throw new RuntimeException("JobId: " + jobId + " - " + name + " can't be null in createcloudconfig step");
        }
        return value;
    }
}
