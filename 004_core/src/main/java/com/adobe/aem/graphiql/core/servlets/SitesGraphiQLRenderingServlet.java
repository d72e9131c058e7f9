/*
 * Renders the GraphiQL explorer page for HTML GET requests by including the explorer resource
 * resolved through the overlay path. service first checks that the explorer exists under /libs and
 * answers 404 for any method otherwise. Only after that check does it hand over to normal method
 * dispatch. doGet also answers 404 when the overlay resource or its dispatcher cannot be obtained.
 */
package com.adobe.aem.graphiql.core.servlets;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.jetbrains.annotations.NotNull;
import org.osgi.service.component.annotations.Component;

@Component(service = {Servlet.class},
        property = {
                "sling.servlet.resourceTypes=cq/graphql/sites/graphiql/components/content",
                "sling.servlet.extensions=html",
                "sling.servlet.methods=GET"
        })
public class SitesGraphiQLRenderingServlet extends SlingAllMethodsServlet {
    private static final String EXPLORER_INCLUDE_PATH = "/mnt/overlay/cq/graphql/sites/graphiql/jcr:content/explorer";
    // Existence of this resource gates every request in service, independent of the overlay path
    // used for rendering.
    private static final String EXPLORER_LIBS_PATH = "/libs/cq/graphql/sites/graphiql/jcr:content/explorer";

    protected void doGet(@NotNull SlingHttpServletRequest request,
                         @NotNull SlingHttpServletResponse response)
            throws ServletException, IOException {
        ResourceResolver resourceResolver = request.getResourceResolver();
        Resource explorerRes = resourceResolver.getResource(EXPLORER_INCLUDE_PATH);
        if (explorerRes != null) {
            // Including renders the explorer into this same response; the return after include
            // keeps sendError from running once output has been produced.
            RequestDispatcher requestDispatcher = request.getRequestDispatcher(explorerRes);
            if (requestDispatcher != null) {
                requestDispatcher.include(request, response);
                return;
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    @Override
    protected void service(@NotNull SlingHttpServletRequest request,
                           @NotNull SlingHttpServletResponse response)
            throws ServletException, IOException {
        // Respond with 404 for every method when the explorer is not present under /libs
        ResourceResolver resolver = request.getResourceResolver();
        // Checked before any method dispatch, so a missing explorer yields 404 even for methods
        // doGet would never see.
        Resource libsExplorer = resolver.getResource(EXPLORER_LIBS_PATH);
        if (libsExplorer == null){
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return ;
        }
        // Dispatches by HTTP method, reaching doGet for GET requests.
        super.service(request, response);
    }
}
