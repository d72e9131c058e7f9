/*
 * Registers the asynchronous analytics integration operation as an OSGi
 * AsyncOperationConfigProviderService and exposes an editable configuration for it. The topic,
 * operation name, title, icon and description are fixed constants from JobConstants. The
 * notification flags and the endpoint come from the Config attributes when the component
 * activates. The reference to a ToggleCondition is static and mandatory, filtered on the toggle
 * name constant, so the component only activates while such a service exists and is restarted if
 * that service changes.
 */
package com.adobe.aem.dx.setup.automation.asyncjob.config;

import com.adobe.granite.jobs.async.AsyncOperationConfigProviderService;
import com.adobe.granite.toggle.api.ToggleCondition;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.AEM_DX_FASTTRACK_FEATURE_TOGGLE_NAME;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.INTEGRATION_DESC;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.INTEGRATION_ICON;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.INTEGRATION_OPERATION;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.INTEGRATION_TITLE;
import static com.adobe.aem.dx.setup.automation.asyncjob.constants.JobConstants.INTEGRATION_TOPIC;

/*
 * This class creates OSGi config page configurable via UI.
 */
@Designate(ocd = AsyncIntegrationConfigProviderService.Config.class)
@Component(
        service = AsyncOperationConfigProviderService.class,
        property = {
                "service.description=" + INTEGRATION_DESC,
                "operation=" + INTEGRATION_OPERATION
        },
        reference = @Reference(
        service = ToggleCondition.class,
        name = "toggleCondition",
        target = "(toggle.name=" + AEM_DX_FASTTRACK_FEATURE_TOGGLE_NAME + ")",
        policy = ReferencePolicy.STATIC,
        cardinality = ReferenceCardinality.MANDATORY)
)
public class AsyncIntegrationConfigProviderService implements AsyncOperationConfigProviderService {

    //Variables for storing configuration values.
    private boolean mailNotificationEnabled = false;
    private boolean inboxNotificationEnabled = false;
    private boolean popupNotificationEnabled = false;
    // Holds null until activate runs; after that it holds the configured endpoint, which falls
    // back to the Config default when nothing is set.
    private String dxIntegrationEndpoint = null;

    @Activate
    protected final void activate(BundleContext bundleContext, Map<String, Object> props, Config config) {
        mailNotificationEnabled = config.emailEnabled();
        inboxNotificationEnabled = config.inboxNotificationEnabled();
        popupNotificationEnabled = config.popUpNotificationEnabled();
        dxIntegrationEndpoint = config.dxIntegrationEndpoint();
    }

    @NotNull
    @Override
    public String getTopicName() {
        // Returns the same topic constant on every call, whatever the configuration, so anything
        // that matches jobs by topic must use this exact string.
        return INTEGRATION_TOPIC;
    }

    @NotNull
    @Override
    public String getOperationName() {
        // Returns the same constant as the "operation" component property, so the service property
        // and this getter always agree.
        return INTEGRATION_OPERATION;
    }

    @Override
    public String getOperationTitle() {
        return INTEGRATION_TITLE;
    }

    @NotNull
    @Override
    public String getOperationIcon() {
        return INTEGRATION_ICON;
    }

    @Override
    public boolean canDoAsync(@NotNull Map<String, Object> map) {
        // Accepts every input map, including an empty one, without inspecting it, so this
        // operation is always reported as runnable asynchronously.
        return true;
    }

    // Exposes the emailEnabled attribute under a different name; unlike the inbox and popup
    // getters it carries no @Override.
    public boolean isMailNotificationEnabled() {
        return mailNotificationEnabled;
    }

    @Override
    public boolean isInboxNotificationEnabled() {
        return inboxNotificationEnabled;
    }

    @Override
    public boolean isPopupNotificationEnabled() {
        return popupNotificationEnabled;
    }

    // Ignores inputConfMap and always returns the same text that is set as the service.description
    // property.
    public String getOperationDescription(@NotNull Map<String, Object> inputConfMap) {
        return INTEGRATION_DESC;
    }

    // Returns the endpoint read at activation, so callers see a configuration change only after
    // the component has been reactivated.
    public String getDxIntegrationEndpoint() { 
        return dxIntegrationEndpoint;
    }

    // Attribute method names in Config become the configuration property keys; renaming one stops
    // existing stored values from being picked up.
    @ObjectClassDefinition(name = "Async Analytics Integration Job Processing Configuration",
            description = "Configurations used for integrating adobe analytics with your site")
    public @interface Config {
        @AttributeDefinition(name = "Endpoint for AEM Connector APIs",
                description = "The IO runtime endpoint to use, i.e. DX Integration Fasttrack") 
        String dxIntegrationEndpoint() default "https://dx-setup-automation.example/dx-integration-fasttrack/integrations"; 
        
        /**
         * All three notification flags default to false, so every notification stays off unless it
         * is enabled in the configuration.
         */
        @AttributeDefinition(name = "Enable email notification",
                description = "Enable or Disable the email notifications for this job status. e.g. success,failed")
        boolean emailEnabled() default false;

        @AttributeDefinition(name = "Enable inbox notification",
                description = "Enable or Disable the inbox notifications for this job status. e.g. success,failed")
        boolean inboxNotificationEnabled() default false;

        @AttributeDefinition(name = "Enable popup notification",
                description = "Enable or Disable the popup notifications for this job status. e.g. success,failed")
        boolean popUpNotificationEnabled() default false;
    }
}
