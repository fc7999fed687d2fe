package com.ibm.ecm.jaxrs;

/**
 * Settings of the deployment given as Java system properties or, when not set there, as
 * environment variables.
 */
public class EnvironmentProperties {

	private static final String ICN_ADMIN = "ICNADMIN"; //$NON-NLS-1$

	private static final EnvironmentProperties singleton = new EnvironmentProperties();

	private EnvironmentProperties() {
	}

	public static EnvironmentProperties singleton() {
		return singleton;
	}

	/**
	 * The administrator user named by ICNADMIN, used when the database tables are created; null
	 * when not set.
	 */
	public String icnAdmin() {
		return value(ICN_ADMIN);
	}

	private static String value(String name) {
		String value = System.getProperty(name);
		if (value == null || value.isEmpty()) {
			value = System.getenv(name);
		}
		return value == null || value.isEmpty() ? null : value;
	}
}
