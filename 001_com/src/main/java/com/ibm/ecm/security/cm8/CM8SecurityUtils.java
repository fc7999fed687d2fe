/*
 * Converts between the JSON permission lists exchanged with the client and AccessControlList
 * objects for a content-manager datastore. createAclFromJson, reached through
 * getPermissionsFromJSON, turns each permission into CM8AccessControlListData entries, choosing a
 * privilege-set Role from the named role or from the access mask, and expands the special grantees
 * for authenticated users and the creator. createJSONFromACL goes the other way, rebuilding an
 * access mask from each entry's privileges and deciding whether the logged-on user may modify
 * permissions. The other helpers map between application privilege labels and datastore privilege
 * names through SecurityConstants.cm8PrivilegeMap.
 */
package com.ibm.ecm.security.cm8;

import com.ibm.ecm.dm.CMDataModel;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.SecurityConstants.AppPrivilegeSets;
import com.ibm.ecm.security.SecurityConstants.PrincipalType;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MD5HashCalculator;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKDatastoreAdminICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKUserMgmtICM;
import com.ibm.mm.sdk.common.dkPrivilegeSet;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CM8SecurityUtils {

	// full access mask for documents
	private static String CM_FULL_ACCESS_MASK = "984531";
	// edit access mask for documents
	private static String CM_EDIT_ACCESS_MASK = "132563";
	// full access mask for folders
	private static String CM_FULL_ACCESS_FOLDER_MASK = "984883"; 
	// edit access mask for folders
	private static String CM_EDIT_ACCESS_FOLDER_MASK = "132915"; 
	
	// CM access mask bits for each privilege label
	private static Map<String, Integer> cmPrivilegeMaskMap = new HashMap<String, Integer>() {
		// Declared because the anonymous subclass inherits Serializable from HashMap; the instance
		// initializer below fills the map.
		private static final long serialVersionUID = 5517555209352222936L;
		{
			// Bits OR-ed into the outgoing accessMask by createJSONFromACL when a role holds every
			// datastore privilege of a label; deleteFolders and deleteItems share a value, so
			// holding both sets those bits once.
			put("modifyFolderPermissions", 262144);
			put("deleteFolders", 65536);
			put("modifyFolderProperties", 1478);
			put("createSubfolders", 512);
			put("fileInFolders", 48);
			put("viewItemProperties", 131073);
			put("modifyItemPermissions", 786432);
			put("deleteItems", 65536);
			put("modifyContent", 64);
			put("modifyItemProperties", 1298);
			put("viewContent", 128);
			//affected privileges
			put("addNewSearches", 1330);
			put("createItems", 512);
			// A null value makes createJSONFromACL skip this label, so shareSearches never adds
			// bits.
			put("shareSearches", null);
			put("createNewSearches", 1330);
			put("modifyRoles", 1330);
			put("addRemoveClassesOrEntryTemplates", 1330);
			put("addRemoveRoleParticipants", new Integer(787762));
		}
	};
	
	
	/**
	 * Builds the AccessControlList from the JSON permissions, if any
	 * @param request
	 * @param jsonPermissions
	 * @param dsICM
	 * @param creatorPrivSet
	 * @param retrievePrivileges
	 * @return
	 * @throws Exception
	 */
	public static AccessControlList getPermissionsFromJSON(HttpServletRequest request, JSONArray jsonPermissions, DKDatastoreICM dsICM, AppPrivilegeSets creatorPrivSet, boolean retrievePrivileges) throws Exception
	{
		String methodName = " getPermissionsFromJSON";
		Logger.logEntry(CM8SecurityUtils.class, methodName, request);
		AccessControlList acl = null;
		// A null array returns null rather than an empty ACL.
		if (jsonPermissions != null) acl = createAclFromJson(request, jsonPermissions, dsICM, creatorPrivSet, retrievePrivileges);
		Logger.logExit(CM8SecurityUtils.class, methodName, request);
		return acl;
	}
	
	
	/**
	 * Helper method to generate a hash string for the Privilege names in order to identify uniquely the CM Privset
	 * @param privList
	 * @return
	 * @throws Exception
	 */
	public static String generatePrivSetNameHash(List<String> privList) throws Exception
	{
		if (privList != null)
		{
			// Names are concatenated in list order with no separator, so the same names in another
			// order give a different hash; getBytes uses the platform default charset. A null list
			// returns an empty string instead of a hash.
			StringBuffer sb = new StringBuffer();
			Iterator<String> iter = privList.iterator();
			while (iter.hasNext()) sb.append(iter.next());
			return MD5HashCalculator.calculateHash(new ByteArrayInputStream(sb.toString().getBytes()));
		}
		else return "";
	}
	
	
	/**
	 * Get the security access privilege labels from the privset values
	 * Will return null if any of the privs passed in are not in the role mapping
	 * Returns the role for the first match
	 * @param privs
	 * @return
	 */
	public static String getSecurityPrivKeyfromValues(List<String> privs) {
		String key = null;
		
		// Returns the first key, in the map's iteration order, whose privilege list contains every
		// element of privs, or null if none does. An empty privs list matches the first entry,
		// because containsAll of an empty list is true.
		Iterator<Map.Entry<String, List<String>>> iter = SecurityConstants.cm8PrivilegeMap.entrySet().iterator();
		
		while (iter.hasNext()) {
			Map.Entry<String, List<String>> entry = iter.next();
			List<String> entryValue = entry.getValue();
			if (entryValue.containsAll(privs)) {
				key = entry.getKey();
				break;
			}
		}
				
		return key;
	}


	/**
	 * Get all security access privilege labels, i.e. the owner privs for ICN.
	 *
	 * @return ICN Owner privilege names.
	 */
	public static List<String> getICNOwnerPrivs() {
		List<String> values = new ArrayList<String>();		
		Iterator<Map.Entry<String, List<String>>> iter = SecurityConstants.cm8PrivilegeMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<String>> entry = iter.next();
			String key = entry.getKey();
			values.add(key);
		}		
		return values; 
	}
	
	/**
	 * Get all CM privilege names mapped to the security access privilege labels, 
	 * i.e. the owner privs for CM.
	 *
	 * @return CM Owner privilege names.
	 */
	public static List<String> getCMOwnerPrivs() {
		List<String> values = new ArrayList<String>();		
		// A datastore privilege mapped under two labels appears twice, because a List keeps
		// duplicates.
		Iterator<Map.Entry<String, List<String>>> iter = SecurityConstants.cm8PrivilegeMap.entrySet().iterator();		
		
		while (iter.hasNext()) {
			Map.Entry<String, List<String>> entry = iter.next();
			List<String> entryValues = entry.getValue();			
			values.addAll(entryValues);
		}		
		return values; 
	}
	
	/**
	 * Returns the mapped privileges for ICN
	 * @return
	 */
	public static List<String> getMappedPrivileges(List<String> privs, boolean hasItemSuperAccessPrivilege, boolean isOwner) {
		
		// privs must not be null. For example, privs [ItemSetUserAttr, ItemCheckInOut] with both
		// flags false yields [privEdit, modifyFolderProperties]. isOwner alone adds privOwner.
		List<String> mappedPrivs = new ArrayList<String>();
		//Add Roles
		if ((privs.contains("addRemoveRoleParticipants") && privs.contains("ItemSetUserAttr")) || hasItemSuperAccessPrivilege) {
			mappedPrivs.add("addRemoveRoleParticipants");
		}
		
		//Add Classes
		if ((privs.contains("addRemoveClasses") && privs.contains("ItemSetUserAttr")) || hasItemSuperAccessPrivilege) {
			mappedPrivs.add("addRemoveClassesOrEntryTemplates");
		}
		
		//Modify Roles 
		if ((privs.contains("modifyRoles") && privs.contains("ItemSetUserAttr")) || hasItemSuperAccessPrivilege) {
			mappedPrivs.add("modifyRoles");
		}
		
		if (privs.contains("shareSearches") || hasItemSuperAccessPrivilege)
		{
			mappedPrivs.add("shareSearches");
		}
		
		if (privs.contains("createNewSearches") || hasItemSuperAccessPrivilege)
		{
			mappedPrivs.add("createNewSearches");
		}
		
		if ((privs.contains("addNewSearches") && privs.contains("ItemSetUserAttr"))  || hasItemSuperAccessPrivilege) {
			mappedPrivs.add("addNewSearches");
		}
						
		// The super-access flag grants every label from here on except privRemoveFromFolder.
		if (isOwner || hasItemSuperAccessPrivilege) {
			mappedPrivs.add("privOwner");
		}
		
		if (privs.contains("ItemAdd") || hasItemSuperAccessPrivilege) {
			mappedPrivs.add("privAddItem");
		}
		
		if (privs.contains("ItemSetUserAttr") || hasItemSuperAccessPrivilege) {
			mappedPrivs.add("privEdit");
		}
		
		if (privs.contains("ItemDelete") || hasItemSuperAccessPrivilege) {
			mappedPrivs.add("privDelete");
		}
		
		// Needs both ItemRemoveLink and ItemMove. Unlike the other checks, the super-access flag
		// does not grant this label.
		if (privs.contains("ItemRemoveLink") && privs.contains("ItemMove")) {
			mappedPrivs.add("privRemoveFromFolder");
		}
		
		if ((privs.contains("ItemSetUserAttr") && privs.contains("ItemCheckInOut")) || hasItemSuperAccessPrivilege) {
			mappedPrivs.add("modifyFolderProperties");
		}
				
		return mappedPrivs;
	}
	
	
	/**
	 * Helper method to create a Role object 
	 * Based on a set of known roles
	 * 
	 * @param privSetName
	 * @param authorMgmt
	 * @return
	 * @throws SecurityException
	 */
	private static Role CreatePrivsetRole(String privSetName, DKAuthorizationMgmtICM authorMgmt) throws com.ibm.ecm.security.SecurityException
	{
		// READ, EDIT and OWNER names, compared case-sensitively, map to fixed CMDataModel lists
		// without a datastore call; other names are looked up. privileges stays null when
		// authorMgmt is null, the set is not found, it has no names, or the lookup throws, since
		// that exception is swallowed.
		List<String> privileges = null;
		if (authorMgmt != null)
		{
			if (privSetName.equals(AppPrivilegeSets.READ.getValue())) privileges = Arrays.asList(CMDataModel.READONLY_PRIVSET);
			else if (privSetName.equals(AppPrivilegeSets.EDIT.getValue())) privileges = Arrays.asList(CMDataModel.EDIT_PRIVSET);
			else if (privSetName.equals(AppPrivilegeSets.OWNER.getValue())) privileges = Arrays.asList(CMDataModel.OWNER_PRIVSET);
			else
			{
				try {
					dkPrivilegeSet privSet = authorMgmt.getPrivilegeSet(privSetName);
					if (privSet != null)
					{
						String[] privNames = privSet.listPrivilegeNames();
						if (privNames != null) privileges = Arrays.asList(privNames);
					}
				} catch (Exception e) {}
			}
		}
		// The privilege-set name fills every name-like argument of the Role.
		return new Role(privSetName,privSetName,privSetName,privileges,privSetName);
	}
	
	/**
	 * Helper method to construct the AccessControlList from the list of permissions
	 * @param request
	 * @param permissionJSONArray
	 * @param dsICM
	 * @return
	 * @throws Exception 
	 */

	protected static AccessControlList createAclFromJson(HttpServletRequest request, JSONArray permissionJSONArray, DKDatastoreICM dsICM, AppPrivilegeSets creatorPrivSet, boolean retrievePrivileges) throws Exception
	{
		String methodName = "createAclFromJson";
		Logger.logEntry(CM8SecurityUtils.class, methodName, request);
		List<AccessControlListData> aclData = new ArrayList<AccessControlListData>();		
		AccessControlList secObjACL = new AccessControlList("",aclData);
		  
		DKAuthorizationMgmtICM authorMgmt = null;
		// Without retrievePrivileges, authorMgmt stays null, so every role made below has null
		// privileges.
		if (retrievePrivileges) authorMgmt = CMUtil.getAuthorizationMgmt(dsICM) ;		

		if(permissionJSONArray.size() > 0){
			for(int i = 0; i<permissionJSONArray.size(); i++){
				// A fresh roles list per permission, given to each entry created from that
				// permission.
				List<Role> roles = new ArrayList<Role>();
				String userOrGroup ="";
				JSONObject permission = (JSONObject) permissionJSONArray.get(i);
				Logger.logDebug(CM8SecurityUtils.class, methodName, request, "permission: "+permission);
				// granteeName is required; a missing key throws, and nothing in this method
				// catches it.
				userOrGroup = permission.get("granteeName").toString();
				Logger.logDebug(CM8SecurityUtils.class, methodName, request, "userOrGroup: "+ userOrGroup);
				Object roleName = permission.get("roleName");
					//Custom privset handled here
					if (roleName != null && (!((String)roleName).equalsIgnoreCase(AppPrivilegeSets.OWNER.getValue()) && !((String)roleName).equalsIgnoreCase(AppPrivilegeSets.EDIT.getValue()) && !((String)roleName).equalsIgnoreCase(AppPrivilegeSets.READ.getValue()) && !((String)roleName).equalsIgnoreCase(AppPrivilegeSets.TEAMSPACE.getValue()) ))
					{						
						// Any roleName other than OWNER, EDIT, READ or TEAMSPACE (ignoring case)
						// is treated as a custom privilege set and becomes both the sole role and
						// the privSet; accessMask is not read on this path.
						Role role = CreatePrivsetRole((String)roleName,authorMgmt);
						roles.add(role);
						// granteeType "2001" marks a group; any other value is recorded as a user.
						if (permission.get("granteeType").toString().equals("2001"))
						{							
										aclData.add(new CM8AccessControlListData(request, userOrGroup,roles,PrincipalType.GROUP,role));
									
						}
						else aclData.add(new CM8AccessControlListData(request, userOrGroup,roles,PrincipalType.USER,role));						
					}
					else
					{
						// Permissions with no roleName, or with one of the four standard names,
						// are classified by the exact accessMask text: either full mask gives
						// OWNER, either edit mask gives EDIT, and any other value, including a
						// numeric mask that differs by one bit, falls back to READ.
						String secMask = permission.get("accessMask").toString();
						Role role = null;
						AppPrivilegeSets privSetVal = AppPrivilegeSets.READ;
						if (secMask.equals(CM_FULL_ACCESS_MASK) || secMask.equals(CM_FULL_ACCESS_FOLDER_MASK)) {
							Logger.logDebug(CM8SecurityUtils.class, methodName, request, "secMask equals full access");
							privSetVal = AppPrivilegeSets.OWNER;
						}
						else if (secMask.equals(CM_EDIT_ACCESS_MASK) || secMask.equals(CM_EDIT_ACCESS_FOLDER_MASK)) {
							Logger.logDebug(CM8SecurityUtils.class, methodName, request, "secMask equals edit");
							privSetVal = AppPrivilegeSets.EDIT;
						}
						role = CreatePrivsetRole(privSetVal.getValue(), authorMgmt);					
						
						//check if this a grant to all users
							if (userOrGroup.equals("#AUTHENTICATED-USERS")) {
												
							// #AUTHENTICATED-USERS expands into one USER entry per datastore user.
							// The logged-on user, matched ignoring case, gets an OWNER role as
							// privSet, and every other user gets the mask-derived role. No
							// duplicate check is applied here.
							DKDatastoreDefICM  _dsDef   = (DKDatastoreDefICM)dsICM.datastoreDef();
							DKDatastoreAdminICM _dsAdmin = (DKDatastoreAdminICM) _dsDef.datastoreAdmin();
							DKUserMgmtICM _dsUserMgmt = (DKUserMgmtICM) _dsAdmin.userManagement();
							String[] userNames = _dsUserMgmt.listUserNames();
							Logger.logDebug(CM8SecurityUtils.class, methodName, request, "Number of users: "+ userNames.length);
							roles.add(role);
	
							//add all users in the system
							for(int counter = 0; counter < userNames.length; counter++)
							{
								if (dsICM.getUserName().equalsIgnoreCase(userNames[counter])) {									
									Role fullRole = CreatePrivsetRole(AppPrivilegeSets.OWNER.getValue(), authorMgmt);
									roles.add(fullRole);
									aclData.add(new CM8AccessControlListData(request, userNames[counter],roles,PrincipalType.USER,fullRole));
								}
								else aclData.add(new CM8AccessControlListData(request, userNames[counter],roles,PrincipalType.USER,role));
							}
						}
						else 
							if (permission.get("granteeType").toString().equals("2001"))
							{	//Add check for users groups
								// Group entries are added without the duplicate check used for
								// users below.
								Logger.logDebug(CM8SecurityUtils.class, methodName, request, "Adding user group \""+ userOrGroup + "\" to ACL \"" + userOrGroup + "\".");
							roles.add(role);
							aclData.add(new CM8AccessControlListData(request, userOrGroup, roles, PrincipalType.GROUP,role));
						}						
						else
						{
							//check if this is a CM owner priv, if so change it to use the logged on user
							if (userOrGroup.equals("#CREATOR-OWNER"))
							{
								// #CREATOR-OWNER stands for the logged-on user. If that user holds
								// the datastore admin privilege, the permission is skipped
								// entirely.
								DKDatastoreExtICM dsExt = (DKDatastoreExtICM)dsICM.getExtension("DATASTORE_EXTENSION");
								if (dsExt.getCommonPrivilege().hasAdminPrivilege()) continue;    //don't add admin users
								Logger.logDebug(CM8SecurityUtils.class, methodName, request, "Add cm owner name");
								// Writes the real user name back into the caller's JSON permission
								// object.
								permission.put("granteeName", dsICM.getUserName());
								// creatorPrivSet, not the access mask, decides the creator's role,
								// so it must be non-null on this path.
								role = CreatePrivsetRole(creatorPrivSet.getValue(), authorMgmt);
								role.setOwner(true);//set owner flag to true
								roles.add(role);
								// The entry is named with the upper-cased user name, while the
								// JSON keeps the name as the datastore returned it.
								userOrGroup = dsICM.getUserName().toUpperCase();
							}
							else
							{
								Logger.logDebug(CM8SecurityUtils.class, methodName, request, "Add read only role");
								roles.add(role);
							}
							Logger.logDebug(CM8SecurityUtils.class, methodName, request, "Add : " + userOrGroup);   
							Logger.logDebug(CM8SecurityUtils.class, methodName, request, "Logged on user is : " + dsICM.getUserName());   
							Logger.logDebug(CM8SecurityUtils.class, methodName, request, "Role is owner : " + role.isOwner());  
							
							//Only add the user to ACL if he/she is not already in the ACL
							if (!secObjACL.contains(userOrGroup)) {
									Logger.logDebug(CM8SecurityUtils.class, methodName, request, "adding : " + userOrGroup);  
									aclData.add(new CM8AccessControlListData(request, userOrGroup, roles, PrincipalType.USER, role));
							}
							else {
								Logger.logDebug(CM8SecurityUtils.class, methodName, request, userOrGroup+ " already in ACLRule... not adding.  ");  
							}
						}
						
					}
			}
		}
		Logger.logExit(CM8SecurityUtils.class, methodName, request);
		return secObjACL;
	}
	
	
	
	/**
	 * Helper method to create JSON to hold acl info from the access control list object
	 * @param request
	 * @param dsICM 
	 * @param acl
	 * @return
	 */
	@SuppressWarnings("static-access")
	public static JSONObject createJSONFromACL(HttpServletRequest request, DKDatastoreICM dsICM , AccessControlList acl, boolean isFolder, boolean isItemTypeLevelSec, boolean hasSetACLPriv)
	{
		String methodName = "createJSONFromACL";
		JSONObject jsonObj = new JSONObject();	
		JSONArray jsonPermissions = new JSONArray();
		// Starts from the caller's flag. Later steps can only set it to true, never back to false.
		boolean hasUpdatePriv = hasSetACLPriv;
		List<String> groupNames = null;
		try
		{
			if (acl != null)
			{
				// Only when the caller has not already granted update rights: the logged-on user
				// is looked up to get its groups and to test for the ALLPRIVS role. A lookup
				// failure is logged and leaves groupNames null, which turns off group matching
				// below.
				if (!hasSetACLPriv) {
				CM8SecurityService securityService = new CM8SecurityService(request, dsICM);

					try	{
						Logger.logDebug(CM8SecurityUtils.class, methodName, request, "Checking to see if the logged on user is a CM8 super user..."); 						
						CM8User usrObj = (CM8User)securityService.retrieveUser(dsICM.getUserName());
									
						//get the user groups the logged on user belongs to
						groupNames = usrObj.getGroups(); 
												
							//check to see if the logged in user has the all privileges role
							for (Role role : usrObj.getRoles()) {
								// The comparison against the upper-cased literal is
								// case-sensitive, so the role id must be ALLPRIVS exactly.
								if (role.getId().equals("AllPrivs".toUpperCase())) {
										Logger.logDebug(CM8SecurityUtils.class, methodName, request, "User "+ dsICM.getUserName()+ " is CM8 super user");
										hasUpdatePriv = true;
									}							
								}	
						}							
						catch(Exception ex)
						{
							Logger.logError(CM8SecurityUtils.class, methodName, request, ex);
						}		
				}
				//retrieve the access control list
				List<AccessControlListData> aclData = acl.getAclData();
				
				for (AccessControlListData aclDataEntry : aclData) {
					
						// Every entry must be a CM8AccessControlListData. A ClassCastException
						// here, like any exception in this block, is caught below, and the result
						// then holds only the permissions built before the failure.
						CM8AccessControlListData cm8AclEntry = (CM8AccessControlListData) aclDataEntry;
										
						// check the user groups here					
						
						boolean hasGroup = (cm8AclEntry.getType() == PrincipalType.GROUP && groupNames != null && groupNames.contains(cm8AclEntry.getName()))
																? true : false;						
											
						Logger.logDebug(CM8SecurityUtils.class, methodName, request, "cm8AclEntry name: "+ cm8AclEntry.getName());
						
						JSONObject jsonPermission = new JSONObject();
						// The principal name serves as id, grantee name and display name alike.
						jsonPermission.put("id", aclDataEntry.getName());
						jsonPermission.put("granteeName", aclDataEntry.getName());				
						jsonPermission.put("displayName", aclDataEntry.getName());
						// Uses the same "2001" code that createAclFromJson reads as a group.
						if (aclDataEntry.getType() == PrincipalType.GROUP) jsonPermission.put("granteeType", "2001");					
							else jsonPermission.put("granteeType", "2000");				
						Role role = cm8AclEntry.getPrivSet();
						jsonPermission.put("roleName", role.getName());
						Logger.logDebug(CM8SecurityUtils.class, methodName, request, "role name: "+ role.getName());
						
						// build the CM access mask from the privileges of the role
						Integer accessMask = 0;
						// A role holding every owner privilege gets the fixed full mask for
						// folders or documents, and the OR loop below does not run.
						if (role.getPrivileges().containsAll(SecurityConstants.CM8_OWNER_PRIVS)) {		
							// Owner privileges on the logged-on user, or on one of that user's
							// groups, let the user modify permissions.
							if (cm8AclEntry.getName().equalsIgnoreCase(dsICM.getUserName()) || hasGroup) hasUpdatePriv = true;
							if (isFolder)
								accessMask = Integer.parseInt(CM_FULL_ACCESS_FOLDER_MASK);
							else accessMask = Integer.parseInt(CM_FULL_ACCESS_MASK);					
						}
						else {
							// Otherwise, each label whose whole list of datastore privileges is in
							// the role adds its mask bits, provided the label is in the folder or
							// document list that matches isFolder. For example, a document role
							// covering viewContent and modifyContent, with both labels in
							// docPrivilegeList, yields 128 | 64 = 192.
							for (String key : SecurityConstants.cm8PrivilegeMap.keySet()) {								
								List<String> privs = SecurityConstants.cm8PrivilegeMap.get(key);							
								if (role.getPrivileges().containsAll(privs)) {
									Integer cmAccessMask =cmPrivilegeMaskMap.get(key);
									Logger.logDebug(CM8SecurityUtils.class, methodName, request, "key: "+ key + "for  cmAccessMask:" + cmAccessMask);
									if (cmAccessMask != null) {
										Logger.logDebug(CM8SecurityUtils.class, methodName, request, "key:" + key);
										if (isFolder && SecurityConstants.folderPrivilegeList.contains(key)){
											accessMask = accessMask | cmAccessMask;
											Logger.logDebug(CM8SecurityUtils.class, methodName, request, "contains folder key: "+ key +  "updating mask cmAccessMask:" + cmAccessMask + " Accessmask: " + accessMask);
										}
										else if (!isFolder && SecurityConstants.docPrivilegeList.contains(key)){
											accessMask = accessMask | cmAccessMask;											
											Logger.logDebug(CM8SecurityUtils.class, methodName, request, "contains key: "+ key + "updating mask cmAccessMask:" + cmAccessMask + " Accessmask: " + accessMask);
										}
										else {
											Logger.logDebug(CM8SecurityUtils.class, methodName, request, "does not contain : "+ key);
										}
										// modifyItemPermissions grants update rights even when its
										// bits were left out by the folder or document filter.
										if (key.equals("modifyItemPermissions") && (cm8AclEntry.getName().equalsIgnoreCase(dsICM.getUserName()) || hasGroup)) hasUpdatePriv = true; 
									}
								}
								else {
									Logger.logDebug(CM8SecurityUtils.class,methodName, request,"Role does not contain all of the following");
									Iterator<String> it = privs.iterator();
									Logger.logDebug(CM8SecurityUtils.class,methodName, request,"priv key:" + key);
									while (it.hasNext()) {
										String priv = it.next(); 								
										Logger.logDebug(CM8SecurityUtils.class,methodName, request,"priv:" + priv);
									}																																									
								}
							}//end for
						}
						jsonPermission.put("accessMask",accessMask);				
						jsonPermission.put("accessType","1");
						jsonPermission.put("inheritableDepth","0");
						jsonPermission.put("permissionSource", "0");
						jsonPermissions.add(jsonPermission);
				}
					
			
			}
		}	
		catch (Exception e)
		{		
			Logger.logError(CM8SecurityUtils.class, methodName, request,e);
			
		}
		// Written even after an exception, so the result always contains an acl array, which may
		// be partial or empty.
		jsonObj.put("acl", jsonPermissions);
		Logger.logDebug(CM8SecurityUtils.class, methodName, request, "hasUpdatePriv:" + hasUpdatePriv);
		//Item type level security is always read-only
		if (isItemTypeLevelSec)
		{
			// Item-type-level security is reported as read-only whatever hasUpdatePriv holds.
			// modifyPermissions is the string "true" or "false", not a JSON boolean.
			jsonObj.put("modifyPermissions", "false");
		}
		else jsonObj.put("modifyPermissions", new Boolean(hasUpdatePriv).toString());
		Logger.logDebug(CM8SecurityUtils.class, methodName, request, "Returning JSON:" + jsonObj.toString());
		Logger.logExit(CM8SecurityUtils.class, methodName, request);
		return jsonObj;		
	}
	
}
