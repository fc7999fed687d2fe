/*
 * Creates, edits or imports teamspaces and teamspace templates in a CM8 repository and returns the
 * outcome as JSON through a list mediator. executeAction reads the request parameters and parses
 * the teamspace JSON into an array of entries. The JSON comes from the request body, or from an
 * uploaded file on import. For each entry, _processRoles turns the role definitions into Role
 * objects and addACLData builds the access control entries, then the teamspace service creates or
 * edits the teamspace. All repository work holds a lock on the request's datastore object,
 * failures become mediator error messages instead of propagating, and instance creation is timed
 * by a monitoring counter.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.TeamspaceListMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8AccessControlListData;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.teamspace.BaseTeamspaceService;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.TeamspaceException;
import com.ibm.ecm.teamspace.TeamspaceUtil;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMAddTeamspaceAction extends CMBaseAction
{
  public static final String TEAMSPACE_TEMPLATES = "teamspaceTemplates";


  /**
   * Drives the add, edit and import flow for one request. workspaceType is dereferenced with no
   * null check, so the request must supply it unless action is import.
   */
  @Override
  public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    String methodName = "executeAction";
    Logger.logEntry(this, methodName, request);

    String serverName = request.getParameter("repositoryId");
    Logger.logDebug(this, methodName, request, "serverName = " + serverName);

    String teamspaceType = request.getParameter("workspaceType");
    Logger.logDebug(this, methodName, request, "teamspaceType = " + teamspaceType);

    String action = request.getParameter("action");
    Logger.logDebug(this, methodName, request, "action = " + action);

    boolean importTeamspace = false;
    // Import overrides the requested type with template, so every imported entry becomes a
    // template. The flag also makes the JSON come from the uploaded file and forces the validate
    // state below.
    if (action != null && action.equalsIgnoreCase("import"))
    {
      teamspaceType = "template";
      importTeamspace = true;
    }


    MonitoringCounter monitoringCounter = null;
    // Only instance requests are counted, which is why the counter is null-checked before stop at
    // the end of the method.
    if (teamspaceType.equalsIgnoreCase("instance"))
    {
      monitoringCounter = new PchUserMonitoringCounter(serverName, PCHCounters.ADD_TEAMSPACE);
      monitoringCounter.start();
    }

    TeamspaceListMediator teamspaceAddMediator = (TeamspaceListMediator)getMediator(request);

    DKDatastoreICM dsICM = getDataStore(request);

    boolean retrieveFullTeamspaceObject = false;
    Teamspace teamspace = null;
    String teamspaceJson = null;
    String modifyTeamspace = null;
    int counter = 0;
    int templatesSize = 0;
    // Everything that touches the repository runs under this lock, so concurrent requests holding
    // the same datastore object run one at a time; the JSON response is written after the lock is
    // released.
    synchronized (dsICM)
    {
      try
      {
        CMConnection connection = getConnection(request);
        CM8TeamspaceService teamspaceService = new CM8TeamspaceService(request, connection, getDateFormats());
        CM8SecurityService securityService = new CM8SecurityService(request, connection.getDatastore());
        // Runs before the entry loop, in which _processRoles and addACLData create privilege sets
        // through the same securityService.
        CM8TeamspaceService.setupPrivSetCache(request, securityService);
        String teamspaceId = request.getParameter("workspaceId");
        Logger.logDebug(this, methodName, request, "teamspaceId = " + teamspaceId);
        modifyTeamspace = request.getParameter("modifyWorkspace");
        Logger.logDebug(this, methodName, request, "modifyteamspace = " + modifyTeamspace);
        String modifyUsers = request.getParameter("modifyUsers");
        String modifyRoles = request.getParameter("modifyRoles");
        boolean updatePermissions = false;
        // Absent flags default to "false" so the later equalsIgnoreCase calls never run on null.
        if (modifyUsers == null)
        {
          modifyUsers = "false";
        }

        if (modifyRoles == null)
        {
          modifyRoles = "false";
        }

        Logger.logDebug(this, methodName, request, "modifyUsers = " + modifyUsers);
        Logger.logDebug(this, methodName, request, "modifyRoles = " + modifyRoles);

        if (!importTeamspace)
        {
          teamspaceJson = readJSON(request);
        }
        else
        {
          // read FormFile for teamspace JSON
          teamspaceJson = TeamspaceUtil.getTeamspaceImportJson(getActionForm(),
                                                               request,
                                                               getFormFile(getActionForm()),
                                                               "cm");
        }
        Logger.logDebug(this, methodName, request, "teamspaceJson = " + teamspaceJson);
        JSONObject jsonObject = null;
        // Each element of the returned array is processed as one teamspace. counter lives outside
        // the loop so that the import success message can report how many entries were reached out
        // of templatesSize.
        JSONArray templatesArray = TeamspaceUtil.getJsonArray(request,
                                                              teamspaceJson,
                                                              importTeamspace);


        templatesSize = templatesArray.size();
        for (; counter < templatesArray.size(); counter++)
        {
          jsonObject = (JSONObject)templatesArray.get(counter);
          String teamspaceState = (String)jsonObject.get("state");
          Logger.logDebug(this, methodName, request, "teamspaceState = " + teamspaceState);
          // Imported entries always get the validate state. An explicitly empty state becomes
          // "published", while a missing (null) state stays null and is passed to setState
          // unchanged.
          if (importTeamspace)
          {
            teamspaceState = BaseTeamspaceService.State.VALIDATE.getStringValue();
          }
          else if (teamspaceState != null && teamspaceState.length() == 0)
          {
            teamspaceState = "published";
          }
          String teamspaceTemplateId = (String)jsonObject.get("id");
          Logger.logDebug(this, methodName, request, "templateId = " + teamspaceTemplateId);
          String name = (String)jsonObject.get("name");
          Logger.logDebug(this, methodName, request, "name = " + name);
          String description = (String)jsonObject.get("desc");
          Logger.logDebug(this, methodName, request, "description = " + description);
          String templateName = (String)jsonObject.get("templateName");
          Logger.logDebug(this, methodName, request, "templateName = " + templateName);
          JSONArray rolesArray = (JSONArray)jsonObject.get("roles");

          // rolesMap is rebuilt for every entry and keyed by role id. Member role ids below are
          // looked up here and the result is used without a null check, so each id a member lists
          // must appear in the same entry's roles array.
          HashMap<String, Role> rolesMap = new HashMap<String, Role>();
          // The last argument is true when either users or roles are being modified.
          _processRoles(request, securityService,
                                     rolesMap, rolesArray, teamspaceType,
                                     (modifyUsers.equalsIgnoreCase("true") || modifyRoles.equalsIgnoreCase("true")));


          List<Role> roles = new ArrayList<Role>();
          roles.addAll(rolesMap.values());
          List<AccessControlListData> aclData = new ArrayList<AccessControlListData>();
          // addACLData appends new entries to aclData and checks membership through secObjACL, so
          // the two are always passed together.
          AccessControlList secObjACL = new AccessControlList("", aclData);
          JSONArray members = (JSONArray)jsonObject.get("members");

          // An entry with no members array produces an empty ACL from this loop.
          for (int i = 0; (members != null && i < members.size()); i++)
          {
            JSONObject member = (JSONObject)members.get(i);

            String principalId = (String)member.get("id");
            String principalName = (String)member.get("name");
            Logger.logDebug(this, methodName, request, "principalName= " + principalName);
            Logger.logDebug(this, methodName, request, "principalId= " + principalId);
            // The member type string is upper-cased to match the enum constant names; an
            // unrecognised type makes valueOf throw, which lands in the general exception handler.
            SecurityConstants.PrincipalType principalType = SecurityConstants.PrincipalType.valueOf(((String)member.get("type")).toUpperCase());
            JSONArray memberRolesArray = (JSONArray)member.get("roles");
            for (int j = 0; j < memberRolesArray.size(); j++)
            {
              String roleId = (String)memberRolesArray.get(j);
              Logger.logDebug(this, methodName, request, "memberRolesArray  roleId= " + roleId);
              Role role = rolesMap.get(roleId);

              // check to see if this secObjACL already contains a rule for specified principalname
              Logger.logDebug(this, methodName, request, principalName + " is assigned Role " + role.getName());

              // The CURRENT_USER placeholder is keyed by principal name, and every other principal
              // by id; addACLData uses the same keying when it checks for existing entries.
              String aclKey = principalId.equals("CURRENT_USER") ? principalName : principalId;
              // A principal listed with several roles gets a single ACL entry whose privileges are
              // the union of its roles. Example: roles A [x, y] then B [y, z] leave the entry with
              // [x, y, z], with y added only once.
              if (secObjACL.contains(aclKey))
              {
                Logger.logDebug(this, methodName, request, "ACL already contains a rule for user: " + principalName);

                CM8AccessControlListData existingACLData = (CM8AccessControlListData)secObjACL.get(aclKey);
                Logger.logDebug(this, methodName, request, "existingACLData: " + existingACLData.getName());
                Role existingRole = existingACLData.getPrivSet();
                Logger.logDebug(this, methodName, request, "existingRoleName: " + existingRole.getName());
               List<String>  existingPrivs = existingRole.getPrivileges();
               Logger.logDebug(this, methodName, request, "Existing priv size: " + existingPrivs.size());
                List<String> privs = role.getPrivileges();

                // unMapped privileges

                List<String> existingUnMappedPrivs = existingRole.getUnMappedPrivileges();

                List<String> unMappedPrivs = role.getUnMappedPrivileges();

                Iterator unMappedPrivsIterator = unMappedPrivs.iterator();
                while(unMappedPrivsIterator.hasNext())
                {
                  String priv = (String)unMappedPrivsIterator.next();
                  if(! existingUnMappedPrivs.contains(priv))
                  {
                    // add it
                    Logger.logDebug(this, methodName, request, "Adding unmapped priv: " + priv + " from " + role.getName() + " role");
                    existingUnMappedPrivs.add(priv);
                  }
                  else
                  {
                    Logger.logDebug(this, methodName, request, "Not Adding unMapped priv: " + priv + " from " + role.getName() + " role... It's a duplicate");
                  }
                }
                // mapped privileges
               Iterator privsIterator = privs.iterator();

                while(privsIterator.hasNext())
                {
                  String priv = (String)privsIterator.next();
                  if(! existingPrivs.contains(priv))
                  {
                    // add it
                     Logger.logDebug(this, methodName, request, "Adding priv: " + priv + " from " + role.getName()+ " role");
                      existingPrivs.add(priv);
                  }
                  else
                  {
                    Logger.logDebug(this, methodName, request, "Not Adding priv: " + priv + " from " + role.getName()+ " role... It's a duplicate");
                  }
               }

                // The set name is recomputed from the merged unmapped (original) names, the same
                // basis _processRoles uses for a single role, so the merged combination gets its
                // own privilege set name.
                String unMappedPrivSetHashName = CM8SecurityUtils.generatePrivSetNameHash(existingUnMappedPrivs);
                Logger.logDebug(this, methodName, request, "unMappedPrivSetHashName: " + unMappedPrivSetHashName);


                existingRole.setPrivSetName(unMappedPrivSetHashName);
                existingRole.setPrivileges(existingPrivs);
                existingACLData.setPrivSet(existingRole);
                 Logger.logDebug(this, methodName, request, "merged priv size: " + existingACLData.getPrivSet().getPrivileges().size());
                 // The entry must be removed first because addACLData adds nothing for a principal
                 // the ACL already contains.
                 secObjACL.remove(aclKey);

                 addACLData(request, securityService, secObjACL, aclData, existingRole,
                     principalId, principalName, principalType, roles,
                     modifyRoles.equalsIgnoreCase("true"));
              }
              else
              {

                addACLData(request, securityService, secObjACL, aclData, role,
                    principalId, principalName, principalType, roles,
                    modifyRoles.equalsIgnoreCase("true"));

              }
            }
          }
          // Only the exact value "instance" selects ICMTeamspace; every other type, template
          // included, selects ICMTeamspaceTemplate.
          String className = "ICMTeamspaceTemplate";
          if (teamspaceType.equals("instance"))
          {
            className = "ICMTeamspace";
          }
          // A new Teamspace is built on each pass, so after the loop only the last entry's object
          // remains; it is the only one handed to the mediator.
          teamspace = new Teamspace(request, name, description, teamspaceType, className, teamspaceJson, null);
          teamspace.setId(teamspaceId);
          teamspace.setState(teamspaceState);
          teamspace.setTemplateId(teamspaceTemplateId);
          retrieveFullTeamspaceObject = false;

          // When modifyWorkspace is "true", the teamspace identified by the request's workspaceId
          // is edited; otherwise a new one is created.
          if (modifyTeamspace != null && modifyTeamspace.equalsIgnoreCase("true"))
          {
            Logger.logDebug(this, methodName, request, "editing teamspace template");
            // update existing teamspace
            teamspace = teamspaceService.editTeamspace(teamspace, roles, secObjACL,
                                                       modifyUsers.equalsIgnoreCase("true"),
                                                       modifyRoles.equalsIgnoreCase("true"));
          }
          else
          {
            Logger.logDebug(this, methodName, request, "creating teamspace template");
            // teamspace template - store the json without its permissions
            if (teamspaceType.equals("template"))
            {
              // For a new template, the ACL built from roles and members is replaced by one built
              // from the entry's "permissions" array. That array is then removed, so the stored
              // JSON excludes permissions.
              JSONArray jsonPermissions = (JSONArray)jsonObject.get("permissions");
              Logger.logDebug(this, methodName, request, "jsonPermissions:  " + jsonPermissions);
              secObjACL = CM8SecurityUtils.getPermissionsFromJSON(request,
                                                                  jsonPermissions,
                                                                  dsICM,
                                                                  SecurityConstants.AppPrivilegeSets.TEAMSPACE,
                                                                  false);
              jsonObject.remove("permissions");
              String json = jsonObject.toString();
              teamspace.setJson(json);
            }
            else
            {
              // A newly created instance is read back in full after the loop. Templates keep the
              // object built here.
              retrieveFullTeamspaceObject = true;
            }

            // The returned id replaces the request's workspaceId and is what the retrieval below
            // reads; with several entries, only the last id is used.
            teamspaceId = teamspaceService.createTeamspace(teamspace, roles, secObjACL);
          }

        }



        // retrieveFullTeamspaceObject is reset on every pass, so it reflects only the last entry.
        // Import forces the template type, so the flag stays false there anyway.
        if (retrieveFullTeamspaceObject && !importTeamspace)
        {
          teamspace = teamspaceService.retrieveTeamspace(teamspaceId,
                                                         "allData",
                                                         teamspaceType,
                                                         false);
        }
        Logger.logDebug(this, methodName, request, "Set teamspace");
        List<Teamspace> teamspaces = new ArrayList<Teamspace>();
        teamspaces.add(teamspace);
        teamspaceAddMediator.setTeamspaces(teamspaces);
        if (importTeamspace)
        {
          // After a normal finish counter equals templatesSize, so the message reports all entries
          // as imported.
          teamspaceAddMediator.addMessage("teamspace.template.import.success",
                                          counter,
                                          templatesSize);
        }
      }
      catch (com.ibm.ecm.security.SecurityException e)
      {
        Logger.logError(this, methodName, request, "modifyTeamspace: " + modifyTeamspace);
        // The message key depends on whether a template is being created, an instance is being
        // created, or an existing teamspace is being edited. Each branch passes the message of the
        // exception's cause.
        if (modifyTeamspace == null || modifyTeamspace.equalsIgnoreCase("false"))
        {
          if (teamspaceType.equals("template"))
          {
            teamspaceAddMediator.addError("addWorkspaceTemplate.error.failed",
                                          e.getCause().getMessage());
          }
          else
          {
            teamspaceAddMediator.addError("addWorkspaceInstance.error.failed",
                                          e.getCause().getMessage());
          }
        }
        else
        {
          teamspaceAddMediator.addError("addWorkspace.error.failed",
                                        e.getCause().getMessage());
        }


      }
      catch (TeamspaceException we)
      {
        Logger.logError(this, methodName, request, we);
        // Known error ids map to specific message keys; any other id falls back to the general
        // message with the exception's own text.
        if (we.getErrorID() == TeamspaceException.TEAMSPACE_CREATE_FAILURE)
        {
          teamspaceAddMediator.addError("addWorkspace.error.failed",
                                        we.getCause().getMessage());
        }
        else if (we.getErrorID() == TeamspaceException.TEAMSPACE_ADD_SEARCH_FAILURE)
        {
          teamspaceAddMediator.addError("addSearchToWorkspace.error.failed");
        }
        else if (we.getErrorID() == TeamspaceException.TEAMSPACE_IMPORT_REPO_TYPE_ERROR)
        {
          teamspaceAddMediator.addError("importTeamspaceRepo.error.failed");
        }
        else if (we.getErrorID() == TeamspaceException.TEAMSPACE_IMPORT_NOTEMPLATES_FOUND_ERROR)
        {
          teamspaceAddMediator.addError("importTeamspaceNoTemplates.error.failed"); 
        }
        else if (we.getErrorID() == TeamspaceException.TEAMSPACE_IMPORT_INVALID_FILE_ERROR)
        {
          teamspaceAddMediator.addError("importBadFile.error.failed");
        }
        else
        {
          teamspaceAddMediator.addError("error.exception.general",
                                        we.getMessage());
        }
      }
      catch (Exception e)
      {
        // In this class logFDC only logs the repository id at info level.
        logFDC(request, response, null, methodName);
        Logger.logError(this, methodName, request, e);
        teamspaceAddMediator.addError("error.exception.general", e.getMessage());
      }
    }
    

    // Every exception above is caught, so the mediator is written on success and on failure alike,
    // and the counter is stopped only afterwards.
    writeJSONMediator(request, response);

    if (monitoringCounter != null)
    {
      monitoringCounter.stop();
    }

    Logger.logExit(this, methodName, request);
  }



  /**
   * Builds one Role per element of rolesArray and stores it in rolesMap by id; a later element
   * with the same id replaces an earlier one. Each role's privilege list is the deduplicated CM8
   * mapping of its privilege names plus two minimum read privileges. Its set name is hashed from
   * the original names, which are also kept as the role's unmapped privileges.
   */
  @SuppressWarnings("unchecked")
  private void _processRoles(HttpServletRequest request,
                             CM8SecurityService securityService,
                             HashMap<String, Role> rolesMap,
                             JSONArray rolesArray,
                             String teamspaceType,
                             boolean updatePermissions) throws Exception
  {
    // minimum read privileges every role gets
    List<String> minReadPrivs = new ArrayList<String>();
    minReadPrivs.add("ItemSQLSelect");
    minReadPrivs.add("ItemQuery");
    String methodName = " _processRoles";
    // rolesArray is used without a null check, so every entry must carry a roles array.
    for (int i = 0; i < rolesArray.size(); i++)
    {
      JSONObject roleObj = (JSONObject)rolesArray.get(i);
      String roleId = (String)roleObj.get("id");
      String messageId = (String)roleObj.get("messageId");
      String roleName = (String)roleObj.get("name");
      String roleDesc = (String)roleObj.get("description");
      boolean needsModifyItemsPrivs = false;
      boolean owner = false;
      Logger.logDebug(this, methodName, request, "roleName: " + roleName);
      Logger.logDebug(this, methodName, request, "role messageId: " + messageId);
      Logger.logDebug(this, methodName, request, "owner: " + owner);
      JSONArray privsArray = (JSONArray)roleObj.get("privileges");
      List<String> origPrivList = convertJsonArrayToList(privsArray);
      if (origPrivList.contains("createItems"))
      {
        needsModifyItemsPrivs = true;
      }

      Role role = null;

      // The set name is derived from the original, unmapped privilege names, not from the mapped
      // list built below.
      String privSetHashName = CM8SecurityUtils.generatePrivSetNameHash(origPrivList);
      Logger.logInfo(this, methodName, request, "Role Name: " + roleName + " privilege Set Name is " + privSetHashName);
      // add the priv set name... still need to add priviledges
      List<String> privileges = new ArrayList<String>();

      for (int j = 0; (privsArray != null && j < privsArray.size()); j++)
      {
        String priv = (String)privsArray.get(j);
        Logger.logDebug(this, methodName, request, "check priv: " + priv);
        // map CM privilege names/abbreviations to CM8 privilege names/abbreviations
        List<String> privNames = SecurityConstants.cm8PrivilegeMap.get(priv);
        // Names missing from the map add nothing to the mapped list and only log a warning. They
        // still remain in the unmapped list stored on the role.
        if (privNames != null)
        {
          Iterator privIterator = privNames.iterator();
          Logger.logDebug(this, methodName, request, "Privilege map has item: " + privIterator.hasNext());
          while (privIterator.hasNext())
          {
            String privName = (String)privIterator.next();
            Logger.logDebug(this, methodName, request, "for " + priv + " add privName= " + privName);
            // Several source names can map to the same CM8 name; the contains check keeps each one
            // only once.
            if (!privileges.contains(privName))
            {
              privileges.add(privName);
            }
          }
        }
        else
        {
          Logger.logWarning(this, methodName, request, "privsNames is null");
        }
      }

      // add the needed privileges
      // these may already be in the privileges array... so just add them.

      for (Iterator<String> iterator = minReadPrivs.iterator(); iterator.hasNext();)
      {
        // Example: a role whose privileges mapped to nothing still ends with [ItemSQLSelect,
        // ItemQuery], while a role that already maps to ItemQuery gains only ItemSQLSelect.
        String priv = iterator.next();
        if (!privileges.contains(priv))
        {
          Logger.logDebug(this, methodName, request, "add needed min priv to privileges: " + priv);
          privileges.add(priv);
        }
        else
        {
          Logger.logDebug(this, methodName, request, "privileges already contain: " + priv);
        }
      }

      role = new Role(roleId, roleName, roleDesc, privileges, privSetHashName);
      role.setUnMappedPrivileges(origPrivList);
      role.setRoleType(SecurityConstants.RoleType.TEAMSPACE);
      role.setMessageId(messageId);
      // Privilege sets are created only for non-template types; a null type is skipped too. Any
      // exception from creation is swallowed, so role processing continues for the remaining
      // roles.
      if (teamspaceType != null && !teamspaceType.equals("template"))
      {
        try
        {
          List<String> privsNames = new ArrayList<String>();
          securityService.createPrivilegeSet(role.getPrivSetName(), role.getName(), role.getPrivileges());
        }
        catch (Exception ccce)
        {
          // failures to create the privilege set are ignored
        }
      }

      Logger.logDebug(this, methodName, request, "Is not owner: " + roleName);
      // Every role built here is marked as non-owner, so addACLData's owner check always leads it
      // to create the role's privilege set.
      role.setOwner(false);
      rolesMap.put(roleId, role);


    }
  }



  /**
   * Adds one ACL entry for a principal unless the ACL already holds one. The CURRENT_USER
   * placeholder is keyed by name and added only when the role's mapped privileges include
   * addRemoveRoleParticipants or modifyRoles is true. Other principals are keyed by id and skipped
   * if either their id or their name is present. Unlike in _processRoles, exceptions from
   * createPrivilegeSet propagate to the caller.
   */
  private void addACLData(HttpServletRequest request,
                          CM8SecurityService securityService,
                          AccessControlList secObjACL,
                          List<AccessControlListData> aclData,
                          Role role,
                          String principalId,
                          String principalName,
                          SecurityConstants.PrincipalType principalType,
                          List<Role> roles,
                          boolean modifyRoles) throws Exception
  {
    String methodName = "addACLData";
    if (principalId.equals("CURRENT_USER"))
    {
     if (!secObjACL.contains(principalName))
     {
        // The check runs against the mapped privilege list, so it passes only if the mapping
        // produced addRemoveRoleParticipants. Otherwise the current user gets no entry and only an
        // error is logged.
        if (role.getPrivileges().contains("addRemoveRoleParticipants") || modifyRoles)
        {
          Logger.logDebug(this, methodName, request, "add ACL data for current user");
          aclData.add(new CM8AccessControlListData(request, principalName, roles, principalType, role));
          if (!role.isOwner())
          {
            securityService.createPrivilegeSet(role.getPrivSetName(), role.getName(), role.getPrivileges());
          }
        }
        else
        {
          Logger.logError(this, methodName, request, "Missing addRemoveRoleParticipants");
        }
     }
    }
    else
    {
     if (!secObjACL.contains(principalId) && !secObjACL.contains(principalName))
      {
        Logger.logDebug(this, methodName, request, "ACL does not contain principal id: " + principalId + " or name: " + principalName);
        aclData.add(new CM8AccessControlListData(request, principalId, roles, principalType, role));
        if (!role.isOwner())
        {
          securityService.createPrivilegeSet(role.getPrivSetName(), role.getName(), role.getPrivileges());
        }
      }
    }

  }

  /**
   * A null array yields an empty list; each element is cast to String, so a non-string element
   * throws ClassCastException.
   */
  @SuppressWarnings("unchecked")
  private List<String> convertJsonArrayToList(JSONArray privsArray)
  {
    List<String> list = new ArrayList<String>();
    for (int j = 0; (privsArray != null && j < privsArray.size()); j++)
    {
      String priv = (String)privsArray.get(j);
      list.add(priv);
    }
    return list;

  }



  /**
   * Creates a DDO from the PID string and retrieves it with base and child attributes, one child
   * level, outbound folder links and checkout details. Any exception is only logged, so the caller
   * may receive a DDO that was not retrieved, or null if creation from the PID failed.
   */
  private DKDDO retrieveTeamspaceDDO(HttpServletRequest request, DKDatastoreICM dsICM, String teamspaceId)
  {
    String methodName = "retrieveTeamspaceDD";
    DKDDO icmddo = null;

    try
    {
      icmddo = dsICM.createDDOFromPID(teamspaceId);
      DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dsICM);
      dkRetrieveOptions.linksOutbound(true);
      dkRetrieveOptions.baseAttributes(true);
      dkRetrieveOptions.childAttributes(true);
      dkRetrieveOptions.childListOneLevel(true);
      dkRetrieveOptions.linksTypeFilter("DKFolder");
      dkRetrieveOptions.basePropertyCheckedOutDetails(true);
      DKPidICM pid = (DKPidICM)(icmddo.getPidObject());

      // A PID carrying version "0" is changed to "1" and the latest-version option is switched on,
      // so the retrieval targets the newest version.
      if (pid.getVersionNumber().equals("0"))
      {
        pid.setVersionNumber("1");
        dkRetrieveOptions.functionVersionLatest(true);
      }

      icmddo.retrieve(dkRetrieveOptions.dkNVPair());
    }
    catch (Exception e)
    {
      Logger.logError(this, methodName, request, e);
    }

    return icmddo;
  }



  /**
   * Validate the servlet request before adding the teamspace.
   *
   * @param request the servlet request
   * @param response the servlet response
   * @return true if the servlet request was validated successfully
   */
  @Override
  protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
  {
    String methodName = "validateRequest";
    Logger.logEntry(this, methodName, request);

    try
    {
      // The encoding must be set before the first getParameter call, because the servlet container
      // ignores it once parameters have been read.
      request.setCharacterEncoding("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      Logger.logError(this, methodName, request, e);
    }

    com.ibm.ecm.mediator.BaseMediator baseMediator = getMediator(request);

    String serverName = request.getParameter("repositoryId");
    Logger.logDebug(this, methodName, request, "Request Parameter: wc_repositoryId = " + serverName);

    // A missing repositoryId, or one that is empty or only whitespace, is recorded as an error on
    // the mediator.
    if (serverName == null || serverName.trim().length() < 1)
    {
      baseMediator.addError("error.parm.null", "repositoryId");
      setRequestHasErrors(request, true);
    }

    Logger.logExit(this, methodName, request);

    // Returns false if any step has flagged errors on this request, not only the repositoryId
    // check above.
    return (!getRequestHasErrors(request));
  }



  /**
   * Create an instance of the mediator.
   *
   * @param request the servlet request
   * @return the mediator
   */
  @Override
  protected BaseMediator createMediator(HttpServletRequest request)
  {
    // executeAction casts the result of getMediator to TeamspaceListMediator, so that cast relies
    // on this method creating that type.
    TeamspaceListMediator teamspaceAddMediator = new TeamspaceListMediator(request, getResources(request),
                                                                           request.getLocale());
    // The mediator is stored under the "mediator" request attribute.
    request.setAttribute("mediator", teamspaceAddMediator);
    return teamspaceAddMediator;
  }



  /** 
   * {@inheritDoc}
   */
  @Override
  protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
  {
    // Only the repository id is logged, at info level; the response and param arguments are not
    // read.
    String serverName = request.getParameter("repositoryId");
    Logger.logInfo(this, methodName, request, "serverName = " + serverName);
  }
}
