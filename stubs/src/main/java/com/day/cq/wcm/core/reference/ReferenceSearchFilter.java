/*
 * Stand-in for the maker's filter over found references.
 */
package com.day.cq.wcm.core.reference;

import com.day.cq.wcm.api.reference.Reference;

public interface ReferenceSearchFilter {
    boolean accept(Reference reference);
}
