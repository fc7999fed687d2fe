package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * Admin variant of desktop access. It keeps its names under userNames, groupNames and
 * denyUserNames, separate from the inherited users, groups and denyUsers keys.
 */
public class DesktopAdminAccessConfig extends DesktopAccessConfig implements Serializable {

	private static final long serialVersionUID = -1398863548856296008L;

	/**
	 * Constants representing configurable properties for this object
	 */
	private final static String REPOSITORY_TYPE = "repositoryType";
	/**
	 * Same key strings as in DesktopAccessConfig, whose constants are private to that class.
	 */
	private final static String USERS = "users"; //$NON-NLS-1$
	private final static String GROUPS = "groups"; //$NON-NLS-1$
	private final static String DENYUSERS = "denyUsers"; //$NON-NLS-1$

	private final static String USER_NAMES = "userNames"; //$NON-NLS-1$
	private final static String GROUP_NAMES = "groupNames"; //$NON-NLS-1$
	private final static String DENYUSER_NAMES = "denyUserNames"; //$NON-NLS-1$

	/**
	 * A map of default values for the properties found in this object.
	 */
	private static final Map<String, String> defaultsMap;
	static {
		Map<String, String> aMap = new HashMap<String, String>() {
			private static final long serialVersionUID = 3637163557978341627L;

			{
				put(REPOSITORY_TYPE, ""); //$NON-NLS-1$
			}
		};
		defaultsMap = Collections.unmodifiableMap(aMap);
	}

	/*
	 * @see
	 * com.ibm.ecm.configuration.ConfigurationObject#ConfigurationObject(Configuration, String,
	 * String)
	 */
	public DesktopAdminAccessConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	/*
	 * @see com.ibm.ecm.configuration.ConfigurationObject#createObject(String, ConfigurationObject)
	 */
	public DesktopAdminAccessConfig(String id, DesktopAdminAccessConfig fromConfig) {
		// Delegates to the parent's copy constructor, which copies all stored properties,
		// including the admin name lists.
		super(id, fromConfig);
	}

	/*
	 * @see com.ibm.ecm.configuration.ConfigurationObject#load()
	 */
	@Override
	public void load() {
		// Replaces the parent's defaults map with this class's own before loading. Both maps
		// default repositoryType to an empty string.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
	}

	/*
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getObjectType()
	 */
	@Override
	public String getObjectType() {
		return "desktopAdminAccess";
	}

	/**
	 * Retrieves the list of user names explicitly denied access
	 * 
	 * @return String[] An array of user names.
	 */
	public String[] getDenyUserNames() {
		// Logs the raw stored string before it is split into an array.
		AdminLogger.logDebug(this, "getDenyUserNames", properties.getProperty(DENYUSER_NAMES));
		return stringToArray(properties.getProperty(DENYUSER_NAMES));
	}

	/**
	 * Sets the list of user names denied access
	 */
	public void setDenyUserNames(String[] denyUserNames) {
		properties.setProperty(DENYUSER_NAMES, arrayToString(denyUserNames));
	}

	/**
	 * Retrieves the list of user names explicitly allowed access
	 * 
	 * @return String[] An array of user names.
	 */
	public String[] getUserNames() {
		AdminLogger.logDebug(this, "getUserNames", properties.getProperty(USER_NAMES));
		return stringToArray(properties.getProperty(USER_NAMES));
	}

	/**
	 * Sets the list of user names allowed access
	 */
	public void setUserNames(String[] userNames) {
		AdminLogger.logDebug(this, " setUserNames", arrayToString(userNames));
		properties.setProperty(USER_NAMES, arrayToString(userNames));
	}

	/**
	 * Retrieves the list of group names allowed access
	 * 
	 * @return String[] An array of group names.
	 */
	public String[] getGroupNames() {
		AdminLogger.logDebug(this, " getGroupNames", properties.getProperty(GROUP_NAMES));
		return stringToArray(properties.getProperty(GROUP_NAMES));
	}

	/**
	 * Sets the list of group names allowed access
	 */
	@Override
	public void setGroups(String[] groupNames) {
		AdminLogger.logDebug(this, " setGroups", arrayToString(groupNames));
		// Writes groupNames, not groups, so the value set here comes back from getGroupNames.
		properties.setProperty(GROUP_NAMES, arrayToString(groupNames));
	}

}
