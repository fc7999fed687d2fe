package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * Interface Text label configuration class.
 *
 */
public class InterfaceTextLabelConfig extends ConfigurationObject implements
		Serializable {
	private static final long serialVersionUID = -8791298375941513377L;

	@Override
	public String getObjectType() {
		return "interfaceTextLabel";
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
	public InterfaceTextLabelConfig(Configuration configuration, String idPrefix,
			String id) {
		super(configuration, idPrefix, id);
	}

	/**
	 * Get the data type for keys who have non-string format values
	 */
	@Override
	protected Class getDataType(String key) {
		// Every locale key holds a plain string label.
		return String.class;
	}

	/*
	 * Property get and set functions
	 */
	public void setLabel(String locale, String label) {
		// The locale string itself is the property key, so setting the same locale again replaces
		// its label.
		properties.setProperty(locale, label);
	}
}
