/*
 * Runs requests through the auth cache's Preprocessor, placed in front of a host authentication.
 * Registrar is activated after metrics, HostAuthentication, a bearer token provider and a toggle
 * are registered, and the Preprocessor is then taken from the context. For each request, send runs
 * the preprocessor with a chain that calls the host authentication and, when that succeeds, sets
 * the given status. It prints the status, whether a TokenCookie attribute existed before the
 * chain, whether a new sign-in happened, and the ApiRequestMetrics counters, histogram and timers.
 * The requests cover a first token, a repeat, a 401, an expired token and another path.
 */
package com.adobe.aem.example;

import com.adobe.aem.assets.authcache.internal.Registrar;
import com.adobe.aem.assets.authcache.metrics.AuthenticationSupportMetricsTracker;
import com.adobe.aem.stubs.BearerTokenProvider;
import com.adobe.aem.stubs.HostAuthentication;
import com.adobe.granite.auth.ims.request.ImsRequestTokenProvider;
import com.adobe.granite.toggle.api.ToggleCondition;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.sling.auth.core.AuthenticationSupport;
import org.apache.sling.commons.metrics.MetricsService;
import org.apache.sling.commons.metrics.internal.MetricsServiceImpl;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.apache.sling.testing.mock.osgi.context.OsgiContextImpl;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;
import org.osgi.service.http.whiteboard.Preprocessor;

/**
 * 002_authcache: the host activates Registrar, then sends each request through the registered
 * Preprocessor, whose chain is the host's authentication followed by the answer.
 */
public class AuthCacheExample {
    /**
     * Common prefix of every metric name that send reads back.
     */
    private static final String METRICS = "com.adobe.aem.assets.authcache.internal.metrics.ApiRequestMetrics.";

    public static void main(String[] args) throws Exception {
        OsgiContextImpl context = new OsgiContextImpl() {{ setUp(); }};
        MetricsService metrics = context.registerInjectActivateService(new MetricsServiceImpl());
        // HostAuthentication reports the start of authentication and of processing through these
        // callbacks. The tracker is looked up on each call, so it only has to exist once requests
        // are sent, not when this object is built.
        HostAuthentication authentication = new HostAuthentication(
                request -> context.getService(AuthenticationSupportMetricsTracker.class).startAuth(request),
                request -> context.getService(AuthenticationSupportMetricsTracker.class).startProcessing(request));
        context.registerService(AuthenticationSupport.class, authentication);
        context.registerService(ImsRequestTokenProvider.class, new BearerTokenProvider());
        context.registerService(ToggleCondition.class, new ToggleCondition() {}, Map.of("toggle.name", "FT_ASSETS-1140"));
        context.registerInjectActivateService(Registrar.class);
        Preprocessor preprocessor = context.getService(Preprocessor.class);

        // Every token is built from this single timestamp.
        long now = System.currentTimeMillis();
        String token = jwt(now, 3_600_000);
        send(context, preprocessor, authentication, metrics, "first request", token, "/content/dam/a.jpg", 200);
        send(context, preprocessor, authentication, metrics, "same token again", token, "/content/dam/b.jpg", 200);
        // expires_in is larger by one, which makes a different token string with almost the same
        // lifetime. Its first request is answered 401 and its second 200.
        String denied = jwt(now, 3_600_000 + 1);
        send(context, preprocessor, authentication, metrics, "answered 401", denied, "/content/dam/a.jpg", 401);
        send(context, preprocessor, authentication, metrics, "the 401 token again", denied, "/content/dam/a.jpg", 200);
        // Created 7,200,000 ms before now with a lifetime of 3,600,000, so it expired 3,600,000 ms
        // ago.
        String stale = jwt(now - 7_200_000, 3_600_000);
        send(context, preprocessor, authentication, metrics, "expired token, cached", stale, "/adobe/assets", 200);
        send(context, preprocessor, authentication, metrics, "expired token again", stale, "/adobe/assets", 200);
        send(context, preprocessor, authentication, metrics, "other path", token, "/content/site/page.html", 200);
    }

    private static void send(OsgiContextImpl context, Preprocessor preprocessor, HostAuthentication authentication,
                             MetricsService metrics, String label, String token, String path, int status) throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(null, context.bundleContext());
        ((MockRequestPathInfo) request.getRequestPathInfo()).setResourcePath(path);
        request.setHeader("Authorization", "Bearer " + token);
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        // The sign-in count is taken before the call, so the printout can tell whether this
        // request caused a new sign-in.
        int signInsBefore = authentication.getSignIns();
        // A one-element array lets the lambda write the flag, because locals that a lambda
        // captures must be effectively final.
        boolean[] cookieBeforeChain = new boolean[1];
        preprocessor.doFilter(request, response, (req, res) -> {
            // Shows whether the preprocessor set the TokenCookie attribute before the chain ran.
            cookieBeforeChain[0] = req.getAttribute("com.day.crx.security.token.TokenCookie") != null;
            // handleSecurity gets the outer request and response, not the chain's req and res. The
            // status is set only when it returns true.
            if (authentication.handleSecurity(request, response)) {
                ((HttpServletResponse) res).setStatus(status);
            }
        });
        System.out.printf("%-22s %-24s -> %d, TokenCookie before chain: %s, signed in: %s%n", label, path,
                response.getStatus(), cookieBeforeChain[0], authentication.getSignIns() > signInsBefore);
        System.out.printf("    request_count=%d as_cache_hit=%d as_cache_miss=%d as_cache_expired=%d token_duration=%d"
                        + " preauth=%d auth=%d processing=%d total=%d%n",
                metrics.counter(METRICS + "request_count").getCount(), metrics.counter(METRICS + "as_cache_hit").getCount(),
                metrics.counter(METRICS + "as_cache_miss").getCount(), metrics.counter(METRICS + "as_cache_expired").getCount(),
                metrics.histogram(METRICS + "token_duration").getCount(), metrics.timer(METRICS + "preauth").getCount(),
                metrics.timer(METRICS + "auth").getCount(), metrics.timer(METRICS + "processing").getCount(),
                metrics.timer(METRICS + "total").getCount());
    }

    /** A bearer JWT whose created_at and expires_in claims are strings, as the cache reads them. */
    static String jwt(long createdAt, long expiresIn) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Both claims are JSON strings in quotes, for example
        // {"created_at":"1000","expires_in":"3600000"}.
        String claims = "{\"created_at\":\"" + createdAt + "\",\"expires_in\":\"" + expiresIn + "\"}";
        // The header and the claims are base64url-encoded without padding. The third segment is
        // the fixed text "signature".
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }
}
