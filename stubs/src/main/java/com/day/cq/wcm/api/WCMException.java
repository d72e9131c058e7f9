/*
 * Stand-in for the maker's page manager exception.
 */
package com.day.cq.wcm.api;

public class WCMException extends Exception {
    /**
     * Only a message constructor; the real class also takes a cause.
     */
    public WCMException(String message) {
        super(message);
    }
}
