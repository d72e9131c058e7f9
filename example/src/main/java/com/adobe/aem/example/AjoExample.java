/*
 * Runs three servlets in a Sling mock context. First it builds a DAM asset, a target page and two
 * template pages. Template-a's jcr:content holds single paths, one of them to a resource that does
 * not exist, and template-b's holds an array. The services the servlets reference are registered,
 * then each servlet is activated and called through send, which prints the redirect Location or
 * the response body. After publishing, main reads the replication properties that
 * RecordingReplicator left on each resource. It then publishes again and tries a missing template
 * and a request with no path. The class extends SlingContextImpl so that main can call setUp and
 * tearDown.
 */
package com.adobe.aem.example;

import com.adobe.aem.integrations.ajo.servlets.FrontendServlet;
import com.adobe.aem.integrations.ajo.servlets.ReferencePublisherServlet;
import com.adobe.aem.integrations.ajo.servlets.UrlResolverServlet;
import com.adobe.aem.stubs.DomainExternalizer;
import com.adobe.aem.stubs.RecordingReplicator;
import com.adobe.aem.stubs.ReferenceSearch;
import com.adobe.granite.toggle.api.ToggleCondition;
import com.day.cq.commons.Externalizer;
import com.day.cq.replication.Replicator;
import com.day.cq.wcm.core.reference.ActivationReferenceSearchService;
import com.day.cq.wcm.core.reference.ReferenceSearchFilterFactory;

import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;

/**
 * 005_ajo: the host activates the frontend, URL resolver and reference publisher servlets and
 * sends their requests to them.
 */
public class AjoExample extends SlingContextImpl {

    public static void main(String[] args) throws Exception {
        AjoExample context = new AjoExample();
        context.setUp();
        context.create().resource("/content/dam/logo.png", "jcr:primaryType", "dam:Asset");
        context.create().resource("/content/site/offer", "jcr:primaryType", "cq:Page");
        context.create().resource("/content/ajo/template-a", "jcr:primaryType", "cq:Page");
        context.create().resource("/content/ajo/template-a/jcr:content", "image", "/content/dam/logo.png",
                "link", "/content/site/offer", "missing", "/content/site/nowhere");
        context.create().resource("/content/ajo/template-b", "jcr:primaryType", "cq:Page");
        context.create().resource("/content/ajo/template-b/jcr:content", "images", new String[] {"/content/dam/logo.png"});

        // An anonymous ToggleCondition with no overridden methods; the toggle.name property is the
        // only thing that sets it apart.
        context.registerService(ToggleCondition.class, new ToggleCondition() {}, Map.of("toggle.name", "ft-sites-7041"));
        context.registerService(Externalizer.class, new DomainExternalizer(Map.of("publish", "https://publish.example.com")));
        // The agent name "publish" matches the domain key given to DomainExternalizer above.
        context.registerService(Replicator.class, new RecordingReplicator(context.resourceResolver(), "publish"));
        // The same ReferenceSearch object is registered under both reference interfaces.
        ReferenceSearch referenceSearch = new ReferenceSearch();
        context.registerService(ActivationReferenceSearchService.class, referenceSearch);
        context.registerService(ReferenceSearchFilterFactory.class, referenceSearch);

        Servlet frontend = context.registerInjectActivateService(FrontendServlet.class);
        System.out.println("GET /bin/ajo/frontend -> " + send(context, frontend, "GET", Map.of()).getHeader("Location"));
        // A second FrontendServlet instance with frontendUrl and instanceUrl set, so its Location
        // can be compared with that of the unconfigured one.
        Servlet configured = context.registerInjectActivateService(FrontendServlet.class, Map.of(
                "frontendUrl", "https://frontend.example/ajo", "instanceUrl", "https://author.example.com"));
        System.out.println("GET /bin/ajo/frontend, configured -> " + send(context, configured, "GET", Map.of()).getHeader("Location"));

        Servlet resolver = context.registerInjectActivateService(UrlResolverServlet.class);
        // Sling parameter maps hold a String[] for each name, so the two URLs go in as one
        // multi-valued url parameter.
        System.out.println("POST /bin/ajo/resolveUrls -> " + send(context, resolver, "POST",
                Map.of("url", new String[] {"/content/site/offer.html", "/content/dam/logo.png"})).getOutputAsString());
        System.out.println("POST /bin/ajo/resolveUrls, no url -> " + send(context, resolver, "POST", Map.of()).getOutputAsString());

        Servlet publisher = context.registerInjectActivateService(ReferencePublisherServlet.class);
        String[] templates = {"/content/ajo/template-a", "/content/ajo/template-b"};
        System.out.println("POST /bin/ajo/publishReferences -> " + send(context, publisher, "POST", Map.of("path", templates)).getOutputAsString());
        // Each of these paths must carry a TIME property by now. Otherwise get(TIME,
        // Calendar.class) returns null, and toInstant throws.
        for (String path : new String[] {"/content/dam/logo.png", "/content/site/offer", "/content/ajo/template-a", "/content/ajo/template-b"}) {
            ValueMap properties = context.resourceResolver().getResource(path).getValueMap();
            System.out.println("  " + path + ": " + properties.get(RecordingReplicator.ACTION) + " to "
                    + properties.get(RecordingReplicator.AGENT) + " at " + properties.get(RecordingReplicator.TIME, java.util.Calendar.class).toInstant());
        }
        // Sends the same template paths a second time, to show the reply once their references
        // have already been replicated.
        System.out.println("POST /bin/ajo/publishReferences, again -> " + send(context, publisher, "POST", Map.of("path", templates)).getOutputAsString());
        System.out.println("POST /bin/ajo/publishReferences, missing template -> " + send(context, publisher, "POST",
                Map.of("path", new String[] {"/content/ajo/template-c"})).getOutputAsString());
        System.out.println("POST /bin/ajo/publishReferences, no path -> " + send(context, publisher, "POST", Map.of()).getOutputAsString());
        // tearDown releases the context that setUp created.
        context.tearDown();
    }

    /** Sends a request as the host does; a failure is written as the host's error page would name it. */
    static MockSlingHttpServletResponse send(SlingContextImpl context, Servlet servlet, String method, Map<String, Object> params) throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        request.setMethod(method);
        request.setScheme("https");
        request.setServerName("author.local");
        request.setServerPort(8443);
        request.setParameterMap(params);
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        try {
            servlet.service(request, response);
        } catch (ServletException e) {
            // A ServletException becomes a 500 response whose body holds its message and the
            // message of its cause. The cause must not be null here, or getCause().getMessage()
            // throws.
            response.setStatus(500);
            response.getWriter().write("500 " + e.getMessage() + ": " + e.getCause().getMessage());
        }
        return response;
    }
}
