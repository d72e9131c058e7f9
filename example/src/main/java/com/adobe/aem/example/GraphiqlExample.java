/*
 * Activates the GraphiQL datasource, config servlet, rendering servlet and health check over
 * endpoint resources and explorer nodes under /libs and /mnt/overlay. It prints the datasource
 * options, the config JSON, the rendered page, and health check results with no configuration and
 * with the dev-mode filter enabled, then disabled. It then deletes the endpoints and the /libs
 * explorer, commits, and repeats the datasource and config calls. The rendering servlet is called
 * with GET, POST and PUT to show its status codes without them. The class extends SlingContextImpl
 * so that main can call setUp and tearDown.
 */
package com.adobe.aem.example;

import com.adobe.aem.graphiql.core.datasource.GraphiQLEndpointsDatasource;
import com.adobe.aem.graphiql.core.healthcheck.GraphiqlConfigurationHealthCheck;
import com.adobe.aem.graphiql.core.servlets.GraphiQLConfigServlet;
import com.adobe.aem.graphiql.core.servlets.SitesGraphiQLRenderingServlet;
import com.adobe.aem.stubs.IncludingDispatcher;
import com.adobe.granite.ui.components.ds.DataSource;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.felix.hc.api.HealthCheck;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * 004_core: the host activates the GraphiQL datasource, config servlet, rendering servlet and
 * health check, sends requests to the servlets and runs the health check.
 */
public class GraphiqlExample extends SlingContextImpl {
    /**
     * Explorer path, created under both /libs and /mnt/overlay. Later only the /libs copy is
     * deleted.
     */
    private static final String EXPLORER = "/cq/graphql/sites/graphiql/jcr:content/explorer";

    public static void main(String[] args) throws Exception {
        GraphiqlExample context = new GraphiqlExample();
        context.setUp();
        // Only the global endpoint has a jcr:title. mysite's endpoint has none, and drafts holds
        // settings instead of an endpoint.
        context.create().resource("/content/cq:graphql/global/endpoint", "jcr:title", "Global Endpoint");
        context.create().resource("/content/cq:graphql/mysite/endpoint");
        context.create().resource("/content/cq:graphql/drafts/settings");
        context.create().resource("/libs" + EXPLORER, "sling:resourceType", "cq/graphql/sites/graphiql/components/content/explorer");
        context.create().resource("/mnt/overlay" + EXPLORER, "sling:resourceType", "cq/graphql/sites/graphiql/components/content/explorer");

        Servlet datasource = context.registerInjectActivateService(GraphiQLEndpointsDatasource.class);
        Servlet config = context.registerInjectActivateService(GraphiQLConfigServlet.class);
        Servlet rendering = context.registerInjectActivateService(SitesGraphiQLRenderingServlet.class);
        // registerInjectActivateService returns the activated instance, which is used here
        // directly as the HealthCheck.
        HealthCheck healthCheck = context.registerInjectActivateService(GraphiqlConfigurationHealthCheck.class);

        printDatasource(context, datasource);
        System.out.println("config JSON: " + send(context, config, "GET").getOutputAsString());
        MockSlingHttpServletResponse page = send(context, rendering, "GET");
        System.out.println("GraphiQL page: " + page.getStatus() + " " + page.getOutputAsString());

        System.out.println("health check, no configuration: " + healthCheck.execute());
        for (boolean enabled : new boolean[] {true, false}) {
            // Updates the filter's configuration by PID through ConfigurationAdmin and runs the
            // health check again after each value.
            context.getService(ConfigurationAdmin.class).getConfiguration("com.adobe.aem.graphiql.core.filters.SitesGraphiqlDevModeFilter")
                    .update(new Hashtable<>(Map.of("sitesgraphiqldevmode.enabled", enabled)));
            System.out.println("health check, dev mode filter enabled=" + enabled + ": " + healthCheck.execute());
        }

        context.resourceResolver().delete(context.resourceResolver().getResource("/content/cq:graphql"));
        context.resourceResolver().delete(context.resourceResolver().getResource("/libs" + EXPLORER));
        // The deletions take effect only after commit.
        context.resourceResolver().commit();
        printDatasource(context, datasource);
        System.out.println("config JSON: " + send(context, config, "GET").getOutputAsString());
        System.out.println("GraphiQL page without the /libs explorer: GET " + send(context, rendering, "GET").getStatus()
                + ", POST " + send(context, rendering, "POST").getStatus() + ", PUT " + send(context, rendering, "PUT").getStatus());
        context.tearDown();
    }

    static MockSlingHttpServletResponse send(SlingContextImpl context, Servlet servlet, String method) throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        request.setMethod(method);
        // The request's dispatcher factory is IncludingDispatcher, so any dispatcher the servlet
        // gets from the request comes from it.
        request.setRequestDispatcherFactory(new IncludingDispatcher());
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    static void printDatasource(SlingContextImpl context, Servlet datasource) throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        // The response is discarded. The servlet leaves its options in a DataSource request
        // attribute named after the class, which is read back below and printed as value and text
        // pairs.
        datasource.service(request, new MockSlingHttpServletResponse());
        DataSource options = (DataSource) request.getAttribute(DataSource.class.getName());
        System.out.println("datasource options:");
        options.iterator().forEachRemaining((Resource option) -> System.out.println("  value="
                + option.getValueMap().get("value") + " text=" + option.getValueMap().get("text")));
    }
}
