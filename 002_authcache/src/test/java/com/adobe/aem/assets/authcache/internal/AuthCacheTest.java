/*
 * Tests the auth cache wired up by Registrar, which registers a Preprocessor and an
 * AuthenticationSupportMetricsTracker. Each request passes through the preprocessor and then,
 * inside the filter chain, through a HostAuthentication stub whose sign-ins are counted. A
 * TokenCookie attribute on the request reaching the chain shows a cached authentication was
 * applied. The tests check caching per bearer token, the ApiRequestMetrics counters, timers and
 * histogram, which paths and schemes are handled, how AuthInfo derives an expiration from JWT
 * claims, phase ordering of the timers, and unregistration on deactivation.
 */
package com.adobe.aem.assets.authcache.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.aem.assets.authcache.internal.metrics.ApiRequestMetrics;
import com.adobe.aem.assets.authcache.metrics.AuthenticationSupportMetricsTracker;
import com.adobe.aem.stubs.BearerTokenProvider;
import com.adobe.aem.stubs.HostAuthentication;
import com.adobe.granite.auth.ims.request.ImsRequestTokenProvider;
import com.adobe.granite.toggle.api.ToggleCondition;
import com.day.crx.security.token.TokenCookie;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.ServletRequestWrapper;

import org.apache.sling.auth.core.AuthenticationSupport;
import org.apache.sling.commons.metrics.MetricsService;
import org.apache.sling.commons.metrics.internal.MetricsServiceImpl;
import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.apache.sling.testing.mock.sling.junit5.SlingContext;
import org.apache.sling.testing.mock.sling.junit5.SlingContextExtension;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.service.http.whiteboard.Preprocessor;

@ExtendWith(SlingContextExtension.class)
class AuthCacheTest {
    /**
     * Metric names are the ApiRequestMetrics class name, a dot, and the metric name.
     */
    private static final String METRICS = ApiRequestMetrics.class.getName() + ".";
    /**
     * Fixed once when the class loads, so every token built from it has the same created_at.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * Created at NOW and valid for one hour (3 600 000 ms).
     */
    private static final String TOKEN = jwt(NOW, 3_600_000);

    private final SlingContext context = new SlingContext();
    private MetricsService metrics;
    private HostAuthentication authentication;
    private Preprocessor preprocessor;

    @BeforeEach
    void setUp() {
        // A real MetricsServiceImpl is used so that counter, timer and histogram counts can be
        // read back.
        metrics = context.registerInjectActivateService(new MetricsServiceImpl());
        // The tracker is looked up on every callback because Registrar registers it only later in
        // this method.
        authentication = new HostAuthentication(r -> tracker().startAuth(r), r -> tracker().startProcessing(r));
        context.registerService(AuthenticationSupport.class, authentication);
        context.registerService(ImsRequestTokenProvider.class, new BearerTokenProvider());
        // The toggle condition is registered before Registrar is activated.
        context.registerService(ToggleCondition.class, new ToggleCondition() {}, Map.of("toggle.name", "FT_ASSETS-1140"));
        context.registerInjectActivateService(Registrar.class);
        // The only Preprocessor at this point is the one Registrar just registered.
        preprocessor = context.getService(Preprocessor.class);
    }

    private AuthenticationSupportMetricsTracker tracker() {
        return context.getService(AuthenticationSupportMetricsTracker.class);
    }

    private MockSlingHttpServletRequest request(String path, String authorization) {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        ((MockRequestPathInfo) request.getRequestPathInfo()).setResourcePath(path);
        request.setHeader("Authorization", authorization);
        return request;
    }

    /** Sends a request as the host does; tells whether a TokenCookie was applied before the chain. */
    private boolean send(MockSlingHttpServletRequest request, int status) throws Exception {
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        // A one-element array lets the lambda record its result.
        boolean[] applied = new boolean[1];
        preprocessor.doFilter(request, response, (req, res) -> {
            // Reads the attribute from the request object the chain receives.
            applied[0] = req.getAttribute(TokenCookie.class.getName()) != null;
            // The status argument only takes effect when authentication succeeds; 401 is passed to
            // stand for a request the backend refused.
            if (authentication.handleSecurity(request, response)) {
                response.setStatus(status);
            }
        });
        return applied[0];
    }

    private long count(String name) {
        return metrics.counter(METRICS + name).getCount();
    }

    /**
     * Builds a three-part token with a fixed header part, a URL-safe Base64 payload without
     * padding, and a trailing signature part; created_at and expires_in are millisecond values
     * written as JSON strings.
     */
    static String jwt(long createdAt, long expiresIn) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"created_at\":\"" + createdAt + "\",\"expires_in\":\"" + expiresIn + "\"}";
        return "e30." + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    @Test
    void authenticationIsCachedPerToken() throws Exception {
        // First use of TOKEN is a miss with no cookie; the second, on another path, gets the
        // cached cookie, and sign-in happens once.
        assertFalse(send(request("/content/dam/a.jpg", "Bearer " + TOKEN), 200));
        assertTrue(send(request("/content/dam/b.jpg", "Bearer " + TOKEN), 200));
        assertEquals(1, authentication.getSignIns());

        // A different expires_in gives a different token string, so it has its own cache entry.
        String denied = jwt(NOW, 7_200_000);
        send(request("/content/dam/a.jpg", "Bearer " + denied), 401);
        // After the 401, no cookie is applied on the next request, so the refused answer was not
        // cached.
        assertFalse(send(request("/content/dam/a.jpg", "Bearer " + denied), 200));

        // Created two hours ago and valid for one, this token is already expired when it is
        // cached.
        String stale = jwt(NOW - 7_200_000, 3_600_000);
        send(request("/adobe/assets", "Bearer " + stale), 200);
        assertFalse(send(request("/adobe/assets", "Bearer " + stale), 200));
        // Tally: TOKEN miss, TOKEN hit, two denied misses, stale miss make 4 misses and 1 hit; the
        // second stale request counts as expired.
        assertEquals(1, count("as_cache_expired"));
        assertEquals(1, count("as_cache_hit"));
        assertEquals(4, count("as_cache_miss"));
    }

    @Test
    void requestMetricsCountEachApiRequest() throws Exception {
        // Both requests use TOKEN, so the second is a hit.
        send(request("/content/dam/a.jpg", "Bearer " + TOKEN), 200);
        send(request("/content/dam/a.jpg", "Bearer " + TOKEN), 200);
        assertEquals(2, count("request_count"));
        for (String timer : new String[] {"preauth", "auth", "processing", "total"}) {
            assertEquals(2, metrics.timer(METRICS + timer).getCount(), timer);
        }
        // token_duration gets one sample for the two requests, which share a token.
        assertEquals(1, metrics.histogram(METRICS + "token_duration").getCount());
    }

    @Test
    void onlyBearerRequestsUnderTheApiPathsAreHandled() throws Exception {
        // The scheme is matched regardless of case, so "BEARER" and "bearer" count, while a page
        // under /content/site and a Basic header do not.
        send(request("/content/dam/a.jpg", "BEARER " + TOKEN), 200);
        send(request("/adobe/x", "bearer " + TOKEN), 200);
        send(request("/content/site/page.html", "Bearer " + TOKEN), 200);
        send(request("/content/dam/a.jpg", "Basic dXNlcjpwdw=="), 200);
        boolean[] passed = new boolean[1];
        // A plain ServletRequestWrapper is not a Sling request; it is passed through to the chain
        // untouched.
        preprocessor.doFilter(new ServletRequestWrapper(request("/content/dam/a.jpg", "Bearer " + TOKEN)),
                new MockSlingHttpServletResponse(), (req, res) -> passed[0] = true);
        assertTrue(passed[0]);
        // Only the two case variants were counted.
        assertEquals(2, count("request_count"));
    }

    @Test
    void authInfoFromRequest() {
        MockSlingHttpServletRequest request = request("/content/dam/a.jpg", "Bearer " + TOKEN);
        // Without a TokenCookie attribute there is nothing to cache.
        assertFalse(AuthInfo.fromRequest(request).isPresent());

        request.setAttribute(TokenCookie.class.getName(), TokenCookie.fromString("crx.default=abc"));
        String attributeToken = jwt(NOW, 600_000);
        request.setAttribute(AuthInfo.PN_REQUEST_TOKEN, attributeToken);
        AuthInfo info = AuthInfo.fromRequest(request);
        assertTrue(info.isPresent());
        assertEquals(attributeToken, info.getRequestToken());
        assertEquals("crx.default=abc", info.getToken());
        // The expiration is created_at plus 90% of expires_in: 600 000 ms gives NOW + 540 000.
        assertEquals(NOW + 540_000, info.getExpiration());

        request.setAttribute(AuthInfo.PN_EXCHANGED_TOKEN, jwt(NOW, 100_000));
        // An exchanged token takes precedence over the request token: 90% of 100 000 ms gives NOW
        // + 90 000.
        assertEquals(NOW + 90_000, AuthInfo.fromRequest(request).getExpiration());

        request.setAttribute(AuthInfo.PN_EXCHANGED_TOKEN, null);
        request.setAttribute(AuthInfo.PN_REQUEST_TOKEN, "not-a-jwt");
        long expiration = AuthInfo.fromRequest(request).getExpiration();
        // An unparsable token falls back to about one minute after the call, which the bounds
        // allow for.
        assertTrue(expiration > NOW + 50_000 && expiration <= System.currentTimeMillis() + 60_000);

        MockSlingHttpServletRequest cached = request("/content/dam/a.jpg", "Bearer " + TOKEN);
        // updateRequest copies the request token and the cookie onto another request.
        info.updateRequest(cached);
        assertEquals(attributeToken, cached.getAttribute(AuthInfo.PN_REQUEST_TOKEN));
        assertEquals("crx.default=abc", TokenCookie.fromRequest(cached).toString());
    }

    @Test
    void deactivationUnregistersTheServices() {
        // A second Registrar adds a second Preprocessor next to the one from setUp.
        Registrar registrar = MockOsgi.activateInjectServices(Registrar.class, context.bundleContext());
        assertEquals(2, context.getServices(Preprocessor.class, null).length);
        MockOsgi.deactivate(registrar, context.bundleContext());
        // Deactivation removes that Registrar's Preprocessor and leaves one tracker.
        assertEquals(1, context.getServices(Preprocessor.class, null).length);
        assertEquals(1, context.getServices(AuthenticationSupportMetricsTracker.class, null).length);
    }

    @Test
    void phaseTimersNeedTheEarlierPhase() {
        ApiRequestMetrics apiMetrics = (ApiRequestMetrics) tracker();
        MockSlingHttpServletRequest request = request("/content/dam/a.jpg", null);
        // Processing started before auth, and auth started before handleStart, record no timer and
        // set no auth attribute.
        apiMetrics.startProcessing(request);
        apiMetrics.startAuth(request);
        assertNull(request.getAttribute(METRICS + "auth"));
        assertEquals(0, metrics.timer(METRICS + "preauth").getCount());
        assertEquals(0, metrics.timer(METRICS + "auth").getCount());

        // A complete cycle records total but not processing, because processing never started
        // after auth.
        apiMetrics.handleComplete(request, apiMetrics.handleStart(request));
        assertEquals(0, metrics.timer(METRICS + "processing").getCount());
        assertEquals(1, metrics.timer(METRICS + "total").getCount());
        apiMetrics.startAuth(request);
        // Once handleStart has run, startAuth stores its attribute and records the preauth phase.
        assertNotNull(request.getAttribute(METRICS + "auth"));
        assertEquals(1, metrics.timer(METRICS + "preauth").getCount());
    }
}
