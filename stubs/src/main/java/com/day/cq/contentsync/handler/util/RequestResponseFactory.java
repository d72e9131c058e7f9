/*
 * Stand-in for the maker's factory of internal requests and responses.
 */
package com.day.cq.contentsync.handler.util;

import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestResponseFactory {
    HttpServletRequest createRequest(String method, String uri, Map<String, Object> params);

    HttpServletResponse createResponse(OutputStream outputStream);
}
