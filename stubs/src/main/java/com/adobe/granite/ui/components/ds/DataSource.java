/*
 * Stand-in for the maker's UI datasource type: the options a select component renders.
 */
package com.adobe.granite.ui.components.ds;

import java.util.Iterator;

import org.apache.sling.api.resource.Resource;

public interface DataSource {
    Iterator<Resource> iterator();
}
