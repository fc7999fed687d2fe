/*
 * Tests ConfigObject through a subclass whose loadConfig copies product.name into a field, which
 * shows when loading ran and with which values. setConfigFile reads build.properties from the
 * classpath. A file named by the system property then replaces those values. A missing file raises
 * IOException but keeps the values already loaded.
 */
package com.ibm.ecm.integration.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigObjectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Config extends ConfigObject {
		String name;

		/**
		 * The test expects ConfigObject to call this after each successful load; the field changes
		 * only when it runs.
		 */
		public void loadConfig() {
			name = getProperty("product.name");
		}
	}

	@Test
	public void aClasspathFileIsLoadedAndReadWithDefaults() throws Exception {
		Config config = new Config();
		config.setConfigFile("build.properties");
		assertEquals("Test Product", config.name);
		// A missing key gives back the default passed in.
		assertEquals(Integer.valueOf(7), config.getPropertyAsInteger("missing", 7));
		assertTrue(config.getPropertyAsBoolean("missing", true));
		try {
			// product.name holds text, so reading it as an integer must fail with a
			// RuntimeException.
			config.getPropertyAsInteger("product.name", 0);
			fail("a non-numeric value must be rejected");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void theFileNamedByTheSystemPropertyReplacesTheValuesAndAMissingOneKeepsThem() throws Exception {
		Config config = new Config();
		config.setConfigFile("build.properties");
		File file = tmp.newFile("cmis.properties");
		Files.write(file.toPath(), "product.name = From File\n".getBytes("UTF-8"));
		try {
			System.setProperty(ConfigObject.JVM_PROP_CMIS_CONFIG_FILE, file.getPath());
			config.setConfigFromFileSpecifiedByJvmSystemProperty();
			assertEquals("From File", config.name);
			System.setProperty(ConfigObject.JVM_PROP_CMIS_CONFIG_FILE, new File(tmp.getRoot(), "absent").getPath());
			try {
				config.setConfigFromFileSpecifiedByJvmSystemProperty();
				fail();
			} catch (IOException expected) {
			}
			assertEquals("From File", config.getProperty("product.name"));
		} finally {
			// Cleared so that later tests do not see the property.
			System.clearProperty(ConfigObject.JVM_PROP_CMIS_CONFIG_FILE);
		}
	}
}
