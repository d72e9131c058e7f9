/*
 * Builds a mocked Sling host that the automation tests share. setUp creates two sites, registers
 * the stub services and activates the setup servlet; activateExecutor adds the job executor as a
 * separate step; send drives the servlet with a JSON request; data reads back a site's integration
 * record. Subclasses call setUp first, then optionally activateExecutor, then send or data. The
 * context, jobManager, integrationService, stepLog and servlet fields are the state these calls
 * fill in and share, and closeServer shuts the integration server down after each test.
 */
package com.adobe.aem.dx.setup.automation;

import com.adobe.aem.dx.setup.automation.asyncjob.IntegrationJobExecutor;
import com.adobe.aem.dx.setup.automation.asyncjob.config.AsyncIntegrationConfigProviderService;
import com.adobe.aem.dx.setup.automation.asyncjob.util.IntegrationConfContentUtil;
import com.adobe.aem.dx.setup.automation.ui.servlet.AnalyticsIntegrationSetupServlet;
import com.adobe.aem.stubs.AsyncCommandServlet;
import com.adobe.aem.stubs.HostJobManager;
import com.adobe.aem.stubs.IntegrationServer;
import com.adobe.aem.stubs.InternalRequests;
import com.adobe.aem.stubs.NamedToggles;
import com.adobe.aem.stubs.PathRequestProcessor;
import com.adobe.aem.stubs.ResourcePageManager;
import com.adobe.aem.stubs.SignIn;
import com.adobe.aem.stubs.StepLog;
import com.adobe.granite.auth.oauth.AccessTokenProvider;
import com.adobe.granite.jobs.async.AsyncJobReportingService;
import com.adobe.granite.toggle.api.ToggleCondition;
import com.adobe.granite.toggle.api.ToggleRouter;
import com.day.cq.contentsync.handler.util.RequestResponseFactory;
import com.day.cq.wcm.api.PageManager;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.Servlet;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.commons.metrics.internal.MetricsServiceImpl;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.junit5.SlingContext;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.jupiter.api.AfterEach;
import org.osgi.service.cm.ConfigurationAdmin;

/** The host's part for the tests of this module, joined as the example joins it. */
public abstract class AutomationFixture {
    /**
     * The SlingContextExtension on the subclass sets this per-instance context up and tears it
     * down around each test.
     */
    protected final SlingContext context = new SlingContext();
    protected HostJobManager jobManager;
    protected IntegrationServer integrationService;
    /**
     * Created with the instance rather than in setUp, and registered below as the
     * AsyncJobReportingService, so tests can read the reported entries per job id with getLog.
     */
    protected StepLog stepLog = new StepLog();
    protected Servlet servlet;

    /** Sites with /conf and a page; the integration service answers in progress for the given polls. */
    protected void setUp(int inProgressPolls, Set<String> failing, int retries, boolean configProvider, String... toggles)
            throws Exception {
        // Both mysite and failsite get a /conf root and an en page of type cq:Page under /content,
        // whatever the failing set holds, so each test can post to either one.
        for (String site : new String[] {"mysite", "failsite"}) {
            context.create().resource("/conf/" + site);
            context.create().resource("/content/" + site + "/en", "jcr:primaryType", "cq:Page");
        }
        // inProgressPolls and failing go to the integration server: with setUp(2, ...) the tests
        // expect two retries before success, and a site in failing ends with status failed.
        integrationService = new IntegrationServer(inProgressPolls, failing);
        // The lambda gives the stub job manager a way to point MockSling's adapter manager back at
        // this context's bundle context.
        jobManager = new HostJobManager(context.bundleContext(), retries, 10,
                () -> MockSling.setAdapterManagerBundleContext(context.bundleContext()));
        context.registerService(JobManager.class, jobManager);
        // Shares jobManager with the command servlet so commands sent to AsyncCommandServlet.PATH
        // reach the same jobs.
        context.registerService(Servlet.class, new AsyncCommandServlet(context.bundleContext(), jobManager),
                Map.of("sling.servlet.paths", AsyncCommandServlet.PATH));
        context.registerService(SlingRequestProcessor.class, new PathRequestProcessor(context.bundleContext()));
        context.registerService(RequestResponseFactory.class, new InternalRequests());
        // Only the names passed in toggles go to NamedToggles; the ToggleCondition on the next
        // line has an empty body and is registered under a fixed toggle.name property.
        context.registerService(ToggleRouter.class, new NamedToggles(toggles));
        context.registerService(ToggleCondition.class, new ToggleCondition() {}, Map.of("toggle.name", "FT_SITES-1132"));
        // Without configProvider no config provider exists; with it, dxIntegrationEndpoint points
        // at the local integration server, and it is registered before the servlet so it is
        // present when the servlet's references are injected.
        if (configProvider) {
            context.registerInjectActivateService(AsyncIntegrationConfigProviderService.class,
                    Map.of("dxIntegrationEndpoint", integrationService.getEndpoint()));
        }
        servlet = context.registerInjectActivateService(AnalyticsIntegrationSetupServlet.class);

        // The Sling metrics implementation is activated directly as an instance.
        context.registerInjectActivateService(new MetricsServiceImpl());
        context.registerService(AsyncJobReportingService.class, stepLog);
        context.registerService(AccessTokenProvider.class, new SignIn());
        // The token provider's factory configuration gets a client id and two default claim
        // strings through ConfigurationAdmin, not by configuring SignIn directly.
        context.getService(ConfigurationAdmin.class).getFactoryConfiguration("com.adobe.granite.auth.oauth.accesstoken.provider", "test")
                .update(new Hashtable<>(Map.of("auth.token.provider.client.id", "client", "auth.token.provider.default.claims",
                        new String[] {"\"iss\": \"ORG@AdobeOrg\"", "\"sub\": \"tech@techacct.example\""})));
        // Each adaptation of a ResourceResolver to PageManager builds a new ResourcePageManager
        // over that resolver.
        context.registerAdapter(ResourceResolver.class, PageManager.class, (Function<ResourceResolver, PageManager>) ResourcePageManager::new);
    }

    /**
     * Kept out of setUp so a test can post and get a job without any executor being active, as
     * rerunReplacesTheCloudConfig does.
     */
    protected void activateExecutor() {
        context.registerInjectActivateService(IntegrationJobExecutor.class);
    }

    /**
     * integrationService stays null when a test never reaches the point in setUp that creates it,
     * hence the null check.
     */
    @AfterEach
    void closeServer() {
        if (integrationService != null) {
            integrationService.close();
        }
    }

    /**
     * Calls the setup servlet directly with selector dxsetupautomation and extension json,
     * bypassing servlet resolution; the resolver is refreshed first so the request sees the latest
     * repository state.
     */
    protected MockSlingHttpServletResponse send(String method, String path, Map<String, Object> params) throws Exception {
        context.resourceResolver().refresh();
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        // getResource gives null for a path with no resource; the request then has a null resource
        // but still carries the path in its path info.
        request.setResource(context.resourceResolver().getResource(path));
        request.setMethod(method);
        MockRequestPathInfo pathInfo = (MockRequestPathInfo) request.getRequestPathInfo();
        pathInfo.setResourcePath(path);
        pathInfo.setSelectorString("dxsetupautomation");
        pathInfo.setExtension("json");
        request.setParameterMap(params);
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    /**
     * Refreshes first, then reads the site's integration data resource; tests take jobId,
     * integrationStatus, integrationId and analyticsHomeUrl from it.
     */
    protected ValueMap data(String site) {
        context.resourceResolver().refresh();
        return IntegrationConfContentUtil.fetchIntegrationDataResource(site, context.resourceResolver()).getValueMap();
    }
}
