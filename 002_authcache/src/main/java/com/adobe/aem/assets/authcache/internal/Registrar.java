/*
 * Wires the auth cache together when the OSGi component activates. It builds one ApiRequestMetrics
 * and hands it to a new AuthenticationCache and ApiRequestPreprocessor. It then registers the
 * preprocessor, and the metrics object as an AuthenticationSupportMetricsTracker, through the
 * bundle context. One metrics instance therefore receives request timings, cache outcomes and
 * tracker callbacks. Deactivation undoes both registrations and closes the cache.
 */
package com.adobe.aem.assets.authcache.internal;

import com.adobe.aem.assets.authcache.internal.metrics.ApiRequestMetrics;
import com.adobe.aem.assets.authcache.metrics.AuthenticationSupportMetricsTracker;
import com.adobe.granite.auth.ims.request.ImsRequestTokenProvider;
import com.adobe.granite.toggle.api.ToggleCondition;

import java.util.Dictionary;
import java.util.Hashtable;

import lombok.extern.slf4j.Slf4j;

import org.apache.sling.auth.core.AuthenticationSupport;
import org.apache.sling.commons.metrics.MetricsService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.http.whiteboard.Preprocessor;

/**
 * Immediate component that builds the metrics, cache and preprocessor and registers them as OSGi
 * services when activated, and unregisters them and closes the cache when deactivated.
 */
@Slf4j
@Component(immediate = true)
public class Registrar {

    private final AuthenticationCache authenticationCache;
    private final ServiceRegistration<Preprocessor> preprocessorRegistration;
    private final ServiceRegistration<AuthenticationSupportMetricsTracker> metricsTrackerRegistration;

    @Activate
    public Registrar(ComponentContext componentContext,
                     @Reference MetricsService metricService,
                     @Reference AuthenticationSupport authenticationSupport,
                     @Reference ImsRequestTokenProvider tokenProvider,
                     @Reference(target = "(toggle.name=FT_ASSETS-1140)") ToggleCondition toggle) {

        log.info("Starting registration");

        ApiRequestMetrics apiRequestMetrics = new ApiRequestMetrics(metricService);
        BundleContext bundleContext = componentContext.getBundleContext();

        ApiRequestPreprocessor apiRequestPreprocessor = new ApiRequestPreprocessor(
                apiRequestMetrics,
                authenticationCache = new AuthenticationCache(tokenProvider, apiRequestMetrics)
        );

        Dictionary<String, Object> preprocessorProperties = new Hashtable<>();
        // The service ranking sets this preprocessor's position relative to other whiteboard
        // preprocessors.
        preprocessorProperties.put( Constants.SERVICE_RANKING, 100);

        preprocessorRegistration = bundleContext.registerService(Preprocessor.class, apiRequestPreprocessor, preprocessorProperties);

        log.info("Registered ApiRequestPreprocessor");

        metricsTrackerRegistration = bundleContext.registerService(AuthenticationSupportMetricsTracker.class, apiRequestMetrics,
                new Hashtable<>());

        log.info("Registered AuthenticationSupportMetricsTracker");
    }

    @Deactivate
    public void deactivate() {
        // Unregistering the preprocessor before closing the cache keeps new requests from reaching
        // a closed cache.
        preprocessorRegistration.unregister();
        metricsTrackerRegistration.unregister();
        authenticationCache.close();
    }
}
