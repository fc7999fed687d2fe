package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 * Interface Text configuration class.
 *
 */
public class InterfaceTextConfig extends ConfigurationObject implements Serializable {
	private static final long serialVersionUID = 5561186449216519642L;

	// Property names
	private static final String LABEL_KEY = "labelKey";
	private static final String TOOLTIP_KEY = "tooltipKey";
	private static final String TYPE = "type";
	private static final String REPOSITORY_TYPE = "repositoryType";
	private static final String REPOSITORY_ID = "repositoryId";
	private static final String DISPLAYED_IN = "displayedIn";
	private static final String CLASSIC_LABEL_KEY = "classicLabelKey";
	private static final String USER_DATA = "userData";
	private static final String DESKTOP_ID = "desktopId";
	public final static String LOCALE_DATA = "localeData";
	public final static String LABEL_DATA = "labelData";

	// locale data sub tree
	private InterfaceTextLocaleConfig localeData = null;
	private InterfaceTextLabelConfig labelData = null;

	/**
	 * Constructor
	 * 
	 * @param configuration The configuration where this object belongs
	 * @param idPrefix The first part of ID
	 * @param id The second part of ID/Key
	 */
	public InterfaceTextConfig(Configuration configuration, String idPrefix,
			String id) {
		super(configuration, idPrefix, id);

		// add subtrees
		localeData = new InterfaceTextLocaleConfig(getConfigurationObject(), getIdPrefix(), getObjectId());
		// put is used rather than setProperty because the value is an object, not a string.
		properties.put(LOCALE_DATA, localeData);
		labelData = new InterfaceTextLabelConfig(getConfigurationObject(), getIdPrefix(), getObjectId());
		properties.put(LABEL_DATA, labelData);
	}

	@Override
	public String getObjectType() {
		return "interfaceText";
	}

	/**
	 * Get the data type for keys who have non-string format values
	 */
	@Override
	protected Class getDataType(String key) {
		return String.class;
	}

	/**
	 * Get the text data for this configuration
	 * 
	 * @return a configuration tree containing interface text data
	 */
	public InterfaceTextLocaleConfig getLocaleData() {
		return localeData;
	}

	/**
	 * Get the label data for this configuration
	 * 
	 * @return a configuration tree containing interace text of default labels
	 */
	public InterfaceTextLabelConfig getLabelData() {
		return labelData;
	}

	/*
	 * Property get and set functions
	 */
	@Override
	protected boolean skipThisPropertyWhenSaving(String key) {
		// The two subtree entries are objects held in properties; skipping them keeps them out of
		// the parent's saved values.
		return ((key.equals(LOCALE_DATA) || key.equals(LABEL_DATA)) ? true : false);
	}

	public String getLabelKey() {
		return (String) properties.getProperty(LABEL_KEY);
	}

	public void setLabelKey(String labelKey) {
		properties.setProperty(LABEL_KEY, labelKey);
	}

	public String getTooltipKey() {
		return (String) properties.getProperty(TOOLTIP_KEY);
	}
	
	public void setTooltipKey(String tooltipKey) {
		properties.setProperty(TOOLTIP_KEY, tooltipKey);
	}
	
	public String getType() {
		return (String) properties.getProperty(TYPE);
	}
	
	public void setType(String type) {
		properties.setProperty(TYPE, type);
	}
	
	public boolean isTypeAction() {
		// The comparison is case-sensitive, so only the exact text "action" matches.
		return getType().equals("action");
	}
	
	public String getRepositoryType() {
		return (String) properties.getProperty(REPOSITORY_TYPE);
	}

	public void setRepositoryType(String type) {
		properties.setProperty(REPOSITORY_TYPE, type);
	}

	public String getRepositoryId() {
		return (String) properties.getProperty(REPOSITORY_ID);
	}

	public void setRepositoryId(String id) {
		properties.setProperty(REPOSITORY_ID, id);
	}

	public String getDesktopId() {
		return (String) properties.getProperty(DESKTOP_ID);
	}

	public void setDesktopId(String id) {
		properties.setProperty(DESKTOP_ID, id);
	}

	public String getDisplayedIn() {
		return (String) properties.getProperty(DISPLAYED_IN);
	}
	
	public void setDisplayedIn(String displayedIn) {
		properties.setProperty(DISPLAYED_IN, displayedIn);
	}
	
	public String getClassicLabelKey() {
		return (String) properties.getProperty(CLASSIC_LABEL_KEY);
	}
	
	public void setClassicLabelKey(String classicLabelKey) {
		properties.setProperty(CLASSIC_LABEL_KEY, classicLabelKey);
	}
	
	public void setUserData(String[] userData) {
		// Entries are joined with ';', the list delimiter used by InMemoryPropertiesConfiguration.
		// {"a","b"} is stored as "a;b", and an empty array is stored as an empty string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < userData.length; i++) {
			if (i != 0) {
				sb.append(";");
			}
			sb.append(userData[i]);
		}
		properties.setProperty(USER_DATA, sb.toString());
	}
}
