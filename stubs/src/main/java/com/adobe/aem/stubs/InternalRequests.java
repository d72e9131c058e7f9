/*
 * Stand-in for the host's RequestResponseFactory service: an internal request with the given
 * method, URI and parameters, and a response whose writer writes into the given stream.
 */
package com.adobe.aem.stubs;

import com.day.cq.contentsync.handler.util.RequestResponseFactory;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.servlethelpers.MockRequestPathInfo;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;

public class InternalRequests implements RequestResponseFactory {
    @Override
    public HttpServletRequest createRequest(String method, String uri, Map<String, Object> params) {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(null);
        request.setMethod(method);
        ((MockRequestPathInfo) request.getRequestPathInfo()).setResourcePath(uri);
        request.setParameterMap(params);
        return request;
    }

    @Override
    public HttpServletResponse createResponse(OutputStream outputStream) {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);
        // Only the writer reaches the given stream; bytes written through getOutputStream stay in
        // the mock response's own buffer.
        return new MockSlingHttpServletResponse() {
            @Override
            public PrintWriter getWriter() {
                return writer;
            }
        };
    }
}
