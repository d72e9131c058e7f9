/*
 * Stand-in for the maker's replication service type.
 */
package com.day.cq.replication;

import javax.jcr.Session;

public interface Replicator {
    /**
     * No checked exception here, unlike the real method, which throws ReplicationException.
     */
    void replicate(Session session, ReplicationActionType type, String path);
}
