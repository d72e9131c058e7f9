/*
 * Times and speeds up bearer-token API requests as an OSGi HTTP whiteboard preprocessor. Requests
 * under the enabled paths that carry a Bearer Authorization header are timed through
 * ApiRequestMetrics. Before the chain runs, AuthenticationCache may restore cached auth onto the
 * request. After the chain returns, auth is cached only if nothing was cached and the response
 * succeeded. All other requests pass straight through.
 */
package com.adobe.aem.assets.authcache.internal;

import com.adobe.aem.assets.authcache.internal.metrics.ApiRequestMetrics;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.whiteboard.Preprocessor;

public class ApiRequestPreprocessor implements Preprocessor {

    /**
     * Each prefix is matched with startsWith against the request URI, so /content/dam/a.jpg
     * qualifies while /content/other does not.
     */
    private final static List<String> ENABLED_PREFIXES = List.of("/content/dam", "/adobe");

    private final ApiRequestMetrics apiRequestMetrics;

    private final AuthenticationCache authCache;

    public ApiRequestPreprocessor(ApiRequestMetrics apiRequestMetrics, AuthenticationCache authCache) {
        this.apiRequestMetrics = apiRequestMetrics;
        this.authCache = authCache;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {

        if (isApiRequest(request)) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;

            Instant start = apiRequestMetrics.handleStart(request);

            // A non-null result means cached auth attributes are already set on the request, so
            // downstream authentication can use them.
            AuthInfo authInfo = authCache.getAuthInfoFromRequest(httpRequest);

            chain.doFilter(request, response);

            // Caching runs after the chain so that the request attributes set by downstream
            // authentication are there for AuthInfo to read.
            if (authInfo == null) {
                // Only cache if we get a successful result and it is not found
                if (isSuccessfulResponse(response)) {
                    authCache.cacheAuth(httpRequest);
                }
            }

            apiRequestMetrics.handleComplete(request, start);
        } else {
            chain.doFilter(request, response);
        }
    }

    private boolean isSuccessfulResponse(ServletResponse response) {
        if (response instanceof HttpServletResponse) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // Any status below 300 counts as success, so 200 and 204 are cached while 302 or 401
            // are not.
            return httpResponse.getStatus() < 300;
        }

        return false;
    }

    private boolean isApiRequest(ServletRequest request) {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            final String authHeader = httpRequest.getHeader("Authorization");

            String uri = httpRequest.getRequestURI();

            return authHeader != null
                    && authHeader.toLowerCase().startsWith("bearer ")
                    && ENABLED_PREFIXES.stream().anyMatch(uri::startsWith);
        }

        return false;
    }

    @Override
    public void destroy() {

    }
}
