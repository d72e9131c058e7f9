/*
 * Stand-in for the maker's page type.
 */
package com.day.cq.wcm.api;

import org.apache.sling.api.resource.Resource;

public interface Page {
    Resource getContentResource();
}
