package com.ibm.ecm.util.p8;

import com.filenet.api.action.PendingAction;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.FilteredPropertyType;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.Group;
import com.filenet.api.security.SecurityPrincipal;
import com.filenet.api.security.User;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.UserGroupConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;

/**
 * This class contains helper methods for reading and writing collaboration
 * configuration data from the P8 object store.
 * There are also a number of constants in this class for configuration properties.
 */
public final class P8SocialCollabConfigUtil {
	/* LOTUS CONNECTIONS CONFIG */
	/**
	 * Properties that are set in the collab admin UI and persisted to the object store
	 * in ClbCollaborationConfiguration class.
	 */
	public static final String ACTIVITY_STREAM_IGNORED_IDS_PROPERTY = "ClbActivityStreamIgnoredUserIds";
	public static final String DOWNLOAD_COUNT_IGNORED_IDS_PROPERTY = "ClbDownloadCountIgnoredUserIds";
	public static final String DOWNLOAD_COUNT_ANONYMOUS_IDS_PROPERTY = "ClbDownloadCountAnonymousUserIds";
	public static final String DOWNLOAD_COUNT_ENABLED_PROPERTY = "ClbDownloadRecordingEnabled";
	public static final String SEEDLIST_ENABLED_PROPERTY = "ClbSeedlistGenerationEnabled";
	public static final String ACTIVITY_STREAM_ENABLED_PROPERTY = "ClbActivityStreamGenerationEnabled";
	public static final String ACTIVITY_STREAM_URL = "ClbActivityStreamHTTPEndpointURL";

	/**
	 * Special role principals of the Content Engine: "#AUTHENTICATED-USERS"
	 * and "#CREATOR-OWNER".
	 */
	public static final String CE_GROUP_AUTHENTICATED_USERS = "#AUTHENTICATED-USERS";
	public static final String CE_USER_CREATOR_OWNER = "#CREATOR-OWNER";

	/**
	 * Class names used in the queries that look up each configuration or role object.
	 */
	public static final String COLLABCONFIG_CLASS = "ClbCollaborationConfiguration";
	public static final String ADMINROLE_CLASS = "ClbGlobalAdministratorRole";
	public static final String REVIEWROLE_CLASS = "ClbGlobalReviewAdministratorRole";

	/**
	 * Only static helpers; no instances.
	 */
	private P8SocialCollabConfigUtil() {}
	
	/**
	 * Converts a string list into a string containing the string values of
	 * each entry separated by spaces.
	 * @param list The string list from which to build the composite string.
	 * @return The newly constructed aggregate string.
	 */
	private static String toString(StringList list) {
		// Every entry is followed by a space, including the last one. For example, ["a", "b"]
		// gives "a b ".
		StringBuffer b = new StringBuffer();
		for (Object s : list) {
			b.append(s.toString());
			b.append(" ");
		}
		return b.toString();
	}
	
	/** Core method for retrieving collaboration configuration data from the P8 CE
	 * and filling out the given repository configuration.
	 *
	 * @param connection P8 CE client connection instance.
	 * @param repositoryConfig The full repository configuration.
	 * @param appConfig The full application configuration.
	 * @param request The current HTTP servlet request which is needed for performing lookups directly
	 * to the configuration store.
	 * @throws ConfigurationException
	 */
	public static void readConfiguration(P8Connection connection, RepositoryConfig repositoryConfig, ApplicationConfig appConfig, HttpServletRequest request) throws ConfigurationException {
		Logger.logDebug(P8SocialCollabConfigUtil.class, "readConfiguration", request, "enter");
		
		ObjectStore objectStore = connection.getObjectStore();
		
		if (objectStore == null) {
			throw new IllegalArgumentException("null object store on connection");
		}
		
		IndependentlyPersistableObject collabConfig = getP8CollaborationConfigObject(objectStore);
		// ignore user/group ids that are associated with the ClbActivityStreamIgnoredUserIds property
		{
			StringList activityStreamIgnoreIds = collabConfig.getProperties().getStringListValue(ACTIVITY_STREAM_IGNORED_IDS_PROPERTY);
			JSONArray activityStreamIgnoreUserObjs = new JSONArray();
			JSONArray activityStreamIgnoreGroupObjs = new JSONArray();
			Logger.logDebug(P8SocialCollabConfigUtil.class, "readConfiguration", request, "activityStreamIgnoreIds " + (activityStreamIgnoreIds != null ? activityStreamIgnoreIds.size() : "null"));
			populateUserGroupJSON(connection, activityStreamIgnoreIds, activityStreamIgnoreGroupObjs, activityStreamIgnoreUserObjs, appConfig, request);
			repositoryConfig.setConnectionsActivityStreamIgnoreGroupObjs(activityStreamIgnoreGroupObjs);
			repositoryConfig.setConnectionsActivityStreamIgnoreUserObjs(activityStreamIgnoreUserObjs);
		}
		{
			// ignore user/group ids that are associated with the ClbDownloadCountIgnoredUserIds property
			StringList downloadCountIgnoredIds = collabConfig.getProperties().getStringListValue(DOWNLOAD_COUNT_IGNORED_IDS_PROPERTY);
			JSONArray downloadCountIgnoreUserObjs = new JSONArray();
			Logger.logDebug(P8SocialCollabConfigUtil.class, "readConfiguration", request, "downloadCountIgnoreIds " + (downloadCountIgnoredIds != null ? downloadCountIgnoredIds.size() : "null"));
			populateUserGroupJSON(connection, downloadCountIgnoredIds, null, downloadCountIgnoreUserObjs, appConfig, request);
			repositoryConfig.setP8DownloadRecordIgnoreUserObjs(downloadCountIgnoreUserObjs);
		}
		// create UserGroup config object for DOWNLOAD_COUNT_ANONYMOUS_IDS_PROPERTY
		{
			StringList anonymousIds = collabConfig.getProperties().getStringListValue(DOWNLOAD_COUNT_ANONYMOUS_IDS_PROPERTY);
			UserGroupConfig anonymousConfig = null;

			/* this property is only ever populated with one value */
			if (anonymousIds != null && anonymousIds.size() > 0) {
				try {
					// getUserConfig passes runtime exceptions through unchanged, so a missing
					// principal arrives here as E_OBJECT_NOT_FOUND. The anonymous user then stays
					// null; any other engine error is rethrown.
					anonymousConfig = getUserConfig((String) anonymousIds.get(0), connection, appConfig, GlobalConfigHelper.getConfigInterface(request));
				} catch (EngineRuntimeException e) {
					if (e.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
						Logger.logDebug(connection, "readConfiguration", request,
							"cannot look up ID configured for ClbDownloadCountAnonymousUserIds:  " + e.toString());
					} else {
						throw e;
					}
				}
			}

			// Set even when null, so a missing or unresolvable anonymous ID clears any earlier
			// value.
			repositoryConfig.setConnectionsAnonymousUser(anonymousConfig);
		}
		boolean activityStreamEnabled = collabConfig.getProperties().getBooleanValue(ACTIVITY_STREAM_ENABLED_PROPERTY);
		boolean downloadCountEnabled = collabConfig.getProperties().getBooleanValue(DOWNLOAD_COUNT_ENABLED_PROPERTY);
		boolean seedlistEnabled = collabConfig.getProperties().getBooleanValue(SEEDLIST_ENABLED_PROPERTY);

		repositoryConfig.setConnActivityStreamEnabled(activityStreamEnabled);
		repositoryConfig.setP8DownloadRecordEnabled(downloadCountEnabled);
		repositoryConfig.setConnSeedlistEnabled(seedlistEnabled);
		Logger.logDebug(P8SocialCollabConfigUtil.class, "readConfiguration", request, "activityStreamEnabled = " + activityStreamEnabled);
		Logger.logDebug(P8SocialCollabConfigUtil.class, "readConfiguration", request, "downloadCountEnabled = " + downloadCountEnabled);
		Logger.logDebug(P8SocialCollabConfigUtil.class, "readConfiguration", request, "seedlistEnabled = " + seedlistEnabled);

		String activityStreamURL = collabConfig.getProperties().getStringValue(ACTIVITY_STREAM_URL);
		repositoryConfig.setConnectionsActivityStreamConnectionsUrl(activityStreamURL);
		// Review admins are read only when both custom roles and review are supported; global
		// admins need custom roles only.
		if (connection.isCollaborationCustomRolesSupported(objectStore)) {
			// ClbGlobalReviewAdministratorRole and ClbGlobalAdministratorRole
			if (connection.isCollaborationReviewSupported(objectStore)) {
				IndependentlyPersistableObject reviewAdmin = getReviewAdminObject(objectStore);
				JSONArray reviewAdminUsers = new JSONArray();
				JSONArray reviewAdminGroups = new JSONArray();
				addWriterUserGroupsFromACL(connection, appConfig, reviewAdmin, reviewAdminGroups, reviewAdminUsers, request);
				Logger.logDebug(P8SocialCollabConfigUtil.class, "readConfiguration", request, "reviewAdmins " + (reviewAdminGroups.size() + reviewAdminUsers.size()));
				repositoryConfig.setConnectionsReviewAdminUserObjs(reviewAdminUsers);
				repositoryConfig.setConnectionsReviewAdminGroupObjs(reviewAdminGroups);
			}

			// ClbGlobalAdministratorRole
			IndependentlyPersistableObject globalAdmin = getGlobalAdminObject(objectStore);
			JSONArray globalAdminUsers = new JSONArray();
			JSONArray globalAdminGroups = new JSONArray();
			addWriterUserGroupsFromACL(connection, appConfig, globalAdmin, globalAdminGroups, globalAdminUsers, request);
			Logger.logDebug(P8SocialCollabConfigUtil.class, "readConfiguration", request, "globalAdmins " + (globalAdminGroups.size() + globalAdminUsers.size()));
			repositoryConfig.setConnectionsGlobalAdminUserObjs(globalAdminUsers);
			repositoryConfig.setConnectionsGlobalAdminGroupObjs(globalAdminGroups);
		}

		Logger.logDebug(P8SocialCollabConfigUtil.class, "readConfiguration", request, "exit");
	}
	
	private static UserGroupConfig getUserConfig(String sid, P8Connection connection, ApplicationConfig appConfig,
		ConfigInterface configInterface)
		throws ConfigurationException
	{
		User user = null;
		try {
			user = connection.retrieveUser(sid);
		} catch (Exception e) {
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			
			// checked exceptions
			throw new RuntimeException(e);
		}
		
		UserGroupConfig config;
		try {
			config = configInterface.getUserGroupConfig(appConfig.getObjectId(), sid);
		} catch (MissingValueException e) {
			throw new RuntimeException(e);  // should not get this
		}
		// Unlike populateUserGroupJSON, there is no fallback to the distinguished name here.
		config.setDisplayName(user.get_DisplayName());
		config.setShortName(user.get_ShortName());
		
		return config;
	}
	
	/**
	 * Collects the grantees of the role's DIRECT permissions and adds them
	 * to the given user/group arrays.
	 */
	private static void addWriterUserGroupsFromACL(P8Connection connection, ApplicationConfig appConfig,
		IndependentlyPersistableObject role, JSONArray groupObjs, JSONArray userObjs, HttpServletRequest request)
		throws ConfigurationException
	{
		Set<String> result = new HashSet<String>();
		AccessPermissionList perms = (AccessPermissionList) role.getProperties().getObjectValue("Permissions");
		Iterator iter = perms.iterator();
		while(iter.hasNext()) {
			AccessPermission perm = (AccessPermission) iter.next();
			// Only DIRECT entries are read, and both ALLOW and DENY grantees are collected. The
			// set removes duplicates, so a grantee with several entries appears once, in no fixed
			// order.
			if(perm.get_PermissionSource() == PermissionSource.SOURCE_DIRECT) {

				String name = perm.get_GranteeName();
				result.add(name);
			}
		}
		populateUserGroupJSON(connection, result, groupObjs, userObjs, appConfig, request);
	}
	
	/**
	 * Populates a user object or a group object with info for the given list of SIDs.
	 * @param connection
	 * @param SIDs
	 * @param groupJSON
	 * @param userJSON
	 * @param appConfig
	 * @param request
	 * @throws ConfigurationException
	 */
	private static void populateUserGroupJSON(P8Connection connection, Collection<String> SIDs, JSONArray groupJSON, JSONArray userJSON, ApplicationConfig appConfig, HttpServletRequest request) throws ConfigurationException {
		for (String sid : SIDs) {
			UserGroupConfig config = null;
			try {
				// The stored config entry is fetched before the special-principal checks, so those
				// principals also get their names set.
				config = GlobalConfigHelper.getConfigInterface(request).getUserGroupConfig(appConfig.getObjectId(), sid);
			} catch (MissingValueException e) {
				throw new RuntimeException(e);  // should not get this
			}
			// check if we need to use the special principals
			if (CE_GROUP_AUTHENTICATED_USERS.equals(sid)) {
				config.setDisplayName(CE_GROUP_AUTHENTICATED_USERS);
				config.setShortName(CE_GROUP_AUTHENTICATED_USERS);
				if (groupJSON != null) {
					groupJSON.add(config.toJSON());
				}
				continue;
			}
			if (CE_USER_CREATOR_OWNER.equals(sid)) {
				config.setDisplayName(CE_USER_CREATOR_OWNER);
				config.setShortName(CE_USER_CREATOR_OWNER);
				userJSON.add(config.toJSON());
				continue;
			}
			// if not the special principals, then look up the user/group from the content engine
			SecurityPrincipal userOrGroup = null;
			try {
				userOrGroup = Factory.SecurityPrincipal.fetchInstance(
					connection.getCEConnection(), sid, null);
			} catch (EngineRuntimeException e) {
				// On a not-found error userOrGroup stays null, matches neither branch below, and
				// the ID is left out of both arrays.
				if (ExceptionCode.E_OBJECT_NOT_FOUND.equals(e.getExceptionCode())) {
					/* may have been removed from the repository without removing the group from the config,
					 should just not show it */
					Logger.logDebug(connection, "populateUserGroupJson", request,
							"Lookup for user/group ID " + sid + " failed:  " + e.toString());
				} else {
					throw e;
				}
			}
			if (userOrGroup instanceof User) {
				User user = (User) userOrGroup;
				// Falls back to the distinguished name when no display name is set.
				config.setDisplayName((user.get_DisplayName() != null) ? user.get_DisplayName() : user.get_DistinguishedName());
				config.setShortName(user.get_ShortName());
				userJSON.add(config.toJSON());
			} else if ((userOrGroup instanceof Group)) {
				Group group = (Group) userOrGroup;
				config.setDisplayName((group.get_DisplayName() != null) ? group.get_DisplayName() : group.get_DistinguishedName());
				config.setShortName(group.get_ShortName());
				groupJSON.add(config.toJSON());
			}
		}
	}

	/**
	 * An ID missing from the cache, for example because the lookup failed or found nothing, is
	 * used unchanged as the grantee name.
	 */
	private static String getCachedDN(String id, Map<String, String> cache) {
		String res = cache.get(id);
		if (res == null) {
			res = id;
		}

		return res;
	}

	private static void cacheUsersAndGroups(P8Connection connection, String[] users, String[] groups, Map<String, String> cache) {
		List<SecurityPrincipal> usersAndGroups = Collections.emptyList();
		// Any lookup failure leaves the list empty and the cache unchanged.
		try {
			usersAndGroups = connection.retrieveUsersAndGroups(users, groups);

		} catch (Exception e) {
			//ignore the search failure; uncached ids are used as they are
		}

		for (SecurityPrincipal prin : usersAndGroups) {
			if (prin instanceof User) {
				cache.put(((User)prin).get_Id(), ((User)prin).get_DistinguishedName());

			} else if (prin instanceof Group) {
				cache.put(((Group)prin).get_Id(), ((Group)prin).get_DistinguishedName());
			}
		}
	}

	/*
	 * Write all configuration data back to the object store as properties on
	 * the correct objects.
	 * There are two categories of configuration values that are persistent to the content store.
	 * 
	 * 1. Collaboration-related properties.
	 * 2. ACL-list properties
	 */
	public static void persistConfiguration(P8Connection connection,RepositoryConfig repositoryConfig)
	{    
		// The repository config must name an object store, but all reads and writes below use the
		// connection's object store.
		if(repositoryConfig.getObjectStore() == null){
			throw new IllegalArgumentException("null object store on repoconfig");
		}

		ObjectStore objectStore = connection.getObjectStore();

		if (objectStore == null) {
			throw new IllegalArgumentException("null object store on connection");
		}

		// Create a Batch object.
		UpdatingBatch batch =
			UpdatingBatch.createUpdatingBatchInstance(
				objectStore.get_Domain(), RefreshMode.NO_REFRESH);

		IndependentlyPersistableObject collabConfig = getP8CollaborationConfigObject(objectStore);
		// only update the collaboration configuration if the user has write access to it
		if ((collabConfig.getAccessAllowed().intValue() & 2) > 0) {
			String[] activityStreamIgnoreGroupsIds = repositoryConfig.getConnectionsActivityStreamIgnoreGroupIds();
			String[] activityStreamIgnoreUserIds = repositoryConfig.getConnectionsActivityStreamIgnoreUserIds();
			String anonymousUserId = repositoryConfig.getConnectionsAnonymousUserId();
			String[] downloadIgnoreUserIds = repositoryConfig.getP8DownloadRecordIgnoreUserIds();

			StringList activityStreamIgnoreSIDs = getOrAddSids(connection, objectStore, activityStreamIgnoreGroupsIds, true, null);
			// Users are appended to the same list that already holds the group SIDs, so the
			// property stores groups first, then users.
			activityStreamIgnoreSIDs = getOrAddSids(connection, objectStore, activityStreamIgnoreUserIds, false, activityStreamIgnoreSIDs);

			collabConfig.getProperties().putValue(ACTIVITY_STREAM_IGNORED_IDS_PROPERTY, activityStreamIgnoreSIDs);

			StringList downloadIgnoreSIDs = getOrAddSids(connection, objectStore, downloadIgnoreUserIds, false, null);
			collabConfig.getProperties().putValue(DOWNLOAD_COUNT_IGNORED_IDS_PROPERTY, downloadIgnoreSIDs);

			/* only store a single value for this property */
			StringList anonymousUserSIDs = Factory.StringList.createList();
			// An empty string or the literal text "null" counts as no anonymous user. The empty
			// list is then written, which clears the property.
			if (anonymousUserId != null && anonymousUserId.length() > 0 && !anonymousUserId.equals("null")) {
				anonymousUserSIDs = getOrAddSids(connection, objectStore, new String[] { anonymousUserId }, false, anonymousUserSIDs);
			}

			collabConfig.getProperties().putValue(DOWNLOAD_COUNT_ANONYMOUS_IDS_PROPERTY, anonymousUserSIDs);

			boolean activityStreamEnabled = repositoryConfig.isConnActivityStreamEnabled();
			boolean downloadCountEnabled = repositoryConfig.isP8DownloadRecordEnabled();
			boolean seedlistEnabled = repositoryConfig.isConnSeedlistEnabled();
			collabConfig.getProperties().putValue(SEEDLIST_ENABLED_PROPERTY, seedlistEnabled);
			collabConfig.getProperties().putValue(DOWNLOAD_COUNT_ENABLED_PROPERTY, downloadCountEnabled);
			collabConfig.getProperties().putValue(ACTIVITY_STREAM_ENABLED_PROPERTY, activityStreamEnabled);
			collabConfig.getProperties().putValue(ACTIVITY_STREAM_URL, repositoryConfig.getConnectionsActivityStreamConnectionsUrl());
			addToBatch(collabConfig, batch);
		}

		if (connection.isCollaborationCustomRolesSupported(objectStore)) {
			IndependentlyPersistableObject globalAdminRole = getGlobalAdminObject(objectStore);

			// One map serves both roles, so names resolved for the global admins stay available
			// when the review admins are resolved.
			Map<String, String> userGroupMap = new HashMap<String, String>();
			// only update the role's permissions if the user may change its ACL
			if ((globalAdminRole.getAccessAllowed().intValue() & 0x40000) > 0) {
				cacheUsersAndGroups(connection, repositoryConfig.getConnectionsGlobalAdminUserIds(),
					repositoryConfig.getConnectionsGlobalAdminGroupIds(), userGroupMap);
				// Clearing has to come before the addPermission calls. Otherwise userHasPermission
				// would see the role's old entries, treat every grantee as already covered, and
				// skip adding them.
				AccessPermissionList list = clearPermissions(objectStore, globalAdminRole);
				for (String id : repositoryConfig.getConnectionsGlobalAdminUserIds()) {
					addPermission(objectStore, false, list, globalAdminRole, getCachedDN(id, userGroupMap));
				}

				for (String id : repositoryConfig.getConnectionsGlobalAdminGroupIds()) {
					addPermission(objectStore, false, list, globalAdminRole, getCachedDN(id, userGroupMap));
				}

				// Put the edited list back so the change is recorded on the role's properties
				// before addToBatch checks them.
				globalAdminRole.getProperties().putObjectValue("Permissions", list);
				addToBatch(globalAdminRole, batch);
			}

			if (connection.isCollaborationReviewSupported(objectStore)) {
				IndependentlyPersistableObject reviewAdminRole = getReviewAdminObject(objectStore);

				if ((reviewAdminRole.getAccessAllowed().intValue() & 0x40000) > 0) {
					cacheUsersAndGroups(connection, repositoryConfig.getConnectionsReviewAdminUserIds(),
							repositoryConfig.getConnectionsReviewAdminGroupIds(), userGroupMap);

					AccessPermissionList list = clearPermissions(objectStore, reviewAdminRole);
					for (String id : repositoryConfig.getConnectionsReviewAdminUserIds()) {
						addPermission(objectStore, false, list, reviewAdminRole, getCachedDN(id, userGroupMap));
					}

					for (String id : repositoryConfig.getConnectionsReviewAdminGroupIds()) {
						addPermission(objectStore, false, list, reviewAdminRole, getCachedDN(id, userGroupMap));
					}

					reviewAdminRole.getProperties().putObjectValue("Permissions", list);
					addToBatch(reviewAdminRole, batch);
				}
			}
		}

		// Nothing is sent when no object was added, for example when the user lacks the access
		// checked above on every object. Otherwise all updates go in one call.
		if (batch.hasPendingExecute()) {
			try {
				batch.updateBatch();
			} catch (EngineRuntimeException e) {
				throw e;
			}
		}
	}

	private static void addToBatch(IndependentlyPersistableObject object, UpdatingBatch batch) {
		PendingAction[] actions = object.getPendingActions();
		// Objects with no pending actions and no changed properties are left out, so an unchanged
		// object causes no server update.
		if ((actions != null && actions.length > 0) || object.getProperties().isDirty()) {
			batch.add(object, null);
		}
	}

	/**
	 * Given a String array containing user IDs or group IDs, will return a
	 * StringList of all SIDs in the CE that each user/group corresponds to.
	 * @param connection
	 * @param objectStore
	 * @param ids user IDs or group IDs as depicted by the <code>groups</code> flag
	 * @param groups determines whether the IDs should be treated as groups or
	 * <code>false</code> if they should be treated as users
	 * @param targetList
	 * @return StringList containing the respective SIDs
	 */
	protected static StringList getOrAddSids(P8Connection connection, ObjectStore objectStore, String[] ids, boolean groups,
			StringList targetList) {
		// A supplied targetList is appended to and returned as the same object; only a null one is
		// replaced by a new list. Null or empty IDs return it unchanged.
		StringList result = targetList;
		if (result == null) {
			result = Factory.StringList.createList();
		}
		if (ids == null || ids.length == 0) {
			return result;
		}
		// Exactly one of users and _groups is non-null, chosen by the groups flag.
		String[] users = groups ? null : ids;
		String[] _groups = groups ? ids : null;
		try {
			List<SecurityPrincipal> principals = connection.retrieveUsersAndGroups(users, _groups);
			// Only User and Group principals contribute an ID; any other kind of principal is
			// ignored.
			for (SecurityPrincipal principal : principals) {
				if (principal instanceof User) {
					result.add(((User) principal).get_Id());
				} else if (principal instanceof Group) {
					result.add(((Group) principal).get_Id());
				}
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return result;
	}

	/**
	 * @param connection
	 * @param objectStore
	 * @return whether collaboration configuration is supported on the given connection
	 */
	public static boolean isCollaborationConfigurationSupported(P8Connection connection, ObjectStore objectStore) {
		// the CE client must be up to date for this support
		if (!P8SocialCollaborationProxy.isCeClientUpToDate()) {
			return false;
		}

		if (!connection.isCollaborationConfigSupported(objectStore)) {
			return false;
		}

		return true;
	}

	public static void setCollaborationConfigurationProperty(P8Connection connection, IndependentlyPersistableObject configObject, String propertyName, String value) {
		// Only changes the value in memory; nothing is saved until the object is saved or added to
		// a batch.
		configObject.getProperties().putValue(propertyName, value);
	}

	/**
	 * Gets the last object matching the query. The "Permissions" property is fetched
	 * if it is not already present.
	 * If the query fails or finds no object, throw runtime exception
	 * @param objectStore
	 * @param query
	 * @return
	 */
	private static IndependentlyPersistableObject getP8Object(ObjectStore objectStore, String query) {
		IndependentObjectSet resultSet = null;
		SearchScope searchScope = new SearchScope(objectStore);
		SearchSQL search = new SearchSQL(query);
		try {
			resultSet = searchScope.fetchObjects(search, null, null, false);
		} catch (EngineRuntimeException e) {
			throw new RuntimeException("TODO: getP8Object " + query + " failed:  " + e.toString());
		}
		IndependentlyPersistableObject result = null;

		// Every result is iterated and only the last one is kept, so with several matching objects
		// the one returned depends on result order. No result at all is an error.
		Iterator iter = resultSet.iterator();
		while (iter.hasNext()) {
			result = (IndependentlyPersistableObject) iter.next();
		}

		if (result == null) {
			throw new RuntimeException("TODO: getP8Object " + query + " found no results");
		}

		// Includes properties of any type plus Permissions, with a recursion depth of 2.
		PropertyFilter filter = new PropertyFilter();
		filter.addIncludeType(2, null, Boolean.TRUE, FilteredPropertyType.ANY, null);
		filter.addIncludeProperty(2, null, Boolean.TRUE, "Permissions", null);

		// Permissions is fetched only when the query did not already bring it back, which avoids a
		// second round trip.
		if (!result.getProperties().isPropertyPresent("Permissions")) {
			result.fetchProperties(filter);
		}

		return result;
	}

	static IndependentlyPersistableObject getP8CollaborationConfigObject(ObjectStore objectStore) {
		// The configuration object is read with all properties, while the role objects below are
		// selected by This only and depend on the Permissions fetch in getP8Object.
		return getP8Object(objectStore, "select * from " + COLLABCONFIG_CLASS);
	}

	static IndependentlyPersistableObject getGlobalAdminObject(ObjectStore objectStore) {
		String query = "select This from " + ADMINROLE_CLASS;
		return getP8Object(objectStore, query);
	}

	static IndependentlyPersistableObject getReviewAdminObject(ObjectStore objectStore) {
		String query = "select This from " + REVIEWROLE_CLASS;
		return getP8Object(objectStore, query);
	}

	/**
	 * Removes from the role's permissions list the permissions that match
	 * the role's masks and inheritable depth.
	 * @param objectStore
	 * @param roleObject
	 * @return permissionList has no permissions that belong to roleObject
	 */
	private static AccessPermissionList clearPermissions(ObjectStore objectStore, IndependentlyPersistableObject roleObject) {
		AccessPermissionList permissions = (AccessPermissionList) roleObject.getProperties().getObjectValue("Permissions");

		Iterator iter = permissions.iterator();
		while (iter.hasNext()) {
			AccessPermission perm = (AccessPermission) iter.next();
			if (wasOurPermission(perm, roleObject)) {
				iter.remove();
			}
		}

		return permissions;
	}

	/*
	 * Determine whether the given permission was one that ICC would have granted in order to only
	 * remove those permissions the next time ICC processes.
	 */ 
	private static boolean wasOurPermission(AccessPermission perm, IndependentlyPersistableObject role)
	{
		// A permission counts as the role's own only if it is DIRECT, its inheritable depth equals
		// CmInheritableDepth (any depth matches when the role has none), and its mask equals the
		// role's allow or deny mask exactly. A mask that is a superset or subset is kept.
		Properties props = role.getProperties();
		Integer allowMask = props.getInteger32Value("CmRoleAllowMask");
		Integer denyMask = props.getInteger32Value("CmRoleDenyMask");
		Integer depth = props.getInteger32Value("CmInheritableDepth");

		if (perm.get_PermissionSource() != PermissionSource.SOURCE_DIRECT) {
			return false;
		}

		// These null checks must stay ahead of the mask comparisons below, which unbox allowMask
		// and denyMask.
		if (allowMask == null
				&& perm.get_AccessType() == AccessType.ALLOW) {
			return false;
		}

		if (denyMask == null
				&& perm.get_AccessType() == AccessType.DENY) {
			return false;
		}

		if (depth != null
				&& depth.intValue() != perm.get_InheritableDepth().intValue()) {
			return false;
		}

		if (perm.get_AccessType() == AccessType.ALLOW) {
			if(allowMask.intValue() == perm.get_AccessMask().intValue()) {
				return true;
			}
		} else if (perm.get_AccessType() == AccessType.DENY) {
			if (denyMask.intValue() == perm.get_AccessMask().intValue()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Determine whether the given user, identified by user ID or User SID has granted
	 * permission on accessMask in the given permissions list.
	 * @param permissions, AccessPermissionList
	 * @param id, user distinguish name, ID, or SID
	 * @param accessMask
	 * @return Return true if the given user has permission on accessMask. Otherwise return false.
	 */
	private static boolean userHasPermission(AccessPermissionList permissions, String id, int accessMask ) {
		boolean result = false;

		Iterator iter = permissions.iterator();
		// Stops at the first ALLOW entry for this grantee whose mask covers accessMask. DENY
		// entries are never counted and do not cancel an ALLOW. Grantee names are compared exactly
		// and are case-sensitive.
		while (iter.hasNext() && (result == false)) {
			AccessPermission perm = (AccessPermission) iter.next();
			if (perm.get_GranteeName().equals(id)) {
				if (isFirstAccessGreaterOrEqualsToSecond(perm.get_AccessMask(), accessMask)) {
					if (perm.get_AccessType() == AccessType.ALLOW) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns whether an accessMask1 is greater or equals an accessMask2,
	 * which is true if accessMask1 already contains every bit of accessMask2.
	 * @param accessMask1 AccessPermission’s accessMask.
	 * @param accessMask2
	 * @return Return true if an accessMask1 is greater or equals an accessMask2.
	 * Otherwise return false.
	 */
	private static boolean isFirstAccessGreaterOrEqualsToSecond(int accessMask1, int accessMask2) {
		// True when mask1 already holds every bit of mask2. For example, mask1 = 7 (binary 0111)
		// and mask2 = 5 (0101) give 7 | 5 = 7, so true; mask2 = 8 (1000) gives 7 | 8 = 15, which
		// is not 7, so false.
		return ((accessMask1 | accessMask2) == accessMask1);
	}

	/**
	 * Determines whether the input String looks like a SID
	 * rather than a distinguished name.
	 * For example, S-1-5-21-1487144209-402980920-410506287-1003
	 */
	private static boolean isSid(String id) {
		// starts with "S-1-" and has a length between 8 and 184
		return (id != null
				&& id.startsWith("S-1-")
				&& id.length() >= 8
				&& id.length() <= 184);
	}

	/**
	 * Adds permissions to the permissions list for the object roleObject.
	 * @param objectStore
	 * @param readOnly
	 * @param permissions
	 * @param role
	 * @param id
	 */
	private static void addPermission(ObjectStore objectStore, boolean readOnly,
			AccessPermissionList permissions, IndependentlyPersistableObject role, String id) {
		if (isSid(id)) {
		}
		
		Integer allowMask = role.getProperties().getInteger32Value("CmRoleAllowMask");
		Integer denyMask = role.getProperties().getInteger32Value("CmRoleDenyMask");
		Integer depth = role.getProperties().getInteger32Value("CmInheritableDepth");
		
		
		// A role without CmInheritableDepth, or a read-only grant, gets depth -2 on every entry
		// added here.
		if (depth == null || readOnly) {
			depth = -2;
		}
		
		boolean skipDeny = false;
		// A null or zero allow mask adds no ALLOW entry. When the grantee already holds an ALLOW
		// covering the mask, the DENY entry is skipped as well, so no duplicate pair is written.
		if (allowMask != null && allowMask != 0 && !readOnly) {
			if (!userHasPermission(permissions, id, allowMask)) {
				AccessPermission newPerm = Factory.AccessPermission.createInstance();
				newPerm.set_GranteeName(id);
				newPerm.set_AccessType(AccessType.ALLOW);
				newPerm.set_InheritableDepth(depth);
				newPerm.set_AccessMask(allowMask.intValue());
				permissions.add(newPerm);				
			} else {
				skipDeny = true;
			}
		}
		
		// In read-only mode the allow step above never runs, so skipDeny stays false and a
		// non-zero deny mask is always added.
		if (denyMask != null && denyMask != 0 && !skipDeny) {	
			AccessPermission newPerm = Factory.AccessPermission.createInstance();
			newPerm.set_GranteeName(id);
			newPerm.set_AccessType(AccessType.DENY);
			newPerm.set_InheritableDepth(depth);
			newPerm.set_AccessMask(denyMask.intValue());

			permissions.add(newPerm);
		}
		
		if (readOnly) {
			
			// read-only access mask
			int roMask = 131201;
			if (!userHasPermission(permissions, id, roMask)) {
				AccessPermission newPerm = Factory.AccessPermission.createInstance();
				newPerm.set_GranteeName(id);
				newPerm.set_AccessType(AccessType.ALLOW);
				newPerm.set_InheritableDepth(depth);
				newPerm.set_AccessMask(roMask);
				permissions.add(newPerm);
			}
		}
	}
}
