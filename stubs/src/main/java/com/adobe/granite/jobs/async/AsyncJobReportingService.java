/*
 * Stand-in for the maker's async job reporting service type.
 */
package com.adobe.granite.jobs.async;

import com.adobe.granite.jobs.async.commons.AsyncJobMessageMetaData;

public interface AsyncJobReportingService {
    void addJobExecutorLog(AsyncExecutionContext executionContext, AsyncJobMessageMetaData metaData, String message);
}
