/*
 * Stand-in for the host's Replicator service: records each activation on the activated resource
 * (action, time and agent) and commits it.
 */
package com.adobe.aem.stubs;

import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.Replicator;

import java.util.Calendar;

import javax.jcr.Session;

import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public class RecordingReplicator implements Replicator {
    public static final String ACTION = "replication.action";
    public static final String TIME = "replication.time";
    public static final String AGENT = "replication.agent";

    private final ResourceResolver resolver;
    private final String agent;

    /** Replicates with the given resolver's rights to the given agent. */
    public RecordingReplicator(ResourceResolver resolver, String agent) {
        this.resolver = resolver;
        this.agent = agent;
    }

    @Override
    public void replicate(Session session, ReplicationActionType type, String path) {
        // The session is ignored and nothing is sent to any agent: unlike AEM's Replicator, this
        // only writes the marker properties and commits with the constructor's resolver.
        Resource resource = resolver.getResource(path);
        if (resource == null) {
            throw new IllegalArgumentException("Nothing to replicate at " + path);
        }
        ModifiableValueMap properties = resource.adaptTo(ModifiableValueMap.class);
        properties.put(ACTION, type.name());
        properties.put(TIME, Calendar.getInstance());
        properties.put(AGENT, agent);
        try {
            resolver.commit();
        } catch (PersistenceException e) {
            throw new IllegalStateException(e);
        }
    }
}
