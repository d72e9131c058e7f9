/*
 * Stand-in for the maker's externalizer service type: absolute links for a named domain.
 */
package com.day.cq.commons;

import org.apache.sling.api.resource.ResourceResolver;

public interface Externalizer {
    String externalLink(ResourceResolver resolver, String domain, String path);
}
