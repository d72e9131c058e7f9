/*
 * Checks the GraphiQL module inside a mocked Sling context: the endpoints data source, the JSON
 * config servlet, the page rendering servlet and the dev-mode health check. endpoints() seeds
 * three folders under /content/cq:graphql; global and mysite have an endpoint child, while drafts
 * has only settings. send gives every request an IncludingDispatcher as its dispatcher factory
 * before calling the servlet directly. config() activates the config servlet, GETs it and parses
 * the body as a JSON object.
 */
package com.adobe.aem.graphiql.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.aem.graphiql.core.datasource.GraphiQLEndpointsDatasource;
import com.adobe.aem.graphiql.core.healthcheck.GraphiqlConfigurationHealthCheck;
import com.adobe.aem.graphiql.core.servlets.GraphiQLConfigServlet;
import com.adobe.aem.graphiql.core.servlets.SitesGraphiQLRenderingServlet;
import com.adobe.aem.stubs.IncludingDispatcher;
import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.ds.EmptyDataSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.servlet.Servlet;

import org.apache.felix.hc.api.HealthCheck;
import org.apache.felix.hc.api.Result;
import org.apache.sling.testing.mock.sling.junit5.SlingContext;
import org.apache.sling.testing.mock.sling.junit5.SlingContextExtension;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.service.cm.ConfigurationAdmin;

@ExtendWith(SlingContextExtension.class)
class GraphiqlTest {
    /**
     * The page test creates this path under /libs and under /mnt/overlay to show which one the
     * renderer needs.
     */
    private static final String EXPLORER = "/cq/graphql/sites/graphiql/jcr:content/explorer";
    private final SlingContext context = new SlingContext();

    private void endpoints() {
        context.create().resource("/content/cq:graphql/global/endpoint", "jcr:title", "Global Endpoint");
        context.create().resource("/content/cq:graphql/drafts/settings");
        // mysite's endpoint has an empty title, so the listings below fall back to the folder name
        // mysite.
        context.create().resource("/content/cq:graphql/mysite/endpoint", "jcr:title", "");
    }

    private MockSlingHttpServletResponse send(Servlet servlet, String method, MockSlingHttpServletRequest request) throws Exception {
        request.setMethod(method);
        request.setRequestDispatcherFactory(new IncludingDispatcher());
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    private MockSlingHttpServletRequest request() {
        return new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
    }

    private JsonObject config() throws Exception {
        Servlet servlet = context.registerInjectActivateService(GraphiQLConfigServlet.class);
        String json = send(servlet, "GET", request()).getOutputAsString();
        return Json.createReader(new StringReader(json)).readObject();
    }

    @Test
    void endpointsDatasource() throws Exception {
        Servlet servlet = context.registerInjectActivateService(GraphiQLEndpointsDatasource.class);
        MockSlingHttpServletRequest request = request();
        // Before endpoints() runs, the data source attribute is the shared EmptyDataSource
        // instance.
        send(servlet, "GET", request);
        assertSame(EmptyDataSource.instance(), request.getAttribute(DataSource.class.getName()));

        endpoints();
        // The same request is sent again after seeding, so its attribute is replaced.
        send(servlet, "GET", request);
        List<String> options = new ArrayList<>();
        ((DataSource) request.getAttribute(DataSource.class.getName())).iterator().forEachRemaining(option ->
                options.add(option.getValueMap().get("value") + "=" + option.getValueMap().get("text")));
        // drafts has no endpoint and is left out; each option value is the endpoint path plus
        // .json, and its text is the title or, when that is blank, the folder name.
        assertEquals(List.of("/content/cq:graphql/global/endpoint.json=Global Endpoint",
                "/content/cq:graphql/mysite/endpoint.json=mysite"), options);
    }

    @Test
    void configJson() throws Exception {
        endpoints();
        JsonObject json = config();
        assertEquals("cq/graphql/sites/graphiql/components/content/explorer", json.getString("resourceType"));
        assertEquals("/content/cq:graphql/global/endpoint.json", json.getJsonObject("config").getString("url"));
        // endpoints maps folder name to title, with mysite's blank title replaced by its name.
        assertEquals(Json.createObjectBuilder().add("global", "Global Endpoint").add("mysite", "mysite").build(),
                json.getJsonObject("config").getJsonObject("endpoints"));
    }

    @Test
    void configJsonWithoutEndpointHasNoUrl() throws Exception {
        // Only a folder without an endpoint exists, so config has no url key and an empty
        // endpoints object.
        context.create().resource("/content/cq:graphql/drafts/settings");
        JsonObject config = config().getJsonObject("config");
        assertFalse(config.containsKey("url"));
        assertTrue(config.getJsonObject("endpoints").isEmpty());
    }

    @Test
    void graphiqlPageIncludesTheExplorer() throws Exception {
        Servlet servlet = context.registerInjectActivateService(SitesGraphiQLRenderingServlet.class);
        // With no explorer resource at all, every method gets 404.
        for (String method : new String[] {"GET", "POST", "PUT", "DELETE"}) {
            assertEquals(404, send(servlet, method, request()).getStatus(), method);
        }
        // A resource under /libs alone still gives 404; only the /mnt/overlay resource with a
        // resource type turns the page into a 200 whose output carries that overlay path as
        // data-path.
        context.create().resource("/libs" + EXPLORER);
        assertEquals(404, send(servlet, "GET", request()).getStatus());
        context.create().resource("/mnt/overlay" + EXPLORER, "sling:resourceType", "graphiql/explorer");
        MockSlingHttpServletResponse page = send(servlet, "GET", request());
        assertEquals(200, page.getStatus());
        assertTrue(page.getOutputAsString().contains("data-path=\"/mnt/overlay" + EXPLORER + "\""), page.getOutputAsString());
    }

    @Test
    void healthCheckWarnsWhenDevModeIsEnabled() throws Exception {
        HealthCheck healthCheck = context.registerInjectActivateService(GraphiqlConfigurationHealthCheck.class);
        // With no configuration at all the check is OK.
        assertEquals(Result.Status.OK, healthCheck.execute().getStatus());
        // Boolean true and the string true both warn, while false and any other string are OK.
        // Each entry updates the same configuration, and Map.of fixes no iteration order, so each
        // case must hold whatever case ran before it.
        for (Map.Entry<Object, Result.Status> setting : Map.<Object, Result.Status>of(true, Result.Status.WARN,
                "true", Result.Status.WARN, false, Result.Status.OK, "other", Result.Status.OK).entrySet()) {
            context.getService(ConfigurationAdmin.class).getConfiguration("com.adobe.aem.graphiql.core.filters.SitesGraphiqlDevModeFilter")
                    .update(new Hashtable<>(Map.of("sitesgraphiqldevmode.enabled", setting.getKey())));
            assertEquals(setting.getValue(), healthCheck.execute().getStatus(), String.valueOf(setting.getKey()));
        }
    }
}
