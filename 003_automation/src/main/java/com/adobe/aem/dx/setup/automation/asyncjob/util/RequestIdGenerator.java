/*
 * Produces a random 16-character alphanumeric request ID on each call and logs it with the job ID,
 * so a request can be matched to its job in the logs.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.util;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestIdGenerator {

    private static final Logger log = LoggerFactory.getLogger(RequestIdGenerator.class);

    public static String generateRequestId(String jobId) {
        String requestId = RandomStringUtils.randomAlphanumeric(16);
        log.info("JobId: {} - Generated RequestId: {}", jobId, requestId);
        return requestId;
    }
}
