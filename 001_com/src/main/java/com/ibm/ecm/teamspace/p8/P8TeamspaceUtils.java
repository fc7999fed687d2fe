/*
 * Syncs a teamspace folder's permission list with its new membership ACL.
 * computeMembersGettingRemoved compares the old member list with the ACL through aclHasMember and
 * returns the members no longer present. removeMemberFromTeamspaceAPL then uses
 * shouldMemberBeRemoved to pick out the direct permissions of those members and saves the folder
 * without them. getSubjectForNextOwner separately finds the connected user in the old member list.
 */
package com.ibm.ecm.teamspace.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.core.Folder;
import com.filenet.api.property.Properties;
import com.filenet.api.security.AccessPermission;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.Subject;
import com.ibm.ecm.security.User;
import com.ibm.ecm.security.UserGroup;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class P8TeamspaceUtils {

  /**
   * Errors are logged and swallowed, so the caller gets no signal when the update fails.
   */
  public static void removeMemberFromTeamspaceAPL(HttpServletRequest request,
                                                  Folder folder,
                                                  AccessControlList teamspaceObjACL,
                                                  List<Subject> oldTeamList,
                                                  P8Connection p8connection) {
    String methodName = "removeMember";
    try {
      Properties props = folder.getProperties();

      // The removed members are worked out before the permissions are read, so each permission can
      // be checked against them.
      List<Subject> removedMembers = computeMembersGettingRemoved(request, teamspaceObjACL, oldTeamList);

      AccessPermissionList apl = (AccessPermissionList)props.getDependentObjectListValue("Permissions");
      List<AccessPermission> removedList = new java.util.ArrayList<AccessPermission>();
      if (apl != null && apl.size() > 0) {

        Iterator<?> i = apl.iterator();
        while (i.hasNext()) {
          AccessPermission permission = (AccessPermission)i.next();
          // Only direct permissions with a known grantee type are candidates; inherited or
          // otherwise sourced entries are left untouched.
          if (permission.get_PermissionSource() != PermissionSource.SOURCE_DIRECT
              || permission.get_GranteeType() == SecurityPrincipalType.UNKNOWN) {
            Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "skipping: " + permission.get_GranteeName());
          }
          else {
            // collect direct permissions of removed members
            if (shouldMemberBeRemoved(request, permission, removedMembers)) {
              Logger.logDebug(P8TeamspaceUtils.class,
                              methodName,
                              request,
                              "adding removed user to list : " + permission.get_GranteeName());
              // Matches are collected first and removed after the loop, so the list is not changed
              // while it is being iterated.
              removedList.add(permission);
            }
            else {
              Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "skipping direct: "
                                                                           + permission.get_GranteeName());
              // nothing to do, skip
            }
          }
        }
      }
      Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "removedList size " + removedList.size());
      // The folder is saved only when something was removed, which avoids a save round trip when
      // nothing changed.
      if (removedList != null && removedList.size() > 0) {
        apl.removeAll(removedList);
        // The trimmed list is put back into the folder's properties before saving so the save
        // writes the new permissions.
        folder.getProperties().putValue("Permissions", apl);
        Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "saving permissions");
        folder.save(RefreshMode.REFRESH, null);
      }

    }
    catch (Exception e) {
      // Logged at error level only; no exception reaches the caller.
      Logger.logError(P8TeamspaceUtils.class, methodName, request, e);
    }
  }

  /**
   * Returns the first old member whose short name or full name equals the connection's user name
   * exactly (case-sensitive), or null if none does.
   */
  public static Subject getSubjectForNextOwner(List<Subject> oldTeamList,
                                               HttpServletRequest request,
                                               P8Connection p8connection) {
    String methodName = "getSubjectForNextOwner";
    String currentUserName = p8connection.getUserName();
    Iterator<Subject> iterator2 = oldTeamList.iterator();
    Subject ownerSubject = null;
    Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "currentUserName " + currentUserName);
    while (iterator2.hasNext()) { // iterate on oldTeamList

      Subject subject = iterator2.next();
      if (currentUserName.equals(subject.getShortName()) || currentUserName.equals(subject.getName())) {
        ownerSubject = subject;
        Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "found a owner in old team list "
                                                                     + subject.getName());
        break;
      }

    }

    return ownerSubject;

  }

  public static boolean shouldMemberBeRemoved(HttpServletRequest request,
                                              AccessPermission permission,
                                              List<Subject> removedMembers) {

    String methodName = "shouldMemberBeRemoved";
    boolean found = false;
    Iterator<Subject> iterator = removedMembers.iterator();
    while (iterator.hasNext()) {
      Subject subject = iterator.next();
      Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "Name: " + subject.getName()
                                                                   + "     : permission name: "
                                                                   + permission.get_GranteeName());
      // Grantee names are compared with the subject's full name, ignoring case.
      if (!subject.getName().equalsIgnoreCase(permission.get_GranteeName())) {
        Logger.logDebug(P8TeamspaceUtils.class, methodName, request, subject.getName() + " did not match");
      }
      else {
        // Because && binds tighter than ||, a match needs both sides to be groups or both sides to
        // be users; a name match with mixed types is skipped.
        if (subject.getType() == SecurityConstants.PrincipalType.GROUP
            && permission.get_GranteeType() == SecurityPrincipalType.GROUP
            || subject.getType() == SecurityConstants.PrincipalType.USER
            && permission.get_GranteeType() == SecurityPrincipalType.USER) {
          Logger.logDebug(P8TeamspaceUtils.class, methodName, request, permission.get_GranteeName()
                                                                       + " is being removed.");
          // shown to be a removed member
          found = true;

          break;
        }
        else {
          Logger.logDebug(P8TeamspaceUtils.class, methodName, request, subject.getName() + " type did not match");
          // drop through
        }
      }
    }
    return found;
  }

  /*
   * determine which members got removed from the membership - the subjects of the old list that are not
   * found in the new ACL
   */
  public static List<Subject> computeMembersGettingRemoved(HttpServletRequest request,
                                                          AccessControlList teamspaceObjACL,
                                                          List<Subject> oldTeamList) {

    String methodName = "computeMembersGettingRemoved";

    // iterate on oldTeamList
    // find it in the new ACL, else store it

    Iterator<Subject> iterator2 = oldTeamList.iterator();
    List<Subject> removedMembers = new ArrayList<Subject>();
    while (iterator2.hasNext()) {

      Subject subject = iterator2.next();
      // The numeric type value is passed on so aclHasMember can compare it with the ACL entry's
      // type.
      int type = subject.getType().getValue();
      String name;
      String id;
      // Group subjects are cast to UserGroup, and every other type is treated as a User to read
      // its short name and id.
      if (subject.getType() == SecurityConstants.PrincipalType.GROUP) {
        name = ((UserGroup)subject).getShortName();
        id = ((UserGroup)subject).getId();
      }
      else {
        name = ((User)subject).getShortName();
        id = ((User)subject).getId();
      }
      Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "id = " + id);
      Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "type = " + type);
      // look through the acl
      if (!aclHasMember(request, teamspaceObjACL, name, id, type)) {
        Logger.logDebug(P8TeamspaceUtils.class, methodName, request, name + " was not found in membership");
        removedMembers.add(subject);
      }
      else {
        Logger.logDebug(P8TeamspaceUtils.class, methodName, request, name + " was found in membership");
      }
    }
    return removedMembers;

  }

  public static boolean aclHasMember(HttpServletRequest request,
                                     AccessControlList teamspaceObjACL,
                                     String name,
                                     String id,
                                     int type) {
    String methodName = "aclHasMember";
    boolean found = false;
    List<AccessControlListData> acl = teamspaceObjACL.getAclData();
    Iterator<AccessControlListData> iterator = acl.iterator();
    while (iterator.hasNext()) {
      AccessControlListData acld = iterator.next();
      Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "acld.getName() " + acld.getName());

      Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "id " + id);
      Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "name " + name);
      Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "acld.getType() " + acld.getType());

      String cname = "";
      // For a distinguished name such as "CN=Joe Smith,OU=Users", the second "=" token is "Joe
      // Smith,OU" and the text before its comma is "Joe Smith".
      if (acld.getName().contains("=")) {
        StringTokenizer stoken = new StringTokenizer(acld.getName());
        String token = stoken.nextToken("=");
        token = stoken.nextToken("=");
        Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "token1 " + token);
        // remove the ,
        stoken = new StringTokenizer(token);
        cname = stoken.nextToken(",");
        Logger.logDebug(P8TeamspaceUtils.class, methodName, request, "cname " + cname);
      }

      // Precedence makes this "cname match OR (name-or-id match AND type match)", so a match on
      // the parsed common name succeeds whatever the type.
      if (
      // cname matches (special case for scanning through active directory)
      cname.equalsIgnoreCase(name) ||
      // name matches, or id matches
          (acld.getName().equalsIgnoreCase(name) || acld.getName().equalsIgnoreCase(id))
              // and types match
              && acld.getType().getValue() == type) {
        found = true;
        break;
      }
      else {
        Logger.logDebug(P8TeamspaceUtils.class, methodName, request, acld.getName()
                                                                     + " did not match name or id " + id);
        // drop through
      }
    }
    return found;
  }
}
