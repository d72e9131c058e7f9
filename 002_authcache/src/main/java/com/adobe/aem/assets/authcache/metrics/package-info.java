/**
 * Exports this package at version 1.0.0 as an OSGi provider-type API.
 */
@ProviderType
@Version("1.0.0")
package com.adobe.aem.assets.authcache.metrics;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.annotation.versioning.Version;
