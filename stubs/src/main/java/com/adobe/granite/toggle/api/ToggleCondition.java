/*
 * Stand-in for the maker's feature toggle condition service type; registered with a toggle.name
 * property, its presence alone turns a feature on.
 */
package com.adobe.granite.toggle.api;

public interface ToggleCondition {
}
