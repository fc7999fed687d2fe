package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * The token configuration
 *
 */
public class OfficeOnlineTokenConfig extends ConfigurationObject implements Serializable {

	// secret key
	@Secret("officeOnline")
	private static final String SECRET_KEY = "secretKey";

	// SSO token
	@Secret("officeOnline")
	private static final String SSO_TOKEN = "ssoToken";

	// object type
	static final String OBJECT_TYPE = "officeOnlineToken";

	/**
	 * Gets the object type for this configuration object
	 *
	 * @return object type
	 */
	public String getObjectType() {
		return OBJECT_TYPE;
	}

	/**
	 * Constructor
	 *
	 * @param configuration
	 *            configuration
	 * @param idPrefix
	 *            id prefix
	 * @param id
	 *            id
	 */
	public OfficeOnlineTokenConfig(final Configuration configuration, final String idPrefix, final String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Gets the secret key
	 *
	 * @return the secret key
	 */
	public String getSecretKey() {
		// Goes through getPropertyValue, while getSecretKeyEncrypted below returns the stored
		// value directly.
		return getPropertyValue(SECRET_KEY);
	}

	/**
	 * Gets the secret key in encrypted form
	 *
	 * @return the encrypted secret key
	 */
	public String getSecretKeyEncrypted() {
		return (String) properties.getProperty(SECRET_KEY);
	}

	/**
	 * Sets the secret key
	 *
	 * @param key
	 *            the secret key
	 */
	public void setSecretKey(final String key) {
		// Stored through setProperty, not properties.setProperty, the same as the SSO token.
		setProperty(SECRET_KEY, key);
	}

	/**
	 * Gets the SSO token
	 *
	 * @return the SSO token
	 */
	public String getSSOToken() {
		// Only this getPropertyValue path reads the SSO token; there is no accessor for its stored
		// form.
		return getPropertyValue(SSO_TOKEN);
	}

	/**
	 * Sets the SSO token
	 *
	 * @param token
	 *            the SSO token
	 */
	public void setSSOToken(final String token) {
		setProperty(SSO_TOKEN, token);
	}
}
