/*
 * Stand-in for the maker's feature toggle router service type.
 */
package com.adobe.granite.toggle.api;

public interface ToggleRouter {
    boolean isEnabled(String toggleName);
}
