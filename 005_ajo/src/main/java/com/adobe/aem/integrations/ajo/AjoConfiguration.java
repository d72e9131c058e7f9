/*
 * Declares the OSGi configuration read by the frontend redirect: where the frontend application
 * lives and, optionally, which instance URL to hand to it.
 */
package com.adobe.aem.integrations.ajo;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(
    name = "AJO Integration Configuration",
    description = "OSGi Service providing configuration for AJO Integration"
)
public @interface AjoConfiguration {

    @AttributeDefinition(
        name = "Frontend URL",
        description = "The URL of the frontend application"
    )
    String frontendUrl() default "https://experience.adobe.com/aem-outbound-marketing";

    /**
     * A blank or unset value makes the redirect build the instance URL from the incoming request
     * instead.
     */
    @AttributeDefinition(
        name = "Instance URL",
        description = "The URL of the AEM instance (if left blank, the current instance will be auto-detected)",
        required = false
    )
    String instanceUrl();
}
