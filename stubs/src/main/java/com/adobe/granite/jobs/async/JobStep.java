/*
 * Stand-in for the maker's async job step type.
 */
package com.adobe.granite.jobs.async;

import org.apache.sling.event.jobs.Job;

public interface JobStep {
    void execute(Job job, AsyncExecutionContext executionContext) throws Exception;

    String getDescription();
}
