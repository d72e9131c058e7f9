/*
 * Stand-in for the host's SlingRequestProcessor: hands a request to the Servlet service registered
 * for its path (sling.servlet.paths), else answers 404.
 */
package com.adobe.aem.stubs;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.engine.SlingRequestProcessor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class PathRequestProcessor implements SlingRequestProcessor {
    private final BundleContext bundleContext;

    public PathRequestProcessor(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, ResourceResolver resolver)
            throws ServletException, IOException {
        try {
            // Only a servlet registered for exactly this URI matches; Sling also resolves the
            // resource, runs filters and selects servlets by resource type.
            for (ServiceReference<Servlet> reference : bundleContext.getServiceReferences(Servlet.class,
                    "(sling.servlet.paths=" + request.getRequestURI() + ")")) {
                bundleContext.getService(reference).service(request, response);
                return;
            }
        } catch (InvalidSyntaxException e) {
            throw new ServletException(e);
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}
