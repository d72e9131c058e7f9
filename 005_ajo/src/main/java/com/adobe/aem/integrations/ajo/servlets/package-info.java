/**
 * Sets the servlets package's exported version for OSGi semantic versioning.
 */
@Version("2.0.0")
package com.adobe.aem.integrations.ajo.servlets;

import org.osgi.annotation.versioning.Version;
