/*
 * Creates and removes folder resources under /conf/<site>/settings/cloudconfigs through a Sling
 * ResourceResolver. createCloudConfigFolderIfNotExist adds a missing settings folder and then the
 * cloudconfigs folder, both as sling:Folder nodes stamped with a creation time and, when the async
 * execution context holds a session, the creating user's ID. Nothing here commits the resolver, so
 * creates and deletes made by these methods persist only once the caller commits.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.util;

import com.adobe.granite.jobs.async.AsyncExecutionContext;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public class CloudConfigUtil {
    public static final String CONF = "/conf/";
    public static final String SETTINGS = "settings";
    public static final String CLOUD_CONFIGS = "cloudconfigs";
    public static final String ANALYTICS_CONNECTOR = "analyticsconnector";
    public static final String DTM_REACTOR = "dtm-reactor";
    /**
     * Format template: String.format(CLOUD_CONFIGS_PATH, "acme") yields
     * /conf/acme/settings/cloudconfigs.
     */
    public static final String CLOUD_CONFIGS_PATH = CONF + "%s/" + SETTINGS + "/" + CLOUD_CONFIGS;

    /**
     * A path with no resource is a no-op; the deletion stays pending until the resolver is
     * committed.
     */
    public static void deleteConfigResourceIfAlreadyExist(String resourcePath, ResourceResolver resolver)
            throws PersistenceException {

        Resource cloudConfigResource = resolver.getResource(resourcePath);
        if (cloudConfigResource != null) {
            resolver.delete(cloudConfigResource);
        }
    }

    public static void createCloudConfigFolderIfNotExist(
            String resourcePath, String siteName, ResourceResolver resolver, String jobId,
            AsyncExecutionContext executionContext) throws PersistenceException {

        // resourcePath only drives the existence check, while the folder is always created as
        // cloudconfigs under /conf/<siteName>/settings, so the two must describe the same location
        // or the folder gets created again.
        Resource cloudConfigFolderResource = resolver.getResource(resourcePath);
        if (cloudConfigFolderResource == null) {

            Resource settingsResource = resolver.getResource(CONF + siteName + "/" + SETTINGS);
            // The user ID is read once and reused for both the settings folder and the
            // cloudconfigs folder.
            String userId = fetchUserId(executionContext);
            if (settingsResource == null) {
                settingsResource = createSettingsResource(resolver, siteName, userId, jobId);
            }

            Map<String, Object> cloudConfigFolderProperties = createDefaultResourceProperties(userId);
            resolver.create(settingsResource, CLOUD_CONFIGS, cloudConfigFolderProperties);
        }
    }

    private static Resource createSettingsResource(ResourceResolver resolver, String siteName, String userId, String jobId)
            throws PersistenceException {
        // /conf/<siteName> itself is never created; without it the whole setup aborts with the job
        // ID in the message.
        Resource confResource = resolver.getResource(CONF + siteName);
        if (confResource == null) {
            throw new RuntimeException(
                    "JobId: " + jobId + " - Unable to create cloud config: "
                            + CONF + siteName + " folder doesn't exist");
        } else {
            Map<String, Object> settingsProperties = createDefaultResourceProperties(userId);
            return resolver.create(confResource, SETTINGS, settingsProperties);
        }
    }

    /**
     * jcr:createdBy is left out when the user ID is empty, which happens whenever there is no
     * context or no session.
     */
    private static Map<String, Object> createDefaultResourceProperties(String userId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("jcr:primaryType", "sling:Folder");
        properties.put("jcr:created", Calendar.getInstance());
        if (!StringUtils.isEmpty(userId)) {
            properties.put("jcr:createdBy", userId);
        }
        return properties;
    }

    private static String fetchUserId(AsyncExecutionContext executionContext) {
        String userId = "";
        if (executionContext != null) {
            // The session is looked up under the key "session"; without a context or a session the
            // result stays an empty string.
            Session session = executionContext.get("session", Session.class);
            if (session != null) {
                userId = session.getUserID();
            }
        }
        return userId;
    }
}
