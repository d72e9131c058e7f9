/*
 * Stand-in for the maker's page manager type.
 */
package com.day.cq.wcm.api;

public interface PageManager {
    Page create(String parentPath, String pageName, String template, String title) throws WCMException;
}
