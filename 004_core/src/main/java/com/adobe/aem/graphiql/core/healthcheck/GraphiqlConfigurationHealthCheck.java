/*
 * Reports, as a Felix health check, whether the dev mode filter configuration lets the GraphiQL UI
 * render. execute asks ConfigurationAdmin for configurations with the filter's PID and reads a
 * boolean property from each. It logs a warning for every configuration where that property is
 * true, and any warning makes the returned Result non-OK. The OSGi configuration designated here
 * only supplies health check tags; activate does nothing with it.
 */
package com.adobe.aem.graphiql.core.healthcheck;

import java.io.IOException;
import java.util.Dictionary;

import org.apache.felix.hc.api.FormattingResultLog;
import org.apache.felix.hc.api.HealthCheck;
import org.apache.felix.hc.api.Result;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@Component(
        service = HealthCheck.class,
        property = {
                HealthCheck.NAME + "=Graphiql Dev Mode Filter",
                HealthCheck.MBEAN_NAME + "=graphiqlDevModeFilter"
        }
)
@Designate(ocd = GraphiqlConfigurationHealthCheck.HCConfiguration.class)
public class GraphiqlConfigurationHealthCheck implements HealthCheck {
    @Reference
    private ConfigurationAdmin configurationAdmin;

    // PID of the dev mode filter configuration whose properties this check inspects.
    protected static final String GRAPHIQL_CONFIGURATION_PID = "com.adobe.aem.graphiql.core.filters.SitesGraphiqlDevModeFilter";
    protected static final String DEV_MODE_FILTER_PROP = "sitesgraphiqldevmode.enabled";

    @Activate
    protected void activate(final GraphiqlConfigurationHealthCheck.HCConfiguration configuration) {}

    @Override
    public Result execute() {
        final FormattingResultLog resultLog = new FormattingResultLog();
        // Cleared as soon as any matching configuration has the property set to true, which
        // selects the warning branch below.
        boolean success = true;
        String filter = "(service.pid=" + GRAPHIQL_CONFIGURATION_PID + ")";
        try {
            // listConfigurations returns null rather than an empty array when nothing matches; an
            // absent configuration is treated as blocking the UI and yields a debug-only, OK
            // result.
            Configuration[] graphiqlFilterCfgs = configurationAdmin.listConfigurations(filter);
            if (graphiqlFilterCfgs == null) {
                resultLog.debug("The Graphiql configuration blocks Graphiql UI on publish instances");
                return new Result(resultLog);
            }
            for (Configuration configuration : graphiqlFilterCfgs) {
                final Dictionary properties = configuration.getProperties();
                // A missing or non-boolean value defaults to false, so only an explicit true
                // counts as enabled.
                final boolean graphiqlDevModeFilterEnabled = PropertiesUtil.toBoolean(properties.get(DEV_MODE_FILTER_PROP), false);
                if (graphiqlDevModeFilterEnabled) {
                    resultLog.warn("The Graphiql configuration allows Graphiql UI on publish instance");
                    success = false;
                }
            }
            if (success) {
                resultLog.debug("The Graphiql configuration does not allow Graphiql UI to render on publish instances");
            } else {
                final String link = "/system/console/configMgr/" + GRAPHIQL_CONFIGURATION_PID;
                // The "{}" placeholder is filled with the configuration manager link built above.
                resultLog.debug("[You can change the Graphiql Configuration settings via the configuration manager.]({})", link);
                resultLog.warn("[Graphiql Dev Mode Filter should be disabled in publish instances]");
            }
        } catch (IOException | InvalidSyntaxException e) {
            resultLog.warn("Could not access the configuration for the Graphiql Configuration.");
        }
        return new Result(resultLog);
    }

    @ObjectClassDefinition(
            name = "Graphiql Dev Mode Filter Health Check",
            description = "checks if the Graphiql Dev Mode Filter is configured in order to block Graphiql UI"
    )
    public @interface HCConfiguration {
        @AttributeDefinition(
                name = "Health Check Tags",
                description = "Health Check Tags"
        )
        String[] hc_tags() default {"Graphiql", "security", "production"};

    }
}
