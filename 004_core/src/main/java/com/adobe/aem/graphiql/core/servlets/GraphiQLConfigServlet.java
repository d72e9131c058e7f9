/*
 * Serves JSON configuration for the GraphiQL explorer: a fixed resource path and type plus a
 * "config" object. getConfigJson combines a default "url" from getUrl with an "endpoints" object
 * from getEndpoints. Both methods walk the children of the same endpoints root independently.
 * Failures anywhere in building the reply become a 500 response.
 */
package com.adobe.aem.graphiql.core.servlets;

import java.io.IOException;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.apache.sling.models.annotations.injectorspecific.ValueMapValue;
import org.jetbrains.annotations.NotNull;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {Servlet.class},
        property = {
                "sling.servlet.resourceTypes=cq/graphql/sites/graphiql/components/explorer/config",
                "sling.servlet.extensions=json",
                "sling.servlet.methods=GET"
        })
public class GraphiQLConfigServlet extends SlingSafeMethodsServlet {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    public static final String ENDPOINTS_PATH = "/content/cq:graphql";
    private static final String CONTENT_TYPE_APPLICATION_JSON_AND_UTF8 = "application/json;charset=UTF-8";

    // Returned by getUrl only when no child of the endpoints root has an "endpoint" child.
    @ValueMapValue(name = "url")
    private String url;

    // Returns the JSON path of the first child, in child order, that has an "endpoint" child, e.g.
    // "/content/cq:graphql/site/endpoint.json"; later endpoints are ignored.
    public String getUrl(ResourceResolver resourceResolver) {
        Resource resource = resourceResolver.getResource(ENDPOINTS_PATH);
        if (resource != null) {
            Iterable<Resource> childrenResources = resource.getChildren();
            for (Resource childResource : childrenResources) {
                Resource endpointChild = childResource.getChild("endpoint");
                if (endpointChild != null) {
                    return endpointChild.getPath() + ".json";
                }
            }
        }
        return url;
    }

    public JsonObject getConfigJson(ResourceResolver resourceResolver) {
        JsonObjectBuilder config = Json.createObjectBuilder();
        // The "url" key is omitted when null, because JsonObjectBuilder.add rejects a null value.
        Optional.ofNullable(getUrl(resourceResolver)).ifPresent(v -> config.add("url", v));
        config.add("endpoints", getEndpoints(resourceResolver));
        return config.build();
    }

    // Keys are configuration child names, not paths as in the data source servlet; the title falls
    // back to the child name when jcr:title is missing or empty. A missing root gives an empty
    // object.
    public JsonObject getEndpoints(ResourceResolver resourceResolver) {
        JsonObjectBuilder endpointsJson = Json.createObjectBuilder();
        Resource resource = resourceResolver.getResource(ENDPOINTS_PATH);
        if (resource != null) {
            Iterable<Resource> childrenResources = resource.getChildren();
            for (Resource childResource : childrenResources) {
                String confName = childResource.getName();
                Resource endpointChild = childResource.getChild("endpoint");
                if (endpointChild != null) {
                    ValueMap endpointProperties = endpointChild.getValueMap();
                    String title = endpointProperties.get("jcr:title", String.class);
                    if (StringUtils.isEmpty(title)) {
                        title = confName;
                    }
                    endpointsJson.add(confName, title);
                }
            }
        }
        return endpointsJson.build();
    }

    @Override
    protected void doGet(@NotNull SlingHttpServletRequest request, @NotNull SlingHttpServletResponse response)
            throws IOException {
        // Any exception while building or writing the JSON is logged and reported as a 500
        // carrying its message.
        try {
            JsonObjectBuilder results = Json.createObjectBuilder();
            results.add("resourcePath", "/mnt/overlay/cq/graphql/sites/graphiql/jcr:content/explorer/content/items/graphiql");
            results.add("resourceType", "cq/graphql/sites/graphiql/components/content/explorer");
            results.add("config", getConfigJson(request.getResourceResolver()));
            // Status and content type are set before the writer is used, so they take effect on
            // the response.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(CONTENT_TYPE_APPLICATION_JSON_AND_UTF8);
            response.getWriter().print(results.build().toString());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }
}
