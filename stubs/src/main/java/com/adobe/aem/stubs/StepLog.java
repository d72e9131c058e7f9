/*
 * Stand-in for the async job framework's AsyncJobReportingService: keeps each job's step log.
 */
package com.adobe.aem.stubs;

import com.adobe.granite.jobs.async.AsyncExecutionContext;
import com.adobe.granite.jobs.async.AsyncJobReportingService;
import com.adobe.granite.jobs.async.commons.AsyncJobMessageMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StepLog implements AsyncJobReportingService {
    private final Map<String, List<String>> logs = new ConcurrentHashMap<>();

    @Override
    public void addJobExecutorLog(AsyncExecutionContext executionContext, AsyncJobMessageMetaData metaData, String message) {
        logs.computeIfAbsent(executionContext.get("jobId", String.class), id -> new ArrayList<>())
                .add(metaData.getJobMessageType() + " " + executionContext.get("stepName", String.class) + ": " + message);
    }

    public List<String> getLog(String jobId) {
        return logs.getOrDefault(jobId, List.of());
    }
}
