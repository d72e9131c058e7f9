/*
 * Records per-request phase timings and auth-cache counters through Sling Commons metrics.
 * handleStart stamps the request with a start instant. startAuth and startProcessing each read the
 * previous phase's instant from a request attribute, store their own, and record the gap as the
 * preauth or auth timer. handleComplete records processing and total durations and counts the
 * request. The request attributes are the only state passed between calls, so the order is
 * handleStart, startAuth, startProcessing, handleComplete, and a phase whose predecessor stamp is
 * absent records nothing. Cache counters and the token histogram are updated on their own.
 */
package com.adobe.aem.assets.authcache.internal.metrics;

import com.adobe.aem.assets.authcache.metrics.AuthenticationSupportMetricsTracker;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.sling.commons.metrics.Counter;
import org.apache.sling.commons.metrics.Histogram;
import org.apache.sling.commons.metrics.MetricsService;
import org.apache.sling.commons.metrics.Timer;

@Slf4j
public class ApiRequestMetrics implements AuthenticationSupportMetricsTracker {
    /**
     * PN_START is only a request attribute key, while PN_AUTH and PN_PROCESSING serve both as
     * metric names and as attribute keys holding each phase's start instant.
     */
    static final String PN_START = ApiRequestMetrics.class.getName() + ".start";
    static final String PN_PREAUTH = ApiRequestMetrics.class.getName() + ".preauth";
    static final String PN_AUTH = ApiRequestMetrics.class.getName() + ".auth";
    static final String PN_PROCESSING = ApiRequestMetrics.class.getName() + ".processing";
    static final String PN_TOTAL = ApiRequestMetrics.class.getName() + ".total";
    static final String PN_COUNT = ApiRequestMetrics.class.getName() + ".request_count";
    static final String PN_AS_CACHE_EXPIRED = ApiRequestMetrics.class.getName() + ".as_cache_expired";
    static final String PN_AS_CACHE_HIT = ApiRequestMetrics.class.getName() + ".as_cache_hit";
    static final String PN_AS_CACHE_MISS = ApiRequestMetrics.class.getName() + ".as_cache_miss";
    static final String PN_TOKEN_DURATION = ApiRequestMetrics.class.getName() + ".token_duration";
    private final Histogram authTokenDuration;

    /**
     * This attribute is set only while trace logging is on, so elsewhere getRequestId yields null
     * in log lines.
     */
    static final String PN_REQUEST_ID = ApiRequestMetrics.class.getName() + ".request_id";

    private final Timer preauth, auth, processing, total;
    private final Counter requestCount, asCacheHit, asCacheExpired, asCacheMiss;

    public ApiRequestMetrics(MetricsService metricsService) {
        preauth = metricsService.timer(PN_PREAUTH);
        auth = metricsService.timer(PN_AUTH);
        processing = metricsService.timer(PN_PROCESSING);
        total = metricsService.timer(PN_TOTAL);
        requestCount = metricsService.counter(PN_COUNT);
        asCacheExpired = metricsService.counter(PN_AS_CACHE_EXPIRED);
        asCacheHit = metricsService.counter(PN_AS_CACHE_HIT);
        asCacheMiss = metricsService.counter(PN_AS_CACHE_MISS);
        authTokenDuration = metricsService.histogram(PN_TOKEN_DURATION);
    }

    public Instant handleStart(ServletRequest request) {
        Instant start = Instant.now();
        request.setAttribute(PN_START, start);
        if (log.isTraceEnabled()) {
            // A random id ties together the trace lines of one request across the later phase
            // callbacks.
            String id = UUID.randomUUID().toString();
            log.trace("ID: {}: Start: {}", id, start.toEpochMilli());
            request.setAttribute(PN_REQUEST_ID, id);
        }
        return start;
    }

    public void handleComplete(ServletRequest request, Instant start) {
        Instant complete = Instant.now();

        // This is null when startProcessing never stored a stamp; the processing timer is then
        // skipped, but the total is still recorded.
        Instant processingStart = getInstantFromRequest(request, PN_PROCESSING);
        if (processingStart != null) {
            long processingDuration = Duration.between(processingStart, complete).toMillis();
            log.trace("ID: {}: Processing Duration: {}", getRequestId(request), processingDuration);
            processing.update(processingDuration, TimeUnit.MILLISECONDS);
        }

        // Uses the start passed in, not the attribute; for example, a start of 10:00:00.000 and a
        // completion of 10:00:00.250 add 250 ms to the total timer.
        long requestDuration = Duration.between(start, complete).toMillis();
        if (log.isTraceEnabled()) {
            log.trace("ID: {}: Total Request Duration: {}", getRequestId(request), requestDuration);
        }
        total.update(requestDuration, TimeUnit.MILLISECONDS);
        requestCount.increment();
    }

    private Object getRequestId(ServletRequest request) {
        return request.getAttribute(PN_REQUEST_ID);
    }

    private Instant getInstantFromRequest(ServletRequest request, String name) {
        // A missing attribute gives null, but an attribute of another type makes the cast throw
        // ClassCastException.
        return Optional.ofNullable(request.getAttribute(name)).map(Instant.class::cast).orElse(null);
    }

    @Override
    public void startAuth(ServletRequest request) {
        Instant start = getInstantFromRequest(request, PN_START);
        if (start != null) {
            Instant authStart = Instant.now();
            request.setAttribute(PN_AUTH, authStart);

            // Preauth covers the span from handleStart to this call; a start at 0 ms and auth at
            // 40 ms records 40 ms.
            long preauthDuration = Duration.between(start, authStart).toMillis();
            log.trace("ID: {}: PreAuth Duration: {}", getRequestId(request), preauthDuration);
            preauth.update(preauthDuration, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void startProcessing(ServletRequest request) {
        // This runs only after startAuth, which itself needs the PN_START stamp, so a request that
        // skipped handleStart records no auth time.
        Instant authStart = getInstantFromRequest(request, PN_AUTH);
        if (authStart != null) {
            Instant processingStart = Instant.now();
            request.setAttribute(PN_PROCESSING, processingStart);

            long authDuration = Duration.between(authStart, processingStart).toMillis();
            log.trace("ID: {}: Auth Duration: {}", getRequestId(request), authDuration);
            auth.update(authDuration, TimeUnit.MILLISECONDS);
        }
    }

    public void trackCacheExpired() {
        asCacheExpired.increment();
    }

    public void trackCacheHit() {
        asCacheHit.increment();
    }

    public void trackCacheMiss() {
        asCacheMiss.increment();
    }

    /**
     * The value goes to the histogram as given, with no unit conversion.
     */
    public void updateTokenDuration(long duration) {
        log.trace("Token duration: {}", duration);
        authTokenDuration.update(duration);
    }
}
