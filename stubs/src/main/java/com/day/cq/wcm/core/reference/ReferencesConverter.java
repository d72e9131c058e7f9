/*
 * Stand-in for the maker's converter of found references into the caller's form.
 */
package com.day.cq.wcm.core.reference;

import com.day.cq.wcm.api.reference.Reference;

public interface ReferencesConverter<T> {
    T convert(Iterable<Reference> references);
}
