package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.commons.configuration.Configuration;

/**
 * Interface Text locale configuration class.
 *
 */
public class InterfaceTextLocaleConfig extends ConfigurationObject implements
		Serializable {
	private static final long serialVersionUID = -2097974296479743890L;

	@Override
	public String getObjectType() {
		return "interfaceTextLocale";
	}

	/**
	 * Constructor
	 * 
	 * @param configuration
	 *            The configuration object where this class belongs
	 * @param idPrefix
	 *            The first part of ID
	 * @param id
	 *            The second part of ID/Key
	 */
	public InterfaceTextLocaleConfig(Configuration configuration, String idPrefix,
			String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Get the data type for keys who have non-string format values
	 */
	@Override
	protected Class getDataType(String key) {
		return String.class;
	}

	/*
	 * Property get function
	 */
	public String getLabel(Locale locale) {
		// Tries the full locale first, then its first two characters, and falls back to an empty
		// string, never null. For "fr_CA" it looks up "fr_CA" and then "fr".
		String label = "";
		if (getLocalizedLabel(locale.toString()) != null) {
			label = getLocalizedLabel(locale.toString());
		} else if (getLocalizedLabel(locale.toString().substring(0, 2)) != null) {
			label = getLocalizedLabel(locale.toString().substring(0, 2));
		}
		return label;
	}

	/*
	 * Helper functions
	 */
	private String getLocalizedLabel(String locale) {
		// Keys are compared case-insensitively, so "FR_ca" matches "fr_CA". If two keys differ
		// only in case, whichever the enumeration yields first wins.
		Enumeration enumeration = properties.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			if (key != null && key.equalsIgnoreCase(locale)) {
				return (String) properties.get(key);
			}
		}
		return null;
	}
}
