/*
 * Keeps an in-memory map from IMS request token to AuthInfo, so later requests with the same token
 * can reuse stored auth state. getAuthInfoFromRequest is called before a request is processed, and
 * on a valid hit it writes the cached token cookie and IMS tokens into the request attributes.
 * cacheAuth is called afterwards to store what authentication produced. Lookup outcomes are
 * reported to the shared ApiRequestMetrics, and close releases the cache manager.
 */
package com.adobe.aem.assets.authcache.internal;

import com.adobe.aem.assets.authcache.internal.metrics.ApiRequestMetrics;
import com.adobe.granite.auth.ims.request.ImsRequestTokenProvider;

import java.time.Duration;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Slf4j
public class AuthenticationCache {
    private final ApiRequestMetrics metrics;
    private final ImsRequestTokenProvider tokenProvider;
    private final CacheManager cacheManager;
    private final Cache<String, AuthInfo> authCache;

    public AuthenticationCache(ImsRequestTokenProvider tokenProvider, ApiRequestMetrics metrics) {
        this.metrics = metrics;
        this.tokenProvider = tokenProvider;

        this.cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .build();
        cacheManager.init();

        // The cache holds at most 10000 entries on heap and drops each entry 30 minutes after
        // insertion, even if the token's own expiration is later. The expiration check in
        // getAuthInfoFromRequest can drop an entry sooner.
        this.authCache = cacheManager.createCache("assets-apis-auth-cache",
                CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class,
                                AuthInfo.class, ResourcePoolsBuilder.heap(10000))
                        .withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofMinutes(30))));
    }

    @Nullable
    public AuthInfo getAuthInfoFromRequest(@NotNull HttpServletRequest request) {

        // The key is the token returned by the provider, not the raw Authorization header, so
        // storing and looking up must both use this same provider call.
        String bearerToken = tokenProvider.getRequestToken(request).orElse(null);
        if (bearerToken == null) {
            log.debug("Request token not found, using default auth");
            metrics.trackCacheMiss();
            return null;
        }

        AuthInfo authInfo = authCache.get(bearerToken);
        if (authInfo != null) {
            // Expiration is in epoch milliseconds and has already been shortened by a tenth of the
            // token lifetime. An entry whose expiration equals the current time counts as expired.
            if (authInfo.getExpiration() > System.currentTimeMillis()) {
                // Cached auth info is still valid, apply it to the request
                log.debug("Using cached auth info, expiration: {}", authInfo.getExpiration());
                metrics.trackCacheHit();
                authInfo.updateRequest(request);
            } else {
                // Cached auth info is expired, remove from cache
                log.debug("Removing expired auth info from cache");
                metrics.trackCacheExpired();
                // Because expired entries are removed on read, that token is cached again only
                // after a later successful request.
                authCache.remove(bearerToken);
                authInfo = null;
            }
        } else {
            metrics.trackCacheMiss();
            log.debug("No AuthInfo found for request");
        }

        return authInfo;
    }

    /** Releases the cache and its entries. */
    public void close() {
        cacheManager.close();
    }

    public void cacheAuth(HttpServletRequest request) {
        String bearerToken = tokenProvider.getRequestToken(request).orElse(null);
        if (bearerToken == null) {
            log.debug("Request token not found, no auth to cache");
            metrics.trackCacheMiss();
            return;
        }

        AuthInfo authInfo = AuthInfo.fromRequest(request);
        if (authInfo.isPresent()) {
            log.debug("Adding auth info to cache until: {}", authInfo.getExpiration());
            // Reports the remaining lifetime in milliseconds; for example, an expiration one
            // minute ahead gives about 60000.
            metrics.updateTokenDuration(authInfo.getExpiration()-System.currentTimeMillis());
            // put replaces any entry already stored under the same token.
            authCache.put(bearerToken, authInfo);
        } else {
            log.debug("Unable to retrieve auth info from request");
        }
    }
}
