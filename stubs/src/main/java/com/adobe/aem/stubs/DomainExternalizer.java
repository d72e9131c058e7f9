/*
 * Stand-in for the host's Externalizer service: the base URL configured for a domain joined with
 * the resolver's mapped path.
 */
package com.adobe.aem.stubs;

import com.day.cq.commons.Externalizer;

import java.util.Map;

import org.apache.sling.api.resource.ResourceResolver;

public class DomainExternalizer implements Externalizer {
    private final Map<String, String> baseUrls;

    public DomainExternalizer(Map<String, String> baseUrls) {
        this.baseUrls = baseUrls;
    }

    @Override
    public String externalLink(ResourceResolver resolver, String domain, String path) {
        String baseUrl = baseUrls.get(domain);
        if (baseUrl == null) {
            throw new IllegalArgumentException("No base URL configured for domain " + domain);
        }
        return baseUrl.replaceAll("/$", "") + resolver.map(path);
    }
}
