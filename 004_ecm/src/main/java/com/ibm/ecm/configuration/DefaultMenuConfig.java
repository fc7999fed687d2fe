package com.ibm.ecm.configuration;

import org.apache.commons.configuration.Configuration;

/**
 * DefaultMenuConfig represents a default menu configuration object.
 */
public class DefaultMenuConfig extends MenuConfig {

	/*
	 * @see
	 * com.ibm.ecm.configuration.MenuConfig#MenuConfig(Configuration, String, String)
	 */
	public DefaultMenuConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	/*
	 * @see com.ibm.ecm.configuration.MenuConfig#defaultMenu()
	 */
	@Override
	protected boolean defaultMenu() {
		// Always true. This flag is the only behaviour this subclass adds to MenuConfig.
		return true;
	}

}
