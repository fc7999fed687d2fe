package com.ibm.ecm.security.p8;

import com.filenet.api.collection.AccessPermissionDescriptionList;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.GroupSet;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.UserSet;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.PrincipalSearchAttribute;
import com.filenet.api.constants.PrincipalSearchSortType;
import com.filenet.api.constants.PrincipalSearchType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.constants.SpecialPrincipal;
import com.filenet.api.core.Connection;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.AccessPermissionDescription;
import com.filenet.api.security.Group;
import com.filenet.api.security.Realm;
import com.filenet.api.security.SecurityPrincipal;
import com.filenet.api.util.Id;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.Assignee;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.SecurityException;
import com.ibm.ecm.security.Subject;
import com.ibm.ecm.security.User;
import com.ibm.ecm.security.UserGroup;
import com.ibm.ecm.serviceability.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * The P8SecurityService class provides methods for managing security: finding users
 * and groups, working with privileges, and managing roles.
 * 
 */
public class P8SecurityService implements SecurityConstants {

	public static final String OWNER_ROLE_ID = "{335B6E5F-8E0D-4426-B548-B485DCF67CAA}";
	
	/**
	 * The P8 connection object
	 */
	protected Connection connection;

	/**
	 * The P8 object store object
	 */
	protected ObjectStore objectStore;

	/**
	 * The logging context for the calling thread
	 */
	protected Logger.LoggingContext loggingContext;

	public static String ROLE_CLASS = "ClbRole";
	public static String REDACTION_ROLE_CLASS = "ClbRedactionRole";
	public static String ROLE_PRIVS_PROPERTY = "ClbPrivileges";
	public static String ROLE_NAME_PROPERTY = "RoleName";
	public static String ROLE_TYPE_PROPERTY = "RoleType";
	public static String DESCRIPTION_PROPERTY = "Description";
	
	public static String SECURITY_ADAPTER_CLASS = "ClbSecurityAdapter";
	public static String REDACTION_SECURITY_ADAPTER_CLASS = "ClbRedactionSecurityAdapter";
	public static String REASON_SECURITY_ADAPTER_CLASS = "ClbRedactionReasonSecurityAdapter";
	public static String SECURITY_ADAPTER_NAME_PROPERTY = "ClbSecurityAdapterName";
	
	public static String SECURITY_ADAPTER_OVP = "ClbSecurityAdapter";
	public static String ROLE_OVP_PREFIX = "ClbRole";
	public static int TEAMSPACE_CLASS_TYPE = 0;
	public static int POLICY_CLASS_TYPE = 1;
	public static int REASON_CLASS_TYPE = 2;
	
	/**
	 * Selects the role and adapter classes used by every query and create in this instance. 0 is
	 * TEAMSPACE_CLASS_TYPE.
	 */
	private int ceObjectClassTypes = 0;
	
	/**
	 * @return the ceObjectClassTypes
	 */
	public int getCeObjectClassTypes() {
		return ceObjectClassTypes;
	}

	/**
	 * @param ceObjectClassTypes the ceObjectClassTypes to set
	 */
	public void setCeObjectClassTypes(int ceObjectClassTypes) {
		this.ceObjectClassTypes = ceObjectClassTypes;
	}
	/**
	 *  Based on ceObjectClassTypes return the role class
	 * @return the role class name
	 */
	private String getRoleClass(){
		// Any value other than POLICY_CLASS_TYPE or REASON_CLASS_TYPE, including unknown ones,
		// selects ROLE_CLASS.
		String value = ROLE_CLASS;
		if( ceObjectClassTypes == POLICY_CLASS_TYPE){
			value = REDACTION_ROLE_CLASS;
		}else if( ceObjectClassTypes == REASON_CLASS_TYPE){
			value = "ClbRedactionPolicy";
		}else{
			value= ROLE_CLASS;
		}
		return value;
	}
	/**
	 * Based on ceObjectClassTypes return the security adapter class
	 * @return the security adapter class name
	 */
	private String getAdapterClass(){
		// Uses the same mapping of ceObjectClassTypes as getRoleClass.
		String value = SECURITY_ADAPTER_CLASS;
		if( ceObjectClassTypes == POLICY_CLASS_TYPE){
			value = REDACTION_SECURITY_ADAPTER_CLASS;
		}else if( ceObjectClassTypes == REASON_CLASS_TYPE){
			value = REASON_SECURITY_ADAPTER_CLASS;
		}else{
			value= SECURITY_ADAPTER_CLASS;
		}
		return value;
	}
	/**
	 * Constructor for P8SecurityService
	 * 
	 * @param request The HTTP request.
	 * @param connection The P8 connection object.
	 * @param objectStore The P8 object store object.
	 */
	public P8SecurityService(HttpServletRequest request, Connection connection, ObjectStore objectStore) {
		this.connection = connection;
		this.objectStore = objectStore;

		// set logging context
		loggingContext = Logger.getLoggingContext(request);
	}
	/**
	 * Same as the constructor above, but also sets the class types at creation.
	 */
	public P8SecurityService(HttpServletRequest request, Connection connection, ObjectStore objectStore, int ceObjectClassTypes) {
		this.connection = connection;
		this.objectStore = objectStore;

		// set logging context
		loggingContext = Logger.getLoggingContext(request);
		this.ceObjectClassTypes = ceObjectClassTypes;
	}
	
	/**
	 * Queries P8 for the name of groups that match the specified search string.
	 * 
	 * @param searchString The search string.
	 * @param realm The realm (domain) to search.
	 * @param sortType The sort order
	 * @return A List<UserGroup> object containing the matching group information.
	 * @throws SecurityException
	 */
	public List<UserGroup> findGroups(String searchString, Realm realm, PrincipalSearchSortType sortType) throws SecurityException {
		final String methodName = "findGroups";

		Logger.logEntry(this, methodName, loggingContext);

		List<UserGroup> groups = null;

		try {
			GroupSet groupSet = realm.findGroups(searchString, PrincipalSearchType.CONTAINS, PrincipalSearchAttribute.DISPLAY_NAME, sortType, 1, null);
			// Returns null when the engine gives no set, and an empty list when nothing matches.
			// Matching is CONTAINS on the display name.
			if (groupSet != null) {
				groups = new ArrayList<UserGroup>();
				Iterator<?> groupIterator = groupSet.iterator();

				while (groupIterator.hasNext()) {
					groups.add(createUserGroupObject((Group) groupIterator.next(), false, null));
				}
			}
		} catch (EngineRuntimeException e) {
			Logger.logError(this, methodName, "Failed to search for groups with the string \"" + searchString + "\"", e);
			throw new SecurityException("Failed to search for groups with the string \"" + searchString + "\"", e,
					1013);
		}

		Logger.logExit(this, methodName, loggingContext);

		return groups;
	}

	/**
	 * Queries P8 for the name and email address of users that match the specified search string.
	 * 
	 * @param searchString The search string.
	 * @param realm The realm (domain) to search.
	 * @param sortType The sort order
	 * @return A List<User> object containing the matching user information.
	 * @throws SecurityException
	 */
	public List<User> findUsers(String searchString, Realm realm, PrincipalSearchSortType sortType) throws SecurityException {
		final String methodName = "findUsers";

		Logger.logEntry(this, methodName, loggingContext);

		List<User> users = null;

		try {
			UserSet userSet = realm.findUsers(searchString, PrincipalSearchType.CONTAINS, PrincipalSearchAttribute.DISPLAY_NAME, sortType, 1, null);
			// Same null and empty rules as findGroups; matching is CONTAINS on the display name.
			if (userSet != null) {
				users = new ArrayList<User>();
				Iterator<?> userIterator = userSet.iterator();

				while (userIterator.hasNext()) {
					com.filenet.api.security.User user = (com.filenet.api.security.User) userIterator.next();

					users.add(new User(user.get_Id(), user.get_Name(), user.get_ShortName(), user.get_DisplayName(), user.get_Email(), null));
				}
			}
		} catch (EngineRuntimeException e) {
			Logger.logError(this, methodName, "Failed to search for user with the string \"" + searchString + "\"", e);
			throw new SecurityException("Failed to search for users with the string \"" + searchString + "\"", e, 1011);
		}

		Logger.logExit(this, methodName, loggingContext);

		return users;
	}

	/**
	 * Retrieves user information from P8.
	 * 
	 * @param userId The user ID to retrieve.
	 * @param retrieveRoles If true, roles information is retrieved for the user.
	 * @param roleTypeFilter The type of role to retrieve. Set to null to retrieve all types.
	 * @return A User object describing the user.
	 * @throws SecurityException
	 */
	public User retrieveUser(String userId, boolean retrieveRoles, RoleType roleTypeFilter) throws SecurityException {
		final String methodName = "retrieveUser";

		Logger.logEntry(this, methodName, loggingContext);

		User user = null;

		try {
			Logger.logDebug(this, methodName, loggingContext, "Retrieving user definition from P8.");

			// retrieve the security principal for the user id
			SecurityPrincipal principal = Factory.SecurityPrincipal.fetchInstance(connection, userId, null);

			// The result stays null when the principal or its properties are missing.
			if (principal != null) {
				Properties props = principal.getProperties();
				if (props != null) {
					String id = props.getStringValue("Id");
					String shortName = props.getStringValue("ShortName");
					String userName = props.getStringValue("Name");
					String displayName = props.getStringValue("DisplayName");
					String emailAddress = props.getStringValue("Email");
					List<Role> roles = null;

					Logger.logDebug(this, methodName, loggingContext, "Retrieved user record. " + "User=" + id + " | " + userName + " | "
							+ shortName + " | " + displayName);

					// Roles are looked up by Name, the form that addUserToAccessPermissionList
					// stores as the grantee name.
					if (retrieveRoles) {
						roles = retrieveRolesByUser(userName, roleTypeFilter, false);
					}

					user = new User(id, userName, shortName, displayName, emailAddress, roles);
				}
			}
		} catch (EngineRuntimeException e) {
			// check for invalid user error
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
				Logger.logError(this, methodName, "User \"" + userId + "\" does not exist!", e);

				throw new SecurityException("User \"" + userId + "\" does not exist!", e, 1010);
			} else {
				Logger.logError(this, methodName, "Failed to retrieve user \"" + userId + "\"!", e);

				throw new SecurityException(e, 1011);
			}
		}

		Logger.logExit(this, methodName, loggingContext);

		return user;
	}

	/**
	 * Retrieves group information from P8.
	 * 
	 * @param groupName The fully-qualified name of the group.
	 * @param realm The user realm.
	 * @param retrieveRoles If true, roles information is retrieved for the users.
	 * @param roleTypeFilter The type of role to retrieve. Set to null to retrieve all types.
	 * @return A UserGroup object describing the group.
	 * @throws SecurityException
	 */
	public UserGroup retrieveUserGroup(String groupName, Realm realm, boolean retrieveRoles, RoleType roleTypeFilter) throws SecurityException {
		final String methodName = "retrieveUserGroup";

		Logger.logEntry(this, methodName, loggingContext);

		UserGroup userGroup = null;

		Logger.logDebug(this, methodName, loggingContext, "Retrieving group \"" + groupName + "\".");

		try {
			// retrieve the group by name
			Group group = Factory.Group.fetchInstance(connection, groupName, null);
			userGroup = createUserGroupObject(group, retrieveRoles, roleTypeFilter);
		} catch (EngineRuntimeException e) {
			// check for invalid group error
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
				Logger.logError(this, methodName, "Group \"" + groupName + "\" does not exist!", e);

				throw new SecurityException("Group \"" + groupName + "\" does not exist!", e, 1012);
			} else {
				Logger.logError(this, methodName, "Failed to retrieve group \"" + groupName + "\"!", e);
				throw new SecurityException(e, 1013);
			}
		}

		Logger.logExit(this, methodName, loggingContext);

		return userGroup;
	}

	/**
	 * Helper method to create a user group object from P8.
	 * 
	 * @param group The P8 group object.
	 * @param retrieveRoles If true, roles information is retrieved for the users.
	 * @param roleTypeFilter The type of role to retrieve. Set to null to retrieve all types.
	 * @return A UserGroup object.
	 * @throws SecurityException
	 */
	private UserGroup createUserGroupObject(Group group, boolean retrieveRoles, RoleType roleTypeFilter) throws SecurityException {
		final String methodName = "createUserGroupObject";

		Logger.logEntry(this, methodName, loggingContext);

		List<Subject> users = new ArrayList<Subject>();
		UserGroup userGroup = new UserGroup(group.get_Id(), group.get_Name(), group.get_ShortName(), group.get_DisplayName(), users, null);

		UserSet userSet = group.get_Users();

		Logger.logDebug(this, methodName, loggingContext, "Walking list of users in group \"" + group.get_DisplayName() + "\".");

		// walk list of users in group
		Iterator<?> userIterator = userSet.iterator();

		while (userIterator.hasNext()) {
			com.filenet.api.security.User user = (com.filenet.api.security.User) userIterator.next();
			String id = user.get_Id();
			String userName = user.get_Name();
			String shortName = user.get_ShortName();
			String displayName = user.get_DisplayName();
			String emailAddress = user.get_Email();

			Logger.logDebug(this, methodName, loggingContext, "Adding user to group. User=" + id + " | " + userName + " | " + shortName
					+ " | " + displayName);

			// With retrieveRoles set, each member costs one role query of up to 100 roles.
			if (retrieveRoles) {
				// retrieve roles for the user
				users.add(new User(id, userName, shortName, displayName, emailAddress, retrieveRolesByUser(userName, roleTypeFilter, false)));
			} else {
				users.add(new User(id, userName, shortName, displayName, emailAddress, null));
			}
		}

		Logger.logExit(this, methodName, loggingContext);

		return userGroup;
	}

	/**
	 * Creates a new role template.

	 * @param name The name of the role.
	 * @param description The description of the role.
	 * @param privileges A list of role privileges.
	 * @param rolesFolderName The full path to the folder where the new role template is to be filed.
	 * 
	 * @return The Role object, containing the ID of the new role.
	 * 
	 * @throws SecurityException
	 * 
	 */
	public Role createRoleTemplate(String name, String description, List<String> privileges, String rolesFolderName) throws SecurityException {

		Role role = new Role(null, name, description, privileges, new HashMap<String, PrincipalType>(), RoleType.TEMPLATE);
		// getInstance does not fetch the folder. A bad path fails only when the containment
		// relationship is saved, after the role itself has been saved.
		Folder rolesFolder = Factory.Folder.getInstance(objectStore, "Folder", rolesFolderName);

		createRole(role, rolesFolder, null);

		return role;
	}

	/**
	 * Creates a new role in P8 as a custom object of the class returned by <tt>getRoleClass()</tt>.
	 * <p>
	 * The following role parameters are also applied during creation:
	 * <ul>
	 * <li>The access control list specified on the <tt>secObjACL</tt> parameter is applied to the role custom object.</li>
	 * <li>The name of the role, privileges of the role and description are applied to properties of the custom object.</li>
	 * <li>The ID of the role is set to the ID of the custom object.</li>
	 * <li>If the folder parameter is specified, the custom object is filed in that folder.</li>
	 * </ul>
	 * 
	 * @param role The Role object containing the new role information.
	 * @param folder The folder where the role is to be created.
	 * @param secObjACL The access rights to be applied to the role templates.
	 * 
	 * @return CustomObject The custom object that represents the role.
	 * 
	 * @throws SecurityException
	 */
	public CustomObject createRole(Role role, Folder folder, AccessControlList secObjACL) throws SecurityException {
		final String methodName = "createRole";

		Logger.logEntry(this, methodName, loggingContext);

		CustomObject co = null;
		try {
			Logger.logDebug(this, methodName, loggingContext, "Creating new custom object to represent the role \"" + role.getName() + "\"");

			// The class depends on ceObjectClassTypes, so this instance must be set to the type it
			// creates roles for.
			co = Factory.CustomObject.createInstance(objectStore, getRoleClass());

			// Set properties of the custom object
			Properties props = co.getProperties();
			props.putValue(ROLE_NAME_PROPERTY, role.getName());
			props.putValue(ROLE_TYPE_PROPERTY, String.valueOf(role.getRoleType().getValue()));
			if(role.getDescription() != null) {
				props.putValue(DESCRIPTION_PROPERTY, role.getDescription());
			}
			List<String> privileges = role.getPrivileges();

			// Privileges are stored as a comma-joined UTF-8 byte value, and createRoleObject
			// splits it on commas. A name containing a comma therefore comes back as two names.
			// For ["a","b"] the stored text is "a,b". A null or empty list leaves the property
			// unset.
			if (privileges != null && privileges.size() > 0) {
				String []pivilegesArray = new String[privileges.size()];
				pivilegesArray  = privileges.toArray(pivilegesArray );
				String privList = StringUtils.join(pivilegesArray, ",");
				Logger.logDebug(this, methodName, loggingContext, "Setting user-defined privileges to: " + privList);
				props.putObjectValue(ROLE_PRIVS_PROPERTY, privList.getBytes("UTF-8"));
			}
			// The first save creates the object so that it has a permission list. applyACL then
			// edits that list in place, and the second save persists it. A null secObjACL leaves
			// the list as created.
			co.save(RefreshMode.REFRESH);

			applyACL(secObjACL, co.get_Permissions());
			co.save(RefreshMode.REFRESH);
			// Now that the role and subjects have been saved to P8, update the access rights.
			HashMap<String, PrincipalType> assignees = role.getAssignees();
			ArrayList<Assignee> assignees2 = role.getAssigneeObjectList();

			// The assignee map wins; the assignee object list is used only when the map is null or
			// empty. Map entries are always ALLOW, while object list entries keep their own access
			// type. Both use depth -1 and the mask built from the role's privileges. Names that
			// cannot be resolved are skipped by the helpers without an error.
			if (assignees != null && assignees.size() > 0) {
				AccessPermissionList apl = co.get_Permissions();

				for (String key : assignees.keySet()) {
					PrincipalType principalType = assignees.get(key);

					if (principalType == PrincipalType.GROUP) {
						addGroupToAccessPermissionList(apl, key, getAccessMaskFromRole(role), -1, AccessType.ALLOW);
					} else {
						addUserToAccessPermissionList(apl, key, getAccessMaskFromRole(role), -1, AccessType.ALLOW);
					}
				}
			} else if (assignees2 != null && assignees2.size() > 0) {
				AccessPermissionList apl = co.get_Permissions();

				for (Assignee assignee : assignees2) {
					PrincipalType principalType = assignee.getPrincipalType();

					if (principalType == PrincipalType.GROUP) {
						addGroupToAccessPermissionList(apl, assignee.getName(), getAccessMaskFromRole(role), -1, assignee.getAccessType());
					} else {
						addUserToAccessPermissionList(apl, assignee.getName(), getAccessMaskFromRole(role), -1, assignee.getAccessType());
					}
				}

			}

			// One more save to save the ACL updates
			Logger.logDebug(this, methodName, loggingContext, "Saving new role \"" + role.getName() + "\"");
			// The last save refreshes only Id, which is read back and written into role.
			PropertyFilter pfId = new PropertyFilter();
			pfId.addIncludeProperty(new FilterElement(null, null, null, "Id", null));
			pfId.setMaxRecursion(1);
			co.save(RefreshMode.REFRESH, pfId);
			String roleId = co.getProperties().getIdValue("Id").toString();
			role.setId(roleId);

			// If the new custom object is to be filed in a folder, then do it.
			if (folder != null) {
				// The containment name is the role Id, so it cannot clash with another role in the
				// folder. Filing does not make the folder a security parent of the role. If filing
				// fails, the saved role stays unfiled and the error surfaces as 1021.
				ReferentialContainmentRelationship rcr = Factory.ReferentialContainmentRelationship.createInstance(objectStore, null,
						AutoUniqueName.NOT_AUTO_UNIQUE, DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
				rcr.set_ContainmentName(roleId);
				rcr.set_Head(co);
				rcr.set_Tail(folder);
				rcr.save(RefreshMode.NO_REFRESH);
			}
			Logger.logExit(this, methodName, loggingContext);

			return co;
		} catch (EngineRuntimeException e) {
			// Both the engine and the database uniqueness codes are reported as a duplicate role
			// name with code 1020.
			if (e.getExceptionCode().equals(ExceptionCode.E_NOT_UNIQUE) || e.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE)) {
				Logger.logError(this, methodName, "Role with name \"" + role.getName() + "\" already exists!", e);

				throw new SecurityException("Role with name \"" + role.getName() + "\" already exists!", e, 1020);
			} else {
				Logger.logError(this, methodName, "Failed to create user role", e);
				throw new SecurityException("Failed to create user role!", e, 1021);
			}
		} catch (Exception ex) {
			Logger.logError(this, methodName, "Failed to create user role", ex);

			throw new SecurityException("Failed to create user role!", ex, 1021);
		}
	}

	/**
	 * Deletes a role from P8.
	 * 
	 * @param roleId The ID of the role to delete.
	 * @throws SecurityException
	 */
	public void deleteRole(String roleId) throws SecurityException {
		final String methodName = "deleteRole";

		Logger.logEntry(this, methodName, loggingContext);

		try {
			// Fetch the custom object based on its ID
			CustomObject roleObject = Factory.CustomObject.fetchInstance(objectStore, roleId, null);
			// Mark the custom object for deletion
			roleObject.delete();
			roleObject.save(RefreshMode.NO_REFRESH);
		} catch (EngineRuntimeException e) {

			if (e.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
				Logger.logError(this, methodName, "Role with id \"" + roleId + "\" does not exist!", e);

				throw new SecurityException("Role with id \"" + roleId + "\" does not exist!", e, 1022);
			} else {
				Logger.logError(this, methodName, "Failed to delete the user role!", e);
				throw new SecurityException("Failed to delete the user role!", e, 1024);
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, "Failed to delete user role", e);

			throw new SecurityException("Failed to delete the user role!", e, 1024);
		}

		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Retrieves the privileges, name, and the type
	 * of the role with the given ID.
	 * 
	 * @param roleId The ID of the role to query.
	 * @param retrieveAllACEs Passed on to retrieveACL when reading the permissions of the role.
	 * @return The Role object.
	 * @throws SecurityException
	 */
	public Role retrieveRole(String roleId, boolean retrieveAllACEs) throws SecurityException {
		final String methodName = "retrieveRole";

		Logger.logEntry(this, methodName, loggingContext);

		Role role = null;

		// A null id returns null without any query.
		if (roleId != null) {
			try {
				// Fetch the custom object based on its ID
				CustomObject roleObject = Factory.CustomObject.fetchInstance(objectStore, roleId, null);

				// Create Role based on input of custom object
				role = createRoleObject(roleObject, retrieveAllACEs);
			} catch (EngineRuntimeException e) {
				if (e.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
					Logger.logError(this, methodName, "Role with id \"" + roleId + "\" does not exist!", e);

					throw new SecurityException("Role with id \"" + roleId + "\" does not exist!", e, 1022);
				} else {
					Logger.logError(this, methodName, "Failed to retrieve the user role!", e);
					throw new SecurityException("Failed to retrieve the user role!", e, 1025);
				}
			}
		}

		Logger.logExit(this, methodName, loggingContext);

		return role;
	}
	/**
	 * Retrieves the role with the given name.
	 * 
	 * @param roleName The name of the role.
	 * @param retrieveAllACEs Passed on to retrieveACL when reading the permissions of the role.
	 * @return The last matching Role object, or null if none was found.
	 * @throws SecurityException
	 */
	public Role retrieveRoleByName(String roleName, boolean retrieveAllACEs) throws SecurityException {
		final String methodName = "retrieveRoleByName";

		Logger.logEntry(this, methodName, loggingContext);

		Role role = null;
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("*");
		sqlObject.setMaxRecords(100);
		sqlObject.setFromClauseInitialValue(getRoleClass(), "e", false);
		// The name is quoted and escaped. At most 100 matches are read, and when there are several
		// only the last one returned is kept.
		sqlObject.setWhereClause("e."+ROLE_NAME_PROPERTY+"='"+escapeSqlString(roleName)+"'");

		Logger.logDebug(this, methodName, loggingContext, "Query to retrieve role objects="
				+ sqlObject.toString());

		SearchScope search = new SearchScope(objectStore);
		IndependentObjectSet myObjects = search.fetchObjects(sqlObject, Integer
				.valueOf(100), null, null);

		Iterator iter = myObjects.iterator();
		while (iter.hasNext()) {
			IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) iter.next();
			role = createRoleObject(ipo, retrieveAllACEs);
		}

		Logger.logExit(this, methodName, loggingContext);

		return role;
	}

	/**
	 * Doubles single quotes so the value can be used inside a quoted SQL string literal.
	 * 
	 * @param value The value to escape; null is returned unchanged.
	 * @return The escaped value.
	 */
	private static String escapeSqlString(String value) {
		// For a'b the literal becomes 'a''b'.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Adds one or more subjects (users or groups) to an existing access role.
	 * <p>
	 * For each subject specified on the acl parameter, the method first checks whether that subject is valid.
	 * If so, the method adds it as an entry in the Permissions object property of the role
	 * custom object. After all the subjects are processed, an update is performed to the role custom object to apply its modifications.
	 * 
	 * @param roleId The ID of the role to query.
	 * @param acl AccessControlList access rights to the role.
	 * 
	 * @throws SecurityException
	 */
	public void addPrincipalsToRole(String roleId, AccessControlList acl) throws SecurityException {
		final String methodName = "addPrincipalsToRole";

		Logger.logEntry(this, methodName, loggingContext);

		try {
			// A null acl does nothing, not even a check that the role exists.
			if (acl != null) {
				// Get the role custom object based on its ID
				CustomObject roleObject = Factory.CustomObject.fetchInstance(objectStore, roleId, null);
				AccessPermissionList apl = roleObject.get_Permissions();
				// The list is rebuilt without entries of unknown principals. New entries are then
				// appended, and the whole list replaces the old one. Existing grantees are kept
				// even when they are listed again.
				AccessPermissionList newPermissions = Factory.AccessPermission.createList();

				Iterator<?> i = apl.iterator();
				while (i.hasNext()) {
					AccessPermission permission = (AccessPermission) i.next();
					if (permission.get_GranteeType() != SecurityPrincipalType.UNKNOWN)
						newPermissions.add(permission);
				}

				for (AccessControlListData aclData : acl.getAclData()) {

					// Entries must be P8AccessControlListData. Types other than USER and GROUP are
					// ignored. New entries are always ALLOW with depth -1, whatever the entry's
					// own access type and depth.
					P8AccessControlListData p8ACLData = (P8AccessControlListData) aclData;

					// Add the principal name (user or group) to the Access Permission on the custom object
					if (p8ACLData.getType() == PrincipalType.USER) {
						addUserToAccessPermissionList(newPermissions, p8ACLData.getName(), p8ACLData.getAccessMask(), -1, AccessType.ALLOW);

					} else if (p8ACLData.getType() == PrincipalType.GROUP) {
						addGroupToAccessPermissionList(newPermissions, p8ACLData.getName(), p8ACLData.getAccessMask(), -1, AccessType.ALLOW);
					}
				}

				roleObject.set_Permissions(newPermissions);
				roleObject.save(RefreshMode.REFRESH);
			}
		} catch (EngineRuntimeException e) {
			Logger.logError(this, methodName, "Failed to create user role", e);

			if (e.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
				throw new SecurityException("Role with id \"" + roleId + "\" does not exist!", e, 1022);
			} else {
				throw new SecurityException("Failed to add subject to role \"" + roleId + "\"!", e, 1027);
			}
		}

		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Removes the list of users or groups from an existing access role.
	 * <p>
	 * For each subject specified in the principals parameter, the method first locates that subject
	 * in the Permission property of the role custom object, removes it, and saves the object.
	 * 
	 * @param roleId The ID of the role.
	 * @param principals The list of users and groups to be removed from the role, specified by name.
	 * 
	 * @throws SecurityException
	 */
	public void removePrincipalsFromRole(String roleId, List<String> principals) throws SecurityException {
		final String methodName = "removePrincipalsFromRole";

		Logger.logEntry(this, methodName, loggingContext);

		try {
			// A null or empty list returns without fetching or saving, so unknown grantees are not
			// purged in that case.
			if (principals != null && principals.size() > 0) {
				// Get the role custom object based on its ID
				CustomObject roleObject = Factory.CustomObject.fetchInstance(objectStore, roleId, null);
				// Get the list of access permissions on the role custom object
				AccessPermissionList apl = roleObject.get_Permissions();
				Iterator<?> iter = apl.iterator();

				while (iter.hasNext()) {
					AccessPermission ap = (AccessPermission) iter.next();
					String granteeName = ap.get_GranteeName();

					// Entries of unknown principals are always dropped, whether listed or not.
					if (ap.get_GranteeType() == SecurityPrincipalType.UNKNOWN) {
						Logger.logDebug(this, methodName, loggingContext, "Removing invalid user \"" + granteeName + "\" from role definition");
						iter.remove();
					} else {
						// Remove the access permission for this user on the role custom object
						if (!granteeName.equalsIgnoreCase(SpecialPrincipal.CREATOR_OWNER.getValue())
								&& !granteeName.equalsIgnoreCase(SpecialPrincipal.AUTHENTICATED_USERS.getValue())) {
							if (principals.contains(granteeName)) {
								Logger.logDebug(this, methodName, loggingContext, "Removing user \"" + granteeName + "\" from role definition");
								iter.remove();
							}
						}
					}
				}

				// One more save to save the ACL updates
				roleObject.set_Permissions(apl);
				roleObject.save(RefreshMode.REFRESH);
			}
		} catch (EngineRuntimeException e) {

			if (e.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
				Logger.logError(this, methodName, "Role with id \"" + roleId + "\" does not exist!", e);

				throw new SecurityException("Role with id \"" + roleId + "\" does not exist!", e, 1022);
			} else {
				Logger.logError(this, methodName, "Failed to remove subjects from role \"" + roleId + "\"!", e);
				throw new SecurityException("Failed to remove subjects from role \"" + roleId + "\"!", e, 1027);
			}
		}

		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Applies a set of access control list entries to an object.
	 * <p>
	 * The method collects the current user and group names from the Permission property
	 * of the object, leaving out the creator and authenticated users entries. If these differ
	 * from the user and group lists of the access control list, each valid entry of the
	 * access control list is added to the Permission property of the object.
	 * 
	 * @param acl The set of access control list entries to apply.
	 * @param apl The access permissions of the P8 object.
	 * 
	 * @throws SecurityException
	 */
	public void applyACL(AccessControlList acl, AccessPermissionList apl) throws SecurityException {
		final String methodName = "applyACL";

		Logger.logEntry(this, methodName, loggingContext);

		try {
			// A null acl, a null apl or an empty entry list leaves apl untouched.
			if ((acl != null) && (apl != null)) {
				List<AccessControlListData> aclData = acl.getAclData();

				if (aclData != null && aclData.size() > 0) {
					// Get the current list of users and groups from the object
					ArrayList<String> curUsers = new ArrayList<String>();
					ArrayList<String> curGroups = new ArrayList<String>();
					Iterator<?> apIter = apl.iterator();

					// Iterate through the object's permissions and store the current user and group lists
					while (apIter.hasNext()) {
						AccessPermission ap = (AccessPermission) apIter.next();

						// Entries without a grantee name, and the creator owner and authenticated
						// users entries, are left out of the comparison. Names here are compared
						// with case.
						if (ap != null && ap.getProperties() != null 
								&& ap.getProperties().isPropertyPresent("GranteeName")
								&& !ap.get_GranteeName().equals(SpecialPrincipal.CREATOR_OWNER.getValue())
								&& !ap.get_GranteeName().equals(SpecialPrincipal.AUTHENTICATED_USERS.getValue())) {
							// An entry that has no grantee type counts as a user.
							if (ap.getProperties().isPropertyPresent("GranteeType") && ap.get_GranteeType() == SecurityPrincipalType.GROUP) {
								if (!curGroups.contains(ap.get_GranteeName()))
									curGroups.add(ap.get_GranteeName());
							} else {
								if (!curUsers.contains(ap.get_GranteeName()))
									curUsers.add(ap.get_GranteeName());
							}
						}
					}

					// The lists are sorted so that equals compares name sets in order.
					// acl.getGroupList and getUserList are compared as returned, so they must be
					// sorted and deduplicated the same way to count as equal.
					Collections.sort(curUsers);
					Collections.sort(curGroups);

					// Check group and user list against current list of users and groups
					// If there is no difference in the lists, then there are no changes...
					// All that is missing in this check is the access mask values and the
					// depth value, which this list does not have.
					if (!curGroups.equals(acl.getGroupList()) || !curUsers.equals(acl.getUserList())) {

						// Entries are appended to apl as it stands, and nothing already there is
						// removed or replaced. apl is changed in place, so the caller has to save
						// the object that owns it.
						for (AccessControlListData aclDataObj : aclData) {
							P8AccessControlListData aclDataP8 = (P8AccessControlListData) aclDataObj;

							Logger.logDebug(this, methodName, loggingContext, "aclDataP8.getName(): " + aclDataP8.getName());

							if (aclDataObj.getType() == PrincipalType.USER) {
								addUserToAccessPermissionList(apl, aclDataP8.getName(), aclDataP8.getAccessMask(), aclDataP8
										.getInheritableDepth().getValue(), aclDataP8.getAccessType());
							} else {
								addGroupToAccessPermissionList(apl, aclDataP8.getName(), aclDataP8.getAccessMask(), aclDataP8
										.getInheritableDepth().getValue(), aclDataP8.getAccessType());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, "Failed to apply access control list to object.", e);
			throw new SecurityException("Failed to apply access control list to object.", e, 1030);
		}

		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Retrieves all roles associated with the specified P8 object.
	 * 
	 * @param ipo The P8 IndependentlyPersistableObject object.
	 * @return A List<Role> containing information about the roles.
	 * @throws SecurityException
	 */
	public List<Role> retrieveRoles(IndependentlyPersistableObject ipo) throws SecurityException {

		// Get properties for the object
		Properties props = ipo.getProperties();
		List<Role> roles = new ArrayList<Role>();

		// Check if object has a security adapter
		if (props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
			getRolesOnAdapter(props, roles, false); // Add roles if they do exist
		}

		return roles;
	}

	/**
	 * Retrieves the roles on an object that have the current user as a member.
	 * 
	 * @param ipo The P8 IndependentlyPersistableObject object.
	 * @return A List<Role> of those roles.
	 * @throws SecurityException
	 */
	public List<Role> retrieveRolesContainingCurrentUser(IndependentlyPersistableObject ipo) throws SecurityException {
		String user = Factory.User.fetchCurrent(connection, null).get_Name();
		List<Role> roles = new ArrayList<Role>();
		for (Role role : retrieveRoles(ipo)) {
			if (role.getAssignees() != null ? role.getAssignees().containsKey(user) : role.getAssigneeObjectMap().containsKey(user)) {
				roles.add(role);
			}
		}
		return roles;
	}

	/**
	 * Retrieves the type of role and the name and type of all users and
	 * groups that are members of a role.
	 * 
	 * @param ipo The P8 IndependentlyPersistableObject object.
	 * @param retrieveAllACEs If true, no access control entries of the object itself are added; the flag is also
	 * passed on when retrieving the roles on the security adapter.
	 * 
	 * @return The access control list information for the object.
	 * 
	 * @throws SecurityException
	 */
	public AccessControlList retrieveACL(IndependentlyPersistableObject ipo, boolean retrieveAllACEs) throws SecurityException {
		final String methodName = "retrieveACL";

		Logger.logEntry(this, methodName, loggingContext);

		AccessControlList acl = null;

		try {
			// Get properties for the object
			Properties props = ipo.getProperties();
			ClassDescription cd = ipo.get_ClassDescription();
			Hashtable<String, Integer> permissionMap = new Hashtable<String, Integer>();
			AccessPermissionDescriptionList apdl = cd.get_PermissionDescriptions();
			Iterator it = apdl.iterator();
			while (it.hasNext()) {
				AccessPermissionDescription apd = (AccessPermissionDescription) it.next();
				// Maps each permission display name to its mask, used below to turn an entry's
				// mask into names. If two descriptions share a display name, only the last mask is
				// kept.
				permissionMap.put(apd.get_DisplayName(), apd.get_AccessMask());
			}
			// Get the access permission list from the filenet object
			AccessPermissionList apl = (AccessPermissionList) props.getDependentObjectListValue("Permissions");
			List<Role> roles = new ArrayList<Role>();
			// Roles are collected before the entries are walked so that each entry can be linked
			// to the roles naming it.
			if (props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
				getRolesOnAdapter(props, roles, retrieveAllACEs);
			}

			List<AccessControlListData> aclData = new ArrayList<AccessControlListData>();

			Iterator<?> apIter = apl.iterator();

			while (apIter.hasNext()) {
				AccessPermission ap = (AccessPermission) apIter.next();
				String name = ap.get_GranteeName();
				Integer accessMask = ap.get_AccessMask();
				SecurityPrincipalType secType = ap.get_GranteeType();

				P8AccessControlListData.InheritableDepth depth = P8AccessControlListData.InheritableDepth.getEnum(ap.get_InheritableDepth());

				// Filter out entries for invalid users and ones related to the built-in creator or authenticated users
				if (secType != SecurityPrincipalType.UNKNOWN
						&& !(retrieveAllACEs || depth == P8AccessControlListData.InheritableDepth.NONE
								|| name.equalsIgnoreCase(SpecialPrincipal.CREATOR_OWNER.getValue()) 
								|| name.equalsIgnoreCase(SpecialPrincipal.AUTHENTICATED_USERS.getValue()))) {
					Logger.logDebug(this, methodName, loggingContext, "Adding \"" + name + "\" with access mask=" + accessMask);

					P8AccessControlListData aclEntry = null;

					// Add as group or user depending on returned SecurityPrincipalType
					if (secType == SecurityPrincipalType.GROUP) {
						aclEntry = new P8AccessControlListData(loggingContext, name, null, PrincipalType.GROUP, accessMask, depth, 
								getPermissionsOnACE(permissionMap, accessMask), ap.get_AccessType());
						aclData.add(aclEntry);

					} else if (secType == SecurityPrincipalType.USER) {
						aclEntry = new P8AccessControlListData(loggingContext, name, null, PrincipalType.USER, accessMask, depth, 
								getPermissionsOnACE(permissionMap, accessMask), ap.get_AccessType());
						aclData.add(aclEntry);
					}

					if (aclEntry != null) {
						// Compare roles with each acl entry... If the role 
						// has this entry in its assignees list, then add it
						// to this role.
						List<Role> aclEntryRoles = new ArrayList<Role>();
						// Roles are matched to an entry by exact grantee name.
						// getAssigneeObjectMap is consulted only when getAssignees is null.
						for (Role role : roles) {
							if (role.getAssignees() != null) {
								if (role.getAssignees().containsKey(name)) {
									aclEntryRoles.add(role);
								}
							} else {
								if (role.getAssigneeObjectMap().containsKey(
										name)) {
									aclEntryRoles.add(role);
								}
							}
						}
						aclEntry.setRoles(aclEntryRoles);
					}
				}
			}

			// Create P8 object id from properties
			String id = props.getIdValue("Id").toString();

			acl = new AccessControlList(id, aclData);
		} catch (com.ibm.ecm.security.SecurityException se) {
			throw se;
		} catch (Exception e) {
			Logger.logError(this, methodName, "Failed to retrieve access control list from object.", e);
			throw new SecurityException("Failed to retrieve access control list from object.", e, 1031);
		}

		Logger.logExit(this, methodName, loggingContext);

		return acl;
	}

	/**
	 * Helper method to get a list of access rights for the user/group on the object
	 * 
	 * @param permissionMap
	 *            hashtable of rights to access mask
	 * @param accessMask
	 *            The access mask of type integer for the user group
	 * @return List containing rights text
	 * 
	 */
	private List<String> getPermissionsOnACE(Hashtable<String, Integer> permissionMap, Integer accessMask) {
		List<String> permissions = new ArrayList<String>();

		Set<String> keys = permissionMap.keySet();
		// For example, with an entry mask of 7, a right with mask 3 is listed and a right with
		// mask 9 is not, because every bit of the right must be present.
		for (String key : keys) {
			// have to test for equality since some rights values are combinations of other masks
			if ((accessMask & permissionMap.get(key)) == permissionMap.get(key)) {
				permissions.add(key);
			}
		}

		return permissions;
	}


	/**
	 * Gets the list of the roles object in the security adapter
	 * 
	 * @param props
	 *            The properties of the object
	 * @param roles
	 *            The list of roles on the object
	 * 
	 * @throws SecurityException
	 */
	private void getRolesOnAdapter(Properties props, List<Role> roles, boolean retrieveAllACEs) throws SecurityException {
		final String methodName = "getRolesOnAdapter";

		Logger.logEntry(this, methodName, loggingContext);

		boolean isInOwnerRole = false;

		// Get the security adapter object from the content object's property if it exists
		if (props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
			// If the security adapter object is there, get its properties
			IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) props.getObjectValue(SECURITY_ADAPTER_OVP);
			// Chained adapters are walked first. Roles of the last adapter in the chain therefore
			// come before those of this one in the list.
			if (ipo != null) {
				// Call ourselves recursively on this security object's properties to get its list of roles
				getRolesOnAdapter(ipo.getProperties(), roles, retrieveAllACEs);
			}
		}

		// Only ClbRole1 to ClbRole5 are read, matching the five properties that addRolesToAdapter
		// fills.
		for (int i = 1; i < 6; i++) {
			// Look for security roles assigned to this object
			if (props.isPropertyPresent(ROLE_OVP_PREFIX + i)) {
				IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) props.getObjectValue(ROLE_OVP_PREFIX + i);
				if (ipo != null) {
					
					// This is the access the current user has on the role object, not a mask
					// stored in the role.
					Integer value = ipo.getAccessAllowed();
					int accessMask = value.intValue();
					isInOwnerRole = true;
					Role role = createRoleObject(ipo, retrieveAllACEs);
					if (role != null) {
						Logger.logDebug(this, methodName, loggingContext, "role Name: " + role.getName());
						Logger.logDebug(this, methodName, loggingContext, "accessMask: " + accessMask);
						dumpList(role.getPrivileges(), role.getName());
					}
					// full control mask for filenet = 999415
					if ((accessMask & 999415) == 999415) {
						role.setOwner(true);
					}

					roles.add(role); // If the role object is there, add it as a member
				}

			}
		}

		Logger.logExit(this, methodName, loggingContext);
	}

	protected void dumpList(List<String> list, String listType) {
		final String methodName = "dumpList";
		// The walk is skipped unless debug logging is on.
		if (!Logger.isDebugLogged()) {
			return;
		}

		java.util.Iterator<String> iterator = list.iterator();
		while (iterator.hasNext()) {
			String item = iterator.next();
			Logger.logDebug(this, methodName, loggingContext, listType + "  has item : " + item);
		}
		Logger.logDebug(this, methodName, loggingContext, listType + " ---------------------------------------- ");
	}	

	/**
	 * Apply a collection of roles to an object.
	 * <p>
	 * The secAdapter Custom Object is a "pass-thru" object that serves as a storage
	 * place for Role Object COs. A reference to the
	 * secAdapter object is stored as an OVP on the target object. An existing adapter
	 * with the same name is deleted first.
	 * 
	 * @param objectName The object name (for example, Study, Patient).
	 * @param ipo  The P8 object.
	 * @param roleIds (List<String>) A list of the role definition IDs.
	 * @param secObjACL (AccessControlList) The access control list of the new secAdapter object.
	 * 
	 * @throws SecurityException
	 */
	public void applyRolesToObject(String objectName, IndependentlyPersistableObject ipo, List<String> roleIds, AccessControlList secObjACL)
			throws SecurityException {
		final String methodName = "applyRolesToObject";

		Logger.logEntry(this, methodName, loggingContext);

		Properties props = ipo.getProperties();
		String id = props.getIdValue("Id").toString();
		Logger.logDebug(this, methodName, loggingContext, "id: " + id);
		// If the object does not have the security adapter OVP, then that is an error since the
		// OVP should be present on the object in all cases.
		if (!props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
			throw new SecurityException("Object \"" + id + "\" does not have the object-value property \"" + SECURITY_ADAPTER_OVP
					+ "\"! This is required to apply role-based security", 1029);
		}

		// The adapter name is objectName plus ".SEC_ADAPTER". Two objects with the same objectName
		// therefore share one adapter name, and the second call replaces the first adapter.
		String adapterName = objectName+"."+"SEC_ADAPTER";
		Logger.logDebug(this, methodName, loggingContext,"apply adapter");
		// An existing adapter of this name is deleted first, together with its chained adapters
		// and the role objects they reference.
		IndependentlyPersistableObject adapter = createSecurityAdapter(adapterName, true, secObjACL);

		Logger.logDebug(this, methodName, loggingContext, "add roles to adapter: " + adapterName);

		// roleIds is emptied as roles are placed. Callers must pass a list that supports remove
		// and that they no longer need.
		addRolesToAdapter(roleIds, adapter, adapterName, 1, secObjACL);

		// The adapter is saved before it is stored on the object, and the object is saved last. A
		// failure in between leaves a saved adapter that the object does not reference.
		adapter.save(RefreshMode.REFRESH);

		// Set the content object's OVP in the "security adapter property" to the new
		// secObject...
		props.putObjectValue(SECURITY_ADAPTER_OVP, adapter);

		// and save new state of the content object.
		Logger.logDebug(this, methodName, loggingContext, "save security adapter on item " );

		ipo.save(RefreshMode.REFRESH);

		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * This method recursively saves a set of roles to the adapter object.
	 * <p>
	 * For each role, if the current adapter object is full, and another object is needed, the method will
	 * recursively call itself to create a new adapter to save the remaining roles. The method links the new adapter to the current adapter
	 * through an object-valued property.
	 * 
	 * @param rolesToAdd (List<String>) The set of roles to apply to the secondary adapter.
	 * @param secAdapter The P8 security adapter object.
	 * @param adapterName The name of the adapter.
	 * @param adapterCount In the case of more than 5 role objects, this will be the value passed in to the recursive call. 
	 * This value is used to append a number to the parent adapter, in order to keep track of the number of adapters applied and
	 * the role objects they contain.
	 * @param secObjACL The access control list of the new secAdapter object.
	 * 
	 * @throws SecurityException
	 */
	@SuppressWarnings("unchecked")
	protected void addRolesToAdapter(Collection<String> rolesToAdd, IndependentlyPersistableObject secAdapter, String adapterName,
			int adapterCount, AccessControlList secObjACL) throws SecurityException {
		final String methodName = "addRolesToAdapter";

		Logger.logEntry(this, methodName, loggingContext);

		try {
			if (rolesToAdd != null && rolesToAdd.size() > 0) {
				int propCount = 1;
				Object[] roles = rolesToAdd.toArray();
				PropertyFilter pf = new PropertyFilter();
				pf.addIncludeProperty(1, null, true, getRoleClass(), null);
				pf.addIncludeProperty(1, null, null, "Id", null);

				// Each pass fills the next free property, ClbRole1 to ClbRole5, and removes that
				// role from rolesToAdd. The collection must therefore support remove, and the
				// caller sees it emptied. The loop walks an array copy, so those removals do not
				// disturb it.
				for (Object obj : roles) {
					String role = (String) obj;

					// Save up to 5 object-valued properties to the secAdapter object.
					if (propCount < 6) {
						Logger.logDebug(this, methodName, loggingContext, "Adding role object \"" + role + "\" to object-valued property \""
								+ ROLE_OVP_PREFIX + propCount + "\"");

						// Associate role object with the secAdapter OVP...
						IndependentlyPersistableObject ipo = Factory.CustomObject.fetchInstance(objectStore, new Id(role), pf);
						secAdapter.getProperties().putObjectValue(ROLE_OVP_PREFIX + propCount, ipo);

						propCount++;
						rolesToAdd.remove(role);
					} else {
						// More than 5 role objects cannot be saved to a single secAdapter object, since the max
						// number of OVPs for that object is 5. At this point, create another secAdapter object
						// (this will be a recursive call) for the remaining role objects.
						Logger.logDebug(this, methodName, loggingContext,
								"Number of role objects exceeds the number of role OVPs available; creating a new security adapter for these role objects...");
						// for recursive calls, the child name is the parent name followed by the adapter count
						adapterCount++;
						// Each extra adapter is named from the first adapter's name plus the
						// count. With 12 roles and the name "S.SEC_ADAPTER", this adapter holds 5
						// roles, "S.SEC_ADAPTER2" holds the next 5, and "S.SEC_ADAPTER3" holds the
						// last 2.
						String newAdapterName = adapterName + adapterCount;

						IndependentlyPersistableObject ipo = createSecurityAdapter(newAdapterName, true, secObjACL);
						// The base name is passed on rather than newAdapterName. Deeper adapters
						// therefore get the base name plus a higher count, not a growing suffix.
						addRolesToAdapter(rolesToAdd, ipo, adapterName, adapterCount, secObjACL);

						Logger.logDebug(this, methodName, loggingContext, "Adding security adapter \"" + newAdapterName
								+ "\" to security adapter \"" + adapterName + "\"...");

						// save the next adapter in line
						ipo.save(RefreshMode.REFRESH);

						// ...and associate the current secAdapter with the new adapter.
						secAdapter.getProperties().putObjectValue(SECURITY_ADAPTER_OVP, ipo);

						// Every remaining role went to the child chain, so this adapter stops at
						// five.
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, "Failed to apply roles to security adapter object!", e);
			throw new SecurityException("Failed to apply roles to security adapter object!", e, 1028);
		}

		Logger.logExit(this, methodName, loggingContext);
	}

	/** Delete any Security Adapter and Security Role objects from the specified object.
	 * <p>
	 * This will delete the following:
	 * <ul>
	 * <li>Any Security Adapter objects that are associated to the object through an OVP property.</li>
	 * <li>Any Role Definition objects that are associated to the object through an OVP property.</li>
	 * </ul> 
	 * 
	 * @param ipo The P8 object.
	 * @throws SecurityException
	 */
	public void deleteSecurityObjectsFromIpo(IndependentlyPersistableObject ipo) throws SecurityException {

		final String methodName = "deleteSecurityObjectsFromIpo";

		// Log the start of this method
		Logger.logEntry(this, methodName, loggingContext);

		Properties props = ipo.getProperties();

		if (props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
			// Only the adapter chain and its roles are deleted; ipo itself is not changed or saved
			// here.
			IndependentlyPersistableObject adapter = (IndependentlyPersistableObject) props.getObjectValue(SECURITY_ADAPTER_OVP);

			deleteSecurityAdapter(adapter);
		}
		// Log the end of this method
		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Delete the security adapter object and all the role objects associated to that adapter object.
	 * <p>
	 * If the security adapter contains an OVP to another adapter object, the method will recursively call
	 * itself for that adapter object.
	 * 
	 * @param securityAdapter The IndependentlyPersistableObject object that represents the security adapter.
	 * @throws SecurityException
	 */
	public void deleteSecurityAdapter(IndependentlyPersistableObject securityAdapter) throws SecurityException {
		final String methodName = "deleteSecurityAdapter";

		// Log the start of this method
		Logger.logEntry(this, methodName, loggingContext);

		try {
			if (securityAdapter != null) {
				Properties props = securityAdapter.getProperties();
				IndependentlyPersistableObject ipo;
				// If the security adapter contains an OVP to another adapter object, then walk it recursively
				if (props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
					ipo = (IndependentlyPersistableObject) props.getObjectValue(SECURITY_ADAPTER_OVP);

					if (ipo != null) {
						deleteSecurityAdapter(ipo);
					}
				}
				// delete the adapter ovp's
				for (int i = 1; i < 6; i++) {
					if (props.isPropertyPresent(ROLE_OVP_PREFIX + i)) {
						ipo = (IndependentlyPersistableObject) props.getObjectValue(ROLE_OVP_PREFIX + i);

						if (ipo != null) {
							Logger.logDebug(this, methodName, loggingContext, "deleting role object: "+ipo.getProperties().getStringValue(ROLE_NAME_PROPERTY));
							Logger.logDebug(this, methodName, loggingContext, "deleting role object: "+ipo.getProperties().getIdValue("Id").toString());
							// Role objects referenced here are deleted outright, not only unlinked
							// from the adapter.
							ipo.delete();
							try {
								ipo.save(RefreshMode.NO_REFRESH);
							} catch (Exception e) {
								Logger.logError(this, methodName, "Failed to delete security role!", e);
								// A failed role delete stops the walk before this adapter is
								// deleted. Adapters already deleted further down the chain stay
								// deleted, and the error surfaces as 1036.
								throw e;
							}
						} else {
							Logger.logDebug(this, methodName, loggingContext, "role not found");
						}
					}
				}

				Logger.logDebug(this, methodName, loggingContext, "Deleting security adapter...");

				securityAdapter.delete();
				securityAdapter.save(RefreshMode.NO_REFRESH);

			}
		} catch (Exception e) {
			Logger.logError(this, methodName, "Failed to delete security adapter!", e);
			throw new SecurityException("Failed to delete security adapter!", e, 1036);
		}
		// Log the end of this method
		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Retrieves all roles of the specified type from the P8 object store.
	 * 
	 * @param roleTypeFilter The filter to use
	 *  
	 * @return A list of roles.
	 * 
	 * @throws SecurityException
	 */
	public List<Role> retrieveRoles(RoleType roleTypeFilter, boolean retrieveAllACEs) throws SecurityException {

		final String methodName = "retrieveRoles";
		Logger.logEntry(this, methodName, loggingContext);

		List<Role> roles = new ArrayList<Role>();

		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("*");
		// At most 700 roles are read, sorted by name. The type is compared as text because
		// createRole stores it with String.valueOf.
		sqlObject.setMaxRecords(700);
		sqlObject.setFromClauseInitialValue(getRoleClass(), null, false);
		sqlObject.setOrderByClause(ROLE_NAME_PROPERTY);

		if (roleTypeFilter != null) {
			sqlObject.setWhereClause(ROLE_TYPE_PROPERTY + " = '" + roleTypeFilter.getValue() + "'");
		}

		Logger.logDebug(this, methodName, loggingContext, "Query to retrieve role objects="
				+ sqlObject.toString());

		SearchScope search = new SearchScope(objectStore);
		IndependentObjectSet myObjects = search.fetchObjects(sqlObject, null, null, null);

		// Walk list of roles returned from P8
		Iterator<IndependentlyPersistableObject> iter = myObjects.iterator();
		while (iter.hasNext()) {
			IndependentlyPersistableObject ipo = iter.next();

			roles.add(createRoleObject(ipo, retrieveAllACEs));
		}

		Logger.logExit(this, methodName, loggingContext);
		return roles;
	}

	/** Retrieves all roles that match the specified type and user.
	 * 
	 * @param user The user to search for.
	 * @param roleTypeFilter The type of role to retrieve. Set to null to retrieve all types.
	 * @param retrieveAllACEs Passed on to retrieveACL when reading the permissions of the roles.
	 * @return The list of the matching roles.
	 * @throws SecurityException
	 */
	public List<Role> retrieveRolesByUser(String user, RoleType roleTypeFilter, boolean retrieveAllACEs) throws SecurityException {
		final String methodName = "retrieveRolesByUser";

		Logger.logEntry(this, methodName, loggingContext);

		List<Role> roles = new ArrayList<Role>();

		SearchSQL sqlObject = new SearchSQL();

		sqlObject.setSelectList("*");
		// Only up to 100 roles are read and then filtered by assignee in memory.
		sqlObject.setMaxRecords(100);
		sqlObject.setFromClauseInitialValue(getRoleClass(), "e", false);

		if (roleTypeFilter != null) {
			sqlObject.setWhereClause("e." + ROLE_TYPE_PROPERTY + " = '" + roleTypeFilter.getValue() + "'");
		}

		Logger.logDebug(this, methodName, loggingContext, "role query=" + sqlObject.toString());

		SearchScope search = new SearchScope(objectStore);
		IndependentObjectSet myObjects = search.fetchObjects(sqlObject, Integer.valueOf(100), null, null);

		// iterator to list the objects in the filenet page object
		Iterator iter = myObjects.iterator();
		while (iter.hasNext()) {
			IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) iter.next();

			Role role = createRoleObject(ipo, retrieveAllACEs);

			// user must equal the grantee name exactly as stored, which for users is the
			// principal's Name.
			if (role.getAssignees() != null) {
				if (role.getAssignees().containsKey(user)) {
					roles.add(role);
				}
			} else if (role.getAssigneeObjectMap().containsKey(user)) {
				roles.add(role);
			}
		}

		Logger.logExit(this, methodName, loggingContext);

		return roles;
	}

	/**
	 * Helper method to create a role object from a P8 custom object object.
	 * 
	 * @param ipo The P8 custom object object.
	 * @param retrieveAllACEs Passed on to retrieveACL when reading the permissions of the role.
	 * 
	 * @return The Role object.
	 */
	protected Role createRoleObject(IndependentlyPersistableObject ipo, boolean retrieveAllACEs) throws SecurityException {

		final String methodName = "createRoleObject";

		Logger.logEntry(this, methodName, loggingContext);

		int objectStoreAccessAllowed = objectStore.getAccessAllowed();
		Integer accessAllowed = ipo.getAccessAllowed();
		
		List<String> privileges = new ArrayList<String>();

		// privDelete is listed for the current user only when both the role object mask and the
		// object store mask have the tested bits.
		if ((accessAllowed & 0x10000) > 0
				&& (objectStoreAccessAllowed & 0x800000) > 0) {
			privileges.add("privDelete");
		}

		// Retrieve the properties of the custom object
		Properties props = ipo.getProperties();
		String id = props.getIdValue("Id").toString();
		String roleName = props.getStringValue(ROLE_NAME_PROPERTY);
		String description = "";

		if(props.isPropertyPresent(DESCRIPTION_PROPERTY)){
			description = props.getStringValue(DESCRIPTION_PROPERTY);
		}
		// A role without a stored type is read as a template. The stored type is the decimal text
		// written by createRole; any other text makes parseInt throw.
		RoleType roleType = RoleType.TEMPLATE;

		if (props.isPropertyPresent(ROLE_TYPE_PROPERTY)) {
			roleType = RoleType.getEnum(Integer.parseInt(props.getStringValue(ROLE_TYPE_PROPERTY)));
		}

		List<String> lPrivs = new ArrayList<String>();

		if (props.isPropertyPresent(ROLE_PRIVS_PROPERTY)) {
			byte[] privBytes = props.getBinaryValue(ROLE_PRIVS_PROPERTY);

			if (privBytes != null) {
				// The text is split on commas, dropping duplicates and keeping order, so "a,b,a"
				// yields a and b.
				String privs = new String(privBytes);
				if (privs != null) {
					String[] strPrivs = privs.split(",");
					if (strPrivs.length > 0) {
						for (int i = 0; i < strPrivs.length; i++) {
							if (!lPrivs.contains(strPrivs[i])) {
								lPrivs.add(strPrivs[i]);
							}
						}
					}
				}
			}
		}

		// Returns null when the object has no Id or no role name.
		if (id != null && roleName != null) {
			// Get the acl for the role based on its custom objects ACL
			AccessControlList acl = null;
			// Assignees come from the role object's own permissions. Without a Permissions
			// property the role has none.
			if (props.isPropertyPresent("Permissions")) {
				acl = retrieveACL(ipo, retrieveAllACEs);
			}
			Role role = createRoleWithAssignees(id, roleName, description, lPrivs, roleType, acl);
			role.setCurrentUserPrivileges(privileges);
			return role;
		} else {
			return null;
		}
	}

	/**
	 * Helper method to create a role object from a list of assignees.
	 * 
	 * @param id The ID of the P8 custom object, also used as ID of the Role object.
	 * @param roleName The role name.
	 * @param lPrivs The list of privileges for the role.
	 * @param roleType The type of role.
	 * @param acl The access control list information for the role.
	 * 
	 * @return The Role object.
	 */
	protected Role createRoleWithAssignees(String id, String roleName, String description, List<String> lPrivs, RoleType roleType, AccessControlList acl) {

		final String methodName = "createRoleWithAssignees";
		Logger.logEntry(this, methodName, loggingContext);
		// Each entry of the access control list becomes an assignee of the role.
		HashMap<String, PrincipalType> assignees = new HashMap<String, PrincipalType>();

		if (acl != null) {
			for (AccessControlListData aclData : acl.getAclData()) {
				P8AccessControlListData p8AclData = (P8AccessControlListData) aclData;
				// A name that appears twice keeps its last type.
				assignees.put(p8AclData.getName(), p8AclData.getType());

				Logger.logDebug(this, methodName, loggingContext, "assignee name: "+p8AclData.getName()+"  assignee type: "+p8AclData.getType());
			}
		}

		Role role = new Role(id, roleName, description, lPrivs, assignees, roleType);
		Logger.logExit(this, methodName, loggingContext);
		return role;
	}

	/**
	 * Helper method to get the access mask from the list of privileges.
	 * 
	 * @param role The role object - the method queries the privileges list of the role object.
	 * 
	 * @return An integer value representing the access mask.
	 */
	protected int getAccessMaskFromRole(Role role) {
		int accessMask = 0;
		List<String> rolePrivileges = role.getPrivileges();

		// Masks of known privileges are ORed together. Unknown names add nothing, and a role with
		// no privileges gives 0. Privileges mapped to 1 and 4 give 5.
		for (String privilege : rolePrivileges) {
			Integer privMask = p8PrivilegeMap.get(privilege);
			if (privMask != null) {
				accessMask = accessMask | privMask.intValue();
			}
		}
		return accessMask;
	}

	/**
	 * Helper method to add a user as a valid entry on an access control list.
	 * 
	 * @param apl The Access Permission list.
	 * @param user The name of the user.
	 * @param accessMask The new Access Mask to be associated with the user.
	 * @param inheritDepth The depth to which the entry is to be applied.
	 * @param accessType The AccessType object.
	 * 
	 * @return The ID of the new user object.
	 */
	protected String addUserToAccessPermissionList(AccessPermissionList apl, String user, Integer accessMask, int inheritDepth,
			AccessType accessType) {
		final String methodName = "addUserToAccessPermissionList";
		Logger.logEntry(this, methodName, loggingContext);

		Logger.logDebug(this, methodName, loggingContext, "adding user with id=" + user);
		String userId = null;

		// modify the access permissions
		AccessPermission ap = Factory.AccessPermission.createInstance();
		
		SecurityPrincipal principal;
		try {
			// Any lookup failure is logged at info level and the user is skipped. Callers get no
			// error for unknown names, and the method then returns null.
			principal = Factory.SecurityPrincipal.fetchInstance(connection, user, null);

			if (principal != null) {
				Logger.logDebug(this, methodName, loggingContext, "Granting user \"" + user + "\" access mask \"" + accessMask + "\".");

				userId = principal.getProperties().getStringValue("Id");

				// The grantee is the principal's resolved Name rather than the given text. This is
				// the form that retrieveUser passes to retrieveRolesByUser.
				ap.set_GranteeName(principal.getProperties().getStringValue("Name"));
				ap.set_AccessType(accessType);
				ap.set_AccessMask(accessMask);
				ap.set_InheritableDepth(inheritDepth);

				apl.add(ap);
			}
		} catch (Exception e) {
			Logger.logInfo(this, methodName, loggingContext, "User does not exist in LDAP for id=" + user);
		}
		Logger.logExit(this, methodName, loggingContext);

		return userId;
	}

	/**
	 * Helper method to add a group as a valid entry on an access control list.
	 * 
	 * @param apl The Access Permission list.
	 * @param groupName The name of the group.
	 * @param accessMask The new Access Mask to be associated with the group.
	 * @param inheritDepth The depth to which the entry is to be applied.
	 * @param accessType The AccessType object.
	 */
	protected void addGroupToAccessPermissionList(AccessPermissionList apl, String groupName, Integer accessMask, int inheritDepth,
			AccessType accessType) {

		final String methodName = "addGroupToAccessPermissionList";
		Logger.logEntry(this, methodName, loggingContext);
		// modify the access permissions

		AccessPermission ap = Factory.AccessPermission.createInstance();

		Logger.logDebug(this, methodName, loggingContext, "Granting user \"" + groupName + "\" access mask \"" + accessMask + "\".");

		try {
			Group group = Factory.Group.fetchInstance(connection, groupName, null);

			if (group != null) {

				// Unlike users, the group is granted under the name as given. The fetch only
				// checks that the group exists, and any failure skips it silently.
				ap.set_GranteeName(groupName);
				ap.set_AccessType(accessType);
				ap.set_AccessMask(accessMask);
				ap.set_InheritableDepth(inheritDepth);
				apl.add(ap);
			}
		} catch (Exception e) {
			Logger.logInfo(this, methodName, loggingContext, "User group does not exist in LDAP for id=" + groupName);
		}
		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Helper method to create a new security adapter object.
	 * 
	 * @param adapterName The name of the new adapter.
	 * @param deleteIfExists If true and the adapter already exists, it is deleted.
	 * @param secObjACL The access control list of the new secAdapter object.
	 * @return The new secAdapter object.
	 * @throws SecurityException
	 */
	protected IndependentlyPersistableObject createSecurityAdapter(String adapterName, boolean deleteIfExists, AccessControlList secObjACL) throws SecurityException {

		final String methodName = "createSecurityAdapter";
		Logger.logEntry(this, methodName, loggingContext);

		IndependentlyPersistableObject ipo = getSecurityAdapterByName(adapterName);

		// Make sure the current security adapter, if it exists, has none of the roles present on it
		if (ipo != null && deleteIfExists) {
			deleteSecurityAdapter(ipo);
			ipo = null;
		}

		// Create a new security adapter if none is left to reuse
		if (ipo == null) {
			// Create the new adapter object
			CustomObject co = Factory.CustomObject.createInstance(objectStore, getAdapterClass());

			// Set properties of the custom object
			Properties props = co.getProperties();
			props.putValue(SECURITY_ADAPTER_NAME_PROPERTY, adapterName);
			props.putValue(DESCRIPTION_PROPERTY, adapterName);

			// do the first save to make sure the acl is generated and then applied to the permission dependent property
			co.save(RefreshMode.REFRESH);

			applyACL(secObjACL, co.get_Permissions());
			
			co.save(RefreshMode.REFRESH);

			ipo = co;
		}

		Logger.logExit(this, methodName, loggingContext);

		return ipo;
	}

	/**
	 * Gets the security adapter with the specified name, matched in lower or upper case.
	 * 
	 * @param adapterName The name of the adapter.
	 * @return The IndependentlyPersistableObject object that represents the security adapter.
	 */
	public IndependentlyPersistableObject getSecurityAdapterByName(String adapterName) {

		final String methodName = "getSecurityAdapterByName";
		Logger.logEntry(this, methodName, loggingContext);

		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setSelectList("*");
		sqlObject.setMaxRecords(1);
		sqlObject.setFromClauseInitialValue(getAdapterClass(), "e", false);
		// This matches only a stored name that is the all-lowercase or all-uppercase form of
		// adapterName; for "Ab" it looks for "ab" or "AB". Quotes are escaped, and at most one
		// object is returned.
		sqlObject.setWhereClause("e." + SECURITY_ADAPTER_NAME_PROPERTY + " = '" + escapeSqlString(adapterName.toLowerCase())
				+ "' or e." + SECURITY_ADAPTER_NAME_PROPERTY + " = '" + escapeSqlString(adapterName.toUpperCase()) + "'");

		Logger.logDebug(this, methodName, loggingContext, "Query to retrieve role objects="
				+ sqlObject.toString());

		SearchScope search = new SearchScope(objectStore);
		IndependentObjectSet myObjects = search.fetchObjects(sqlObject, Integer.valueOf(1), null, null);

		// There should be only one object in the collection
		Iterator iter = myObjects.iterator();
		IndependentlyPersistableObject ipo = null;
		while (iter.hasNext()) {
			ipo = (IndependentlyPersistableObject) iter.next();
		}
		Logger.logExit(this, methodName, loggingContext);
		return ipo;
	}
	
	/**
	 * Determines whether the specified user is a member of the specified group.
	 * 
	 * @param userId The user ID.
	 * @param groupName The group name.
	 * @param realm The user realm.
	 * @return true if the user is a member of the specified group; otherwise, false.
	 * @throws SecurityException
	 */
	public boolean isMemberOfGroup(String userId, String groupName, Realm realm) throws SecurityException {
		final String methodName = "isMemberOfGroup";

		Logger.logEntry(this, methodName, loggingContext);

		try {
			//
			// Fetch the user by short name
			//
			UserSet userSet = realm.findUsers(userId, PrincipalSearchType.EXACT, PrincipalSearchAttribute.SHORT_NAME, PrincipalSearchSortType.NONE, 1, null);

			//
			// Get the groups for this user
			//
			Iterator<?> userIterator = userSet.iterator();

			while (userIterator.hasNext()) {
				com.filenet.api.security.User user = (com.filenet.api.security.User) userIterator.next();
				GroupSet groupSet = user.get_MemberOfGroups();

				// Walk list of groups in which the user belongs
				Iterator<?> groupIterator = groupSet.iterator();
				while (groupIterator.hasNext()) {
					Group agroup = (Group) groupIterator.next();
					String shortGroupName = agroup.get_ShortName();

					if (shortGroupName != null && shortGroupName.equalsIgnoreCase(groupName)) {
						return true;
					}
				}
			}
		} catch (EngineRuntimeException e) {
			// check for invalid user error
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
				Logger.logError(this, methodName, "User \"" + userId + "\" does not exist!", e);

				throw new SecurityException("User \"" + userId + "\" does not exist!", e, 1010);
			} else {
				Logger.logError(this, methodName, "Failed to retrieve user \"" + userId + "\"!", e);

				throw new SecurityException(e, 1011);
			}
		}

		Logger.logExit(this, methodName, loggingContext);

		return false;
	}

}
