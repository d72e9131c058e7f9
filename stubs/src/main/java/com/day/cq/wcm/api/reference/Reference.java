/*
 * Stand-in for the maker's content reference: the resource that a reference search found.
 */
package com.day.cq.wcm.api.reference;

import org.apache.sling.api.resource.Resource;

public class Reference {
    private final Resource resource;

    public Reference(Resource resource) {
        this.resource = resource;
    }

    public Resource getResource() {
        return resource;
    }
}
