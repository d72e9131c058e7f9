/*
 * Stand-in for the host's request dispatcher: an include renders the included resource into the
 * response as an element naming its path and resource type, with its properties as attributes.
 */
package com.adobe.aem.stubs;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.sling.api.request.RequestDispatcherOptions;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.servlethelpers.MockRequestDispatcherFactory;

public class IncludingDispatcher implements MockRequestDispatcherFactory {
    @Override
    public RequestDispatcher getRequestDispatcher(Resource resource, RequestDispatcherOptions options) {
        return new RequestDispatcher() {
            @Override
            public void include(ServletRequest request, ServletResponse response) throws IOException {
                StringBuilder element = new StringBuilder("<div data-path=\"" + resource.getPath()
                        + "\" data-resource-type=\"" + resource.getResourceType() + "\"");
                for (Map.Entry<String, Object> property : new TreeMap<>(resource.getValueMap()).entrySet()) {
                    element.append(' ').append(property.getKey().replace(':', '-')).append("=\"").append(property.getValue()).append('"');
                }
                response.getWriter().write(element.append("></div>").toString());
            }

            // This throws, unlike a servlet container's dispatcher, which forwards the request to
            // the target. The path-based getRequestDispatcher below also throws instead of
            // resolving the path.
            @Override
            public void forward(ServletRequest request, ServletResponse response) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path, RequestDispatcherOptions options) {
        throw new UnsupportedOperationException();
    }
}
