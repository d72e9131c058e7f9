/*
 * Stand-in for the maker's async job result: the result data that the job steps hand on.
 */
package com.adobe.granite.jobs.async;

import java.util.LinkedHashMap;
import java.util.Map;

public class AsyncJobResult {
    private final Map<String, Object> resultData = new LinkedHashMap<>();

    public void setResultData(String name, Object value) throws AsyncJobResultException {
        if (name == null) {
            throw new AsyncJobResultException("A result name is required");
        }
        resultData.put(name, value);
    }

    public Object getResultData(String name) {
        return resultData.get(name);
    }

    public static class AsyncJobResultException extends Exception {
        public AsyncJobResultException(String message) {
            super(message);
        }
    }
}
