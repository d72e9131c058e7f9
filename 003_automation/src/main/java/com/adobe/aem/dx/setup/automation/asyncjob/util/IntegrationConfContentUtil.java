/*
 * Reads and writes per-site integration state kept as properties on
 * /conf/<site>/sling:configs/com.adobe.aem.dx.setup.automation.integrationData. Reads go through
 * fetchIntegrationDataResource and throw when the node is absent. Updates create missing
 * sling:configs and data nodes on demand, stamp lastModified and commit the resolver, which also
 * persists any other pending changes on that resolver. getCurrentIntegrationStatus wraps the read
 * of integrationStatus and turns every exception into an empty string.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IntegrationConfContentUtil {

    public static final String CONF_PATH_CONSTANT = "/conf/";
    public static final String SLING_CONFIGS_RAW_PATH_CONSTANT = "sling:configs";
    public static final String SLING_CONFIGS_PATH_CONSTANT = "/" + SLING_CONFIGS_RAW_PATH_CONSTANT + "/";
    public static final String INTEGRATION_DATA_PATH_CONSTANT = "com.adobe.aem.dx.setup.automation.integrationData";
    private static final Logger log = LoggerFactory.getLogger(IntegrationConfContentUtil.class);

    /**
     * clazz only fixes the type T and is not used for conversion; the unchecked cast means a type
     * mismatch shows up as a ClassCastException where the caller assigns the result. A missing
     * property yields null.
     */
    public static <T> T getIntegrationDataResourceProperty(@NotNull String property, @NotNull Class<T> clazz, @NotNull String siteName,
                                                           @NotNull ResourceResolver resolver, String jobId) {
        // This throws on its own for a null resolver or empty site name, so null here means only
        // that the node is missing.
        Resource integrationData = fetchIntegrationDataResource(siteName, resolver);

        if (integrationData == null) {
            log.error("JobId: {} -Integration data resource doesn't exist for {}", jobId, siteName);
            throw new RuntimeException("JobId:" + jobId + " -Integration data resource doesn't exist for " + siteName);
        }

        ModifiableValueMap properties = integrationData.adaptTo(ModifiableValueMap.class);
        T value = (T) properties.get(property);
        log.info("JobId: {} - Fetched Integration Resource property- {} with value- {}", jobId, property, value);
        return value;
    }

    public static void updateIntegrationDataResourceProperty(@NotNull String property, @Nullable Object value, @NotNull String siteName,
                                                             @NotNull ResourceResolver resolver, String jobId) throws PersistenceException {
        Resource integrationData = fetchIntegrationDataResource(siteName, resolver);

        if (integrationData == null) {
            // Creates /conf/<site>/sling:configs and the data node when absent; they become
            // permanent with the commit below.
            integrationData = getOrCreateIntegrationDataResource(siteName, resolver, jobId);
        }

        ModifiableValueMap properties = integrationData.adaptTo(ModifiableValueMap.class);
        properties.put(property, value);
        // lastModified is refreshed on every write, whatever the property.
        properties.put("lastModified", Calendar.getInstance());
        // The commit persists every pending change on this resolver, including nodes created above
        // and any uncommitted work done earlier by the caller.
        resolver.commit();
        log.info("JobId: {} - Updated Integration Resource Property- {} with value- {}", jobId, property, value);
    }

    public static Resource fetchIntegrationDataResource(@NotNull String siteName, @NotNull ResourceResolver resolver) {
        // The @NotNull annotations are not enforced at runtime, hence the explicit check.
        if (resolver == null || StringUtils.isEmpty(siteName)) {
            log.error("fetchIntegrationDataResource failed due to invalid input site: " + siteName + " resolver:" + resolver);
            throw new RuntimeException("fetchIntegrationDataResource failed due to invalid input site: " + siteName + " resolver:" + resolver);
        }

        // For site "acme" this is
        // /conf/acme/sling:configs/com.adobe.aem.dx.setup.automation.integrationData.
        String resourcePath = CONF_PATH_CONSTANT + siteName + SLING_CONFIGS_PATH_CONSTANT + INTEGRATION_DATA_PATH_CONSTANT;
        Resource integrationDataResource = resolver.getResource(resourcePath);

        // Absence is only a warning here; each caller decides whether it is an error.
        if (integrationDataResource == null) {
            log.warn("fetchIntegrationDataResource failed. Integration data resource doesn't exist at {}", resourcePath);
        }

        return integrationDataResource;
    }


    public static String getCurrentIntegrationStatus(@NotNull String siteName, @NotNull ResourceResolver resolver, String jobId){
        // A missing node or any other exception yields "", but a node without integrationStatus
        // yields null, so callers must handle both.
        String status ="";
        try {
            status = getIntegrationDataResourceProperty("integrationStatus", String.class, siteName, resolver, jobId);
        } catch (Exception ex) {
            log.error("JobId: {} - Cannot get current integration status for site={}",jobId, siteName, ex);
        }
        return status;
    }

    private static Resource getOrCreateIntegrationDataResource(@NotNull String siteName, @NotNull ResourceResolver resolver, String jobId)
            throws PersistenceException {
        // Repeats the input guard so the method does not depend on fetchIntegrationDataResource
        // having run first.
        if (resolver == null || StringUtils.isEmpty(siteName)) {
            log.error("JobId: {} -getOrCreateIntegrationDataResource failed due to invalid input, site: {}, resolver: {}", jobId, siteName, resolver);
            throw new RuntimeException("JobId: " + jobId + "-getOrCreateIntegrationDataResource failed due to invalid input site: " + siteName + " resolver:" + resolver);
        }

        Resource integrationDataResource = resolver.getResource(CONF_PATH_CONSTANT + siteName + SLING_CONFIGS_PATH_CONSTANT + INTEGRATION_DATA_PATH_CONSTANT);
        if (integrationDataResource == null) {
            Resource slingConfigResource = resolver.getResource(CONF_PATH_CONSTANT + siteName + SLING_CONFIGS_PATH_CONSTANT);
            if (slingConfigResource == null) {
                Resource conf = resolver.getResource(CONF_PATH_CONSTANT + siteName);
                if (conf == null) {
                    // /conf/<site> is never created, so integration data can only be written for
                    // sites whose conf root already exists.
                    throw new RuntimeException("/conf/" + siteName + " resource doesn't exist");
                }

                Map<String, Object> properties = new HashMap<>();
                properties.put("jcr:primaryType", "nt:unstructured");
                // The rep:AccessControllable mixin lets access-control policies be attached to
                // sling:configs.
                properties.put("jcr:mixinTypes", "rep:AccessControllable");
                slingConfigResource = resolver.create(conf, SLING_CONFIGS_RAW_PATH_CONSTANT, properties);
            }

            Map<String, Object> properties = new HashMap<>();
            properties.put("jcr:primaryType", "nt:unstructured");
            integrationDataResource = resolver.create(slingConfigResource, INTEGRATION_DATA_PATH_CONSTANT, properties);
        }

        // Final guard so callers never receive null from this method.
        if (integrationDataResource == null) {
            log.error("JobId: {} - Couldn't create integration data resource for {}", jobId, siteName);
            throw new RuntimeException("JobId:" + jobId + " - Couldn't create integration data resource for " + siteName);
        }

        return integrationDataResource;
    }
}
