/*
 * Logs the request headers of an API call as one JSON object at info level, tagged with the job
 * ID. Authorization and x-api-key values, matched case-insensitively, are replaced with "xxx".
 */
package com.adobe.aem.dx.setup.automation.asyncjob.util;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpHeaderUtil {

    private static final Gson gson = new Gson();
    private static final Logger log = LoggerFactory.getLogger(HttpHeaderUtil.class);

    public static void logHeaders(Header[] headers, String jobId) {
        // A null or empty array logs nothing at all.
        if (headers == null || headers.length == 0) {
            return;
        }
        // Keyed by header name, so a repeated header keeps only its last value and the JSON order
        // need not follow the array order.
        Map<String, String> headerMap = new HashMap<>();

        for (Header header : headers) {
            if (header != null) {
                if (!"Authorization".equalsIgnoreCase(header.getName()) && !"x-api-key".equalsIgnoreCase(header.getName())) {
                    headerMap.put(header.getName(), header.getValue());
                } else {
                    headerMap.put(header.getName(), "xxx");
                }
            }
        }
        log.info("JobId: {} API call headers-{}", jobId, gson.toJson(headerMap));
    }

}
