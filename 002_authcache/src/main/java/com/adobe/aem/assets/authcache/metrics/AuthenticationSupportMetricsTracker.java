/*
 * Callbacks marking, per request, when authentication and then request processing begin.
 */
package com.adobe.aem.assets.authcache.metrics;

import javax.servlet.ServletRequest;

public interface AuthenticationSupportMetricsTracker {
    void startAuth(ServletRequest request);
    void startProcessing(ServletRequest request);
}
