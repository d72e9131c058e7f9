/*
 * Stand-in for the maker's replication action types.
 */
package com.day.cq.replication;

public enum ReplicationActionType {
    /**
     * Only ACTIVATE here; the real enum also has DEACTIVATE, DELETE and others.
     */
    ACTIVATE
}
