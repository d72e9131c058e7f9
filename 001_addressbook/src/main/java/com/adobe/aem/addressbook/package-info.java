/**
 * Exports this package with an OSGi semantic version so other bundles can import it.
 */
@Version("0.0.4")
@Export(optional = "provide:=true")
package com.adobe.aem.addressbook;

import aQute.bnd.annotation.Export;

import org.osgi.annotation.versioning.Version;
