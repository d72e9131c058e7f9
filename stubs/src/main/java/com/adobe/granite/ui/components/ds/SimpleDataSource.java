/*
 * Stand-in for the maker's datasource over a given iterator of option resources.
 */
package com.adobe.granite.ui.components.ds;

import java.util.Iterator;

import org.apache.sling.api.resource.Resource;

public class SimpleDataSource implements DataSource {
    private final Iterator<Resource> iterator;

    public SimpleDataSource(Iterator<Resource> iterator) {
        this.iterator = iterator;
    }

    @Override
    public Iterator<Resource> iterator() {
        return iterator;
    }
}
