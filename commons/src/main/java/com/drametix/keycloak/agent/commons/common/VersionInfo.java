/*
 * Reads the packaged version string from the manifest that sits in the same jar or class root as
 * this class, falling back to "1.0.0" when the manifest can't be read or lacks the expected entry.
 * It finds the manifest by resolving this class's own resource URL and swapping the class path for
 * the manifest path.
 */
package com.drametix.keycloak.agent.commons.common;

import java.io.IOException;
import java.io.InputStream;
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
		ClassLoader cl = VersionInfo.class.getClassLoader();
		// The META-INF/MANIFEST.MF beside this class, in the same jar.
		String classFile = VersionInfo.class.getName().replace('.', '/') + ".class";
		URL url = cl.getResource(classFile);

		Manifest manifest = null;
		// For a URL ending in com/drametix/.../VersionInfo.class, replacing that suffix with the
		// manifest path gives the manifest URL inside the same archive; a read failure is logged
		// and leaves manifest null, so the default is returned.
		try (InputStream in = new URL(url.toString().replace(classFile, Constants.PackageVersion.MANIFEST_PATH)).openStream()) {
			manifest = new Manifest(in);
		} catch (IOException e) {
			LOGGER.error("Unable to retrieve manifest information", e);
		}
        String version = "1.0.0";
		if (null != manifest) {
			Map<String, Attributes> manifestEntries = manifest.getEntries();
			if(!manifestEntries.isEmpty()){
				Attributes sasJarAttributes = manifestEntries.get(Constants.PackageVersion.SAS_JAR_ENTRY_NAME);
				if(sasJarAttributes != null && !sasJarAttributes.isEmpty()){
				    // getValue returns null when the entry exists but has no version attribute,
				    // and that null then replaces the "1.0.0" default.
				    version = sasJarAttributes.getValue(Constants.PackageVersion.VERSION_PROPERTY);
				}
			}
		}
		return version;
	}

}
