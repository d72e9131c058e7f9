/*
 * Stand-in for the maker's factory of named reference search filters.
 */
package com.day.cq.wcm.core.reference;

import java.util.Set;

public interface ReferenceSearchFilterFactory {
    ReferenceSearchFilter createFilter(String filterName, Set<String> options, String agentId);
}
