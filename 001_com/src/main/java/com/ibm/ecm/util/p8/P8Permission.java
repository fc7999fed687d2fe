package com.ibm.ecm.util.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.constants.SpecialPrincipal;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Containable;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.RetrievingBatch;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.Group;
import com.filenet.api.security.User;
import com.ibm.ecm.security.p8.P8AccessControlListData;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds one access permission entry. Static helpers convert between Content Engine
 * AccessPermissionList, this class and JSON.
 */
public class P8Permission {
	/**
	 * Read by reflection. Falls back to 3 when AccessType has no DELEGATE_AS_INT field, the field
	 * is null, or reading it fails.
	 */
	public static final int ACCESS_TYPE_DELEGATE = getAccessTypeDelegate();
	private static int getAccessTypeDelegate() {
		int accessTypeDelegate = 3;
		try {
			Field field = AccessType.class.getDeclaredField("DELEGATE_AS_INT"); //$NON-NLS-1$
			Integer delegateAsInt = (Integer)field.get(null);
			if (delegateAsInt != null) {
				accessTypeDelegate = delegateAsInt.intValue();
			}
		} catch (Exception e) {
		}
		return accessTypeDelegate;
	}

	/**
	 * Read by reflection. Falls back to 8 when AccessRight has no DELEGATE_ACCESS_AS_INT field,
	 * the field is null, or reading it fails.
	 */
	public static final int ACCESS_RIGHT_DELEGATE_ACCESS = getAccessRightDelegate();
	private static int getAccessRightDelegate() {
		int accessRightDelegate = 8;
		try {
			Field field = AccessRight.class.getDeclaredField("DELEGATE_ACCESS_AS_INT"); //$NON-NLS-1$
			Integer delegateAccessAsInt = (Integer)field.get(null);
			if (delegateAccessAsInt != null) {
				accessRightDelegate = delegateAccessAsInt.intValue();
			}
		} catch (Exception e) {
		}
		return accessRightDelegate;
	}

	private String id;
	private String granteeName;
	private String displayName;
	private String emailAddress;
	private int granteeType;
	private int accessMask;
	private int accessType;
	private int inheritableDepth;
	private int permissionSource;

	/**
	 * Constructs an instance of this class.
	 */
    public P8Permission(){
    }

	/**
	 * Creates a permission instance.
	 * 
	 * @param id permission id
	 * @param strGranteeName user or group name
	 * @param displayName user or group display name
	 * @param iGranteeType grantee type (user or group)
	 * @param iAccessMask access mask
	 * @param iAccessType access type (grant or deny)
	 * @param iInheritableDepth inheritable depth
	 * @param iPermissionSource permission source (source, parent, direct, mask)
	 */
	public P8Permission(String id, String strGranteeName, String displayName, int iGranteeType, int iAccessMask, int iAccessType, int iInheritableDepth, int iPermissionSource) {
		this.id = id;
		granteeName = strGranteeName;
		this.displayName = displayName;
		this.granteeType = iGranteeType;
		accessMask = iAccessMask;
		accessType = iAccessType;
		inheritableDepth = iInheritableDepth;
		permissionSource = iPermissionSource;
		// This constructor always sets the e-mail to an empty string, never null.
		this.emailAddress = "";
	}
	
	/**
	 * Creates a permission instance.
	 * 
	 * @param id permission id
	 * @param strGranteeName user or group name
	 * @param displayName user or group display name
	 * @param emailAddress of the user or group
	 * @param iGranteeType grantee type (user or group)
	 * @param iAccessMask access mask
	 * @param iAccessType access type (grant or deny)
	 * @param iInheritableDepth inheritable depth
	 * @param iPermissionSource permission source (source, parent, direct, mask)
	 */
	public P8Permission(String id, String strGranteeName, String displayName, String emailAddress, int iGranteeType, int iAccessMask, int iAccessType, int iInheritableDepth, int iPermissionSource) {
		this.id = id;
		granteeName = strGranteeName;
		this.displayName = displayName;
		this.granteeType = iGranteeType;
		this.emailAddress = emailAddress;
		accessMask = iAccessMask;
		accessType = iAccessType;
		inheritableDepth = iInheritableDepth;
		permissionSource = iPermissionSource;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Returns the user or group name related to this permission.
	 * 
	 * @return user or group name
	 */
	public String getGranteeName() {
		return granteeName;
	}

	/**
	 * Sets the user or group name related to this permission.
	 * 
	 * @param granteeName user or group name
	 */
	public void setGranteeName(String granteeName) {
		this.granteeName = granteeName;
	}

	/**
	 * Returns the display name of the user or group related to this permission.
	 * 
	 * @return user or group display name
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the display name of the user or group related to this permission.
	 * 
	 * @param displayName user or group display name
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns the e-mail address of the user or group related to this permission.
	 * 
	 * @return user or group e-mail address
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * Returns the type of user or group related to this permission (USER, GROUP or UNKNOWN).
	 * 
	 * @return grantee type
	 */
	public int getGranteeType() {
		return granteeType;
	}

	/**
	 * Sets the type of user or group related to this permission
	 * 
	 * @param granteeType grantee type
	 */
	public void setGranteeType(int granteeType) {
		this.granteeType = granteeType;
	}

	/**
	 * The string setters use Integer.parseInt, so null or non-numeric input throws
	 * NumberFormatException.
	 */
	public void setGranteeTypeValue(String granteeType){
		this.setGranteeType(Integer.parseInt(granteeType));
	}
	/**
	 * Returns the access mask related to this permission.
	 * Consists of a bitwise OR of various values from the AccessRight class.
	 * 
	 * @return access mask
	 */
	public int getAccessMask() {
		return accessMask;
	}

	/**
	 * Sets the access mask related to this permission.
	 * Consists of a bitwise OR of various values from the AccessRight class.
	 * 
	 * @param accessMask access mask
	 */
	public void setAccessMask(int accessMask) {
		this.accessMask = accessMask;
	}

	/**
	 * Sets the access mask related to this permission passed in as a 
	 * string value. 
	 * 
	 * @param accessMask access mask as a string
	 */
	public void setAccessMaskValue(String accessMask){
		setAccessMask(Integer.parseInt(accessMask));
	}
	/**
	 * Returns the access type related to this permission (ALLOW or DENY).
	 * 
	 * @return access type
	 */
	public int getAccessType() {
		return accessType;
	}

	/**
	 * Sets the access type related to this permission (ALLOW or DENY).
	 * 
	 * @param accessType access type
	 */
	public void setAccessType(int accessType) {
		this.accessType = accessType;
	}

	/**
	 * Sets the access type related to this permission (ALLOW or DENY).
	 * passed in as a string value.
	 * 
	 * @param accessType as a string
	 */
	public void setAccessTypeValue(String accessType){
		setAccessType(Integer.parseInt(accessType));
	}
	/**
	 * Returns the inheritable depth related to this permission.
	 * 
	 * @return inheritable depth
	 */
	public int getInheritableDepth() {
		return inheritableDepth;
	}

	/**
	 * Sets the inheritable depth related to this permission.
	 * 
	 * @param inheritableDepth inheritable depth
	 */
	public void setInheritableDepth(int inheritableDepth) {
		this.inheritableDepth = inheritableDepth;
	}

	/**
	 * Sets the inheritable depth related to this permission
	 * passed in as a string value.
	 * @param inheritableDepth as a string
	 */
	public void setInheritableDepthValue(String inheritableDepth){
		setInheritableDepth(Integer.parseInt(inheritableDepth));
	}
	/**
	 * Returns the permission source of this permission. Can be one of the following values:
	 * NONE, UNSPECIFIED, PARENT, DIRECT, SOURCE, MASK, ALL.
	 * 
	 * @return permission source
	 * @see com.filenet.api.constants.PermissionSource
	 */
	public int getPermissionSource() {
		return permissionSource;
	}

	/**
	 * Sets the permission source of this permission. Can be one of the following values:
	 * NONE, UNSPECIFIED, PARENT, DIRECT, SOURCE, MASK, ALL.
	 * 
	 * @param permissionSource permission source
	 * @see com.filenet.api.constants.PermissionSource
	 */
	public void setPermissionSource(int permissionSource) {
		this.permissionSource = permissionSource;
	}

	/**
	 * Sets the permission source of this permission. Can be one of the following values:
	 * NONE, UNSPECIFIED, PARENT, DIRECT, SOURCE, MASK, ALL passed in as 
	 * a string value.
	 * 
	 * @param permissionSource permission source
	 * @see com.filenet.api.constants.PermissionSource
	 */
	public void setPermissionSourceValue(String permissionSource){
		setPermissionSource((Integer.parseInt(permissionSource)));
	}
	/**
	 * Returns an empty list when the object is not Containable.
	 */
	public static List<P8Permission> getPermissions(HttpServletRequest req, P8Connection p8Conn,String id)
	{
		List<P8Permission> permissionList = new ArrayList<P8Permission>();
		IndependentlyPersistableObject ipo = P8Util.getPersistableObject(req, p8Conn, id);
		if(ipo instanceof Containable){
			AccessPermissionList apl = ((Containable)ipo).get_Permissions();
			permissionList = getPermissionList(p8Conn, apl, true);
		}
		return permissionList;
	}

	/**
	 * A null string yields null, not an empty list.
	 */
	public static AccessPermissionList getPermissionsFromJSON(String permissionJSON, P8Connection p8Connection,boolean canForceInheritable) throws Exception{
		AccessPermissionList permissionList = null;
		if(permissionJSON != null){
		    JSONArray permissionJSONArray = JSONArray.parse(permissionJSON);		    
		    permissionList = getPermissionsFromJSON(permissionJSONArray, p8Connection,canForceInheritable);
		}
		return permissionList;
	}
	public static AccessPermissionList getPermissionsFromJSON(JSONArray permissionJSONArray, P8Connection p8Connection) throws Exception{
		return getPermissionsFromJSON(permissionJSONArray, p8Connection, false);
	}

	/**
	 * The display name of a role member: the display name, short name or name it holds; null when
	 * it has none.
	 */
	public static String getMemberDisplayName(com.filenet.apiimpl.core.CmRoleMemberImpl member) {
		com.filenet.api.property.Properties properties = member.getProperties();
		String[] names = { "DisplayName", "ShortName", "Name" };
		for (String name : names) {
			if (properties.isPropertyPresent(name) && properties.getObjectValue(name) != null) {
				return properties.getObjectValue(name).toString();
			}
		}
		return null;
	}

	public static AccessPermissionList getPermissionsFromJSON(JSONArray permissionJSONArray, P8Connection p8Connection,boolean canForceInheritable) throws Exception{
	    AccessPermissionList permissionList = null;
	    if(permissionJSONArray != null && permissionJSONArray.size() >= 0){
			permissionList = Factory.AccessPermission.createList();					
			for(int i=0;i<permissionJSONArray.size();i++){
				JSONObject permission = (JSONObject) permissionJSONArray.get(i);
				
				// Each numeric field is read through toString, so a missing key throws
				// NullPointerException and a non-numeric value throws NumberFormatException.
				int mask = Integer.parseInt(permission.get("accessMask").toString());
				// Entries whose mask is zero or negative are left out of the result.
				if(mask > 0){
					AccessPermission accessPermission = Factory.AccessPermission.createInstance();
					accessPermission.set_AccessType(AccessType.getInstanceFromInt(Integer.parseInt(permission.get("accessType").toString())));
					accessPermission.set_AccessMask(Integer.parseInt(permission.get("accessMask").toString()));
					int inheritableDepth = Integer.parseInt(permission.get("inheritableDepth").toString());
					// When forcing is allowed and document share is supported, the depth given in
					// the JSON is replaced by ALL_LEVELS.
					if (canForceInheritable && P8SocialCollaborationProxy.isDocumentShareSupported (p8Connection))
					{
						inheritableDepth = P8AccessControlListData.InheritableDepth.ALL_LEVELS.getValue();
					}
					accessPermission.set_InheritableDepth(inheritableDepth);
					accessPermission.set_GranteeName(permission.get("granteeName").toString());
					permissionList.add(accessPermission);
				}

			}
		}
		return permissionList;
	}
	public static AccessPermissionList getPermissions(List<P8Permission> permissions) throws Exception{
		AccessPermissionList permissionList = null;
		if(permissions != null && permissions.size() >= 0){
			permissionList = Factory.AccessPermission.createList();			
			for(int i=0;i<permissions.size();i++){
				P8Permission permission = permissions.get(i);
				// Entries with grantee type 0 or a mask of zero or less are left out.
				if(permission.getGranteeType() != 0 && permission.getAccessMask() > 0){
					AccessPermission accessPermission = Factory.AccessPermission.createInstance();
					accessPermission.set_AccessType(AccessType.getInstanceFromInt(permission.getAccessType()));
					accessPermission.set_AccessMask(permission.getAccessMask());
					accessPermission.set_InheritableDepth(permission.getInheritableDepth());
					accessPermission.set_GranteeName(permission.getGranteeName());
					permissionList.add(accessPermission);
				}

			}
		}
		return permissionList;
	}

	public static List<P8Permission> getDefaultInstancePermissions(P8Connection connection, String symbolicSystemName, boolean setCreatorOwner) {
		ClassDescription classDescription = Factory.ClassDescription.fetchInstance(connection.getObjectStore(), symbolicSystemName, null);
		AccessPermissionList apl = classDescription.get_DefaultInstancePermissions();
		return getPermissionList(connection, apl, setCreatorOwner);
	}

	public static List<P8Permission> getPermissions(P8Connection p8Conn, AccessPermissionList apl, boolean setCreatorOwner) {
		return getPermissionList(p8Conn, apl, setCreatorOwner);
	}

	public static List<P8Permission> validateGranteeNames(P8Connection p8Conn, List<P8Permission> permissions) {

		if (permissions == null || permissions.isEmpty()) return permissions;
		
		RetrievingBatch batch = RetrievingBatch.createRetrievingBatchInstance(p8Conn.getDomain());
		PropertyFilter propertyFilter = new PropertyFilter();
		// Only Id is fetched. Whether it is present after the batch shows whether the principal
		// exists.
		propertyFilter.addIncludeProperty(0, null, null, "Id", null);
		
		// Keyed by the permission objects themselves. This class does not override equals or
		// hashCode, so two entries with equal values stay separate keys.
		Map<P8Permission, IndependentObject> map = new HashMap<P8Permission, IndependentObject>();
		
		Connection ceConnection = p8Conn.getCEConnection();
		for (P8Permission p : permissions)
		{
			if(p.granteeType == SecurityPrincipalType.USER.getValue()){
				User user = Factory.User.getInstance(ceConnection ,p.id);
				map.put(p, user);
				batch.add(user, propertyFilter);
			}else if(p.granteeType == SecurityPrincipalType.GROUP.getValue()){
				Group group = Factory.Group.getInstance(ceConnection ,p.id);
				map.put(p, group);
				batch.add(group, propertyFilter);
			}
		}
		
		// A failed batch is not fatal. The Id check below decides each entry.
		try { 
			batch.retrieveBatch(); 
		} catch(Exception e) { 
			// Ignore exception if users do not exists, since we will handle them next
		}

		for (P8Permission p : permissions)
		{
			if(p.granteeType == SecurityPrincipalType.USER.getValue()){
				User user = (User)map.get(p);
				// CREATOR_OWNER is kept without an Id check.
				if(!p.id.equals(SpecialPrincipal.CREATOR_OWNER.toString()) && !user.getProperties().isPropertyPresent("Id")){ 
					map.remove(p);
				}
			}else if(p.granteeType == SecurityPrincipalType.GROUP.getValue()){
				Group group = (Group)map.get(p);
				// AUTHENTICATED_USERS is kept without an Id check.
				if(!p.id.equals(SpecialPrincipal.AUTHENTICATED_USERS.toString()) && !group.getProperties().isPropertyPresent("Id")){ 
					map.remove(p);
				}
			}
		}

		// Only entries left in the map survive. That includes only user and group entries, so
		// other grantee types are also dropped whenever the sizes differ. The filtered list
		// follows HashMap order and is fixed-size. If nothing was removed, the input list is
		// returned unchanged.
		if(map.size() != permissions.size()){
			P8Permission[] remainingPermissions = new P8Permission[map.size()];
			map.keySet().toArray(remainingPermissions);
			permissions = Arrays.asList(remainingPermissions);
		}
		
		return permissions;
	}

	/**
	 * Fills in id, short name, display name and e-mail from the Content Engine. With
	 * setCreatorOwner, CREATOR_OWNER becomes the current user. AUTHENTICATED_USERS is never looked
	 * up.
	 */
	public static void updatePermissionNames(P8Connection p8Conn, P8Permission permission,
				boolean setCreatorOwner, Map<String, User> userCache, Map<String, Group> groupCache)
	{
		if (p8Conn == null) return;
		
		String granteeId = permission.getId();
		String granteeName = permission.getGranteeName();
		String displayName = permission.getDisplayName();
		// Stays empty unless a user lookup supplies it, so groups always end with an empty e-mail.
		String emailAddress = "";

		if (setCreatorOwner && granteeName.equalsIgnoreCase(SpecialPrincipal.CREATOR_OWNER.getValue()))
		{
			User currentUser = Factory.User.fetchCurrent(p8Conn.getCEConnection(), null);
			granteeId = currentUser.get_Id();
			granteeName = currentUser.get_ShortName();
			displayName = currentUser.get_DisplayName();
			emailAddress = currentUser.get_Email();
		}
		else if (!granteeName.equalsIgnoreCase(SpecialPrincipal.AUTHENTICATED_USERS.getValue()))
		{
			try {
				if (permission.getGranteeType() == SecurityPrincipalType.USER.getValue()) {
					User user = null;
					if (userCache == null) {
						user = Factory.User.fetchInstance(p8Conn.getCEConnection(), granteeId, null);
					} else {
						// A grantee missing from the cache gives null here. The resulting
						// exception is caught below, and the names stay as they were.
						user = userCache.get(granteeId);
					}
					granteeId = user.get_Id();
					granteeName = user.get_ShortName();
					displayName = user.get_DisplayName();
					emailAddress = user.get_Email();
				} else {
					Group group = null;
					if (groupCache == null) {
						group = Factory.Group.fetchInstance(p8Conn.getCEConnection(), granteeId, null);
					} else {
						group = groupCache.get(granteeId);
					}
					granteeId = group.get_Id();
					granteeName = group.get_ShortName();
					displayName = group.get_DisplayName();
				}
			} catch (Exception e) {
				// if the user or group no longer exists, leave granteeName and displayName unchanged
			}
		}
		
		// Fallback chain: an empty name takes the id, then an empty display name takes the name.
		if (granteeName == null || granteeName.length() == 0) granteeName = granteeId;
		if (displayName == null || displayName.length() == 0) displayName = granteeName;
		
		permission.setId(granteeId);
		permission.setGranteeName(granteeName);
		permission.setDisplayName(displayName);
		permission.setEmailAddress(emailAddress);			
	}	
	
	public static List<P8Permission> getPermissionList(P8Connection p8Conn, AccessPermissionList apl, boolean setCreatorOwner) {
		List<P8Permission> perList = new ArrayList<P8Permission>();
		AccessPermission ap;
		
		// Two passes over the same list. it2 queues every user and group fetch into one batch. it
		// then builds results from the fetched cache objects.
		Iterator it = apl.iterator();
		Iterator it2 = apl.iterator();
		
		Map<String, User> userCache = new HashMap<String, User>();
		Map<String, Group> groupCache = new HashMap<String, Group>();
		RetrievingBatch rb = RetrievingBatch.createRetrievingBatchInstance(p8Conn.getDomain());
		
		boolean retrieveBatch = false;
		while (it2.hasNext()){
			ap = (AccessPermission)it2.next();
			String granteeId = ap.get_GranteeName();

			if(ap.get_GranteeType() == (SecurityPrincipalType.USER)){
				User usr = Factory.User.getInstance(p8Conn.getCEConnection() ,granteeId);
				userCache.put(granteeId, usr);
				rb.add(usr, null);
				retrieveBatch = true;
			}else if(ap.get_GranteeType() == (SecurityPrincipalType.GROUP)){
				Group group = Factory.Group.getInstance(p8Conn.getCEConnection() ,granteeId);
				groupCache.put(granteeId, group);
				rb.add(group, null);
				retrieveBatch = true;
			}
		}		
		// Skips the round trip when the list has no user or group entries.
		if (retrieveBatch) rb.retrieveBatch();
		
		while (it.hasNext()){
			ap = (AccessPermission)it.next();
			// Grantees of UNKNOWN type are left out of the result.
			if (ap.get_GranteeType() == SecurityPrincipalType.UNKNOWN) continue;			

			String granteeId = ap.get_GranteeName();
			// The grantee name stands in as id, name and display name until updatePermissionNames
			// resolves them.
			P8Permission permission = new P8Permission(granteeId, 
													   granteeId,
													   granteeId,
													   ap.get_GranteeType().getValue(), 
													   ap.get_AccessMask(), 
													   ap.get_AccessType().getValue(), 
													   ap.get_InheritableDepth(), 
													   ap.get_PermissionSource().getValue());
			updatePermissionNames(p8Conn, permission, setCreatorOwner, userCache, groupCache);
			perList.add(permission);
		}
		return perList;
	}
	
	/**
	 * Emits the key names that getPermissionsFromJSON reads, so this output can be parsed back. A
	 * null list gives an empty array.
	 */
	public static JSONArray permissionsToJSONObject(List<P8Permission> permissions){
		JSONArray jsonPermissions = new JSONArray();
		
		if(permissions == null) return jsonPermissions;
		
		for (P8Permission permission : permissions) {
			JSONObject jsonPermission = new JSONObject();
			jsonPermission.put("id",permission.getId());
			jsonPermission.put("granteeName",permission.getGranteeName());
			jsonPermission.put("displayName",permission.getDisplayName());
			jsonPermission.put("granteeType",permission.getGranteeType());
			jsonPermission.put("accessMask",permission.getAccessMask());
			jsonPermission.put("accessType",permission.getAccessType());
			jsonPermission.put("inheritableDepth",permission.getInheritableDepth());
			jsonPermission.put("permissionSource",permission.getPermissionSource());
			jsonPermission.put("emailAddress",permission.getEmailAddress());
			jsonPermissions.add(jsonPermission);
		}
		return jsonPermissions;
	}
}
