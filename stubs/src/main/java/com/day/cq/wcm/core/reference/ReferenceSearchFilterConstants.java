/*
 * Stand-in for the maker's names of reference search filters.
 */
package com.day.cq.wcm.core.reference;

public final class ReferenceSearchFilterConstants {
    public static final String ACTIVE_FILTER = "active";

    private ReferenceSearchFilterConstants() {
    }
}
