/*
 * Maps each url parameter of a POST request to its external link for the publish domain and
 * returns the pairs as a JSON object keyed by the given value. The Externalizer does the mapping
 * against the request's resource resolver. A missing or empty parameter list raises an
 * AjoException, which, like any other failure, is rethrown as a ServletException. The servlet
 * activates only while the named toggle's ToggleCondition service is bound.
 */
package com.adobe.aem.integrations.ajo.servlets;

import com.adobe.aem.integrations.ajo.AjoException;
import com.adobe.granite.toggle.api.ToggleCondition;
import com.day.cq.commons.Externalizer;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONObject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet used to resolve URLs.
 *
 * Resolves each given URL to its external link on the publish instance.
 */
@Component(service = Servlet.class, property = {
        "sling.servlet.methods=POST",
        "sling.servlet.paths=/bin/ajo/resolveUrls"
}, reference = {
        @Reference(service = ToggleCondition.class, name = "toggleCondition", target = "(toggle.name=ft-sites-7041)", policy = ReferencePolicy.STATIC, cardinality = ReferenceCardinality.MANDATORY)
}, immediate = true)
public class UrlResolverServlet extends SlingAllMethodsServlet {
    private static final Logger log = LoggerFactory.getLogger(UrlResolverServlet.class);

    public static final String URL_PARAM = "url";

    private final transient Externalizer externalizer;

    @Activate
    public UrlResolverServlet(@Reference Externalizer externalizer) {
        this.externalizer = externalizer;
    }

    @Override
    protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException, IOException {
        try {
            log.debug("Resolving urls...");

            ResourceResolver resourceResolver = request.getResourceResolver();

            // Parse urls
            String[] urls = request.getParameterValues(URL_PARAM);
            // getParameterValues returns null when the parameter is absent, so the null check must
            // come before the length check and the loop.
            if (urls == null || urls.length == 0) {
                throw new AjoException("Missing parameter: " + URL_PARAM);
            }

            // Resolve urls
            JSONObject payload = new JSONObject();
            for (String url : urls) {
                // The literal "publish" selects the Externalizer domain, and it is the same for
                // every url.
                String externalUrl = externalizer.externalLink(resourceResolver, "publish", url);
                log.debug("Resolved url {} to {}", url, externalUrl);
                payload.put(url, externalUrl);
            }

            response.setContentType("application/json");
            response.getWriter().write(payload.toString());
        } catch (Exception ex) {
            throw new ServletException("Error while resolving urls", ex);
        }
    }
}
