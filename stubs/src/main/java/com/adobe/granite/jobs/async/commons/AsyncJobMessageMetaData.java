/*
 * Stand-in for the maker's async job message metadata.
 */
package com.adobe.granite.jobs.async.commons;

public class AsyncJobMessageMetaData {
    public enum Type { JOBSTEPLOG }

    private Type jobMessageType;

    public AsyncJobMessageMetaData withJobMessageType(Type type) {
        this.jobMessageType = type;
        return this;
    }

    public Type getJobMessageType() {
        return jobMessageType;
    }
}
