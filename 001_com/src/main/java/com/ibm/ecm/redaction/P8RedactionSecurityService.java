/*
 * Manages redaction roles, redaction policies and redaction reasons in a Content Engine object
 * store, on top of the inherited P8 security service. Role updates rebuild a role object's
 * permission list from a list of assignees. Policies and reasons are linked through chains of
 * security adapter objects: each adapter has five object-valued slots plus a reference to the next
 * adapter, and reorganizeAdapters, addPolicyToAdapter and removePolicyFromAdapter keep these
 * chains packed. Access checks AND an object's allowed-access value with one of two fixed masks.
 * Several methods switch the inherited ceObjectClassTypes setting to the reason type, so later
 * calls on the same instance depend on the order of those calls.
 */
package com.ibm.ecm.redaction;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.Group;
import com.filenet.api.security.SecurityPrincipal;
import com.filenet.api.security.User;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.Assignee;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.SecurityException;
import com.ibm.ecm.security.p8.P8AccessControlListData;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Overrides the P8 to include the logic of Clb object classes
 */
public class P8RedactionSecurityService extends P8SecurityService {
	/**
	 * Used to resolve user and group names into principals, and passed to the policy service that
	 * deleteRole creates.
	 */
	protected P8Connection p8Connection;
	protected Logger.LoggingContext loggingContext;
	protected ApplicationConfig applicationConfig;

	/**
	 * The parent receives the CE connection taken from p8Connection. The logging context and
	 * application config are read from the same request.
	 */
	public P8RedactionSecurityService(HttpServletRequest request,
			P8Connection p8Connection, ObjectStore objectStore, int ceObjectClassTypes) {
		super(request, p8Connection.getCEConnection(), objectStore,
				ceObjectClassTypes);
		this.p8Connection = p8Connection;
		this.loggingContext = Logger.getLoggingContext(request);
		this.applicationConfig = Config.getApplicationConfig(request);
	}
	
	/**
	 * Delegates to the inherited createRole with null as its second argument. refresh reloads the
	 * object's properties from the server, so the caller gets the persisted state.
	 */
	public CustomObject createRedactionRole(Role role, AccessControlList secObjACL)
			throws Exception {
		CustomObject co =  createRole(role, null, secObjACL);
		co.refresh();
		return co; 
	}
	
	/**
	 * Creates a role object with information based on the passed-in
	 * values, including the assignees from the access control list.
	 * 
	 * @param id
	 *            The ID of the role object
	 * @param roleName
	 *            The role name
	 * @param description
	 *            The role description
	 * @param lPrivs
	 *            The privileges for the role
	 * @param roleType
	 *            The role type
	 * @param acl
	 *            the access control list holding the assignees
	 * @return The role object
	 */
	@Override
	protected Role createRoleWithAssignees(String id, String roleName, String description,
			List<String> lPrivs, SecurityConstants.RoleType roleType, AccessControlList acl) {
		final String methodName = "createRoleWithAssignees";
		Logger.logEntry(this, methodName, loggingContext);
		ArrayList<Assignee> assignees = new ArrayList<Assignee>();
		// A null ACL gives a role with an empty assignee list.
		if (acl != null) {
			for (AccessControlListData aclData : acl.getAclData()) { 
				// The cast sits outside the try below, so an entry of another subtype throws
				// instead of taking the fallback.
				P8AccessControlListData p8AclData = (P8AccessControlListData)aclData;
				String userGroupDisplayName;
				String userGroupId;
				// retrieveUsersAndGroups takes arrays of user and group names, so each name is
				// wrapped in a one-element array and the other argument is passed as null.
				String[] groups = new String[1];
				String[] users = new String[1];
				try {
					if (p8AclData.getType() == SecurityConstants.PrincipalType.GROUP) {
						groups[0] = p8AclData.getName();
						List<SecurityPrincipal> usersOrGroups = p8Connection.retrieveUsersAndGroups(null, groups);
						// Only the first returned principal is used. An empty result throws here
						// and falls through to the catch below.
						Group group = (Group)usersOrGroups.get(0);
						userGroupDisplayName = group.get_DisplayName();
						userGroupId = group.get_Id();
					}
					else {
						users[0] = p8AclData.getName();
						List<SecurityPrincipal> usersOrGroups = p8Connection.retrieveUsersAndGroups(users, null);
						User user = (User)usersOrGroups.get(0);
						userGroupDisplayName = user.get_DisplayName();
						userGroupId = user.get_Id();
					}
				} catch (Exception e) {
					// couldn't resolve the user or group name -- just make them equal
					userGroupDisplayName = p8AclData.getName();
					// If the name cannot be resolved, the raw ACL name becomes the display name
					// and the id is left empty, so one bad principal does not abort the whole
					// role.
					userGroupId = "";
					Logger.logDebug(this, methodName, loggingContext,
							"P8Connection.retrieveUsersAndGroups threw exeption for user "+p8AclData.getName()+ "Exception: "+e.getMessage());
				}
				// The assignee keeps the ACL name as its key, because updateRedactionRole later
				// matches assignees to grantee names by that name.
				Assignee assignee = new Assignee(p8AclData.getName(), userGroupDisplayName, userGroupId, p8AclData.getType(), p8AclData.getAccessType());
				assignees.add(assignee);
				Logger.logDebug(this, methodName, loggingContext,
						"assignee name: "+assignee.getName()+ " assignee displayName: "+assignee.getDisplayName()+
						"  assignee type: "+assignee.getPrincipalType() +"assignee access type: " + assignee.getAccessType());
			}
		}
		Role role = new Role(id, roleName, description, lPrivs, assignees, roleType);
		Logger.logExit(this, methodName, loggingContext);
		return role;
	}
	
	/**
	 * Updates a redaction role.
	 * 
	 * @param roleId
	 *            The role ID to update
	 * @param name
	 *            The new name
	 * @param description
	 *            (Optional) The new description
	 * @param assignees
	 *            The new assignees
	 * @return A Role object if the update succeeded
	 * @throws SecurityException
	 *             If the update fails
	 */
	public Role updateRedactionRole(String roleId, String name, String description,
			ArrayList<Assignee> assignees) throws SecurityException {
		final String methodName = "updateRedacationRole";
		Logger.logEntry(this, methodName, loggingContext);

		// Passing a null property filter fetches the role object with its default properties.
		CustomObject roleObject = Factory.CustomObject.fetchInstance(objectStore, roleId, null);
		Properties props = roleObject.getProperties();

		// update role name
		props.putValue(ROLE_NAME_PROPERTY, name);
		// A null description is stored as an empty string, which clears any earlier value.
		if (description != null) {
			props.putValue(DESCRIPTION_PROPERTY, description);
		} else {
			props.putValue(DESCRIPTION_PROPERTY, "");
		}

		// Indexed by name. If two assignees share a name, the later one wins here, but both are
		// visited in the add loop below.
		HashMap<String, Assignee> incomingAssignees = new HashMap<String, Assignee>();
		for (Assignee assignee : assignees) {
			incomingAssignees.put(assignee.getName(), assignee);
		}
		HashMap<String, AccessPermission> unmodifiedPermissions = new HashMap<String, AccessPermission>();
		// The role's ACL entries are indexed by name. Only permissions whose grantee appears in
		// this map can be removed, so other permissions on the object are left as they are.
		AccessControlList acl = retrieveACL(roleObject, false);
		List<AccessControlListData> aclDataList = acl.getAclData();

		HashMap<String, AccessControlListData> aclDataMap = new HashMap<String, AccessControlListData>();
		Iterator aclListDataIterator = aclDataList.iterator();
		while (aclListDataIterator.hasNext()) {
			AccessControlListData aclData = (AccessControlListData) aclListDataIterator.next();
			aclDataMap.put(aclData.getName(), aclData);
		}

		// remove deleted principals
		AccessPermissionList apl = roleObject.get_Permissions();
		Iterator<?> permissionIterator = apl.iterator();
		while (permissionIterator.hasNext()) {
			AccessPermission permission = (AccessPermission) permissionIterator.next();
			String granteeName = permission.get_GranteeName();
			// The permission is not part of the role's ACL data, so it is kept untouched.
			if (!aclDataMap.containsKey(granteeName)) {
				continue;
			}
			// The grantee is no longer an assignee, so its permission is dropped from the live
			// permission list through the iterator.
			if (!incomingAssignees.containsKey(granteeName)) {
				permissionIterator.remove();
				continue;
			}
			Assignee incomingAssignee = incomingAssignees.get(granteeName);
			// The access type changed, so the old entry is removed here and added again below with
			// the new type. For example, with existing entries alice ALLOW and bob ALLOW, and
			// incoming alice ALLOW, bob DENY and carol ALLOW: alice is kept, bob is replaced with
			// DENY, and carol is added.
			if (incomingAssignee.getAccessType() != permission.get_AccessType()) {
				permissionIterator.remove();
				continue;
			}
			// Recording the kept grantees stops the add loop from duplicating their entries.
			unmodifiedPermissions.put(granteeName, permission);
		}

		// add new assignees -- don't add those already in the list
		SecurityConstants.RoleType roleType = SecurityConstants.RoleType.getEnum(Integer.parseInt(props
				.getStringValue(ROLE_TYPE_PROPERTY)));
		Integer accessMask;
		// AUTHOR roles get the editRedaction mask from the privilege map. Every other role type
		// gets viewRedaction.
		if (roleType == SecurityConstants.RoleType.AUTHOR) {
			accessMask = p8PrivilegeMap.get("editRedaction");
		}
		else {
			accessMask = p8PrivilegeMap.get("viewRedaction");
		}
		for (Assignee assignee : assignees) {
			if (!unmodifiedPermissions.containsKey(assignee.getName())) {
				AccessType accessType = assignee.getAccessType();
				// Assignees whose principal type is neither USER nor GROUP are not added.
				if (assignee.getPrincipalType() == SecurityConstants.PrincipalType.USER) {
					addUserToAccessPermissionList(apl, assignee.getName(), accessMask, -1, accessType);
				} else if (assignee.getPrincipalType() == SecurityConstants.PrincipalType.GROUP) {
					addGroupToAccessPermissionList(apl, assignee.getName(), accessMask, -1, accessType);
				}
			}
		}
		// One save commits the name, the description and all permission changes together.
		roleObject.save(RefreshMode.REFRESH);

		// The returned role is built from the saved and refreshed object, so it reflects what the
		// server stored.
		Role role = createRoleObject(roleObject, false);
		Logger.logExit(this, methodName, loggingContext);
		return role;
	}
	
	/**
	 * Updates the roles assigned to the policy's security adapters.
	 * 
	 * @param request
	 *            The HTTP servlet request
	 * @param policyObject
	 *            The policy object
	 * @param roleObjects
	 *            The role objects to update with
	 * @throws Exception
	 *             If the update fails
	 */
	protected void updatePolicyRoles(HttpServletRequest request,
			CustomObject policyObject, List<IndependentlyPersistableObject> roleObjects) throws Exception {
		final String methodName = "updatePolicyRoles";
		Logger.logEntry(this, methodName, loggingContext);
		Properties props = policyObject.getProperties();
		// The property must be in the fetched property set. A missing property is an error, but a
		// present property holding null is handled below.
		if (!props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
			throw new Exception("Security adapter property not present!");
		}
		// The adapter chain's base name comes from the policy id, for example "P" becomes
		// "P_adapter.SEC_ADAPTER".
		String adapterName = getSecurityAdapterName(props.getIdValue("Id").toString());
		IndependentlyPersistableObject secAdapter = (IndependentlyPersistableObject) props
				.getObjectValue(SECURITY_ADAPTER_OVP);
		// With no adapter yet, one is created and linked, and the policy is saved so the link is
		// persisted before roles are placed on the adapter.
		if (secAdapter == null) {
			secAdapter = createSecurityAdapter(adapterName, false, null);
			props.putObjectValue(SECURITY_ADAPTER_OVP, secAdapter);
			Logger.logDebug(this, methodName, loggingContext, "save security adapter on item ");
			policyObject.save(RefreshMode.REFRESH);
		}
		Iterator<IndependentlyPersistableObject> roleIter = roleObjects.iterator();
		// Places the roles across the chain five per adapter, starting at adapter count 1.
		reorganizeAdapters(secAdapter, roleObjects, roleIter, adapterName, 1);
		// Saves the head adapter. reorganizeAdapters saves each later adapter itself.
		secAdapter.save(RefreshMode.REFRESH);
		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Converts each role object in list order. The first SecurityException aborts the conversion
	 * and is propagated.
	 */
	protected List<Role> createRoleObjects(List<IndependentlyPersistableObject> roleIpos,
			boolean retrieveAllACEs) throws SecurityException {
		List<Role> roles = new ArrayList<Role>();
		for (IndependentlyPersistableObject roleObject : roleIpos) {
			Role role = createRoleObject(roleObject, retrieveAllACEs);
			roles.add(role);
		}
		return roles;
	}

	/**
	 * Deletes specified role from the redaction policy.
	 * 
	 * @param request
	 *            The HttpServletRequest object.
	 * @param roleId
	 *            The role ID being deleted.
	 * @throws Exception
	 */
	public void deleteRole(HttpServletRequest request, String roleId) throws Exception {
		final String methodName = "deleteRole";
		Logger.logEntry(this, methodName, loggingContext);
		// The policies that reference the role are looked up before the inherited deleteRole runs.
		// Each policy's adapter chain is then rebuilt from the role references that are still set.
		P8RedactionPolicyService policyService = new P8RedactionPolicyService(p8Connection, request);
		List<String> policyObjectIds = policyService.getPolicyObjectIdsForRole(request, roleId);
		Logger.logDebug(this, methodName, loggingContext,
					"Deleting redaction role.");
		super.deleteRole(roleId);
		Iterator<String> iter = policyObjectIds.iterator();
		while (iter.hasNext()) {
			String policyId = iter.next();
			CustomObject policyObject = policyService.getPolicyCustomObject(request, policyId);
			Properties props = policyObject.getProperties();
			if (!props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
				throw new Exception("Security adapter property not present!");
			}
			String adapterName = getSecurityAdapterName(props.getIdValue("Id").toString());
			IndependentlyPersistableObject secAdapter = (IndependentlyPersistableObject) props
					.getObjectValue(SECURITY_ADAPTER_OVP);
			if (secAdapter == null) {
				// Same lazy creation as in updatePolicyRoles, but with true as the second
				// argument.
				secAdapter = createSecurityAdapter(adapterName, true, null);
				props.putObjectValue(SECURITY_ADAPTER_OVP, secAdapter);
				Logger.logDebug(this, methodName, loggingContext, "save security adapter on item ");
				policyObject.save(RefreshMode.REFRESH);
			}
			List<IndependentlyPersistableObject> roleObjects = new ArrayList<IndependentlyPersistableObject>();
			// Collects every role still referenced anywhere in the chain, so the repack below
			// closes any gaps.
			getRoleObjectsOnAdapter(props, roleObjects);
			Iterator<IndependentlyPersistableObject> roleIter = roleObjects.iterator();
			reorganizeAdapters(secAdapter, roleObjects, roleIter, adapterName, 1);
			secAdapter.save(RefreshMode.REFRESH);
		}
		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Fills slots 1 to 5 of each adapter from the shared iterator, then recurses into the next
	 * adapter, creating it when absent. For example, with 12 roles: the head adapter takes roles 1
	 * to 5, adapter name+"2" takes 6 to 10, and name+"3" takes 11 and 12 and has slots 3 to 5
	 * cleared. Any adapter chained after name+"3" is then deleted.
	 */
	private void reorganizeAdapters(IndependentlyPersistableObject secAdapter,
			List<IndependentlyPersistableObject> roleObjects,
			Iterator<IndependentlyPersistableObject> roleIter, String adapterName, int adapterCount) throws SecurityException {
		final String methodName = "reorganizeAdapters";
		Logger.logEntry(this, methodName, loggingContext);
		try {
			Properties props = secAdapter.getProperties();
			int rolePropIndex = 0;
			boolean addedRole = false;
			while (rolePropIndex < 5 && roleIter.hasNext()) {
				rolePropIndex++;
				addedRole = true;
				IndependentlyPersistableObject roleObject = roleIter.next();
				props.putObjectValue(ROLE_OVP_PREFIX + rolePropIndex, roleObject);
			}

			// Roles remain after five were placed, so they continue on the next adapter in the
			// chain.
			if (roleIter.hasNext()) {
				IndependentlyPersistableObject nextSecAdapter = (IndependentlyPersistableObject) props
						.getObjectValue(SECURITY_ADAPTER_OVP);
				adapterCount++;
				if (nextSecAdapter == null) {
					Logger.logDebug(this, methodName, loggingContext,
							"Creating new security adapter.");
					// adapterCount was incremented first, so the first adapter created after the
					// head gets the suffix 2.
					String newAdapterName = adapterName + adapterCount;
					nextSecAdapter = createSecurityAdapter(newAdapterName, false, null);
					props.putObjectValue(SECURITY_ADAPTER_OVP, nextSecAdapter);
				}
				reorganizeAdapters(nextSecAdapter, roleObjects, roleIter, adapterName, adapterCount);
				// The child is saved after its recursion finishes. The link written on this
				// adapter is saved by this method's caller.
				nextSecAdapter.save(RefreshMode.REFRESH);
			} else {
				// No roles remain, so every adapter after this one is deleted.
				deleteChainedAdapters((IndependentlyPersistableObject) props
						.getObjectValue(SECURITY_ADAPTER_OVP));
				// This adapter received no roles, so it is marked for deletion. The caller's
				// following save commits that deletion.
				if (addedRole == false) {
					Logger.logDebug(this, methodName, loggingContext,
							"Deleting last security adapter.");
					secAdapter.delete();
				} else {
					Logger.logDebug(this, methodName, loggingContext,
							"Clearing roles on last security adapter.");
					// Nulls the unused slots, so references left from before the repack do not
					// survive on the last adapter.
					while (rolePropIndex < 5) {
						rolePropIndex++;
						props.putObjectValue(ROLE_OVP_PREFIX + rolePropIndex, null);
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, "Failed to update security adapter", e);
			throw new SecurityException("Failed to update security adapter", e, 1028);
		}
		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Deletes the tail of the chain first, then this adapter. Each deletion is committed
	 * immediately by its own save. A null start is a no-op.
	 */
	protected void deleteChainedAdapters(IndependentlyPersistableObject secAdapter) {
		final String methodName = "deleteChainedAdapters";
		Logger.logEntry(this, methodName, loggingContext);
		if (secAdapter == null) {
			Logger.logExit(this, methodName, loggingContext);
			return;
		}
		Properties props = secAdapter.getProperties();
		IndependentlyPersistableObject nextSecAdapter = (IndependentlyPersistableObject) props
				.getObjectValue(SECURITY_ADAPTER_OVP);
		if (nextSecAdapter != null) {
			deleteChainedAdapters(nextSecAdapter);
		}
		secAdapter.delete();
		secAdapter.save(RefreshMode.NO_REFRESH);
		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Depth first: roles on chained adapters are added before this adapter's own slots 1 to 5.
	 * Absent slots and null slots are skipped.
	 */
	private void getRoleObjectsOnAdapter(Properties props,
			List<IndependentlyPersistableObject> roleObjects) {
		if (props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
			IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) props
					.getObjectValue(SECURITY_ADAPTER_OVP);
			if (ipo != null) {
				getRoleObjectsOnAdapter(ipo.getProperties(), roleObjects);
			}
		}
		for (int i = 1; i < 6; i++) {
			if (props.isPropertyPresent(ROLE_OVP_PREFIX + i)) {
				IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) props
						.getObjectValue(ROLE_OVP_PREFIX + i);
				if (ipo != null) {
					roleObjects.add(ipo);
				}
			}
		}
	}
	/**
	 * Check if the calling context is allowed to view the annotation.
	 * 
	 * @param annotation
	 *            annotation is being viewed
	 * @return true if is viewable, false otherwise
	 */
	public boolean redactionIsViewable(Annotation annotation) {
		Logger.logEntry(this, "redactionIsViewable", loggingContext);
		// True only when every bit of the mask is set in the annotation's allowed access. A value
		// missing even one of those bits gives false.
		boolean isViewable = (annotation.getAccessAllowed().intValue() & 0x20801) == 0x20801;
		Logger.logExit(this, "redactionIsViewable", loggingContext, String.valueOf(isViewable));
		return isViewable;
	}

	/**
	 * Check if the calling context is allowed to edit the annotation.
	 * 
	 * @param annotation
	 *            annotation is being edited
	 * @return true if is editable, false otherwise
	 */
	public boolean redactionIsEditable(Annotation annotation) {
		Logger.logEntry(this, "redactionIsEditable", loggingContext);
		// Uses the same all-bits test as above, with the mask also used by isRedactionEditor and
		// getEditRedactionReasons.
		boolean isEditable = (annotation.getAccessAllowed().intValue() & 0x30083) == 0x30083;
		Logger.logExit(this, "redactionIsEditable", loggingContext, String.valueOf(isEditable));
		return isEditable;
	}

	/**
	 * Checks if the redaction is a burn-in redaction.
	 * 
	 * @param annotation
	 *            annotation is being checked
	 * @return true if a burn-in redaction, false otherwise
	 */
	public boolean redactionIsBurnIn(Annotation annotation) {
		Logger.logEntry(this, "redactionIsBurnIn", loggingContext);
		// a burnin redaction is neither viewable nor editable
		boolean isBurnIn = !redactionIsViewable(annotation)
				&& !redactionIsEditable(annotation);
		Logger.logExit(this, "redactionIsBurnIn", loggingContext, String.valueOf(isBurnIn));
		return isBurnIn;
	}
	
	/**
	 * Gets a set of the redaction reason IDs for the viewer policy.
	 * 
	 * @return The reason IDs
	 */
	public Set<String> getViewerRedactionReasons() {
		Logger.logDebug(this, "getViewerRedactionReasons", loggingContext, "Getting viewer redaction reasons");
		// Uses the same mask as redactionIsViewable and isRedactionViewer, so the listed reasons
		// agree with those checks.
		return getRedactionReasons(0x20801);
	}

	/**
	 * Gets a set of the redaction reason IDs for the editor policy.
	 * 
	 * @return The reason IDs
	 */
	public Set<String> getEditRedactionReasons() {
		Logger.logDebug(this, "getEditRedactionReasons", loggingContext, "Getting edit redaction reasons");
		return getRedactionReasons(0x30083);
	}

	/**
	 * Determines if the current user is a redaction editor.
	 *
	 * @return true if the user is a redaction editor.
	 */
	public boolean isRedactionEditor(IndependentlyPersistableObject p8Object) {
		return hasAccess(p8Object, 0x30083);
	}

	/**
	 * Determines if the current user is a redaction viewer.
	 *
	 * @return true if the user is a redaction viewer.
	 */
	public boolean isRedactionViewer(IndependentlyPersistableObject p8Object) {
		return hasAccess(p8Object, 0x20801);
	}

	/**
	 * Example: allowed access 0b1011 with mask 0b0011 gives 0b0011, so access is granted. With
	 * mask 0b0110 the result is 0b0010, which differs from the mask, so access is refused.
	 */
	private boolean hasAccess(IndependentlyPersistableObject p8Object, int securityMask) {
		Logger.logEntry(this, "hasAccess", loggingContext);
		int accessMask = p8Object.getAccessAllowed();
		Logger.logDebug(this, "hasAccess", loggingContext, "User access mask: " + Integer.toBinaryString(accessMask)
				+ ", vs security mask: " + Integer.toBinaryString(securityMask));
		return (accessMask & securityMask) == securityMask;
	}
	
	/**
	 * Gets the SecurityAdapter of the specified Id
	 * 
	 * @param id
	 *            The id
	 * 
	 * @return The object representing the Security Adapter.
	 */
	public IndependentlyPersistableObject getRedactionReason(String id) {
		// Switches the inherited class-type setting to the reason type and does not switch it
		// back. The adapter is looked up by using the reason id as its name. Callers treat a null
		// result as meaning no adapter exists yet.
		setCeObjectClassTypes(REASON_CLASS_TYPE);
		IndependentlyPersistableObject ipo =  getSecurityAdapterByName(id);
		
		return ipo;
	}
	
	/**
	 * Creates SecurityAdapter objects and assigns the policy object to them.
	 * 
	 * @param reasons
	 *            The provided reasons.
	 * @param policyObject
	 *            The policy according to the reasons.
	 * @param secObjACL
	 *            An ACLData object containing the access control data.
	 * @throws Exception
	 * 
	 */
	public void assignPolicyToRedactionReasonAdapters(List<RedactionReason> reasons,
			CustomObject policyObject, AccessControlList secObjACL) throws Exception {
		final String methodName = "assignPolicyToRedactionReasonAdapters";
		Logger.logEntry(this, methodName, loggingContext);
		// The reason type is set for the whole loop and switched back to the policy type after the
		// loop completes.
		setCeObjectClassTypes(REASON_CLASS_TYPE);
		try {
			for (RedactionReason reason : reasons) {
				Logger.logDebug(this, methodName, loggingContext,
						"creating adapter for ID: " + reason.getId() + " Name:" + reason.getName());
				IndependentlyPersistableObject ipo = getRedactionReason(reason.getId());
				if (ipo == null) {
					// A new reason adapter is named after the reason id. Its description holds the
					// reason name, and the ClbRedactionReason property holds the id converted to
					// GUID form.
					ipo = createSecurityAdapter(reason.getId(), false, secObjACL);
					Properties props = ipo.getProperties();
					props.putValue(DESCRIPTION_PROPERTY, reason.getName());
					props.putValue("ClbRedactionReason", new Id( Config.idToGuid( reason.getId() )));
					ipo.save(RefreshMode.REFRESH);
				}
				else
				{
					Logger.logDebug(this, methodName, loggingContext, "adapter  already exist for ID " + reason.getId());
				}
				Logger.logDebug(this, methodName, loggingContext, "assign the policy object to the adapter");
				Properties props = ipo.getProperties();
				// The name stored on the head adapter is the base name for any chained adapters
				// that addPolicyToAdapter creates.
				String adapterName = props.getStringValue(SECURITY_ADAPTER_NAME_PROPERTY);
				// The policy goes into the first free slot in the adapter chain, or into a newly
				// created chained adapter.
				addPolicyToAdapter(ipo, policyObject, adapterName, 1,  secObjACL);
			}
		} catch (SecurityException e) {
			Logger.logError(this, methodName, loggingContext, "failed creating adapter for ID "  );
			throw e;
		}
		setCeObjectClassTypes(POLICY_CLASS_TYPE);
		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 * Disconnect policy from security adapter objects.
	 *
	 * @param removeIds
	 *            The provided reason ids, from which to remove the policy.
	 * @param policyObject
	 *            The provided policy object to remove.
	 * @param secObjACL
	 *            An ACLData object containing the access control data.
	 * @return A HashSet of ids that are orphaned, i.e. no longer referenced by a policy.
	 * @throws Exception
	 * 
	 */
	public Set<String> removePolicyFromRedactionReasonAdapters(Set<String> removeIds, CustomObject policyObject,
			AccessControlList secObjACL) throws Exception {
		final String methodName = "removePolicyFromRedactionReasonAdapters";
		Logger.logEntry(this, methodName, loggingContext);

		setCeObjectClassTypes(REASON_CLASS_TYPE);
		Set<String> emptyIds = new HashSet<String>();
		for (String removeId : removeIds) {
			Logger.logDebug(this, methodName, loggingContext, "Disconnecting adapter for ID: " + removeId);
			// The incoming ids are converted with guidToId before the lookup. The returned ids use
			// the same converted form.
			IndependentlyPersistableObject reasonSecurityAdapter = getRedactionReason(Config.guidToId(removeId));
			if (reasonSecurityAdapter == null) {
				Logger.logDebug(this, methodName, loggingContext, "Reason security adapter was not found.");
			} else {
				Logger.logDebug(this, methodName, loggingContext, "Remove the policy object from the adapter");
				// True means the adapter chain no longer references any policy, so the reason is
				// reported as orphaned.
				if (removePolicyFromAdapter(reasonSecurityAdapter, policyObject, removeId, secObjACL))
				{
					emptyIds.add(Config.guidToId(removeId));
				}
			}
		}
		setCeObjectClassTypes(POLICY_CLASS_TYPE);
		Logger.logExit(this, methodName, loggingContext);
		return emptyIds;
	}

	/**
	 * Scans slots 1 to 5 in order and puts the policy into the first slot property that is present
	 * but holds null, saving at once. Slot properties absent from the property set are skipped.
	 */
	private void addPolicyToAdapter(IndependentlyPersistableObject secAdapter,
			CustomObject policyObject, String baseAdapterName, int adapterCount, AccessControlList secObjACL) throws SecurityException {
		final String methodName = "addPolicyToAdapter";
		Logger.logEntry(this, methodName, loggingContext);
		try {
			Properties props = secAdapter.getProperties();
			String adapterName = props.getStringValue(SECURITY_ADAPTER_NAME_PROPERTY);
			boolean foundSlot = false;
			Logger.logDebug(this, methodName, loggingContext, "searching reason security adapter "+adapterName+" for an empty role slot ");
			Logger.logDebug(this, methodName, loggingContext, "adapterCount "+adapterCount);
			Logger.logDebug(this, methodName, loggingContext, "baseAdapterName "+baseAdapterName);
			for (int i = 1; i < 6; i++) {
				if (!props.isPropertyPresent(ROLE_OVP_PREFIX + i)) {
					continue;
				}
				IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) props
						.getObjectValue(ROLE_OVP_PREFIX + i);
				if (ipo != null) {
					Logger.logDebug(this, methodName, loggingContext, ROLE_OVP_PREFIX+i+ " property is in use for \""+adapterName );
					continue;
				}
				
				Logger.logDebug(this, methodName, loggingContext, ROLE_OVP_PREFIX+i+ " property is not use for \""+adapterName );
				
				foundSlot = true;
				secAdapter.getProperties().putObjectValue(ROLE_OVP_PREFIX + i, policyObject);
				secAdapter.save(RefreshMode.REFRESH);
				break;
			}
			if (!foundSlot) {
				Logger.logDebug(this, methodName, loggingContext, "did not find an empty policy slot on adapter "+adapterName );
				if (props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
					IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) props
							.getObjectValue(SECURITY_ADAPTER_OVP);
					if (ipo != null) {
						Logger.logDebug(this, methodName, loggingContext, "found another chained adapter... about to search it for empty slots." );
						// The chained adapter is searched with adapterCount + 1, so a new adapter
						// created further down gets a higher suffix.
						addPolicyToAdapter(ipo, policyObject, baseAdapterName, adapterCount + 1, secObjACL);
					} else {
						Logger.logDebug(this, methodName, loggingContext, "didn't find another chained adapter... about to create one." );
						// For example, starting at the head with adapterCount 1, the new adapter
						// is named baseAdapterName + "1".
						IndependentlyPersistableObject newAdapter = createSecurityAdapter(baseAdapterName
								+ adapterCount, true, secObjACL);
						// The new adapter is saved with the policy in slot 1 before it is linked,
						// then the current adapter is saved with the link.
						newAdapter.getProperties().putObjectValue(ROLE_OVP_PREFIX + 1, policyObject);
						newAdapter.save(RefreshMode.REFRESH);
						
						Logger.logDebug(this, methodName, loggingContext, "setting new security adapter on the current adapter" );
						secAdapter.getProperties()
								.putObjectValue(SECURITY_ADAPTER_OVP, newAdapter);
						secAdapter.save(RefreshMode.REFRESH);
					}
				}
			}
		} catch (Exception e) {
			Logger.logError(this,  methodName, "Failed to apply roles to security adapter object!", e);
			throw new SecurityException("Failed to apply roles to security adapter object!", e,
					1028);
		}
		Logger.logExit(this, methodName, loggingContext);
	}

	private boolean removePolicyFromAdapter(IndependentlyPersistableObject secAdapter,
			CustomObject policyObject, String adapterName, AccessControlList secObjACL) throws SecurityException {
		final String methodName = "removePolicyFromAdapter";
		Logger.logEntry(this, methodName, loggingContext);
		boolean otherPoliciesFound = false;
		// Collects every occupied slot across the whole chain, since the policy may sit on any
		// adapter.
		List<SecurityAdapterSlot> slots = getAssignedRoles(secAdapter, null, null);
		for (SecurityAdapterSlot slot : slots) {
			if (slot.role.equals(policyObject))
			{
				Properties secAdapterProperties = slot.secAdapter.getProperties();
				// The slot is cleared and saved at once. Setting slot.role to null keeps this slot
				// out of the repack list below.
				secAdapterProperties.putObjectValue(ROLE_OVP_PREFIX + slot.slot, null);
				slot.secAdapter.save(RefreshMode.REFRESH); 
				slot.role = null;
			}
			else
			{
				otherPoliciesFound = true;
			}
		}
		
		if (otherPoliciesFound)
		{
			List<IndependentlyPersistableObject> policyObjects = new ArrayList<IndependentlyPersistableObject>();
			for (SecurityAdapterSlot slot : slots) {
				if (slot.role != null) policyObjects.add(slot.role);
			}
			// The remaining policies are packed into the chain again from the head, which closes
			// the gap left by the removal and trims any adapters that become empty.
			reorganizeAdapters(secAdapter, policyObjects, policyObjects.iterator(), adapterName, 1);
		}
		// no other policies found means the adapter no longer references any policy
		return otherPoliciesFound == false;
	}

	/**
	 * Accumulates slots from this adapter before those of its chained adapters. A null
	 * policyObject matches every non-null slot, and a given policyObject matches only slots equal
	 * to it.
	 */
	private List<SecurityAdapterSlot> getAssignedRoles(IndependentlyPersistableObject secAdapter,
			List<SecurityAdapterSlot> assignedRoles, CustomObject policyObject) {
		final String methodName = "getAssignedRoles";
		Logger.logEntry(this, methodName, loggingContext);
		if (assignedRoles == null) {
			assignedRoles = new ArrayList<SecurityAdapterSlot>();
		}
		Properties props = secAdapter.getProperties();
		for (int i = 1; i < 6; i++) {
			if (props.isPropertyPresent(ROLE_OVP_PREFIX + i)) {
				IndependentlyPersistableObject rolePolicyOvp = (IndependentlyPersistableObject) props
						.getObjectValue(ROLE_OVP_PREFIX + i);
				if (rolePolicyOvp != null && (policyObject == null || policyObject.equals(rolePolicyOvp))) {
					assignedRoles.add(new SecurityAdapterSlot(secAdapter, rolePolicyOvp, i));
				}
			}
		}
		if (props.isPropertyPresent(SECURITY_ADAPTER_OVP)) {
			IndependentlyPersistableObject secAdapterOvp = (IndependentlyPersistableObject) props
					.getObjectValue(SECURITY_ADAPTER_OVP);
			if (secAdapterOvp != null) {
				Logger.logDebug(this, methodName, loggingContext, "found another chained adapter... about to search it for the specified policyObject." );
				getAssignedRoles(secAdapterOvp, assignedRoles, policyObject);
			}
		}
		
		Logger.logExit(this, methodName, loggingContext);
		return assignedRoles;
	}

	
	/**
	 * Gets a set of the redaction reason Ids that match the access requirement.
	 * 
	 * @return The reason Ids
	 */
	private Set<String> getRedactionReasons(int securityMask) {
		final String methodName = "getRedactionReasons";
		CustomObject reasonSecurityAdapter = null;
		Logger.logEntry(this, methodName, loggingContext);
		
		// query for the redaction reason security adapters
		SearchSQL searchSQL = new SearchSQL();
		// The query covers ClbRedactionReasonSecurityAdapter and its subclasses. The select list
		// and the property filter use the same property names.
		searchSQL.setFromClauseInitialValue("ClbRedactionReasonSecurityAdapter", null, true);
		searchSQL.setSelectList(StringUtils.join(P8RedactionPolicyService.REDACTION_REASON_SECURITY_ADAPTER_PROPERTIES,
				", "));

		SearchScope searchScope = new SearchScope(objectStore);

		PropertyFilter pf = new PropertyFilter();
		for (String propertyName : P8RedactionPolicyService.REDACTION_REASON_SECURITY_ADAPTER_PROPERTIES) {
			pf.addIncludeProperty(1, null, null, propertyName, null);
		}
		Set<String> reasonIds = new HashSet<String>();
		IndependentObjectSet objectSet = searchScope.fetchObjects(searchSQL, Integer.valueOf(0),
				pf, Boolean.valueOf(false));
		Iterator i = objectSet.iterator();
		while (i.hasNext()) {
			Object object = i.next();
			if (object instanceof CustomObject) {
				reasonSecurityAdapter = (CustomObject) object;
				Properties props = reasonSecurityAdapter.getProperties();
				Id id = props.getIdValue("ClbRedactionReason");
				// A reason is included only when its adapter has a reason id and the caller's
				// allowed access holds every bit of the mask. Because the result is a set,
				// duplicate ids appear once.
				if (id != null && hasAccess(reasonSecurityAdapter, securityMask)) {
					Logger.logDebug(this, methodName, loggingContext, "Including reason: " + id.toString());
					try {
						reasonIds.add(Config.guidToId(id.toString()));
					} catch (Exception e) {
						// A failed id conversion is rethrown unchecked and aborts the whole
						// listing.
						throw new RuntimeException(e);
					}
				}
				else {
					Logger.logDebug(this, methodName, loggingContext, "Skipping reason, either because of access, or no reason id value: " + (id != null? id.toString() : "null"));
				}
			}
			else {
				Logger.logDebug(this, methodName, loggingContext, "Object is not a CustomObject");
			}
		}
		Logger.logExit(this, methodName, loggingContext);
		return reasonIds;
	}
	
	/**
	 * Appends a fixed suffix to the policy id. The same id always gives the same head-adapter
	 * name.
	 */
	private String getSecurityAdapterName(String policyId) {
		StringBuilder adapterNameBuilder = new StringBuilder(policyId);
		adapterNameBuilder.append("_adapter.SEC_ADAPTER");
		return adapterNameBuilder.toString();
	}
	
	/**
	 * Records which adapter and which slot, from 1 to 5, hold an object, so removal can clear
	 * exactly that slot. The role field is set to null once the slot has been cleared.
	 */
	private class SecurityAdapterSlot {
		IndependentlyPersistableObject secAdapter;
		IndependentlyPersistableObject role;
		int slot;

		SecurityAdapterSlot(IndependentlyPersistableObject secAdapter, IndependentlyPersistableObject role,
				int slot) {
			this.secAdapter = secAdapter;
			this.role = role;
			this.slot = slot;
		}
	}
}
