/*
 * Stand-in for the maker's async job execution context: named values that the job steps share.
 */
package com.adobe.granite.jobs.async;

import java.util.HashMap;
import java.util.Map;

public class AsyncExecutionContext {
    private final Map<String, Object> values = new HashMap<>();

    public <T> T get(String name, Class<T> type) {
        Object value = values.get(name);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }
}
