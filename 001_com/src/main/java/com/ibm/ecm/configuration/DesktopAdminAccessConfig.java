/*
 * Stores a desktop's administrator access lists (allowed user names, allowed group names and
 * denied user names) as single string properties. Arrays are converted with the inherited
 * arrayToString and stringToArray. Loading first installs this class's defaults, which give a
 * value only to repositoryType. Group names are written through the overridden setGroups and read
 * back by getGroupNames from the same groupNames key.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

public class DesktopAdminAccessConfig extends DesktopAccessConfig implements
		Serializable {
	private static final long serialVersionUID = -1398863548856296008L;

	private static final String REPOSITORY_TYPE = "repositoryType";
	private static final String USERS = "users";
	private static final String GROUPS = "groups";
	private static final String DENYUSERS = "denyUsers";
	private static final String USER_NAMES = "userNames";
	private static final String GROUP_NAMES = "groupNames";
	private static final String DENYUSER_NAMES = "denyUserNames";


    /**
     * Built once with an anonymous HashMap initializer and wrapped as unmodifiable. The
     * serialVersionUID is there because the anonymous subclass is Serializable through HashMap.
     */
    private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(
            new HashMap<String, String>() {
                private static final long serialVersionUID = 3637163557978341627L;

                {
                    put(REPOSITORY_TYPE, "");
                }
            });
    
    @Override
    public String getObjectType() {
    	return "desktopAdminAccess";
    }

	public DesktopAdminAccessConfig(Configuration configuration,
			String idPrefix, String id) {

		super(configuration, idPrefix, id);
	}
 
	@Override
	public void load(){
		// Assigns the inherited DEFAULT_PROPERTY_VALUE_MAP field before delegating, replacing
		// whatever defaults it held, so the inherited load runs with this class's map in place.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
		}
	
	public String[] getDenyUserNames() {
		AdminLogger.logDebug(this, "getDenyUserNames", properties.getProperty(DENYUSER_NAMES));
		return stringToArray(properties.getProperty(DENYUSER_NAMES));
	}

	public void setDenyUserNames(String[] denyUserNames) {
		properties.setProperty(DENYUSER_NAMES, arrayToString(denyUserNames));
	}

	public String[] getUserNames() {
		AdminLogger.logDebug(this, "getUserNames", properties.getProperty(USER_NAMES));
		return stringToArray(properties.getProperty(USER_NAMES));
	}

	public void setUserNames(String[] userNames) {
		AdminLogger.logDebug(this, " setUserNames", arrayToString(userNames));
		properties.setProperty(USER_NAMES, arrayToString(userNames));
	}

	public String[] getGroupNames() {
		AdminLogger.logDebug(this, " getGroupNames", properties.getProperty(GROUP_NAMES));
		return stringToArray(properties.getProperty(GROUP_NAMES));
	}

	@Override
	public void setGroups(String[] groupNames) {
		AdminLogger.logDebug(this, " setGroups", arrayToString(groupNames));
		properties.setProperty(GROUP_NAMES, arrayToString(groupNames));
	}
}
