/*
 * Reads a required OSGi configuration when the component is activated, chooses the address book
 * endpoint from it and serves that endpoint and the IMS organization to other services. Activation
 * stores the configuration first, logs it at debug level, then resolves the endpoint once and
 * keeps it as a URI.
 */
package com.adobe.aem.addressbook.impl.config;

import java.net.URI;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With the REQUIRE policy the component is not activated until a configuration exists, so the
 * getters are only reached after activate has set both fields.
 */
@Component(service = ConfigService.class, configurationPolicy = ConfigurationPolicy.REQUIRE)
@Designate(ocd = ConfigService.AddressBookConfig.class)
public class ConfigService {
    private final Logger log = LoggerFactory.getLogger(getClass().getName());
    private AddressBookConfig config;
    private URI addressBookEndpoint;

    @Activate
    void activate(final AddressBookConfig configuration) {
        config = configuration;
        logConfig();

        // Stage clusters talk to the stage host, everything else to prod
        String endpoint = config.addressbookProdHost();
        // The match ignores case, so "stage" or "STAGE" selects the stage host, while the empty
        // default or any other value such as "prod" keeps the prod host.
        if ("stage".equalsIgnoreCase(config.ethosEnvClusterType())) {
            endpoint = config.addressBookStageHost();
        }
        // URI.create throws IllegalArgumentException for a malformed host string, which makes
        // activation fail instead of leaving a bad endpoint in place.
        addressBookEndpoint = URI.create(endpoint);
        log.info("AddressBook Endpoint: {}", addressBookEndpoint);
    }

    private void logConfig() {
        // Returning early skips the four configuration reads when debug logging is off.
        if (!log.isDebugEnabled()) {
            return;
        }
        log.debug("Addressbook Prod Host: {}", config.addressbookProdHost());
        log.debug("Addressbook Stage Host: {}", config.addressBookStageHost());
        log.debug("imsOrganization: {}", config.imsOrganization());
        log.debug("ETHOS_ENV_CLUSTER_TYPE: {}", config.ethosEnvClusterType());
    }

    public URI getAddressBookEndpoint() {
        return addressBookEndpoint;
    }

    /**
     * Read from the stored configuration on each call; it returns an empty string when
     * imsOrganization was not configured.
     */
    public String getImsOrganization() {
        return config.imsOrganization();
    }

    @ObjectClassDefinition(name = "Addressbook Configuration")
    @interface AddressBookConfig {

        @AttributeDefinition(name = "Addressbook Prod Host",
                description = "Addressbook Prod Host")
        String addressbookProdHost() default "https://addressbook.example";

        @AttributeDefinition(name = "Addressbook Stage Host",
                description = "Addressbook Stage Host")
        String addressBookStageHost() default "https://addressbook-stage.example";

        @AttributeDefinition(name = "imsOrganization", description = "System Env variable: imsOrganization e.g. <IMS_ORG_ID>@AdobeOrg")
        String imsOrganization() default "";

        @AttributeDefinition(name = "ETHOS_ENV_CLUSTER_TYPE", description = "System Env variable: ETHOS_ENV_CLUSTER_TYPE e.g. stage")
        String ethosEnvClusterType() default "";
    }
}
