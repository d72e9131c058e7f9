/*
 * Stand-in for the maker's service that finds the references to activate with given resources.
 */
package com.day.cq.wcm.core.reference;

import org.apache.sling.api.resource.ResourceResolver;

public interface ActivationReferenceSearchService {
    <T> T getReferences(ResourceResolver resolver, String[] paths, ReferencesConverter<T> converter, ReferenceSearchFilter filter);
}
