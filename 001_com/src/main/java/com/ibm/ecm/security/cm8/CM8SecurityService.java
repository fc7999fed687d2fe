/*
 * Manages users, groups, roles, privileges, privilege sets and access control lists in a content
 * repository through the DK management classes, converting repository objects to and from the
 * application's User, UserGroup, Role and AccessControlList types. Roles are stored as ICMRole
 * items whose attributes name a privilege set. Role reads query those items and translate the
 * set's privilege names into client privilege keys through cm8PrivilegeMap. ACL writes build a
 * DKAccessControlListICM from the application's entries, then either reuse an identical stored
 * list or add a new one under a unique name, and can point an item at the result. Privilege sets
 * fetched by name go into a per-instance cache that several methods read and fill;
 * updatePrivilegeSet clears it and removePrivilegeSet evicts one entry.
 */
package com.ibm.ecm.security.cm8;

import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.Subject;
import com.ibm.ecm.security.User;
import com.ibm.ecm.security.UserGroup;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MD5HashCalculator;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKACLData;
import com.ibm.mm.sdk.common.DKAccessControlListICM;
import com.ibm.mm.sdk.common.DKAdminDomainDefICM;
import com.ibm.mm.sdk.common.DKAdminDomainsMgmtICM;
import com.ibm.mm.sdk.common.DKAlreadyExistException;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKCommonPrivilege;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKNotExistException;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKPrivilegeICM;
import com.ibm.mm.sdk.common.DKPrivilegeSetICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.DKUserDefICM;
import com.ibm.mm.sdk.common.DKUserGroupDefICM;
import com.ibm.mm.sdk.common.DKUserMgmtICM;
import com.ibm.mm.sdk.common.dkAccessControlList;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreExt;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkPrivilege;
import com.ibm.mm.sdk.common.dkPrivilegeSet;
import com.ibm.mm.sdk.common.dkResultSetCursor;
import com.ibm.mm.sdk.common.dkUserDef;
import com.ibm.mm.sdk.common.dkUserGroupDef;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * cm8PrivilegeMap, read in retrievePrivsFromPrivSet, is not declared in this class and is
 * inherited from SecurityConstants.
 */
public class CM8SecurityService implements SecurityConstants {
  /**
   * Only passed to Logger calls and to the CM8AccessControlListData entries built in
   * createACLfromDKACL; no method reads request data from it.
   */
  private HttpServletRequest request;
  /**
   * Keyed by privilege set name. It is filled on cache misses by retrieveUser, createRole,
   * retrievePrivsFromPrivSet, addACLDataToDKACL, createPrivilegeSet and updatePrivilegeSet, and it
   * lives as long as this service instance.
   */
  private Hashtable<String, DKPrivilegeSetICM> privSetCache = new Hashtable<String, DKPrivilegeSetICM>();
  /**
   * Every management object (user, authorization, admin domain) is obtained from this connection
   * through CMUtil, so all calls on one instance share it.
   */
  private DKDatastoreICM dsICM = null;
  
  public CM8SecurityService(HttpServletRequest request,  DKDatastoreICM dsICM) {
    this.dsICM = dsICM;
    this.request = request;
  }
  
  /**
   * List users.
   */
  public List<User> listUsers(String searchString) throws com.ibm.ecm.security.SecurityException {
    List<User> users = null;
    try {
      DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(dsICM);
      String[] userNames = userMgmt.listUserNames(); 
      if (userNames != null && userNames.length > 0) {
      }
      
    }catch(Exception ex) {
    }
    return users;
  }
  
  /**
   * Returns null on a miss. Callers then fetch the set from the server and hand the result to
   * addPrivSetToCache, so a miss costs one server round trip.
   */
  private DKPrivilegeSetICM getPrivSetFromCache(String privSetName) {
    String methodName = "getPrivSetFromCache";
    if(privSetCache.containsKey(privSetName)){
      Logger.logDebug(this, methodName, request, "Found priv set in cache.");
      return privSetCache.get(privSetName);
    }
    Logger.logDebug(this, methodName, request, "Priv set Not Found in cache.");
    return null;
  }
  
  private void addPrivSetToCache(DKPrivilegeSetICM privSet){
    // Null sets and sets with an empty name are not stored, so a lookup that found nothing is
    // retried against the server next time instead of being remembered as absent.
    if (privSet == null  || privSet.getName().isEmpty()) {
      return;
    }
    // The whole table is dropped rather than one entry evicted. For example, with 31 entries the
    // next put first clears the table and leaves it holding only the new set, so the table never
    // holds more than 31 sets.
    if (privSetCache.size() > 30){
      //cap the size of the cache
      clearPrivSetCache();
    }
    privSetCache.put(privSet.getName(),privSet);
  }

  /**
   * Called after a set is deleted on the server, so later lookups do not hand back the deleted
   * object.
   */
  private void removePrivSetFromCache(String privSetName){
    if(privSetCache.containsKey(privSetName)){
      privSetCache.remove(privSetName);
    }
  }

  /**
   * Returns the live table, not a copy, so anything a caller puts into or removes from it changes
   * what later lookups find.
   */
  public Hashtable getPrivSetCache() {
    return privSetCache;
  }

  /**
   * Replaces the table used by every cache method from then on. Two services handed the same table
   * share one cache.
   */
  public void setPrivSetCache(Hashtable privSetCache) {
    this.privSetCache = privSetCache;
  }
  private void clearPrivSetCache(){
    privSetCache.clear();
  }
  /**
   * Retrieve a user by ID.
   */
  public User retrieveUser(String userId) throws com.ibm.ecm.security.SecurityException {
    // Builds a CM8User whose id and name are both the repository user name. It adds the user's
    // group names, an AllPrivs role for users holding ItemSuperAccess, and a role describing the
    // user's own privilege set.
    CM8User user = null;
    try {
      DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(dsICM);
      DKUserDefICM userDef = (DKUserDefICM) userMgmt.retrieveUserDef(userId);
      // The SecurityException thrown here is caught by the first catch below and rethrown
      // unchanged, so a missing user reports code 1010 rather than the general 1011.
      if(userDef == null) {
        throw new com.ibm.ecm.security.SecurityException("User \"" + userId + "\" does not exist!",
            1010);
      }
      DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
      if (userDef != null)
      {
        String userName = userDef.getName();
        List<Role> roles = new ArrayList<Role>();
        String desc = userDef.getDescription();
        // A null or empty description falls back to the user name, so the display text is never
        // empty.
        if (desc == null || desc.length() == 0) {
          desc = userName;
        }
        user = new CM8User(userName, userName, null, desc, roles);
        List<String> groups = new ArrayList<String>();
        // Only the group names are kept, not the group definitions.
        for (Iterator it = userDef.getGroups().iterator(); it.hasNext();) {
          dkUserGroupDef groupDef = (dkUserGroupDef) it.next();
          groups.add(groupDef.getName());
        } 
        user.setGroups(groups);
          
        // For ICM repository, add AllPrivs as role if have ItemSuperAccess
        if (hasItemSuperAccessPrivilege(userDef)) {
          // The AllPrivs role lists every privilege defined in the system, as returned by
          // listPrivileges, not just the privileges in the user's own set.
          List<String> privs = new ArrayList<String>();
          dkCollection col = authorMgmt.listPrivileges();
          dkIterator iter = col.createIterator();
          while (iter.more()) {
            dkPrivilege dkPriv = (dkPrivilege) iter.next();
            privs.add(dkPriv.getName());
          }
          user.getRoles().add(new Role("AllPrivs".toUpperCase(), null, "AllPrivs", privs));
        }
        // set the user's privilege set
        DKPrivilegeSetICM dkPrivSet = null;
        // The user's privilege set is read from the cache first and fetched and cached only on a
        // miss.
        dkPrivSet = getPrivSetFromCache(userDef.getPrivSetName());
        if (dkPrivSet == null){
          dkPrivSet = (DKPrivilegeSetICM) authorMgmt.retrievePrivilegeSet(userDef.getPrivSetName());
          addPrivSetToCache(dkPrivSet);
        }

        // The role id is the upper-cased set name and its name is the set name as stored. For
        // example, a set named Editors yields id EDITORS and name Editors, with the set's
        // privilege names as the role's privileges.
        user.setPrivSet(
            new Role(userDef.getPrivSetName().toUpperCase(), null, userDef.getPrivSetName(), Arrays
                .asList(dkPrivSet.listPrivilegeNames())));
      }
    }
    catch (com.ibm.ecm.security.SecurityException se) {
      // Keeps the specific code chosen above instead of letting the general catch rewrap it as
      // 1011.
      throw se;
    }
    catch (DKNotExistException de) {
      // The server reports a missing user either through this exception or through a null
      // definition; both paths give the same message and code 1010.
      throw new com.ibm.ecm.security.SecurityException("User \"" + userId + "\" does not exist!",
          1010);
    }
    catch (Exception e) {
      // throw general error
      throw new com.ibm.ecm.security.SecurityException(e, 1011);
    }

    return user;

  }

  /**
   * Retrieve a user group by name.
   */
  public UserGroup retrieveUserGroup(String groupName) throws com.ibm.ecm.security.SecurityException {
    // Each member is resolved through retrieveUser, so every member costs its own user, group and
    // privilege lookups. One failing member fails the whole call with that member's
    // SecurityException, which the first catch rethrows unchanged.
    UserGroup userGroup = null;
    try {
      DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(dsICM);
      dkUserGroupDef groupDef = (dkUserGroupDef) userMgmt.retrieveUserGroupDef(groupName);
      if (groupDef == null) {
        throw new com.ibm.ecm.security.SecurityException("Group \"" + groupName + "\" does not exist!",
            1012);
      }
      dkCollection userCol = groupDef.listUsers();
      List<Subject> userList = new ArrayList<Subject>(); 
      dkIterator userIter = userCol.createIterator();
      while (userIter.more()) {
        DKUserDefICM cmUser = (DKUserDefICM) userIter.next();
        String userName = cmUser.getName();
        userList.add(retrieveUser(userName));
      }
      // Both the id and the name of the result are the repository group name.
      userGroup = new UserGroup(groupDef.getName(), groupDef.getName(), null, groupDef.getDescription(), userList, null);
    }
    catch (com.ibm.ecm.security.SecurityException se) {
      throw se;
    }
    catch (DKNotExistException de) {
      throw new com.ibm.ecm.security.SecurityException("Group \"" + groupName + "\" does not exist!",
          1012);
    }
    catch (Exception e) {
      // throw general error
      throw new com.ibm.ecm.security.SecurityException(e, 1013);
    }

    return userGroup;

  }

  /**
   * Create a new UserGroup
   */
  public void createUserGroup(UserGroup userGroup) throws com.ibm.ecm.security.SecurityException {
    // A null group is ignored, and the method returns without touching the server.
    try {
      if(userGroup != null) {
        DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(dsICM);        
        dkUserGroupDef groupDef = userMgmt.createUserGroupDef();  
        groupDef.setName(userGroup.getName());
        // The repository description is taken from the group's display name, not from a separate
        // description field.
        groupDef.setDescription(userGroup.getDisplayName());
        // add users when creating user group
        if (userGroup.getUsers() != null && userGroup.getUsers().size() > 0) {
          for (Subject user : userGroup.getUsers()) {
            // Members are looked up by their id and attached before the group is added, so the
            // group and its members are saved in a single add call.
            dkUserDef userDef = (dkUserDef) userMgmt.retrieveUserDef(user.getId());
            groupDef.addUser(userDef);
          }          
        }
        // save user group
        userMgmt.add(groupDef);
      }
    }
    catch (DKAlreadyExistException de) {
      // An existing group name gives code 1015, and any other failure, including a member lookup,
      // gives 1014.
      throw new com.ibm.ecm.security.SecurityException(
          "Group already exists!", 
          1015);
    }
    catch (Exception e) {      
      // throw general error
      throw new com.ibm.ecm.security.SecurityException(e,
          1014);
    }
  }

  /**
   * Delete a UserGroup
   */
  public void deleteUserGroup(String groupName) throws com.ibm.ecm.security.SecurityException {
    try {
      // A null name is ignored. A group that does not exist gives code 1012, and any other failure
      // gives 1016.
      if (groupName != null) {
        DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(dsICM);        
        userMgmt.delUserGroup(groupName);
      }
    }
    catch (DKNotExistException de) {
      throw new com.ibm.ecm.security.SecurityException(de,
          1012);
    }
    catch (Exception e) {
      // throw general error
      throw new com.ibm.ecm.security.SecurityException(e,
          1016);
    }
  }

  /**
   * Create a new role template.
   * 
   * @param role the role to create as a template
   * @return the id of the created role
   * @throws com.ibm.ecm.security.SecurityException
   */
  public String createRoleTemplate(Role role) throws com.ibm.ecm.security.SecurityException {
    
    // The caller's Role object is changed in place, so the lookup inside createRole searches only
    // among TEMPLATE roles.
    role.setRoleType(RoleType.TEMPLATE);
    String id = createRole(role);
    return id;
  }

  /**
   * The role's stored privilege set name is the key for every privilege set lookup in this class,
   * both in the cache and on the server.
   */
  private String getPrivsetNameFromRole(Role role) {
    String methodName = "getPrivsetNameFromRole";
    Logger.logDebug(this, methodName, request, "role.getPrivSetName() = " + role.getPrivSetName());
    return role.getPrivSetName();
  }
  
  /**
   * Outcomes: if no role of that type and name exists, the privilege set is created or reused and
   * a new ICMRole item is added, and its pid is returned. If the role exists and its set exists,
   * code 1020 is thrown. If the role exists but its set is missing, the set is recreated and the
   * existing role's id is returned.
   */
  public String createRole(Role userRole) throws com.ibm.ecm.security.SecurityException {

    String methodName = "createRole";
    Logger.logEntry(this, methodName, request);
    final String privSetName = getPrivsetNameFromRole(userRole);
    Role role = null;
    String pid = null;
    // A failed lookup ends the call with its error.
    role = retrieveRoleByName(userRole.getRoleType(), userRole.getName());
    // The privilege set check runs only when a role with this name already exists. A new role
    // skips straight to creation.
    if(role != null) {
    //Check if privilege set exists. If it does, it's an error
    DKPrivilegeSetICM dkPrivSet = null;
    try {
      DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
      // Check if priv set exists
      Logger.logDebug(this, methodName, request, "Attempting to retrieve privilege set \"" + privSetName + "\".");
     
      // The set is looked up in the cache first; a server lookup happens only on a miss.
      dkPrivSet = getPrivSetFromCache(privSetName);
      if (dkPrivSet == null){
        dkPrivSet = (DKPrivilegeSetICM) authorMgmt.retrievePrivilegeSet(privSetName);
        addPrivSetToCache(dkPrivSet);
      }
    }
    catch (Exception e) {
      // Any failure in the lookup, including a missing set, counts as the set being absent, which
      // lets the role's set be rebuilt below.
      Logger.logDebug(this, methodName, request,"PrivSet does not exit");
      // privilege set does not exist
      dkPrivSet = null;
    }
    // The throw sits outside the try blocks, so code 1020 reaches the caller unchanged.
    if(dkPrivSet != null) {
      Logger.logDebug(this, methodName, request, "The privilege set and Role already exists.");
        throw new com.ibm.ecm.security.SecurityException("Role \"" + userRole.getId() + "\" already exists!",
            1020);
    }
    }
    try {
      // createPrivilegeSet returns an existing set of that name without changing it. Running this
      // for an existing set therefore does not alter its privileges.
      createPrivilegeSet(privSetName, userRole.getName(), userRole.getPrivileges());
      // A pid is created only for a new role. A role that already existed keeps its id.
      if(role == null)
       pid = createRoleDDO(userRole, privSetName);
      else pid  =role.getId();
      
    }
    catch(DKUsageError e){
       Logger.logError(this, methodName, request,"message: " + e.getMessage());
       Logger.logError(this, methodName, request,"Error code: " + e.errorCode());
       Logger.logError(this, methodName, request, e);
       // DKUsageError carries its own code, which becomes the SecurityException code. Other
       // failures use 1021.
       throw new com.ibm.ecm.security.SecurityException(
           "Failed to create user role!", e, e.errorCode());
    }
    catch (Exception e) {
      Logger.logError(this, methodName, request, e);
      throw new com.ibm.ecm.security.SecurityException(
          "Failed to create user role!", e, 1021);
    }
    Logger.logExit(this, methodName, request);
    return pid;
  }

  /**
   * Retrieve an existing Role by Id
   */
  public Role retrieveRole(String id) throws com.ibm.ecm.security.SecurityException {
    // Returns null when the connection is missing or disconnected, and also when the repository
    // raises a DKException during retrieval, because that error is only logged. Other failures are
    // wrapped with code 1020.
    String methodName = "retrieveRole";
    Logger.logEntry(this, methodName, request);
    Role role = null;  
    try {
      if (dsICM != null && dsICM.isConnected()) {
        DKDDO icmddo = dsICM.createDDOFromPID(id);
        try {
          DKRetrieveOptionsICM _dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
          _dkRetrieveOptions.baseAttributes(true);
          _dkRetrieveOptions.basePropertyCheckedOutDetails(true);
          // make sure the version number is correctly specified
          DKPidICM pid = (DKPidICM) icmddo.getPidObject();
          // A pid with version 0 is changed to version 1 and the retrieval asks for the latest
          // version, so an unversioned pid still resolves to an item.
          if (pid.getVersionNumber().equals("0")) {
            pid.setVersionNumber("1");
            _dkRetrieveOptions.functionVersionLatest(true);
          }
          icmddo.retrieve(_dkRetrieveOptions.dkNVPair());
          // With a null map, createRoleObject looks up this item's privileges itself.
          role = createRoleObject(icmddo, null);
        } catch (DKException dke1) {
          // Because this catch is inside the outer try, a DKException gives a null role instead of
          // an exception.
          Logger.logError(this, methodName, request, dke1);
        }
      }

  
  }
    catch (Throwable e) {
      Logger.logError(this, methodName, request, e);
      throw new com.ibm.ecm.security.SecurityException(
          "Failed to retrieve the role !", e, 1020);
    }
    Logger.logExit(this, methodName, request);
    return role;
  }
  
  private String createRoleDDO(Role userRole, String rolePrivSetName) throws Exception {
    String methodName = "createRoleDDO";
    // Creates an ICMRole item with the option value 4 passed to createDDO. The four attributes set
    // below are the ones createRoleObject and the role queries read back.
    DKDDO roleDDO = this.dsICM.createDDO("ICMRole", 4);
    Logger.logDebug(this, methodName, request, "userRole.getName() : "+ userRole.getName() );
    roleDDO.setData( roleDDO.dataId("ATTR", "ICM$NAME"), userRole.getName());
    Logger.logDebug(this, methodName, request, "userRole.getDescription() : "+ userRole.getDescription() );
    roleDDO.setData( roleDDO.dataId("ATTR","clbDescription"),userRole.getDescription());
    Logger.logDebug(this, methodName, request, "userRole.getRoleType() : "+ userRole.getRoleType().getValue() );
    // The role type is stored as its integer value, which is what the clbRoleType filters in the
    // role queries compare against.
    roleDDO.setData( roleDDO.dataId("ATTR","clbRoleType"), new Integer(userRole.getRoleType().getValue()));
    Logger.logDebug(this, methodName, request, "privSetName : "+ userRole.getName().toUpperCase() );
    roleDDO.setData( roleDDO.dataId("ATTR","clbPrivSetName"), rolePrivSetName);
    // The returned pid string is the role id that retrieveRole and deleteRoleObject accept.
    this.dsICM.addObject(roleDDO, 0);
    return roleDDO.getPidObject().pidString();
  }
  
  public void deleteRoleObject(String roleId)
      throws com.ibm.ecm.security.SecurityException {
    // The item is read with its checked-out details, checked out only if nobody holds it, and then
    // deleted.
    String methodName = "deleteRoleObject";
    Logger.logEntry(this, methodName, request);
    try 
    {
    Logger.logInfo(this, methodName, request, "Delete role  " + roleId);
    if (dsICM != null && dsICM.isConnected()) {
        DKDDO icmddo = dsICM.createDDOFromPID(roleId);
        DKRetrieveOptionsICM _dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
        _dkRetrieveOptions.baseAttributes(true);
        _dkRetrieveOptions.basePropertyCheckedOutDetails(true);
        // make sure the version number is correctly specified
        DKPidICM pid = (DKPidICM) icmddo.getPidObject();
        // Same version-0 adjustment as in retrieveRole, so the latest version of the item is the
        // one deleted.
        if (pid.getVersionNumber().equals("0")) {
          pid.setVersionNumber("1");
          _dkRetrieveOptions.functionVersionLatest(true);
        }
        icmddo.retrieve(_dkRetrieveOptions.dkNVPair());
        String userid = null;
        try {
         // A DKUsageError while reading the checkout property is only logged and leaves userid
         // null, which leads to a checkout attempt below.
         userid = (String) icmddo.getPropertyByName("Checked_Out_UserID");
        }catch(DKUsageError e ){
          Logger.logError(this, methodName, request, e);
        }
        // The item is checked out only when it is not already checked out, so deleteObject always
        // runs against a checked-out item.
        if (userid == null){
          Logger.logDebug(this, methodName, request, "Invoking checkout");
          dsICM.checkOut(icmddo);
        }
        else Logger.logDebug(this, methodName, request, "Item is checked out");

        // Delete the object
        Logger.logDebug(this, methodName, request, "Invoking deleteObject");
        dsICM.deleteObject(icmddo, -1);
      }
      Logger.logExit(this, methodName, request);
    }
    catch(DKUsageError e){
      Logger.logError(this, methodName, request,"message: " + e.getMessage());
      Logger.logError(this, methodName, request,"Error code: " + e.errorCode());
      Logger.logError(this, methodName, request, e);
       // The DKUsageError's own code is used as the SecurityException code. Any other failure is
       // wrapped with 1024.
       throw new com.ibm.ecm.security.SecurityException(
           "Failed to create user role!", e, e.errorCode());
    }
    catch (Exception e) {
      // throw general error
      throw new com.ibm.ecm.security.SecurityException("Failed to delete the role !", e,
          1024);
    }
  }
  /**
   * Delete a role, looked up by its name.
   * 
   * @param userRole the role to delete
   * @throws com.ibm.ecm.security.SecurityException
   */
  public void deleteRole(Role userRole) throws com.ibm.ecm.security.SecurityException {
    String methodName = "deleteRole";
    Logger.logEntry(this, methodName, request);
    try 
    { 
      // The null filter matches the name across all role types, and only the first match is
      // deleted.
      Role role = retrieveRoleByName(null, userRole.getName());  
      if (role == null){
        Logger.logError(this, methodName, request, "Could not find the role in the ICMRole table");
        throw new com.ibm.ecm.security.SecurityException("Role \"" + userRole.getName() + "\" does not exist!",
            1022);
      }
      Logger.logDebug(this, methodName, request, "role.getId(): " + role.getId());
      deleteRoleObject(role.getId());
    }    
    catch (Exception e) {
      throw new com.ibm.ecm.security.SecurityException("Failed to delete the user role!", e, 
          1024);
    }
    Logger.logExit(this, methodName, request);
  }
  public List<String> retrieveICMPrivsFromPrivSet(String privilegeSetName) throws com.ibm.ecm.security.SecurityException {
    String methodName = "retrievePrivsFromPrivSet";
    Logger.logEntry(this, methodName, request);
    
    
    List<String> privs = null;
    try {
      DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
      // This variant skips the cache and returns the raw privilege names of the set. It returns
      // null when the set or its name list is null.
      dkPrivilegeSet privSet = authorMgmt.getPrivilegeSet(privilegeSetName);
      if (privSet != null) {
        String[] privNames = (String[])privSet.listPrivilegeNames();
        if(privNames !=null)
          privs = Arrays.asList(privNames);
      }
    }
    catch (DKNotExistException de) {
      Logger.logError(this, methodName, request, de);
      throw new com.ibm.ecm.security.SecurityException(
          "Role \"" + privilegeSetName + "\" does not exist!", 
          1022);
    }
    catch (Exception e) {
      Logger.logError(this, methodName, request, e);
      // throw wrapped exception
      throw new com.ibm.ecm.security.SecurityException(
          e, 
          1025);
    }
    Logger.logExit(this, methodName, request);
    return privs;
    
  }
  
  private void dumpList(List<String> list, String listType){
    String methodName = "dumpList";
    // When the log level is 4 nothing is written. Otherwise every item and a separator line go to
    // the debug log.
    if(Logger.getLogLevel() == 4)
      return;
    Iterator iterator = list.iterator();
    while(iterator.hasNext()){
      String item = (String)iterator.next();
      Logger.logDebug(this, methodName, request,  listType + "  has item : " + item);
    }
    Logger.logDebug(this, methodName, request,  listType + " ---------------------------------------- ");
  }
  public List<String> retrievePrivsFromPrivSet(String privilegeSetName) throws com.ibm.ecm.security.SecurityException {
    String methodName = "retrievePrivsFromPrivSet";
    Logger.logEntry(this, methodName, request);
    
    // An unknown set name gives an empty list, not null and not an exception, because the else
    // branch only logs.
    List<String> privs = new ArrayList<String>();
    try 
  {
      DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
      // Uses the cache, so repeated role reads for the same set cost one server fetch until the
      // cache is cleared.
      DKPrivilegeSetICM privSet = getPrivSetFromCache(privilegeSetName);
      if (privSet == null) {
       privSet = (DKPrivilegeSetICM)authorMgmt.getPrivilegeSet(privilegeSetName);
       addPrivSetToCache(privSet);
      }
      if(privSet != null) {
        String[] privNames = (String[])privSet.listPrivilegeNames();
        List<String> privNamesArray = Arrays.asList(privNames);
        dumpList(privNamesArray, "privNamesFromPrivSet");
        //Iterate through our map
        Iterator<Map.Entry<String, List<String>>> iter = cm8PrivilegeMap.entrySet().iterator();
        while(iter.hasNext()){
          Map.Entry<String, List<String>> entry = iter.next();
          List<String> entryValue = entry.getValue(); 
          // For the createItems key, ItemMove and ItemRemoveLink are taken out of the required
          // list before the comparison, so a set can map to createItems without holding those two
          // privileges.
          if(entry.getKey().equals("createItems")){
            entryValue.remove("ItemMove");
            entryValue.remove("ItemRemoveLink");
          }
          // A client key is granted only when the set holds every privilege listed for it. For
          // example, a key needing [A, B] is added for a set holding A, B and C, but not for a set
          // holding only A.
          if(privNamesArray.containsAll(entryValue)){
            Logger.logDebug(this, methodName, request,  "entryValue : " + entryValue + "   does contain:  " + privNamesArray);
            Logger.logDebug(this, methodName, request, "entry.getKey(): " + entry.getKey());
            privs.add(entry.getKey());
          }
          else
            Logger.logDebug(this, methodName, request,  "entryValue : " + entryValue + "   does not contain:  " + privNamesArray);
        }
      }
      else
        Logger.logDebug(this, methodName, request, "Could not find privset: " + privilegeSetName);
    }
    catch (DKNotExistException de) {
      Logger.logError(this, methodName, request, de);
      throw new com.ibm.ecm.security.SecurityException(
          "Role \"" + privilegeSetName + "\" does not exist!", 
          1022);
    }
    catch (Exception e) {
      Logger.logError(this, methodName, request, e);
      // throw wrapped exception
      throw new com.ibm.ecm.security.SecurityException(
          e, 
          1025);
    }
    dumpList(privs, "clientPrivs");
    Logger.logExit(this, methodName, request);
    return privs;
  }
  /**
   * Retrieves list of roles filtered by roleType.
   * 
   * @param roleTypeFilter role type
   * @param retrieveAllACEs not used
   * @return List<Role> list of roles
   * @throws com.ibm.ecm.security.SecurityException
   */
  public List<Role> retrieveRoles(RoleType roleTypeFilter, boolean retrieveAllACEs) throws com.ibm.ecm.security.SecurityException {
    String methodName = "retrieveRoles";
    Logger.logEntry(this, methodName, request);
    // The boolean is not forwarded; the result depends only on the role type.
    List<Role> roles = retrieveRoles(roleTypeFilter);
    Logger.logExit(this, methodName, request);
    return roles;
  }
  
  private DKCommonPrivilege getCommonPrivilege(DKDDO privDDO, dkDatastoreExt ds2) throws Exception {
    String methodName = "getCommonPrivilege";
    DKCommonPrivilege commonPrivilege=null;
    // A null item gives a null privilege. A RuntimeException from the lookup is logged and also
    // gives null, while checked exceptions propagate to the caller.
    if(privDDO != null) {
    try {
      commonPrivilege = ds2.getCommonItemPrivilege(privDDO);  
    }
    catch(RuntimeException e) {
      Logger.logError(this, methodName, request, e);
    }
    }
    return commonPrivilege;
  }
/**
 * Turns an ICMRole item into a Role. Its privileges are the client privilege keys of the item's
 * set, and its current-user privileges hold privDelete only when the caller's common privilege
 * passes checkAuthorization with 27. Any failure becomes code 1031.
 */
private Role createRoleObject(DKDDO ddo, HashMap<DKDDO, DKCommonPrivilege> privMap) throws com.ibm.ecm.security.SecurityException {
  final String methodName = "createRoleObject";
  Logger.logEntry(this, methodName, request);
  Role role = null;
  try {
    dkDatastoreExt ds2 = (dkDatastoreExt)dsICM.getExtension("DATASTORE_EXTENSION");
    DKCommonPrivilege privilege;
    // A null map means a single-item call, so the privilege is fetched per item. retrieveRoles
    // instead passes one map computed for all hits in a single batch call.
    if(privMap == null)
      privilege = getCommonPrivilege(ddo, ds2);
    else
      privilege = privMap.get(ddo);
    
    boolean privDelete = CMBaseUtil.checkAuthorization(privilege, 
        27);
    String privDeleteStr="privDelete";
    List <String> privileges= new ArrayList<String>();
    if (privDelete)
      privileges.add(privDeleteStr);
    String id = ddo.getPidObject().pidString();
    Logger.logDebug(this, methodName, request, "id = " + id);
    String roleName = (String)ddo.getDataByName("ICM$NAME");
    Logger.logDebug(this, methodName, request, "roleName = " + roleName);
    String roleDescription = (String)ddo.getDataByName("clbDescription");
    Logger.logDebug(this, methodName, request, "roleDescription = " + roleDescription);
    String rolePrivSetName = (String)ddo.getDataByName("clbPrivSetName");
    Logger.logDebug(this, methodName, request, "rolePrivSetName = " + rolePrivSetName);
    Integer roleType = (Integer)ddo.getDataByName("clbRoleType");
    Logger.logDebug(this, methodName, request, "roleType = " + roleType);
    // The role's privileges are client keys from cm8PrivilegeMap, not the raw repository privilege
    // names that retrieveICMPrivsFromPrivSet returns.
    List<String> privs = retrievePrivsFromPrivSet(rolePrivSetName);
    role = new Role(id, roleName, roleDescription, privs, rolePrivSetName);
    // The stored integer is turned back into the enum through RoleType.getEnum, the reverse of
    // what createRoleDDO stores.
    role.setRoleType(RoleType.getEnum(roleType));
    role.setCurrentUserPrivileges(privileges);
  }
  catch(Exception e ){
    Logger.logError(this, methodName, request, e);
    throw new com.ibm.ecm.security.SecurityException("Failed to retrieve role", e, 1031);
  }
  Logger.logExit(this, methodName, request);
  
  return role;
}

  /**
   * Retrieves a role by role name.
   *  
   * @param roleTypeFilter role type, or null for any type
   * @param roleName Role name
   * @return the first matching role, or null if none was found
   * @throws com.ibm.ecm.security.SecurityException
   */
  public Role retrieveRoleByName(RoleType roleTypeFilter, String roleName) throws com.ibm.ecm.security.SecurityException { 
    String methodName = "retrieveRoleByName";
    Logger.logEntry(this, methodName, request);
    Role role = null;
    // issue table query to get the role name
    dkResultSetCursor cursor = null;
    String queryString = null;
    // double quotes inside a query string literal are escaped by doubling them
    String queryRoleName = roleName == null ? null : roleName.replace("\"", "\"\"");
    // For example, with type value 2 and the name My"Role the query is /ICMRole[@clbRoleType=2 AND
    // @ICM$NAME="My""Role"]. Without a type, only the ICM$NAME condition is kept.
    if (roleTypeFilter != null) {
      queryString = "/ICMRole[@clbRoleType=" + roleTypeFilter.getValue() + " AND "
          + "@" + "ICM$NAME" + "=\"" + queryRoleName + "\"]";
    }
    else
    { 
      queryString = "/ICMRole[@" + "ICM$NAME" + "=\"" + queryRoleName + "\"]";
    }
    
    // Only the first hit is turned into a role. Fetch and conversion errors are logged and thrown.
    try {
      // When runQuery fails it logs the error and returns null, and this method then returns a
      // null role without throwing.
      cursor = runQuery(queryString);
      DKDDO ddo;
              if(cursor != null) {
                // The break stops after the first fetched item, so further matches are never
                // converted.
                while((ddo = cursor.fetchNext())!=null) {
                  Logger.logDebug(this, methodName, request, "Found the role: " + roleName);
                  role = createRoleObject(ddo,null);
                  break;
                }
              }

    }
    catch (Exception e) {
      Logger.logError(this, methodName, request, e);
      throw new com.ibm.ecm.security.SecurityException("Failed to retrieve role", e, 1031);
    } finally {
      // The cursor is destroyed on both the normal and the error path. Errors while destroying it
      // are only logged, so they never replace the result or the original exception.
      if (cursor != null) {
        try {
          cursor.destroy();
        } catch (DKException e) {
          Logger.logError(this, methodName, request, e);
        } catch (Exception e) {
          Logger.logError(this, methodName, request, e);
        }
      }
    }
    Logger.logExit(this, methodName, request);
    return role;
  }
  
  
  
  /**
   * Retrieves list of roles filtered by roleType.
   * 
   * @param roleTypeFilter role type
   * @return List<Role> list of roles
   * @throws com.ibm.ecm.security.SecurityException
   */
  public List<Role> retrieveRoles(RoleType roleTypeFilter) throws com.ibm.ecm.security.SecurityException { 
   
      final String methodName = "retrieveRoles";
      Logger.logEntry(this, methodName, request);
      List<Role> roles = new ArrayList<Role>();  
      List<DKDDO> ddos = new ArrayList<DKDDO>();  
      DKDDO dkDDO;
      
      // roleTypeFilter must not be null. It is dereferenced here, before the try, so a null filter
      // is not wrapped as code 1031.
      Logger.logDebug(this, methodName, request, "type: " + roleTypeFilter.getValue());
      // issue table query to get the role names
      dkResultSetCursor cursor = null;
      String queryString = "/ICMRole[@clbRoleType=" + roleTypeFilter.getValue() + "]";
      try {
        // All hits are read from the cursor first, so that the privileges for every role can be
        // fetched in one batch call before any Role is built.
        cursor = runQuery(queryString);
        Role role = null;
        DKDDO ddo;
                // If runQuery failed the cursor is null; the exception this raises is caught below
                // and thrown as a SecurityException.
                while((ddo = cursor.fetchNext())!=null) {                  
                  ddos.add(ddo);
                }
         
                DKSequentialCollection ddoColl = new DKSequentialCollection();
                for (int iHitCounter = 0; iHitCounter < ddos.size(); iHitCounter++) {
                  dkDDO = ddos.get(iHitCounter);
                  ddoColl.addElement(dkDDO);
                }
                HashMap<DKDDO, DKCommonPrivilege> privilegeMap = null;
                // The batch privilege call is skipped when the query found nothing. In that case
                // the loop below does not run and an empty list is returned.
                if (ddoColl.cardinality() > 0) {
                  privilegeMap = ((DKDatastoreExtICM)dsICM.getExtension("DATASTORE_EXTENSION")).getCommonItemPrivilege(ddoColl);
                }
              
                // If building one role fails, the error is logged and thrown; no partial list is
                // returned.
                for(int i = 0; i < ddos.size(); i++) {
                  // Each item is looked up in the map by the same DKDDO instance that was placed
                  // in the collection, which is why the list and the collection hold the same
                  // objects.
                  dkDDO = ddos.get(i);
                    role = createRoleObject(dkDDO, privilegeMap);
                    roles.add(role);
              }

      } catch (Exception e) {
        Logger.logError(this, methodName, request, e);
        throw new com.ibm.ecm.security.SecurityException("Failed to retrieve roles", e, 1031);
      } finally {
        if (cursor != null) {
          try {
            cursor.destroy();
          } catch (DKException e) {
            Logger.logError(this, methodName, request, e);
          } catch (Exception e) {
            Logger.logError(this, methodName, request, e);
          }
        }
      }
      Logger.logExit(this, methodName, request);
      return roles;
  }
  
  protected dkResultSetCursor runQuery(String queryString) {
    final String methodName = "runQuery";
    dkResultSetCursor cursor = null;
    try {
      // Every query returns base attributes and checked-out details for the latest version of each
      // item, which is what createRoleObject and the role lookups read.
      DKRetrieveOptionsICM _dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
      _dkRetrieveOptions.baseAttributes(true);
      _dkRetrieveOptions.functionVersionLatest(true);
      _dkRetrieveOptions.basePropertyCheckedOutDetails(true);

      // if MaxReturn was set to zero, then all rows would be returned
      DKNVPair[] options = new DKNVPair[3];
      options[0] = new DKNVPair("MAX_RESULTS", "0");
      options[1] = new DKNVPair("RETRIEVE_OPTION", _dkRetrieveOptions);
      // The End pair with a null value closes the option array.
      options[2] = new DKNVPair("End", null);
      // The query is run with the value 7 and the option array built above.
      cursor = dsICM.execute(queryString, (short) 7, options);      
    } catch (Exception e) {
      Logger.logError(this, "runQuery", request, "Error executing query: " + queryString );
      Logger.logError(this, "runQuery", request, "Error executing query " + e.getMessage());
      Logger.logError(this, "runQuery", request, e);
    }
    // Failures are logged and turned into a null cursor. Callers must check for null before
    // fetching.
    return cursor;
  }

  /** Creates/Adds and returns the DKAccessControlListICM as the new ACL. If
     found an identical pre-existing one
     it will return the pre-existing ACL instead.  If alwaysCreateNew is set true
     then always create a new ACL (i.e. for teamspaces)
     *
     * @param      dsAuthMgmt
     * @param      dkAcl
     * @param      acl
     * @param      alwaysCreateNew
     * @param      isTeamspace
     * @return     returns an updated ACL
     */
  private DKAccessControlListICM findOrCreate(
      DKAuthorizationMgmtICM dsAuthMgmt,
      DKAccessControlListICM dkAcl,
      AccessControlList acl,
      boolean alwaysCreateNew,
      boolean isTeamspace)
      throws DKException, Exception {
    String methodName = "findOrCreate";
    Logger.logEntry(this, methodName, request);
    Logger.logDebug(this, methodName, request, "ACL name=" + dkAcl.getName());
    Logger.logDebug(this, methodName, request, "alwaysCreateNew= " + alwaysCreateNew);
    Logger.logDebug(this, methodName, request, "isTeamspace=" + isTeamspace);

    String[] existingAclNames = null;
    // With alwaysCreateNew set, the search is skipped and a new ACL is always added, even when an
    // identical one exists.
    if (!alwaysCreateNew) {
      // only try to compare existing ACLs if you don't want to always create
      // new
      existingAclNames = dsAuthMgmt.search(dkAcl);
    }
    // The loop returns on its first pass, so the first matching stored ACL is returned and dkAcl
    // is never added.
    if (existingAclNames != null && existingAclNames.length > 0) {
      for (int i = 0; i < existingAclNames.length; i++) {
        DKAccessControlListICM dkAcl2 = (DKAccessControlListICM) dsAuthMgmt
            .retrieveAccessControlList(existingAclNames[i]);
        Logger.logExit(this, methodName, request);
        printACL(dkAcl2);
        return dkAcl2;
      }
    }

    //  Make sure its a unique name otherwise the duplication will fail
    try {
      // If the name is taken, the new name is the MD5 hash of the old name followed by the current
      // time in milliseconds, which yields a fresh name.
      dkAccessControlList dkAclExists = dsAuthMgmt.getAccessControlList(dkAcl.getName());
      if (dkAclExists != null) {
        // Create a new 'random' ACL name
        String aclName = dkAcl.getName();
        aclName += new Date().getTime();
        // A lookup that throws leaves the name unchanged, and any clash then surfaces in the add
        // retries below.
        dkAcl.setName(MD5HashCalculator.calculateHash(new ByteArrayInputStream(aclName.getBytes())));
      }
    } catch (Exception e) {
      // it probably doesn't exist so just keep with the current ACL name..
    }

    // Assign the admin domains before the acl is added to the system.
    DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(dsICM);
    DKAdminDomainDefICM adminDomain = null;
    // This value is recomputed inside the branch and is used only when admin domains are enabled.
    String adminDomainName = userMgmt.getUserDomain(dsICM.getUserName());
    if (dsICM.adminDomainEnabled()) {
       adminDomainName = userMgmt.getUserDomain(dsICM.getUserName());
      if (adminDomainName != null && !adminDomainName.isEmpty()) {
        DKAdminDomainsMgmtICM dkADMICM = CMUtil.getAdminDomainsMgmt(dsICM);
        @SuppressWarnings("rawtypes")
        dkCollection collection = new DKSequentialCollection();
        HashSet<String> adminDomains = new HashSet<String>();
        // The set collects domain names already attached, so each domain is retrieved and added to
        // the collection at most once.
        if (!adminDomains.contains(adminDomainName)) {
          adminDomain = (DKAdminDomainDefICM)dkADMICM.retrieve(adminDomainName);
          if (adminDomain != null) {
            adminDomains.add(adminDomainName);
            collection.addElement(adminDomain);
          }
        }
        // Getting all its member's admin domain names if it's SuperDomain
        if (adminDomainName.equalsIgnoreCase("SuperDomain")) {
          // When the caller's domain is SuperDomain (compared ignoring case), the domains of every
          // user and group named in the ACL entries are attached too, not only the caller's own
          // domain.
          String[] users = dkAcl.listUsers();
          for (String user : users) {
            adminDomainName = userMgmt.getUserDomain(user);
            if (adminDomainName != null && !adminDomainName.isEmpty() && !adminDomains.contains(adminDomainName)) {
              adminDomain = (DKAdminDomainDefICM)dkADMICM.retrieve(adminDomainName);
              if (adminDomain != null) {
                adminDomains.add(adminDomainName);
                collection.addElement(adminDomain);
              }
            }
          }
          String[] groups = dkAcl.listGroups();
          for (String group : groups) {
            DKUserGroupDefICM groupDef = (DKUserGroupDefICM) userMgmt.getUserGroupDef(group);
            adminDomainName = groupDef.getDomainName();
            if (adminDomainName != null && !adminDomainName.isEmpty() && !adminDomains.contains(adminDomainName)) {
              adminDomain = (DKAdminDomainDefICM)dkADMICM.retrieve(adminDomainName);
              if (adminDomain != null) {
                adminDomains.add(adminDomainName);
                collection.addElement(adminDomain);
              }
            }
          }
        }
        // Domains are set only when at least one was found. Otherwise the ACL keeps whatever
        // domains it already had.
        if (collection != null && collection.cardinality() != 0) {
          dkAcl.setAdminDomains(collection);
        }
      }
   }

    boolean done = false;
    // retry 2 times if failing
    int retryCount = 2;
    // At most two add attempts are made. On the first failure the counter drops to 1, the ACL is
    // renamed and the call waits 200 ms. A second failure drops the counter to 0 and rethrows that
    // exception without waiting.
    while (!done && retryCount > 0) {
      try {
        Logger.logDebug(this, methodName, request, "Create new acl with name= " + dkAcl.getName());
        dsAuthMgmt.add(dkAcl);
        done = true;
      } catch (Exception e) {
        // The rename before the second attempt uses the same hash of the name plus the current
        // time as above, in case the failure came from a name clash.
        --retryCount;
        if (retryCount == 0) {
          Logger.logDebug(this, methodName, request, "Failed to add ACL after several retries");
          throw e;
        }
        // The 200 ms pause after the try also runs after a successful add, before the loop ends.
        String aclName = dkAcl.getName();
        aclName += new Date().getTime();
        dkAcl.setName(MD5HashCalculator.calculateHash(new ByteArrayInputStream(aclName.getBytes())));     
      }
      // let's give the system some time..
      Thread.sleep(200);
    }
    Logger.logDebug(this, methodName, request, "ACL was added");
    Logger.logExit(this, methodName, request);
    // The returned ACL may carry a generated hash name instead of the requested one, so callers
    // must use this object's name.
    return dkAcl;
  }

  public void deleteAllUserACLs() throws com.ibm.ecm.security.SecurityException {
    String methodName = "deleteAllUserACLs";
    try {
      DKAuthorizationMgmtICM dsAuthMgmt = CMUtil.getAuthorizationMgmt(dsICM);
      Logger.logDebug(this, methodName, request, "get acl's");
      // The user ACLs are listed with the value 1.
      dkCollection coll = dsAuthMgmt.listUserAccessControlLists((short)1);

      dkIterator it = coll.createIterator();
      Logger.logDebug(this, methodName, request, "Has user ACLs " +   it.more());
      while(it.more()) {
        DKAccessControlListICM tAcl = (DKAccessControlListICM) it.next();
        printACL(tAcl);
        // Each delete failure is logged and the loop moves on, so one undeletable ACL does not
        // stop the rest. Failures in this method are logged, not thrown.
        try {
          dsAuthMgmt.del(tAcl);          
        } catch (Exception e) {
          Logger.logError(this, methodName, request, e);
        }
      }      
    }
    catch (Exception e) {
       Logger.logError(this, methodName, request, e);  
    }
  }

  public DKAccessControlListICM createACL(
      AccessControlList acl,
      boolean alwaysCreateNew,
      boolean isTeamspace)
      throws com.ibm.ecm.security.SecurityException {
    String methodName = "createACL";
    Logger.logEntry(this, methodName, request);
    DKAccessControlListICM retAcl = null;

    // A null ACL returns null without contacting the server.
    if (acl != null) {
      try {
        Logger.logDebug(this, methodName, request, "Create ACL \"" + acl.getName() + "\"...");
        DKAuthorizationMgmtICM dsAuthMgmt = CMUtil.getAuthorizationMgmt(dsICM);
        DKAccessControlListICM dkACL = new DKAccessControlListICM(dsICM);
        // The type value 1 is set before the entries are added.
        dkACL.setACLType((short) 1);
        dkACL.setName(acl.getName());
        if (acl.getDescription() != null)
          dkACL.setDescription(acl.getDescription());
        // Entries whose privilege set cannot be found, or whose addACLData call fails, are left
        // out of the list without error.
        addACLDataToDKACL(acl.getAclData(), dkACL);
        Logger.logDebug(this, methodName, request, "ACL Id: " + dkACL.getID());

        // Returns either a matching stored ACL or the newly added one, possibly under a generated
        // name.
        retAcl = findOrCreate(dsAuthMgmt, dkACL, acl, alwaysCreateNew, isTeamspace);
        printACL(retAcl);
        Logger.logDebug(this, methodName, request, "dsAuthMgmt.retrieveAccessControlList");
      } catch (DKAlreadyExistException e) {
        Logger.logError(this, methodName, request, e);
        throw new com.ibm.ecm.security.SecurityException("ACL \"" + acl.getName()
            + "\" already exist!", e, 1034);
      } catch (Exception e) {
        Logger.logError(this, methodName, request, e);
        throw new com.ibm.ecm.security.SecurityException("Failed to update ACL \""
            + acl.getName(), e, 1033);
      }
    }
    Logger.logExit(this, methodName, request);
    return retAcl;
  }
  
  private void printACL(DKAccessControlListICM acl) throws DKException, Exception {
    String methodName = "printACL";
    // ACL contents are logged only when the log level is exactly 4, so this is safe to call on
    // every path.
    if (acl != null && Logger.getLogLevel() == 4) {
      Logger.logDebug(this, methodName, request, "  ACL = " + acl.getName() + " ("
          + acl.getDescription() + ")");

      Logger.logDebug(this, methodName, request, "Contains " + acl.getACLType() + " type");
      Logger.logDebug(this, methodName, request, "ID " + acl.getID());
      dkCollection coll = acl.listACLData();

      dkIterator iter = coll.createIterator();
      Logger.logDebug(this, methodName, request, "Has user data " + iter.more());
      while (iter.more()) {
        DKACLData aclData = (DKACLData) iter.next();
        DKPrivilegeSetICM privSet = (DKPrivilegeSetICM) aclData.getPrivilegeSet();
        Logger.logDebug(this, methodName, request, "    " + privSet + " --> " + privSet.getName());
        short patronType = aclData.getPatronType();

        Logger.logDebug(this, methodName, request, "    " + patronType + " --> " + patronType);

        String usrGrpName = aclData.getUserGroupName();

        if (patronType == 0) {
          Logger.logDebug(this, methodName, request, "    " + usrGrpName + " --> "
              + privSet.getName());
        } else {
          Logger.logDebug(this, methodName, request, "    " + usrGrpName + " --> "
              + privSet.getName());
        }
      }
    }
  }

  public DKAccessControlListICM updateACL(AccessControlList acl, String aclName) throws com.ibm.ecm.security.SecurityException {
    String methodName = "updateACL(";
    Logger.logEntry(this, methodName, request);
    DKAccessControlListICM dkACL = null;
    if (acl != null) {
      try {
        DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
        // The stored ACL is looked up by aclName, not by acl.getName(). The name of the passed
        // object is used only in error messages.
        dkACL = (DKAccessControlListICM) authorMgmt.retrieveAccessControlList(aclName);
        printACL(dkACL);
        dkCollection col = dkACL.listACLData();
        dkIterator iter = col.createIterator();
        Logger.logDebug(this, methodName, request, "Clearing existing acl data...");
        // All existing entries are removed before the new ones are added, so the update replaces
        // the entries rather than merging them.
        while (iter.more()) {
          DKACLData dkACLData = (DKACLData) iter.next();
          dkACL.removeACLData(dkACLData);
        }
        printACL(dkACL);
        Logger.logDebug(this, methodName, request, "add acl data...");
        addACLDataToDKACL(acl.getAclData(), dkACL);
        printACL(dkACL);
        Logger.logDebug(this, methodName, request, "update acl data...");
        // Nothing is saved until this update call, so a failure earlier in the method leaves the
        // stored ACL as it was.
        authorMgmt.update(dkACL);
      }
      catch (DKNotExistException e) {
        Logger.logError(this, methodName, request, e);
        throw new com.ibm.ecm.security.SecurityException("ACL \"" + acl.getName()
            + "\" does not exist!", e, 1035);
      }
      catch (Exception e) {
        Logger.logError(this, methodName, request, e);
        throw new com.ibm.ecm.security.SecurityException("Failed to update ACL \""
            + acl.getName(), e, 1032);
      }
    }
    Logger.logExit(this, methodName, request);
    return dkACL;
  }

  public AccessControlList setACL(AccessControlList acl, DKDDO ddo, boolean alwaysCreateNewACL, boolean isTeamspace)
      throws com.ibm.ecm.security.SecurityException {
    String methodName = "applyACL";
    Logger.logEntry(this, methodName, request);
    DKAccessControlListICM retAcl = null;
    AccessControlList aclObj = null;
    if (acl != null && ddo != null) {
      try {
        Logger.logDebug(this, methodName, request, "could not find the ACL.... about to create it");
        // Always goes through createACL, which may return an existing identical ACL instead of
        // creating a new one.
        retAcl = createACL(acl, alwaysCreateNewACL, isTeamspace);
        short propertyID = ddo.propertyId("SYSROOTATTRS.ACLCODE");
        Logger.logDebug(this, methodName, request, "set acl property name:  " + retAcl.getName() + " with id: " + retAcl.getID());
        // The item is pointed at the name of the ACL actually stored, which can differ from
        // acl.getName(). This method does not itself call an update on the item.
        ddo.setProperty(propertyID, retAcl.getName());
        // The result is rebuilt from the stored ACL, so it reflects that ACL's name and entries.
        aclObj = createACLfromDKACL(retAcl);
      }
      catch (com.ibm.ecm.security.SecurityException se) {
        Logger.logError(this, methodName, request, se);
        throw se;
      }
      catch (Exception e) {
        Logger.logError(this, methodName, request, e);
        throw new com.ibm.ecm.security.SecurityException("Failed to apply ACL \"" + acl.getName()
            + "\" to item \"" + ddo.getPidObject().toString() + "\".", e,
            1030);
      }
    }
    Logger.logExit(this, methodName, request);
    return aclObj;
  }

  /**
   * Retrieve an ACL by DKDDO.
   */
  public AccessControlList retrieveACL(DKDDO ddo) throws com.ibm.ecm.security.SecurityException {

    String methodName = " retrieveACL";
    Logger.logEntry(this, methodName, request);

    AccessControlList acl = null;

    try {
      // A null item, or an item whose ACL property cannot be read, gives a null ACL instead of an
      // error.
      if (ddo != null) {
        // Get acl name from ddo.
        String aclName = null;
        try {
          Logger.logDebug(this, methodName, request, "retrieve ACL property from ddo");
          short propertyID = ddo.propertyId("SYSROOTATTRS.ACLCODE");
          // The item's SYSROOTATTRS.ACLCODE property holds the ACL name, the same property setACL
          // writes.
          aclName = (String) ddo.getProperty(propertyID);
          Logger.logDebug(this, methodName, request, "aclName: " + aclName);          
        } catch (Exception e) {
          // Not all ddos have ACLs, no need to log a error message.
          Logger.logDebug(this, methodName, request,
              "No ACL property found. Setting Item object ACL to null.");
        }

        // Only try retrieval of ACL if we have an acl name
        if (aclName != null) {
          Logger.logDebug(this, methodName, request, "Retrieving ACL \"" + aclName + "\"...");
          acl = retrieveACL(aclName);
        }
      }
    }
    catch (com.ibm.ecm.security.SecurityException se) {
      throw se;
    }
    catch (Exception e) {
      Logger.logError(this, methodName, request, "Failed to retrieve ACL for item \"" + "\".", e);
      throw new com.ibm.ecm.security.SecurityException("Failed to retrieve ACL for item \""
          + ddo.getPidObject().toString() + "\".", e, 1031);
    }

    Logger.logExit(this, methodName, request);

    return acl;
  }

  /**
   * Retrieve an ACL by name.
   */
  public AccessControlList retrieveACL(String aclName) throws com.ibm.ecm.security.SecurityException {

    String methodName = "retrieveACL";
    Logger.logEntry(this, methodName, request);

    AccessControlList acl = null;

    try {
      Logger.logDebug(this, methodName, request, "Retrieving ACL \"" + aclName + "\"...");
      DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
      // A missing ACL surfaces as an exception from the server call and is mapped below.
      dkAccessControlList dkACL = authorMgmt.retrieveAccessControlList(aclName);
      printACL((DKAccessControlListICM) dkACL);
      acl = createACLfromDKACL(dkACL);
    }
    catch (Exception e) {
      // Failures whose message starts with DGL3688A give code 1002 and are not error-logged. All
      // other failures are logged and give 1031.
      if (e.getMessage() != null && e.getMessage().startsWith("DGL3688A")) {
        throw new com.ibm.ecm.security.SecurityException("Failed to retrieve ACL \"" + aclName
            + "\".", e, 1002);
      }
      Logger.logError(this, methodName, request, "Failed to retrieve ACL \"" + aclName + "\".", e);
      throw new com.ibm.ecm.security.SecurityException("Failed to retrieve ACL \"" + aclName
          + "\".", e, 1031);
    }

    Logger.logExit(this, methodName, request);

    return acl;
  }

  public dkAccessControlList retrieveDKACL(String aclName) throws com.ibm.ecm.security.SecurityException {
    String methodName = "retrieveACL";
    Logger.logEntry(this, methodName, request);
    dkAccessControlList dkACL = null;
    try {
      Logger.logDebug(this, methodName, request, "Retrieving ACL from DDO with ID \"" + aclName   + "\"...");
      DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
      // Returns the repository object without converting it and without logging its contents.
      dkACL = authorMgmt.retrieveAccessControlList(aclName);
    } catch (Exception e) {
      Logger.logError(this, methodName, request, "Failed to retrieve ACL \"" + aclName + "\".", e);
      throw new com.ibm.ecm.security.SecurityException("Failed to retrieve ACL \"" + aclName
          + "\".", e, 1031);
    }

    Logger.logExit(this, methodName, request);
    return dkACL;
  }
  
  private AccessControlList createACLfromDKACL(dkAccessControlList dkACL) throws Exception {
    String methodName = "createACLfromDKACL";
    Logger.logEntry(this, methodName, request);

    if (dkACL != null) {
      List<AccessControlListData> aclData = new ArrayList<AccessControlListData>();
      dkCollection col = dkACL.listACLData();
      dkIterator iter = col.createIterator();

      // Each entry becomes one CM8AccessControlListData holding a single role built from the
      // entry's privilege set.
      while (iter.more()) {
        DKACLData dkAclData = (DKACLData) iter.next();
        String name = dkAclData.getUserGroupName();
        dkPrivilegeSet dkPrivSet = dkAclData.getPrivilegeSet();
        Logger.logDebug(this, methodName, request, "User or user group name on ACL is \"" + name + "\" associated with privilege set \"" + dkPrivSet.getName() + "\".");
        List<String> privs = Arrays.asList(dkPrivSet.listPrivilegeNames());
        // The role's id is the upper-cased set name, its name is the set name, and its description
        // is the set's description, or an empty string when it has none.
        String roleName = dkPrivSet.getDescription()!=null?dkPrivSet.getDescription():"";
        Role role = new Role(dkPrivSet.getName()
            .toUpperCase(), dkPrivSet.getName(), roleName, privs);
        List<Role> roles = new ArrayList<Role>();

        roles.add(role);

        // Entries that are neither a user nor a group are skipped.
        if (dkAclData.isUser()) {
          Logger.logDebug(this, methodName, request, "Adding user \"" + name + "\" to the Item ACL.");
          aclData.add(new CM8AccessControlListData(request, name, roles,
              PrincipalType.USER, role));
        }
        else if (dkAclData.isGroup()) {
          Logger.logDebug(this, methodName, request, "Adding user group \"" + name + "\" to the Item ACL.");
          aclData.add(new CM8AccessControlListData(request, name, roles,
              PrincipalType.GROUP, role));
        }
      }

      // A null input returns null instead of an empty list.
      return new AccessControlList(dkACL.getName(), aclData);
    }
    else {
      return null;
    }
  }
  /**
   * Delete ACL by name.
   */
  public void deleteACL(String aclName) throws com.ibm.ecm.security.SecurityException {
    String methodName = "deleteACL";
    Logger.logEntry(this, methodName, request);

    try {
      Logger.logDebug(this, methodName, request, "Retrieving ACL \"" + aclName + "\"...");
      DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
      dkAccessControlList dkACL = authorMgmt.retrieveAccessControlList(aclName);
      Logger.logDebug(this, methodName, request, "Deleting ACL \"" + dkACL + "\"...");
      // A missing ACL gives code 1035 and any other failure gives 1036.
      if (dkACL != null){
        authorMgmt.del(dkACL);
      }
    }
    catch (DKNotExistException e) {
      Logger.logError(this, "removePrivilegeSet", request, "ACL \"" + aclName + "\" does not exist!", e);
      throw new com.ibm.ecm.security.SecurityException("ACL \"" + aclName + "\" does not exist!", e,
          1035);
    }
    catch (Exception e) {
      throw new com.ibm.ecm.security.SecurityException("Failed to delete ACL \"" + aclName
          + "\".", e, 1036);
    }

    Logger.logExit(this, methodName, request);
  }
  
  public void createPrivilege(String name, String description) throws com.ibm.ecm.security.SecurityException {
    String methodName = "createPrivilege";
    Logger.logEntry(this, methodName, request);
    try {
      try {
          DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
          dkPrivilege dkPriv = null;
          // A failed lookup counts as the privilege not existing, so creation is attempted and its
          // error, if any, is mapped below.
          try {
            dkPriv = authorMgmt.retrievePrivilege(name);
          } catch (Exception ex) {
          }
          // An existing privilege is left unchanged, including its description, so repeated calls
          // with the same name add it only once.
          if (dkPriv == null) {
 
              Logger.logDebug(this, methodName, request,"The privilege does not already exist, adding it: " + name);
              dkPriv = authorMgmt.createPrivilege();
              dkPriv.setName(name);
              dkPriv.setDescription(description);
              authorMgmt.add(dkPriv);
          }
          else {
            Logger.logDebug(this, methodName, request, "The privilege already exist, skipping add: " + name);
          }
      }
      catch (Exception ex) {
        // Reaching DKAlreadyExistException here means the privilege appeared between the lookup
        // and the add. It gives code 1043, and other failures give 1044.
        if (ex instanceof DKAlreadyExistException) {
          throw new com.ibm.ecm.security.SecurityException("Privilege \"" + name
              + "\" already exists!", ex, 1043);
        }
        else {
          throw new com.ibm.ecm.security.SecurityException("Failed to create privilege \""
              + name + "\"!", ex, 1044);
        }
      }
    }

    catch (Throwable th) {
      throw th;
    }
    Logger.logExit(this, methodName, request);
  }

  public void deletePrivilege(String name) throws com.ibm.ecm.security.SecurityException {

    dkPrivilege dkPriv = null;
    DKAuthorizationMgmtICM authorMgmt = null;

    // A failed lookup gives code 1041, a null result gives 1040, and a failed delete gives 1042.
    try {
        authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
        dkPriv = authorMgmt.retrievePrivilege(name);
    }
    catch (Exception ex) {
      throw new com.ibm.ecm.security.SecurityException(ex, 1041);
    }

    if (dkPriv == null) {
      throw new com.ibm.ecm.security.SecurityException(
          "Unable to retrieve privilege, value returned is null, privilege does not exist: \""
          + name + "\"!", 1040);
    }

    try {
      authorMgmt.del(dkPriv);
    }
    catch (Exception ex) {
      throw new com.ibm.ecm.security.SecurityException(ex, 1042);
    }
  }

  private DKSequentialCollection getUserAdminDomainCollection(String userId) {
    String methodName = "getUserAdminDomainName";
    DKAdminDomainDefICM adminDomain = null;
    // Returns null when admin domains are disabled, when the user has no domain, when the domain
    // is not found, or on any logged error. Otherwise the collection holds the user's one domain.
    DKSequentialCollection collection = null; 

    try {
      if (dsICM.adminDomainEnabled()) {
        DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(dsICM);
        String domainName = userMgmt.getUserDomain(userId);
         if (domainName != null && !domainName.isEmpty()) {
          DKAdminDomainsMgmtICM dkADMICM = CMUtil.getAdminDomainsMgmt(dsICM);
          adminDomain = (DKAdminDomainDefICM)dkADMICM.retrieve(domainName);
          if (adminDomain != null) {
            collection = new DKSequentialCollection();
            collection.addElement(adminDomain);
          }
        }
      }
    } catch (Exception e) {
      Logger.logError(this, methodName, request, e);
    }
    return collection;
  }

  private boolean hasItemSuperAccessPrivilege(DKUserDefICM userDef) throws DKException, Exception {
    
    Logger.logEntry(this, "hasItemSuperAccessPrivilege", request);
    // Lists the privileges of the user's set by its numeric code, not by name.
    long userPrivSetCode = userDef.getPrivSetCode();
    DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
    dkCollection privileges = authorMgmt.listPrivInSet(userPrivSetCode);
    if (privileges.cardinality() > 0) {
      dkIterator iterator = privileges.createIterator();
      while (iterator.more()) { 
        DKPrivilegeICM privilege = (DKPrivilegeICM)iterator.next(); 
        // Matching is exact and case-sensitive.
        if (privilege.getName().equals("ItemSuperAccess")) {
          Logger.logExit(this, "hasItemSuperAccessPrivilege", request);
          return true;
        }
      }
    }
    Logger.logExit(this, "hasItemSuperAccessPrivilege", request);
    return false;
  }

  public boolean hasUser(dkUserGroupDef userGroupDef, String user) throws Exception {
    
    Logger.logEntry(this, "hasUser", request);
    String[] users = userGroupDef.listUserNames();
    if (users != null) {
      for (int i=0; i<users.length; ++i) {
        // Matching ignores case, and user must not be null. A group with no user list yields
        // false.
        if (user.equalsIgnoreCase(users[i])) {
          Logger.logExit(this, "hasUser", request);
          return true;
        }
      }
    }
    Logger.logExit(this, "hasUser", request);
    return false;
  }


  private void addACLDataToDKACL(List<AccessControlListData> aclData, DKAccessControlListICM dkACL)  throws DKException, Exception {
    String methodName = "addACLDataToDKACL";
    Logger.logEntry(this, methodName, request);
    DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);

    // Null or empty entry lists add nothing. Each entry must be a CM8AccessControlListData,
    // because the cast below applies to every entry.
    if (aclData != null && aclData.size() > 0) {
      String roleName;
      // add acl data
      for (AccessControlListData aclDataEntry : aclData) {
        Logger.logDebug(this, methodName, request, "Adding entry \"" + aclDataEntry.getName());
        Logger.logDebug(this, methodName, request, "CM8AccessControlListData: " + (CM8AccessControlListData)aclDataEntry);
        // The privilege set comes from the entry's own privilege-set role, not from its list of
        // roles.
        Role role = ((CM8AccessControlListData)aclDataEntry).getPrivSet();
        // we pass the name stored in the repository for user defined role. 
        roleName = getPrivsetNameFromRole(role);
        DKPrivilegeSetICM dkPrivSet = null;
        // Cache first, then the server on a miss, which is the same lookup pattern used elsewhere
        // in this class.
        dkPrivSet = getPrivSetFromCache(roleName);
        if (dkPrivSet == null){
          dkPrivSet = (DKPrivilegeSetICM) authorMgmt.retrievePrivilegeSet(roleName);
          addPrivSetToCache(dkPrivSet);
        }
        // An entry whose set cannot be found is skipped without error.
        if (dkPrivSet != null) {
          // Group entries are added with patron type 1 and all other entries with 0, the same
          // values printACL and createACLfromDKACL read back.
          if (aclDataEntry.getType() == PrincipalType.GROUP) {
            Logger.logDebug(this, methodName, request, "Adding user group \""
                + aclDataEntry.getName() + "\" to ACL \"" + dkACL.getName() + "\".");
            DKACLData dkACLData = new DKACLData(dkPrivSet, aclDataEntry.getName(), (short) 1);
            // A failing add is logged and the loop continues with the next entry.
            try {
              dkACL.addACLData(dkACLData);
            } catch(Exception e) {
               Logger.logError(this, methodName, request, e);              
            }
            
          }
          else {
            DKACLData dkACLData = new DKACLData(dkPrivSet, aclDataEntry.getName(), (short) 0);
            Logger.logDebug(this, methodName, request, dkPrivSet.getName() + " priv name: Adding user \"" + aclDataEntry.getName() + "\" to ACL \"" + dkACL.getName() + "\".");
            try {
              dkACL.addACLData(dkACLData);
            } catch(Exception e) {
              Logger.logError(this, methodName, request, e);              
            }
            Logger.logDebug(this, methodName, request, "does not have  acl data: " + dkACL.getACLData().size());
          }
        }
      }
    }
    Logger.logDebug(this, methodName, request, "does not have  acl data: " + dkACL.getACLData().isEmpty());
    Logger.logExit(this, methodName, request); 
  }

public void removePrivilegeSet(String name) {
    try {
      DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
      
      // The set is deleted on the server first and only then removed from the cache. Every failure
      // is logged and none is thrown.
      DKPrivilegeSetICM dkPrivSet = (DKPrivilegeSetICM) authorMgmt.retrievePrivilegeSet(name);
      if (dkPrivSet != null) {
        authorMgmt.del(dkPrivSet);
        removePrivSetFromCache(name);
      }
    }
    catch (DKNotExistException e) {
      Logger.logError(this, "removePrivilegeSet", request, e);
    }
    catch (DKException e) {
      Logger.logError(this, "removePrivilegeSet", request, e);
    }
    catch (Exception e) {
      Logger.logError(this, "removePrivilegeSet", request, e);
    }
  }

/**
 * An existing set of that name is returned as it is, and the given privileges are not merged into
 * it. A failure inside the try block is logged and rethrown.
 */
public DKPrivilegeSetICM createPrivilegeSet(String name, String description, List<String> privileges) 
          throws Exception {
  String methodName = "createPrivilegeSet";
  Logger.logEntry(this, methodName, request);
  DKPrivilegeSetICM dkPrivSet = null;
  DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
  Logger.logDebug(this, methodName, request, "Create new privset description: "+ description );
  Logger.logDebug(this, methodName, request, "Create new privset name: "+ name );
  //retrieve privilege set; if it does not exist, create it
  try {
    Logger.logDebug(this, methodName, request, "Attempting to retrieve privilege set \"" + name + "\".");
    // dkPrivSet is always null here, so the set is always fetched from the server rather than the
    // cache. The fetched set is then cached.
    if (dkPrivSet == null) {
      dkPrivSet = (DKPrivilegeSetICM)authorMgmt.retrievePrivilegeSet(name);
      addPrivSetToCache(dkPrivSet);
    }
    if (dkPrivSet == null) {
      dkPrivSet = (DKPrivilegeSetICM)authorMgmt.createPrivilegeSet();
      // A new set is placed in the calling user's admin domain when domains are enabled and the
      // user has a domain.
      DKSequentialCollection collection = getUserAdminDomainCollection(dsICM.getUserName());
      if (collection != null) {
        dkPrivSet.setAdminDomains(collection);
      } 

      // The set is stored under the full name, the one its role item and every lookup use.
      dkPrivSet.setName(name);
      Logger.logDebug(this, methodName, request, "Attempting to retrieve privilege set \"" + dkPrivSet.getName() + "\".");

      if (description != null)
        dkPrivSet.setDescription(description);

      Logger.logDebug(this, methodName, request, "Create new privset");

      // A failure to look up a privilege ends the method with that exception. A failure to add a
      // privilege to the set is ignored, and that privilege is left out.
      for (String priv : privileges) {
        Logger.logDebug(this, methodName, request, "Adding CM privilege \""+priv+"\" to privilege set \""+name+"\".");
        dkPrivilege dkPriv = authorMgmt.retrievePrivilege(priv);
        try {
          dkPrivSet.addPrivilege(dkPriv);
        }
        catch(Exception e){
        
        }
      }
      // add new privilege set to the datastore
      authorMgmt.add(dkPrivSet);
    }
  }
  catch (Exception e) {
    Logger.logDebug(this, methodName, request, "Create privilege set " + name + " failed.");
    throw e;
  }

  Logger.logExit(this, methodName, request);
  // Returns the set that already existed or the newly added one. The newly added set is not placed
  // in the cache here.
  return dkPrivSet;
}

public boolean updatePrivilegeSet(String name, List<String> privileges) throws Exception {
  String methodName = "updatePrivilegeSet";
  Logger.logEntry(this, methodName, request);
  boolean updated = false;
  DKPrivilegeSetICM dkPrivSet = null;
  DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
  Logger.logDebug(this, methodName, request, "name: " + name);
  try {
    Logger.logDebug(this, methodName, request, "Attempting to retrieve privilege set \"" + name + "\".");

    if (dkPrivSet == null) {
      // A set that does not exist yields false, both when the server returns null and when it
      // throws, since the catch below also returns false.
      dkPrivSet = (DKPrivilegeSetICM)authorMgmt.retrievePrivilegeSet(name);
      if (dkPrivSet == null){
        return false;
      }
      addPrivSetToCache(dkPrivSet);
    }
    HashSet<String> existingPrivs = null;
    // The names already in the set are gathered so that only missing privileges are added. For
    // example, a set with A, B and the request [B, C] adds only C.
    String[] privNames = (String[])dkPrivSet.listPrivilegeNames();
    if (privNames != null && privNames.length > 0) {
      existingPrivs = new HashSet<String>(Arrays.asList(privNames));
    }
    for (String priv : privileges) {
      // A privilege that fails to add is logged and skipped while the remaining ones are still
      // added.
      if (existingPrivs != null && existingPrivs.contains(priv)) continue;
      Logger.logDebug(this, methodName, request, "Adding CM privilege \""+priv+"\" to privilege set \""+name+"\".");
      dkPrivilege dkPriv = authorMgmt.retrievePrivilege(priv);
      try {
        dkPrivSet.addPrivilege(dkPriv);
      } catch (Exception e) {
        Logger.logDebug(this, methodName, request, "Add CM privilege \""+priv+"\" to privilege set \""+name+"\" failed.");
      }
    }
    // update and remove the cached values
    authorMgmt.update(dkPrivSet);
    // The whole cache is cleared rather than one entry, so every cached set is fetched again on
    // its next use.
    clearPrivSetCache();
    updated = true;
  }
  catch (Exception e) {
    Logger.logError(this, "Update privilege set", request, e);
    Logger.logDebug(this, methodName, request, "Update privilege set " + name + " failed.");
  }

  Logger.logExit(this, methodName, request);
  return updated;
}

protected void addPrivilegestoPrivSet(List<String> privileges, DKPrivilegeSetICM dkPrivSet, 
      DKAuthorizationMgmtICM authorMgmt, boolean update)throws Exception {
  String methodName = "addPrivilegestoPrivSet";
    String name = dkPrivSet.getName();
    for (String cmPrivilege : privileges) {
      Logger.logDebug(this, methodName, request, "Adding privilege \""+cmPrivilege+"\" to privilege set \""+name+"\".");
      Logger.logDebug(this, methodName, request, "Adding CM privilege \""+cmPrivilege+"\" to privilege set \""+name+"\".");
      dkPrivilege dkPriv = null;
      // A privilege that cannot be retrieved is logged and then skipped by the null check below.
      try {
        dkPriv = authorMgmt.retrievePrivilege(cmPrivilege);            	
      } catch (Exception e) {
        Logger.logError(this, methodName, request, "Error retrieving privilege: " +cmPrivilege + e);
      }
      try {
        // An already-present privilege is ignored. Any other add failure ends the method before
        // the set is saved.
        if(dkPriv != null) {
          Logger.logInfo(this, methodName, request, "add dkPriv = " + dkPriv.getName());
          dkPrivSet.addPrivilege(dkPriv);
        }
      }
      catch(DKAlreadyExistException e ) {
        // privilege is already in the set
      }
    }
    Logger.logDebug(this, methodName, request, "Creating privilege set \""+name+"\".");

    // The update flag chooses between updating a stored set and adding a new one; nothing is saved
    // when either argument is null.
    if (authorMgmt != null && dkPrivSet != null){
      if (update)
        authorMgmt.update(dkPrivSet);
      else
        authorMgmt.add(dkPrivSet);
    }
    else {
      Logger.logInfo(this, methodName, request, "authorMgmt or dkPrivSet is null");
    }
}

public List<String> addUsersToGroup(String userGroupName, List<String> userNames) throws com.ibm.ecm.security.SecurityException {
  
  // Collects the names that could not be added. For example, for [a, b, c] where b is already a
  // member and c fails, the group is saved with a and the result is [c].
  List<String> notAdded = new ArrayList<String>();
  DKUserGroupDefICM groupDef = null;
  DKUserMgmtICM userMgmt = null;
  try {
    userMgmt = CMUtil.getUserMgmt(dsICM);
    groupDef = (DKUserGroupDefICM)userMgmt.retrieveUserGroupDef(userGroupName);
  } catch(Exception e) {
    String msg = "Exception encountered during retrieval of group definition for group named:" + userGroupName;
    throw new com.ibm.ecm.security.SecurityException(msg, e, 1013);
  }
  for (String name : userNames) {
    try {
      DKUserDefICM userDef = (DKUserDefICM)userMgmt.retrieveUserDef(name);
      // Each user is resolved and added individually, so one bad name does not block the others.
      groupDef.addUser(userDef);
    } catch (DKAlreadyExistException e) {
      continue;
    } catch (Exception e) {
      // Assume that the reason that we can't add the user is because he wasn't found.  
      notAdded.add(name);
    }
  }
  try {
    // All changes are saved once at the end. If this fails, code 1017 is thrown and the partial
    // result list is not returned.
    userMgmt.update(groupDef);
  } catch(Exception e) {
    String msg = "Exception encountered during update of group definition for group named :" + userGroupName;
    throw new com.ibm.ecm.security.SecurityException(msg, e, 1017);
  }
  return notAdded;
}
/**
 * @param userGroupName The name of the user group to remove users from
 * @param userNames The list of user names to be removed from the group
 * @return the set of users that were not removed from the group because they could not be found
 * @throws com.ibm.ecm.security.SecurityException
 */
public List<String> removeUsersFromUserGroup(String userGroupName, List<String> userNames) throws com.ibm.ecm.security.SecurityException {
  
  // Names whose removal throws DKNotExistException are skipped and not reported. Only names whose
  // removal fails in any other way end up in the returned list.
  List<String> notRemoved = new ArrayList<String>();
  DKUserGroupDefICM groupDef = null;
  DKUserMgmtICM userMgmt = null;
  try {
    userMgmt = CMUtil.getUserMgmt(dsICM);
    groupDef = (DKUserGroupDefICM)userMgmt.retrieveUserGroupDef(userGroupName);
  } catch(Exception e) {
    String msg = "Exception encountered during retrieval of group definition for group named:" + userGroupName;
    throw new com.ibm.ecm.security.SecurityException(msg, e, 1013);
  }
  for (String name : userNames) {
    try {
      // Users are removed by name, without retrieving their definitions first.
      groupDef.removeUser(name);
    } catch (DKNotExistException e) {
      continue;
    } catch (Exception e) {
      // Assume that the reason that we can't remove the user is because he wasn't found.  
      notRemoved.add(name);
    }
  }
  try {
    // The group is saved once after all removals. A failure gives code 1017 and the caller gets no
    // list.
    userMgmt.update(groupDef);
  } catch(Exception e) {
    String msg = "Exception encountered during update of group definition for group named :" + userGroupName;
    throw new com.ibm.ecm.security.SecurityException(msg, e, 1017);
  }
  return notRemoved;
}
}
