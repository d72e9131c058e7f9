/*
 * Stand-in for the maker's synthetic resource backed by a given value map.
 */
package com.adobe.granite.ui.components.ds;

import org.apache.sling.api.resource.ResourceMetadata;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.SyntheticResource;
import org.apache.sling.api.resource.ValueMap;

public class ValueMapResource extends SyntheticResource {
    private final ValueMap valueMap;

    public ValueMapResource(ResourceResolver resolver, ResourceMetadata metadata, String resourceType, ValueMap valueMap) {
        super(resolver, metadata, resourceType);
        this.valueMap = valueMap;
    }

    /**
     * Only getValueMap gives this map; adaptTo is not overridden, unlike Granite's.
     */
    @Override
    public ValueMap getValueMap() {
        return valueMap;
    }
}
