/*
 * Stand-in for the maker's datasource without options.
 */
package com.adobe.granite.ui.components.ds;

import java.util.Collections;
import java.util.Iterator;

import org.apache.sling.api.resource.Resource;

public class EmptyDataSource implements DataSource {
    private static final EmptyDataSource INSTANCE = new EmptyDataSource();

    public static DataSource instance() {
        return INSTANCE;
    }

    @Override
    public Iterator<Resource> iterator() {
        return Collections.emptyIterator();
    }
}
