/*
 * Stand-in for the host's reference search (ActivationReferenceSearchService and
 * ReferenceSearchFilterFactory): the existing resources whose paths stand in the properties of the
 * given resources and their children, kept by the named filter. The active filter keeps the
 * references not yet activated to its agent, as the RecordingReplicator records it.
 */
package com.adobe.aem.stubs;

import com.day.cq.replication.ReplicationActionType;
import com.day.cq.wcm.api.reference.Reference;
import com.day.cq.wcm.core.reference.ActivationReferenceSearchService;
import com.day.cq.wcm.core.reference.ReferenceSearchFilter;
import com.day.cq.wcm.core.reference.ReferenceSearchFilterConstants;
import com.day.cq.wcm.core.reference.ReferenceSearchFilterFactory;
import com.day.cq.wcm.core.reference.ReferencesConverter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;

public class ReferenceSearch implements ActivationReferenceSearchService, ReferenceSearchFilterFactory {

    @Override
    public <T> T getReferences(ResourceResolver resolver, String[] paths, ReferencesConverter<T> converter,
                               ReferenceSearchFilter filter) {
        Map<String, Reference> references = new LinkedHashMap<>();
        for (String path : paths) {
            collect(resolver.getResource(path), resolver, references);
        }
        references.keySet().removeAll(Arrays.asList(paths));
        references.values().removeIf(reference -> !filter.accept(reference));
        return converter.convert(references.values());
    }

    /**
     * Any string property starting with / that resolves, here or in any descendant, counts as a
     * reference; AEM instead asks its registered reference providers.
     */
    private void collect(Resource resource, ResourceResolver resolver, Map<String, Reference> references) {
        for (Object value : resource.getValueMap().values()) {
            for (Object item : value instanceof Object[] ? (Object[]) value : new Object[] {value}) {
                Resource referenced = item instanceof String && ((String) item).startsWith("/")
                        ? resolver.getResource((String) item) : null;
                if (referenced != null) {
                    references.putIfAbsent(referenced.getPath(), new Reference(referenced));
                }
            }
        }
        resource.getChildren().forEach(child -> collect(child, resolver, references));
    }

    @Override
    public ReferenceSearchFilter createFilter(String filterName, Set<String> options, String agentId) {
        if (!ReferenceSearchFilterConstants.ACTIVE_FILTER.equals(filterName)) {
            throw new IllegalArgumentException("Unknown reference search filter " + filterName);
        }
        // This filter reads only the properties RecordingReplicator writes, not the host's
        // replication status, and the options are ignored.
        return reference -> {
            ValueMap properties = reference.getResource().getValueMap();
            return !(ReplicationActionType.ACTIVATE.name().equals(properties.get(RecordingReplicator.ACTION))
                    && agentId.equals(properties.get(RecordingReplicator.AGENT)));
        };
    }
}
