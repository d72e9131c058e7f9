/*
 * Supplies a Granite UI data source that lists GraphQL endpoint configurations, so a select field
 * can show one option per endpoint. On GET it looks up the fixed endpoints root and builds an
 * ordered path-to-title map from its children. Each map key is then wrapped lazily as a value map
 * resource with "value" and "text" properties. The result is stored as a request attribute keyed
 * by the DataSource class name, where the including component reads it; no response body is
 * written.
 */
package com.adobe.aem.graphiql.core.datasource;

import com.adobe.granite.ui.components.ds.DataSource;
import com.adobe.granite.ui.components.ds.EmptyDataSource;
import com.adobe.granite.ui.components.ds.SimpleDataSource;
import com.adobe.granite.ui.components.ds.ValueMapResource;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Servlet;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.iterators.TransformIterator;
import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceMetadata;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.jetbrains.annotations.NotNull;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = Servlet.class,
        property = {
                "sling.servlet.methods=GET",
                "sling.servlet.resourceTypes=cq/graphql/sites/graphiql/components/datasource/endpoints"
        })
public class GraphiQLEndpointsDatasource extends SlingSafeMethodsServlet {
    private static final Logger LOG = LoggerFactory.getLogger(GraphiQLEndpointsDatasource.class);
    // Root whose children may each hold an "endpoint" child; GraphiQLConfigServlet walks the same
    // path.
    private static final String ENDPOINTS_PATH = "/content/cq:graphql";


    @Override
    public void doGet(@NotNull SlingHttpServletRequest request,
                      @NotNull SlingHttpServletResponse response) {
        // Starts as the empty data source, so the missing-root branch still publishes an empty
        // list instead of leaving the attribute unset.
        DataSource ds = EmptyDataSource.instance();

        final ResourceResolver resourceResolver = request.getResourceResolver();
        // Null when the node is absent or not visible to the request's resolver; both cases take
        // the empty branch below.
        final Resource datastoreResource = resourceResolver.getResource(ENDPOINTS_PATH);
        if (datastoreResource == null) {
            LOG.error("Could not properly retrieve datasource configuration. Returning empty datasource.");
            request.setAttribute(DataSource.class.getName(), ds);
            return;
        }

        // The map is captured by the anonymous transformer, so its titles are looked up while the
        // data source is iterated, not here.
        final Map<String, String> endpoints = getEndpointsMap(datastoreResource);
        SimpleDataSource source =
                new SimpleDataSource(
                        new TransformIterator(
                                endpoints.keySet().iterator(),
                                new Transformer() {
                                    // Each key is an endpoint JSON path, e.g.
                                    // "/content/cq:graphql/site/endpoint.json", which becomes the
                                    // option value, while its mapped title becomes the displayed
                                    // text.
                                    public Object transform(Object input) {
                                        try {
                                            String endpoint = (String) input;
                                            ValueMap vm = new ValueMapDecorator(new HashMap<>());
                                            vm.put("value", endpoint);
                                            vm.put("text", endpoints.get(endpoint));
                                            return new ValueMapResource(
                                                    resourceResolver,
                                                    new ResourceMetadata(),
                                                    "nt:unstructured",
                                                    vm);
                                        } catch (Exception e) {
                                            // Transformer.transform cannot throw checked
                                            // exceptions, so any failure is rethrown unchecked to
                                            // whoever iterates the data source.
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }));
        request.setAttribute(DataSource.class.getName(), source);
    }

    // Maps each child's endpoint JSON path to a title, keeping child order through the
    // LinkedHashMap. Children without an "endpoint" child are skipped. A null resource yields a
    // single placeholder entry whose text is "Endpoint config missing"; doGet never reaches that
    // case because it returns early on null.
    public Map<String, String> getEndpointsMap(Resource resource) {
        Map<String, String> config = new LinkedHashMap<>();
        if (resource != null) {
            Iterable<Resource> childrenResources = resource.getChildren();
            for (Resource childResource : childrenResources) {
                String confName = childResource.getName();
                Resource endpointChild = childResource.getChild("endpoint");
                if (endpointChild != null) {
                    ValueMap endpointProperties = endpointChild.getValueMap();
                    String title = endpointProperties.get("jcr:title", String.class);
                    String path = endpointChild.getPath() + ".json";
                    // A missing or empty jcr:title falls back to the child name, e.g. an untitled
                    // endpoint under child "site" maps to "site".
                    if (StringUtils.isEmpty(title)) {
                        title = confName;
                    }
                    config.put(path, title);
                }
            }
        } else {
            config.put("", "Endpoint config missing");
        }
        return config;
    }
}
