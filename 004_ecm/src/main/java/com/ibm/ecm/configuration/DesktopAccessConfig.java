package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

/**
 * Desktop access configuration object.
 * 
 */
public class DesktopAccessConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = -3355778959903041958L;

	/**
	 * Constants representing configurable properties for this object
	 */
	private final static String USERS = "users"; //$NON-NLS-1$
	private final static String GROUPS = "groups"; //$NON-NLS-1$
	private final static String DENYUSERS = "denyUsers"; //$NON-NLS-1$
	private final static String REPOSITORY_TYPE = "repositoryType"; //$NON-NLS-1$

	private boolean lookupsCreated = false;
	private boolean caseInsensitiveCompare = false; 
	
	private Set<String> denyUsersLookup = null;
	private Set<String> usersLookup = null;
	private Set<String> groupsLookup = null;
	

	/**
	 * A map of default values for the properties found in this object.
	 */
	private static final Map<String, String> defaultsMap;
	static {
		Map<String, String> aMap = new HashMap<String, String>() {
			private static final long serialVersionUID = 3637163557978341627L;

			{
				// repositoryType defaults to an empty string. hasAccess calls compareToIgnoreCase
				// on this property, so a value has to be present.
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
	public DesktopAccessConfig(Configuration configuration, String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	/*
	 * @see com.ibm.ecm.configuration.ConfigurationObject#createObject(String, ConfigurationObject)
	 */
	public DesktopAccessConfig(String id, DesktopAccessConfig fromConfig) {
		super(fromConfig.getConfigurationObject(), fromConfig.getIdPrefix(), id);
		// Copies every stored property through raw JSON. The copy keeps the source's configuration
		// and prefix but takes the new id.
		fromRawJSON(fromConfig.toRawJSON());
	}

	/*
	 * @see com.ibm.ecm.configuration.ConfigurationObject#load()
	 */
	@Override
	public void load() {
		// Assigned before super.load() so that loading uses this class's defaults.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
		synchronized (this) { lookupsCreated = false; }
	}


	/*
	 * @see com.ibm.ecm.configuration.ConfigurationObject#getObjectType()
	 */
	@Override
	public String getObjectType() {
		return "desktopAccess";
	}

	@Override
	protected Class getDataType(String key) {
		// Only the three access lists are arrays. Every other key, including repositoryType, is a
		// plain string.
		return (key.equals(USERS) || key.equals(GROUPS) || key.equals(DENYUSERS)) ? String[].class : String.class;
	}


	/**
	 * Retrieves the repository type
	 * 
	 * @return The repository type
	 */
	public String getRepositoryType() {
		return properties.getProperty(REPOSITORY_TYPE);
	}

	/**
	 * Sets the repository type
	 * 
	 * @param repositoryType The repository type
	 */
	public void setRepositoryType(String repositoryType) {
		properties.setProperty(REPOSITORY_TYPE, repositoryType);
		synchronized (this) { lookupsCreated = false; }
	}

	/**
	 * Retrieves the list of users explicitly denied access to the desktop repository
	 *  
	 * @return String[] An array of user ids.
	 */
	public String[] getDenyUsers() {
		return stringToArray(properties.getProperty(DENYUSERS));
	}

	/**
	 * Sets the list of users to be denied access to the desktop repository
	 */
	public void setDenyUsers(String[] denyUsers) {
		properties.setProperty(DENYUSERS, arrayToString(denyUsers));
		synchronized (this) { lookupsCreated = false; }
	}


	/**
	 * Retrieves the list of users explicitly allowed access to the desktop repository
	 *  
	 * @return String[] An array of user ids.
	 */	
	public String[] getUsers() {
		return stringToArray(properties.getProperty(USERS));
	}
	
	/**
	 * Sets the list of users to be allowed access to the desktop repository
	 */
	public void setUsers(String[] users) {
		properties.setProperty(USERS, arrayToString(users));
		synchronized (this) { lookupsCreated = false; }
	}

	/**
	 * Retrieves the list of group names allowed access to the desktop repository
	 *  
	 * @return String[] An array of group names.
	 */
	public String[] getGroups() {
		return stringToArray(properties.getProperty(GROUPS));
	}

	/**
	 * Sets the list of group names allowed access to the desktop repository
	 */
	public void setGroups(String[] groupNames) {
		properties.setProperty(GROUPS, arrayToString(groupNames));
		synchronized (this) { lookupsCreated = false; }
	}


	/**
	 * Converts the supplied array of names to lower case
	 *  
	 * @param String[] names A list of string values (i.e. user names)
	 * @return String[] An array of user names converted to lower case
	 */
	private String[] namesToLowerCase(String[] names) {
		String[] lcNames = null;
		if (names != null) {
			lcNames = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				// A null entry in names throws NullPointerException here.
				lcNames[i] = names[i].toLowerCase();
			}
		}
		return lcNames;
	}



	/**
	 * Converts a list of names into a HashSet.
	 *  
	 * @return Set<String> An unmodifiable set of names, null if none found.
	 */
	private Set<String> createNamesLookup(String propertyName) {
		
		String[] names = stringToArray(properties.getProperty(propertyName));
		Set<String> namesLookup = null;
		if (names != null && names.length > 0){ 
			if(caseInsensitiveCompare) {
				names = namesToLowerCase(names);
			}
			// Duplicate names collapse into one entry. A missing or empty list yields null rather
			// than an empty set, and userFoundIn and groupFoundIn treat null as no match.
			namesLookup = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(names)));
		}
		
		return namesLookup;

	}

	/**
	 * Tests to see if the for a user name in a lookup.
	 *  
	 * @return boolean True if list is found to contain the user, false otherwise.
	 */
	private boolean userFoundIn(String user, Set<String> usersLookup) {
		boolean userFound = false;
		if (usersLookup != null && usersLookup.size() > 0){
			userFound = usersLookup.contains(user);
		} 
		return userFound;
	}

	/**
	 * Tests to see if for members of a group in a lookup.
	 * This is optimized to iterate over whichever collection is smaller.
	 *  
	 * @return boolean True if any of the user's groups is found in the lookup, false otherwise.
	 */
	private boolean groupFoundIn(String[] userGroups, Set<String> groupsLookup) {
		boolean groupFound = false;
		if (userGroups != null && userGroups.length > 0 && groupsLookup != null && groupsLookup.size() > 0){ 
			// Hashes the larger side and walks the smaller. For example, a user in 40 groups
			// checked against a lookup of 3 builds one 40-entry set and makes at most 3 probes.
			if(userGroups.length >= groupsLookup.size()) {
				HashSet<String> userGroupsLookup = new HashSet<String>(Arrays.asList(userGroups));
				for (String group: groupsLookup) {
					// The assignment is intended. groupFound keeps the last contains() result, and
					// the loop stops at the first hit.
					if (groupFound = userGroupsLookup.contains(group)){
						break;
					}
				}
			} else {
				for (String group: userGroups) {
					if (groupFound = groupsLookup.contains(group)){
						break;
					}
				}
			}
		}
		return groupFound;
	}
	
	
	/**
	 * Return if a user has access to the repository based on the denyUsers, users and group
	 * settings and a supplied user name and groups.
	 *  
	 * Access is denied if either:
	 *    user is found in the denyUser list
	 * OR
	 *    user is found neither in the users list nor through any of the groups
	 *     
	 * @return boolean True is user should be allowed access to repository, false otherwise;
	 */ 
	public boolean hasAccess(String userName, String[] groups) {
		
		// Extract the lists as sets for faster retrieval; lookups are O(1) after this.
		// The lookups are created lazily, rebuilt after a change, and synchronized so that concurrent
		// requests do not collide while building them.
		synchronized (this) {
			// The lookups are rebuilt after load, setUsers, setGroups, setDenyUsers or
			// setRepositoryType resets lookupsCreated.
			if(!lookupsCreated) {
				// Names are lower-cased only when the repository type equals "od", ignoring case.
				// Any other value compares names exactly.
				caseInsensitiveCompare = (properties.getProperty(REPOSITORY_TYPE).compareToIgnoreCase("od") == 0);
				
				denyUsersLookup = createNamesLookup(DENYUSERS);
				usersLookup= createNamesLookup(USERS);
				groupsLookup= createNamesLookup(GROUPS);
				
				lookupsCreated = true;
			}
		}
		
		AdminLogger.logDebug(this, "hasAccess", "properties.getProperty(REPOSITORY_TYPE) " + properties.getProperty(REPOSITORY_TYPE)); //$NON-NLS-1$
		AdminLogger.logDebug(this, "hasAccess", "caseInsensitiveCompare " + caseInsensitiveCompare); //$NON-NLS-1$

		// User and group names may or may not be case sensitive. For OD, they are case insensitive so
		// we compare as lower case to ensure we get them all.
		if (caseInsensitiveCompare) {
			userName = userName.toLowerCase();
			// The lookups were lower-cased when built, so the caller's names must be folded the
			// same way.
			groups = namesToLowerCase(groups);
		}

		dumpCollection("hasAccess", "userName", usersLookup); //$NON-NLS-1$
		dumpCollection("hasAccess", "denyUsersLookup", denyUsersLookup); //$NON-NLS-1$
		dumpCollection("hasAccess", "groupsLookup", groupsLookup); //$NON-NLS-1$
		
		// If the user is listed in the denyUsers list then show no mercy.
		if (userFoundIn(userName, denyUsersLookup)) {
			AdminLogger.logDebug(this, "hasAccess", "Found in denyUsers lookup"); //$NON-NLS-1$
			// Denial is checked first, so it overrides a match in users or groups.
			return false;
		}
		
		// If the user is listed in the user list, then say yes
		if (userFoundIn(userName, usersLookup)) {
			AdminLogger.logDebug(this, "hasAccess", "Found in user lookup"); //$NON-NLS-1$
			return true;
		}
		
		// If there is a group list and the user is a member of the group, then say yes
		if (groupFoundIn(groups, groupsLookup)) {
			AdminLogger.logDebug(this, "hasAccess", "Found in group lookup"); //$NON-NLS-1$
			return true;
		}

		// Reached when no list matched. With all three lists empty, every user is refused.
		return false;

	}
	
	void dumpCollection(String methodName, String name, Set<String> items) {
		// The loop is skipped entirely unless debug logging is on.
		if (items != null && AdminLogger.isDebugLogged()) {
			AdminLogger.logDebug(this, methodName, name + "===================" + name + "==================="); //$NON-NLS-1$
			for (String item : items) {
				AdminLogger.logDebug(this, methodName, name + "  has value " + item); //$NON-NLS-1$
			}
			AdminLogger.logDebug(this, methodName, name + "=======================================" ); //$NON-NLS-1$

		}
	}
}
