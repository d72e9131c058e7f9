/*
 * Stand-in for the host's PageManager (adapted from a ResourceResolver): creates a cq:Page with its
 * jcr:content (title and template) under an existing parent. Nothing is committed here.
 */
package com.adobe.aem.stubs;

import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import java.util.Map;

import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public class ResourcePageManager implements PageManager {
    private final ResourceResolver resolver;

    public ResourcePageManager(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Page create(String parentPath, String pageName, String template, String title) throws WCMException {
        Resource parent = resolver.getResource(parentPath);
        if (parent == null || parent.getChild(pageName) != null) {
            throw new WCMException("Cannot create page " + pageName + " under " + parentPath);
        }
        try {
            Resource page = resolver.create(parent, pageName, Map.of("jcr:primaryType", "cq:Page"));
            // Only the template path is stored; AEM's PageManager also copies the template's
            // initial content into the new page.
            Resource content = resolver.create(page, "jcr:content", Map.of("jcr:primaryType", "cq:PageContent",
                    "jcr:title", title, "cq:template", template));
            return () -> content;
        } catch (PersistenceException e) {
            throw new WCMException(e.getMessage());
        }
    }
}
