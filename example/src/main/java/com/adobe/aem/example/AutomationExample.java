/*
 * Runs the analytics integration setup in a Sling mock context. It creates conf and content trees
 * for three sites and a forms page whose configRef is /conf/formsite, registers the host services,
 * and activates the config provider and the servlet. With no executor yet, it posts and reads,
 * then activates a second servlet under a ranked toggle router to post for the forms page. It then
 * registers metrics, a step log, an access-token configuration and a PageManager adapter, and
 * activates IntegrationJobExecutor. For mysite and failsite it posts, waits for the job and prints
 * the stored data, the cloud configs and the step log.
 */
package com.adobe.aem.example;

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

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.servlet.Servlet;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.metrics.internal.MetricsServiceImpl;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * 003_automation: the host activates the config provider, AnalyticsIntegrationSetupServlet and the
 * integration job executor, sends page requests with selector dxsetupautomation and extension json
 * to the servlet, and runs the queued jobs through its JobManager.
 */
public class AutomationExample extends SlingContextImpl {

    public static void main(String[] args) throws Exception {
        AutomationExample context = new AutomationExample();
        context.setUp();
        for (String site : new String[] {"mysite", "othersite", "failsite"}) {
            context.create().resource("/conf/" + site);
            context.create().resource("/content/" + site + "/en", "jcr:primaryType", "cq:Page");
        }
        context.create().resource("/conf/formsite");
        context.create().resource("/content/forms/af/contact-form", "jcr:primaryType", "cq:Page");
        context.create().resource("/content/forms/af/contact-form/jcr:content", "sling:configRef", "/conf/formsite");

        // Its endpoint is passed to the config provider below, so the integration calls go to this
        // local server. It is closed near the end of main.
        IntegrationServer integrationService = new IntegrationServer(2, Set.of("failsite"));
        // MockSling keeps the adapter manager's bundle context for each thread. This hook sets it
        // on whatever thread HostJobManager runs it on.
        HostJobManager jobManager = new HostJobManager(context.bundleContext(), 3, 200,
                () -> MockSling.setAdapterManagerBundleContext(context.bundleContext()));
        context.registerService(JobManager.class, jobManager);
        // sling.servlet.paths binds a Sling servlet to a fixed path, here
        // AsyncCommandServlet.PATH.
        context.registerService(Servlet.class, new AsyncCommandServlet(context.bundleContext(), jobManager),
                Map.of("sling.servlet.paths", AsyncCommandServlet.PATH));
        context.registerService(SlingRequestProcessor.class, new PathRequestProcessor(context.bundleContext()));
        context.registerService(RequestResponseFactory.class, new InternalRequests());
        // The same toggle name is offered through a ToggleRouter and as a ToggleCondition service
        // with toggle.name.
        context.registerService(ToggleRouter.class, new NamedToggles("FT_SITES-1132"));
        context.registerService(ToggleCondition.class, new ToggleCondition() {}, Map.of("toggle.name", "FT_SITES-1132"));
        context.registerInjectActivateService(AsyncIntegrationConfigProviderService.class,
                Map.of("dxIntegrationEndpoint", integrationService.getEndpoint()));
        Servlet servlet = context.registerInjectActivateService(AnalyticsIntegrationSetupServlet.class);

        System.out.println("== Start an integration (no executor yet: the job stays queued)");
        send(context, servlet, "POST", "/content/mysite/en", Map.of("rsid", "mysite"));
        // data() reads the integration data stored for the site. Its jobId is the key that
        // awaitFinished waits on.
        String jobId = (String) data(context, "mysite").get("jobId");
        System.out.println("  integration data: " + data(context, "mysite"));
        // Waits at most 500 ms for the job.
        System.out.println("  job finished: " + jobManager.awaitFinished(jobId, 500));
        send(context, servlet, "GET", "/content/mysite/en", Map.of());
        // A POST on the /conf path and a GET for a site with no integration show how the servlet
        // answers outside the page case.
        send(context, servlet, "POST", "/conf/mysite", Map.of("rsid", "mysite"));
        send(context, servlet, "GET", "/content/othersite/en", Map.of());

        // service.ranking 100 puts this router above the first one, which has the default ranking
        // 0. A reference that binds the highest-ranked ToggleRouter therefore gets this one, with
        // both toggle names.
        context.registerService(ToggleRouter.class, new NamedToggles("FT_SITES-1132", "FT_CQ-4350574"), Map.of("service.ranking", 100));
        Servlet formsServlet = context.registerInjectActivateService(AnalyticsIntegrationSetupServlet.class);
        send(context, formsServlet, "POST", "/content/forms/af/contact-form", Map.of("rsid", "forms"));
        // The forms page's sling:configRef points at /conf/formsite, so its data is read under
        // formsite and not under the rsid value "forms".
        jobId = (String) data(context, "formsite").get("jobId");
        System.out.println("  integration data: " + data(context, "formsite"));
        System.out.println("  job finished: " + jobManager.awaitFinished(jobId, 500));

        System.out.println("== The integration job");
        context.registerInjectActivateService(new MetricsServiceImpl());
        StepLog stepLog = new StepLog();
        context.registerService(AsyncJobReportingService.class, stepLog);
        context.registerService(AccessTokenProvider.class, new SignIn());
        // A factory configuration named "launch" for the access-token provider PID, with a client
        // id and default claims. update() stores it in ConfigurationAdmin.
        Hashtable<String, Object> accessToken = new Hashtable<>(Map.of("auth.token.provider.client.id", "example-client-id",
                "auth.token.provider.default.claims", new String[] {"\"iss\": \"EXAMPLE@AdobeOrg\"", "\"sub\": \"tech-account@techacct.example\""}));
        context.getService(ConfigurationAdmin.class).getFactoryConfiguration("com.adobe.granite.auth.oauth.accesstoken.provider", "launch").update(accessToken);
        // The cast selects the Function overload of registerAdapter, so each ResourceResolver
        // adapts to a new ResourcePageManager built from it.
        context.registerAdapter(ResourceResolver.class, PageManager.class, (Function<ResourceResolver, PageManager>) ResourcePageManager::new);
        context.registerInjectActivateService(IntegrationJobExecutor.class);

        for (String site : new String[] {"mysite", "failsite"}) {
            send(context, servlet, "POST", "/content/" + site + "/en", Map.of("rsid", site));
            jobId = (String) data(context, site).get("jobId");
            // Allows up to 20,000 ms, because this time the executor runs the job against the
            // local server.
            System.out.println("  job finished: " + jobManager.awaitFinished(jobId, 20_000));
            send(context, servlet, "GET", "/content/" + site + "/en", Map.of());
            // The cloud configs are looked for under the site's /conf tree. show prints "none"
            // when one is absent.
            String cloudConfigs = "/conf/" + site + "/settings/cloudconfigs/";
            show(context.resourceResolver().getResource(cloudConfigs + "dtm-reactor"), cloudConfigs + "dtm-reactor");
            show(context.resourceResolver().getResource(cloudConfigs + "analyticsconnector"), cloudConfigs + "analyticsconnector");
            System.out.println("  step log: " + stepLog.getLog(jobId));
        }
        // Closes the local server before the context is torn down.
        integrationService.close();
        context.tearDown();
    }

    /**
     * Refreshes the resolver so the request sees content changed since it was last read. The
     * request is then given the resource, path, selector dxsetupautomation and extension json, and
     * the method, URL, parameters, status and body are printed.
     */
    static void send(SlingContextImpl context, Servlet servlet, String method, String path, Map<String, Object> params) throws Exception {
        context.resourceResolver().refresh();
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        // getResource returns null for a missing path, and the request then has no resource.
        request.setResource(context.resourceResolver().getResource(path));
        request.setMethod(method);
        MockRequestPathInfo pathInfo = (MockRequestPathInfo) request.getRequestPathInfo();
        pathInfo.setResourcePath(path);
        pathInfo.setSelectorString("dxsetupautomation");
        pathInfo.setExtension("json");
        request.setParameterMap(params);
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        servlet.service(request, response);
        System.out.printf("%s %s.dxsetupautomation.json %s -> %d %s%n", method, path, params, response.getStatus(), response.getOutputAsString());
    }

    static Map<String, Object> data(SlingContextImpl context, String site) {
        // Refreshes first, so data stored since the last read is included.
        context.resourceResolver().refresh();
        return properties(IntegrationConfContentUtil.fetchIntegrationDataResource(site, context.resourceResolver()));
    }

    static Map<String, Object> properties(Resource resource) {
        // TreeMap orders properties by name. Calendar values become Instant and arrays are joined
        // with commas, so {"a","b"} becomes "a,b". Every array value must be a String[] for the
        // cast.
        Map<String, Object> properties = new TreeMap<>(resource.getValueMap());
        properties.replaceAll((name, value) -> value instanceof Calendar ? ((Calendar) value).toInstant()
                : value instanceof Object[] ? String.join(",", (String[]) value) : value);
        return properties;
    }

    /**
     * Prints the resource, then recurses into each child depth-first. A null resource prints
     * "none" under the given path.
     */
    static void show(Resource resource, String path) {
        if (resource == null) {
            System.out.println("  " + path + ": none");
            return;
        }
        System.out.println("  " + resource.getPath() + " " + properties(resource));
        resource.getChildren().forEach(child -> show(child, child.getPath()));
    }
}
