/*
 * Publishes one or more resources together with the content they reference, for POST requests that
 * carry repeated path parameters. doPost first checks that every path resolves. It then asks the
 * activation reference search service for referenced resources that match an active filter for the
 * publish target, and turns them into paths with ARRAY_REFERENCES_CONVERTER. It activates every
 * reference before the requested paths and answers with a JSON array of everything it activated.
 * Any failure leaves the method as a ServletException, and the servlet activates only while the
 * named toggle's ToggleCondition is present.
 */
package com.adobe.aem.integrations.ajo.servlets;

import com.adobe.aem.integrations.ajo.AjoException;
import com.adobe.granite.toggle.api.ToggleCondition;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.Replicator;
import com.day.cq.wcm.core.reference.ActivationReferenceSearchService;
import com.day.cq.wcm.core.reference.ReferenceSearchFilter;
import com.day.cq.wcm.core.reference.ReferenceSearchFilterConstants;
import com.day.cq.wcm.core.reference.ReferenceSearchFilterFactory;
import com.day.cq.wcm.core.reference.ReferencesConverter;

import java.util.Collections;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONArray;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet used to publish references of a resource before publishing the resource.
 */
@Component(service = Servlet.class, property = {
        "sling.servlet.methods=POST",
        "sling.servlet.paths=/bin/ajo/publishReferences"
}, reference = {
        @Reference(service = ToggleCondition.class, name = "toggleCondition", target = "(toggle.name=ft-sites-7041)", policy = ReferencePolicy.STATIC, cardinality = ReferenceCardinality.MANDATORY)
}, immediate = true)
public class ReferencePublisherServlet extends SlingAllMethodsServlet {
    private static final Logger log = LoggerFactory.getLogger(ReferencePublisherServlet.class);

    public static final String PATH_PARAM = "path";

    // Turns the found references into an array of their resource paths, sequentially and in
    // iteration order; e.g. references to resources at /a and /b give {"/a", "/b"}.
    static final ReferencesConverter<String[]> ARRAY_REFERENCES_CONVERTER = references -> StreamSupport
            .stream(references.spliterator(), false)
            .map(com.day.cq.wcm.api.reference.Reference::getResource)
            .map(Resource::getPath)
            .toArray(String[]::new);

    // Transient keeps these injected services out of the servlet's serialized form, since
    // HttpServlet is Serializable.
    private final transient ActivationReferenceSearchService activationReferenceSearchService;
    private final transient ReferenceSearchFilterFactory referenceSearchFilterFactory;
    private final transient Replicator replicator;

    @Activate
    public ReferencePublisherServlet(@Reference ActivationReferenceSearchService activationReferenceSearchService,
                                     @Reference ReferenceSearchFilterFactory referenceSearchFilterFactory,
                                     @Reference Replicator replicator) {
        this.activationReferenceSearchService = activationReferenceSearchService;
        this.referenceSearchFilterFactory = referenceSearchFilterFactory;
        this.replicator = replicator;
    }


    @Override
    protected void doPost(@Nonnull SlingHttpServletRequest request, @Nonnull SlingHttpServletResponse response) throws ServletException {
        try {
            log.debug("Publishing templates...");

            ResourceResolver resourceResolver = request.getResourceResolver();
            // Every replication below runs on this session, tying each activation to the
            // requesting user.
            Session session = resourceResolver.adaptTo(Session.class);

            // Parse paths
            String[] paths = request.getParameterValues(PATH_PARAM);
            if (paths == null || paths.length == 0) {
                throw new AjoException("Missing parameter: " + PATH_PARAM);
            }

            // Check if resources exist
            for (String path : paths) {
                Resource resource = resourceResolver.getResource(path);
                if (resource == null) {
                    throw new AjoException("Template not found: " + path);
                }
            }

            // Search references
            ReferenceSearchFilter referenceSearchFilter = referenceSearchFilterFactory.createFilter(ReferenceSearchFilterConstants.ACTIVE_FILTER, Collections.emptySet(), "publish");

            log.debug("Searching for references...");

            // One filter covers every path. If the result is empty, only the requested paths
            // themselves are activated.
            String[] references = activationReferenceSearchService.getReferences(resourceResolver, paths, ARRAY_REFERENCES_CONVERTER, referenceSearchFilter);

            // Publish references
            for (String reference : references) {
                log.debug("Publishing reference: {}", reference);
                // Each call runs on its own. If one fails, earlier activations stay in place and
                // the remaining ones are skipped.
                replicator.replicate(session, ReplicationActionType.ACTIVATE, reference);
            }

            // Publish paths
            for (String path : paths) {
                log.debug("Publishing template: {}", path);
                replicator.replicate(session, ReplicationActionType.ACTIVATE, path);
            }

            // Build result
            JSONArray payload = new JSONArray();
            for (String reference : references) {
                payload.put(reference);
            }
            for (String path : paths) {
                payload.put(path);
            }

            response.setContentType("application/json");
            response.getWriter().write(payload.toString());
        } catch (Exception ex) {
            throw new ServletException("Error while publishing references", ex);
        }
    }

}
