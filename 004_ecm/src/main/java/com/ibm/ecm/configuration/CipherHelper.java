/*
 * Resolves the directory that holds key material and creates it if it is absent. A base path from
 * the "navigator" settings takes priority, and the given configuration directory is used when that
 * setting is blank. The ".ikm" subdirectory is then resolved under the chosen base.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.AdminLogger;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;

import org.apache.commons.configuration.ConfigurationException;

public class CipherHelper {

	private static final String KEY_MATERIAL_DIRECTORY = ".ikm";

	static Path keyMaterialPath(final ServletContext context)
			throws MissingValueException, ConfigurationException {
		// Takes the fallback directory from the servlet's "iviewproConfigurationDirectory" init
		// parameter, then follows the same rules as the Path form.
		return keyMaterialPath(Paths.get(
				context.getInitParameter("iviewproConfigurationDirectory")));
	}

	public static Path keyMaterialPath(final Path icnConfigDirPath)
			throws MissingValueException, ConfigurationException {

		Path basePath = settingsKeyMaterialBasePath();
		if (basePath == null) {
			basePath = icnConfigDirPath;
		}
		final Path kmPath = basePath.resolve(KEY_MATERIAL_DIRECTORY);
		return makeKeyMaterialPath(kmPath);
	}

	private static Path settingsKeyMaterialBasePath()
			throws MissingValueException, ConfigurationException {
		final SettingsConfig settings = GlobalConfigHelper.getConfigInterface()
				.getSettingsConfig("navigator");
		final String pathValue = settings.getKeyMaterialBasePath();
		// A null or empty setting counts as unset, so the caller falls back to the configuration
		// directory.
		return (pathValue == null || pathValue.isEmpty()) ? null : Paths.get(pathValue);
	}

	private static Path makeKeyMaterialPath(final Path path) {
		final File dir = path.toFile();
		if (!dir.exists()) {
			// The mkdirs result is only logged, and the path is returned whether or not the
			// directory could be created.
			final boolean result = dir.mkdirs();
			AdminLogger.logDebug(GlobalConfigHelper.class, "makeKeyMaterialPath", "key material path created: " + result);
		}
		return path;
	}
}
