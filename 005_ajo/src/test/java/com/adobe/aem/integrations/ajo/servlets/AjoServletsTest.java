/*
 * Tests three Ajo servlets in a mocked Sling context: the frontend redirect, the URL resolver and
 * the reference publisher. setUp seeds two templates under /content/ajo that refer to an asset, a
 * page, a missing path and each other, and registers stubs for the externalizer, replicator and
 * reference search. send calls a servlet with a fixed author scheme, host and port. failure
 * expects a ServletException wrapping an AjoException and returns its message, and activation
 * reads the RecordingReplicator.AGENT property from a resource.
 */
package com.adobe.aem.integrations.ajo.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.aem.integrations.ajo.AjoException;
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

import org.apache.sling.testing.mock.sling.junit5.SlingContext;
import org.apache.sling.testing.mock.sling.junit5.SlingContextExtension;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(SlingContextExtension.class)
class AjoServletsTest {
    /**
     * Both templates are sent together in each successful publish request.
     */
    private static final String[] TEMPLATES = {"/content/ajo/a", "/content/ajo/b"};
    private final SlingContext context = new SlingContext();

    @BeforeEach
    void setUp() {
        context.create().resource("/content/dam/logo.png");
        context.create().resource("/content/site/offer");
        // Template a refers to the asset, to a path with no resource, and, through its teaser
        // child, to a page.
        context.create().resource("/content/ajo/a/jcr:content", "image", "/content/dam/logo.png", "missing", "/content/none");
        context.create().resource("/content/ajo/a/jcr:content/teaser", "link", "/content/site/offer");
        // Template b refers to the asset and to template a through one multi-value property.
        context.create().resource("/content/ajo/b/jcr:content", "images", new String[] {"/content/dam/logo.png", "/content/ajo/a"});
        context.registerService(ToggleCondition.class, new ToggleCondition() {}, Map.of("toggle.name", "ft-sites-7041"));
        context.registerService(Externalizer.class, new DomainExternalizer(Map.of("publish", "https://publish.test/")));
        context.registerService(Replicator.class, new RecordingReplicator(context.resourceResolver(), "publish"));
        // One ReferenceSearch instance serves as both the search service and the filter factory.
        ReferenceSearch referenceSearch = new ReferenceSearch();
        context.registerService(ActivationReferenceSearchService.class, referenceSearch);
        context.registerService(ReferenceSearchFilterFactory.class, referenceSearch);
    }

    private MockSlingHttpServletResponse send(Servlet servlet, String method, Map<String, Object> params) throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        request.setMethod(method);
        request.setScheme("http");
        request.setServerName("author.test");
        request.setServerPort(4502);
        request.setParameterMap(params);
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    private String failure(Servlet servlet, Map<String, Object> params) {
        // Servlet failures reach the test as a ServletException; its cause must be an
        // AjoException, whose message is returned for comparison.
        ServletException e = assertThrows(ServletException.class, () -> send(servlet, "POST", params));
        assertTrue(e.getCause() instanceof AjoException);
        return e.getCause().getMessage();
    }

    private Object activation(String path) {
        return context.resourceResolver().getResource(path).getValueMap().get(RecordingReplicator.AGENT);
    }

    @Test
    void frontendRedirect() throws Exception {
        // Without configuration the redirect goes to FrontendServlet.FRONTEND_ULR with the
        // request's own origin as the aem value.
        Servlet unconfigured = context.registerInjectActivateService(FrontendServlet.class);
        assertEquals(FrontendServlet.FRONTEND_ULR + "/?aem=http://author.test:4502",
                send(unconfigured, "GET", Map.of()).getHeader("Location"));
        // Configured URLs replace both parts; a blank instanceUrl falls back to the request
        // origin, as the next case shows.
        Servlet configured = context.registerInjectActivateService(FrontendServlet.class,
                Map.of("frontendUrl", "https://front.test", "instanceUrl", "https://author.example"));
        assertEquals("https://front.test/?aem=https://author.example", send(configured, "GET", Map.of()).getHeader("Location"));
        Servlet blankInstance = context.registerInjectActivateService(FrontendServlet.class,
                Map.of("frontendUrl", "https://front.test", "instanceUrl", " "));
        assertEquals("https://front.test/?aem=http://author.test:4502", send(blankInstance, "GET", Map.of()).getHeader("Location"));
    }

    @Test
    void resolveUrls() throws Exception {
        Servlet servlet = context.registerInjectActivateService(UrlResolverServlet.class);
        // The output maps each input URL to its externalized publish URL.
        assertEquals("{\"/content/site/offer.html\":\"https://publish.test/content/site/offer.html\"}",
                send(servlet, "POST", Map.of("url", "/content/site/offer.html")).getOutputAsString());
        assertEquals("Missing parameter: url", failure(servlet, Map.of()));
    }

    @Test
    void publishReferences() throws Exception {
        Servlet servlet = context.registerInjectActivateService(ReferencePublisherServlet.class);
        // The response lists the asset, the page, then both templates; the missing /content/none
        // is absent, and the asset, reached from both templates, appears once.
        assertEquals("[\"/content/dam/logo.png\",\"/content/site/offer\",\"/content/ajo/a\",\"/content/ajo/b\"]",
                send(servlet, "POST", Map.of("path", TEMPLATES)).getOutputAsString());
        // A referenced page and a template both carry the publish agent after the request.
        assertEquals("publish", activation("/content/site/offer"));
        assertEquals("publish", activation("/content/ajo/b"));
        // references already activated to publish are not found again
        assertEquals("[\"/content/ajo/a\",\"/content/ajo/b\"]", send(servlet, "POST", Map.of("path", TEMPLATES)).getOutputAsString());
    }

    @Test
    void publishReferencesErrors() throws Exception {
        Servlet servlet = context.registerInjectActivateService(ReferencePublisherServlet.class);
        // A request without the path parameter fails with a message naming it.
        assertEquals("Missing parameter: path", failure(servlet, Map.of()));
        // One unknown template fails the whole request, and neither the asset nor the existing
        // template a gets activated.
        assertEquals("Template not found: /content/ajo/c", failure(servlet, Map.of("path", new String[] {"/content/ajo/a", "/content/ajo/c"})));
        assertNull(activation("/content/dam/logo.png"));
        assertNull(activation("/content/ajo/a"));
    }
}
