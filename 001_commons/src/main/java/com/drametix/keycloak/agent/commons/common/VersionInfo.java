package com.drametix.keycloak.agent.commons.common;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.jboss.logging.Logger;

public final class VersionInfo {
	private static final Logger LOGGER = Logger.getLogger(VersionInfo.class.getName());
	
	
	/**
	 * 
	 * @return version of SAS - IdP packaged.
	 */
	public static String getPackageVersion() {
	    VersionInfo versionInfo = new VersionInfo();

		ClassLoader cl = versionInfo.getClass().getClassLoader();
		// Takes the first META-INF/MANIFEST.MF this class loader finds, which need not come from
		// the same jar as this class.
		URL url = cl.getResource("META-INF/MANIFEST.MF");

		Manifest manifest = null;
		try {
			manifest = new Manifest(url.openStream());
		} catch (IOException e) {
			LOGGER.error("Unable to retrieve manifest information", e);
		}
        // Fallback when the manifest cannot be read, has no "SAS Authenticator" section, or that
        // section is empty.
        String version = "1.0.0";
		if (null != manifest) {
			Map<String, Attributes> manifestEntries = manifest.getEntries();
			if(!manifestEntries.isEmpty()){
				// Reads a named manifest section, not the main attributes. If the section exists
				// but lacks "version", the result is null, not the fallback.
				Attributes sasJarAttributes = manifestEntries.get("SAS Authenticator");
				if(sasJarAttributes != null && !sasJarAttributes.isEmpty()){
				    version = sasJarAttributes.getValue("version");
				}
			}
		}
		return version;
	}

}
