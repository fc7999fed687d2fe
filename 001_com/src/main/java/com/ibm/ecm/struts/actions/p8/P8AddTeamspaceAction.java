/*
 * Creates or edits a team space or team space template in a P8 object store, or imports templates
 * from an uploaded file. executeAction reads request parameters and a JSON payload. For each
 * payload entry it turns the roles and members into Role objects and two access control lists,
 * then passes them to P8TeamspaceService to create or edit. Results and errors go onto the
 * TeamspaceListMediator that createMediator builds and stores on the request. That mediator is
 * then written back as JSON. validateRequest only checks that repositoryId is present.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Connection;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.TeamspaceListMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.User;
import com.ibm.ecm.security.p8.P8AccessControlListData;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.teamspace.BaseTeamspaceService;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.TeamspaceException;
import com.ibm.ecm.teamspace.TeamspaceUtil;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action adds or edits a team space or team space template in the object store. 
 */
public class P8AddTeamspaceAction extends P8BaseAction
{
	// MIME type
	public static final String HTML_CONTENT_TYPE = "text/html";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.p8.P8BaseAction#executeAction(javax.servlet
	 * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get server name
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = "
				+ serverName);
		// teamspaceType later picks the repository class: "ClbTeamspace" only when it equals
		// "instance", otherwise the template class. It also decides whether the usage counter runs
		// and whether a created object is fetched again.
		String teamspaceType = request.getParameter("workspaceType");
		Logger.logDebug(this, methodName, request, "teamspaceType = "
				+ teamspaceType);
		
		//action import or add
		String action = request.getParameter("action");
		Logger.logDebug(this, methodName, request, "action = "
				+ action);
		
		// if i'm importing a teamspace, set the teamspace type to template
		if(action != null && action.equalsIgnoreCase("import"))
			teamspaceType = "template";
		
		String parentFolderName = request.getParameter("parentFolderName");
		Logger.logDebug(this, methodName, request, "parentFolderName = "
				+ parentFolderName);

		// -- Usage Monitoring --
		// create the monitoring counter
		MonitoringCounter counter = null;
		// Create the counter only for add teamspace (instance actions)
		if (teamspaceType.equalsIgnoreCase("instance"))
		{
			// The counter exists only for instance requests. It is stopped only after the mediator
			// has been written, so the measured span covers the whole request, error handling
			// included.
			counter = new PchUserMonitoringCounter(serverName,
					PCHCounters.ADD_TEAMSPACE);
			counter.start();
		}
		// -- End Usage Monitoring --

		// get the mediator
		TeamspaceListMediator mediator = (TeamspaceListMediator) getMediator(request);

		// get the user connection. This connection is used to make all calls to
		// the repository.
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();

		// importTeamspace controls where the JSON comes from, forces the state of every entry, and
		// decides whether a success message is added at the end. retrieveFullTeamspaceObject is
		// set only when an instance is created.
		boolean importTeamspace = false;
		boolean retrieveFullTeamspaceObject = false;
		// i is declared outside the loop so that afterwards it holds how many payload entries were
		// processed, which the import success message reports. For example, an upload of three
		// templates that all succeed gives i = 3 and templatesSize = 3.
		int i = 0;
		int templatesSize = 0;
		Teamspace teamspace = null;
		String json = null;
		P8TeamspaceService teamspaceService = null;
		
		// gather logging information
		Logger.LoggingContext loggingCtx = Logger.getLoggingContext(request);

		try
		{
			// determine if we should respond by html instead of json
			String responseAsHTML = request.getParameter("responseAsHtml");
			// Any value other than a case-insensitive "true" leaves the mediator's default
			// response format.
			if (responseAsHTML != null
					&& responseAsHTML.equalsIgnoreCase("true"))
				mediator.setResponseAsHtml(true);

			// get the teamspace ID
			String teamspaceId = request.getParameter("workspaceId");
			Logger.logDebug(this, methodName, request, "teamspaceId = "
					+ teamspaceId);

			// get info on whether to update an existing teamspace
			String modifyWorkspace = request.getParameter("modifyWorkspace");
			Logger.logDebug(this, methodName, request, "modifyWorkspace = "
					+ modifyWorkspace);

			// Defaulting to "false" lets the equalsIgnoreCase calls in the edit branch run without
			// a null check.
			String modifyRoles = request.getParameter("modifyRoles");
			if (modifyRoles == null)
				modifyRoles = "false";

			String modifyUsers = request.getParameter("modifyUsers");
			if (modifyUsers == null)
				modifyUsers = "false";

			Logger.logDebug(this, methodName, request, "modifyRoles = "
					+ modifyRoles);
			Logger.logDebug(this, methodName, request, "modifyUsers = "
					+ modifyUsers);

			// importing json file creates the request in a different way, so we
			// need to know about this
			// action=import
			if (action != null && action.equalsIgnoreCase("import"))
			{
				// this is the check for an import
				importTeamspace = true;
				// Only import requests change the content type, and only for user agents
				// containing "MSIE".
				String userAgent = request.getHeader("user-agent");
				// IE clients get the response as HTML
				if(userAgent != null && userAgent.indexOf("MSIE")>-1)
					response.setContentType(HTML_CONTENT_TYPE);
			}

			// get the object store
			ObjectStore objectStore = connection.getObjectStore();

			// get the JSON either from the request directly, or from the upload
			// wizard
			if (!importTeamspace)
			{
				// A normal add or edit sends the JSON in the request itself, while an import reads
				// it from the uploaded form file.
				json = readJSON(request);
			}
			else
			{
				json = TeamspaceUtil.getTeamspaceImportJson(getActionForm(),
						request, getFormFile(getActionForm()),
						"p8");
			}

			// at this point we should have the JSON, so we need to parse it
			Logger.logDebug(this, methodName, request, "json: " + json);

			JSONObject jsonVal = null;
			
			// get json array (will handle json if only one in array)
			JSONArray payloads = TeamspaceUtil.getJsonArray(request, json,
					importTeamspace);
			// templatesSize is the total count reported in the import success message.
			templatesSize = payloads.size();

			// Each entry is processed on its own, but teamspace and teamspaceService are
			// overwritten on every pass. As a result, only the last entry's object reaches the
			// mediator.
			for (; i < payloads.size(); i++)
			{
				jsonVal = (JSONObject) payloads.get(i);

				// ----Teamspace properties----//
				String state = (String) jsonVal.get("state");
				Logger.logDebug(this, methodName, request, "teamspaceState = "
						+ state);

				// Imports always use the VALIDATE state. Otherwise an empty state becomes
				// "published", and a missing state stays null.
				if (importTeamspace)
					state = BaseTeamspaceService.State.VALIDATE
							.getStringValue();
				else if (state != null && state.length() == 0)
					state = "published";

				String templateId = (String) jsonVal.get("id");
				Logger.logDebug(this, methodName, request, "templateId = "
						+ templateId);

				String name = (String) jsonVal.get("name");
				Logger.logDebug(this, methodName, request, "name= " + name);

				String description = (String) jsonVal.get("desc");
				Logger.logDebug(this, methodName, request,
						"description= " + description);

				String templateName = (String) jsonVal.get("templateName");
				Logger.logDebug(this, methodName, request, "templateName= "
						+ templateName);

				// ---- Roles ----//

				JSONArray rolesJSON = (JSONArray) jsonVal.get("roles");

				// Roles are keyed by their JSON id so member entries can refer to them. A later
				// role with the same id replaces the earlier one.
				HashMap<String, Role> roleMap = new HashMap<String, Role>();

				for (int j = 0; j < rolesJSON.size(); j++)
				{
					JSONObject roleInfo = (JSONObject) rolesJSON.get(j);
					String id = (String) roleInfo.get("id");
					String mesgId = (String) roleInfo.get("messageId");
					String roleName = (String) roleInfo.get("name");
					String roleDesc = (String) roleInfo.get("description");
					// Each role entry must carry a boolean "owner", because the cast unboxes it
					// directly.
					boolean owner = (Boolean) roleInfo.get("owner");

					JSONArray privsJSON = (JSONArray) roleInfo
							.get("privileges");
					List<String> privs = new ArrayList<String>();
					// A role without a "privileges" array gets an empty privilege list.
					for (int k = 0; (privsJSON != null) && (k < privsJSON.size()); k++)
					{
						String priv = (String) privsJSON.get(k);
						privs.add(priv);
					}

					Role role = new Role(id, roleName, roleDesc, privs);
					role.setOwner(owner);
					role.setRoleType(SecurityConstants.RoleType.TEAMSPACE);
					role.setMessageId(mesgId);

					Logger
							.logDebug(this, methodName, request,
									"add role to roleMap: " + role.toJSON());
					roleMap.put(id, role);
				}

				// ----Security----//

				// Teamspace creation ACL list
				List<AccessControlListData> securityACLData = new ArrayList<AccessControlListData>();
				// get the associated user permission
				securityACLData.add(new P8AccessControlListData(loggingCtx,
						connection.getUserId(), null, SecurityConstants.PrincipalType.USER,
						Integer.valueOf(Integer.parseInt("998903")),
						P8AccessControlListData.InheritableDepth.NONE, null,
						AccessType.ALLOW));
				AccessControlList securityObjectACL = new AccessControlList("",
						securityACLData);

				// separate permission list for the teamspace object itself
				List<AccessControlListData> teamspaceACLData = new ArrayList<AccessControlListData>();
				teamspaceACLData
						.add(new P8AccessControlListData(loggingCtx, connection
								.getUserId(), null, SecurityConstants.PrincipalType.USER, Integer
								.valueOf(Integer.parseInt("998903")),
								P8AccessControlListData.InheritableDepth.NONE,
								null, AccessType.ALLOW));

				AccessControlList teamspaceObjectACL = new AccessControlList(
						"", teamspaceACLData);

				// "members" is optional; when it is absent, both ACLs keep only the connected
				// user's entry.
				JSONArray members = (JSONArray) jsonVal.get("members");

				for (int j = 0; (members != null) && (j < members.size()); j++)
				{
					JSONObject member = (JSONObject) members.get(j);
					String userId = (String) member.get("id");
					String name1 = (String) member.get("name");
					// The member's "type" string is upper-cased and matched to an enum constant,
					// so "group" becomes GROUP. A value with no matching constant makes valueOf
					// throw.
					SecurityConstants.PrincipalType type = SecurityConstants.PrincipalType.valueOf(((String) member
							.get("type")).toUpperCase());

					boolean ownerUser = false;

					ArrayList<Role> userRoles = new ArrayList<Role>();
					User user = new User(userId, name1, "", "", "",
							userRoles);

					JSONArray userRolesJSON = (JSONArray) member.get("roles");
					// Every role id listed on a member must be defined in the entry's "roles"
					// array, because the looked-up Role is used without a null check.
					for (int k = 0; k < userRolesJSON.size(); k++)
					{
						String roleId = (String) userRolesJSON.get(k);
						Role role = roleMap.get(roleId);

						if (ownerUser != true && role.isOwner())
							ownerUser = role.isOwner();

						userRoles.add(role);

						HashMap<String, SecurityConstants.PrincipalType> assignees = role
								.getAssignees();
						// The assignee map is created on first use and attached to the role, so
						// later members of the same role add to the same map.
						if (assignees == null)
						{
							assignees = new HashMap<String, SecurityConstants.PrincipalType>();
							role.setAssigness(assignees);
						}
						// A member already recorded under either its id or its name is not added
						// twice to the same role.
						if (!assignees.containsKey(userId)
								&& !assignees.containsKey(name1))
						{

							// groups and the current user are assigned by name
							if (userId.equals("CURRENT_USER")
									|| (type == SecurityConstants.PrincipalType.GROUP))
								assignees.put(name1, type);
							else
								assignees.put(userId, type);
						}
					}

					// add the rest of the permissions only if not
					// the current user
					if (!userId.equals("CURRENT_USER"))
					{

						// ACL entries name groups by display name and users by id, matching the
						// key rule used for assignees above.
						String userName = userId;
						if (type == SecurityConstants.PrincipalType.GROUP)
						{
							userName = name1;
						}

						// only add if has associated permissions
						List<String> privs = user.getMaxPrivileges();
						// Only members holding addRemoveRoleParticipants or modifyRoles get an
						// entry on the security object ACL, with the same fixed mask as the
						// connected user.
						if (privs.contains("addRemoveRoleParticipants")
								|| privs.contains("modifyRoles"))
							securityACLData
									.add(new P8AccessControlListData(loggingCtx,
											userName, null, type, Integer
													.valueOf(Integer
															.parseInt("998903")),	// all
																				// permission
																				// summed
																				// up
											P8AccessControlListData.InheritableDepth.NONE,
											null, AccessType.ALLOW));

						Integer mask;
						boolean addRemovePriv = false;
						boolean modifyPermPriv = false;
						
						Integer deleteMask = SecurityConstants.p8PrivilegeMap
								.get("deleteFolders");

						// Every member other than CURRENT_USER is denied deleteFolders on the
						// teamspace object, whatever privileges they hold.
						teamspaceACLData
								.add(new P8AccessControlListData(loggingCtx,
										userName, null, type, deleteMask,
										P8AccessControlListData.InheritableDepth.NONE,
										null, AccessType.DENY));

						// The loop only sets flags. addRemoveRoleParticipants sets both flags and
						// ends the loop, since nothing after it could change the result. For
						// example, privileges [addNewSearches] set only addRemovePriv, while
						// [modifyRoles] sets both.
						for (String priv : privs)
						{
							if (priv.equals("addRemoveClassesOrEntryTemplates"))
							{
								addRemovePriv = true;
								continue;
							}
							if (priv.equals("addNewSearches"))
							{
								addRemovePriv = true;
								continue;
							}
							if (priv.equals("modifyRoles"))
							{
								addRemovePriv = true;
								modifyPermPriv = true;
								continue;
							}
							if (priv.equals("addRemoveRoleParticipants"))
							{
								addRemovePriv = true;
								modifyPermPriv = true;
								break;
							}
						}

						if (modifyPermPriv)
						{
							// The mask is the bitwise OR of the two privilege values from
							// p8PrivilegeMap, so a single allow entry grants both.
							mask = SecurityConstants.p8PrivilegeMap
									.get("modifyFolderProperties")
									| SecurityConstants.p8PrivilegeMap
											.get("modifyFolderPermissions");
							teamspaceACLData
									.add(new P8AccessControlListData(
											loggingCtx,
											userName,
											null,
											type,
											mask,
											P8AccessControlListData.InheritableDepth.NONE,
											null, AccessType.ALLOW));
						}
						else if (addRemovePriv)
						{
							// Members with only add or remove privileges may change folder
							// properties but not permissions.
							mask = SecurityConstants.p8PrivilegeMap
									.get("modifyFolderProperties");
							teamspaceACLData
									.add(new P8AccessControlListData(
											loggingCtx,
											userName,
											null,
											type,
											mask,
											P8AccessControlListData.InheritableDepth.NONE,
											null, AccessType.ALLOW));
						}
					}
					else
					{
						// current user entry, which could be a group
						securityACLData.add(new P8AccessControlListData(
								loggingCtx, name1, null, type, Integer
										.valueOf(Integer.parseInt("998903")), // all
																			// permission
																			// summed
																			// up
								P8AccessControlListData.InheritableDepth.NONE,
								null, AccessType.ALLOW));

						teamspaceACLData
								.add(new P8AccessControlListData(loggingCtx,
										name1, null, type, Integer
												.valueOf(Integer
														.parseInt("998903")), // all
																			// permission
																			// summed
																			// up
										P8AccessControlListData.InheritableDepth.NONE,
										null, AccessType.ALLOW));
					}
				}
				
				// Roles are passed as the map's values, so their order follows HashMap iteration
				// rather than the JSON order.
				List<Role> roles = new ArrayList<Role>();
				roles.addAll(roleMap.values());

				String teamspaceTemplateId = templateId;

				teamspaceService = new P8TeamspaceService(ceConnection,
						connection.getDomain(), objectStore, connection,
						request);
				
				// choose the class for a template or a teamspace instance
				String className  = "ClbTeamspaceTemplate";
				if(teamspaceType.equals("instance"))						
					className  = "ClbTeamspace";
								
				// The Teamspace is first given the whole request JSON. Template creation below
				// replaces it with this entry's JSON without its permissions.
				teamspace = new Teamspace(request, name, description,
						teamspaceType, className, json, null);
				
								
				teamspace.setId(teamspaceId);
				teamspace.setState(state);
				teamspace.setTemplateId(teamspaceTemplateId);
				

				// Editing requires modifyWorkspace to be "true". The edited object is then read
				// back in full so the response holds the stored state.
				if (modifyWorkspace != null
						&& modifyWorkspace.equalsIgnoreCase("true"))
				{
					Logger.logDebug(this, methodName, request,
							"editing teamspace template");
					// edit teamspace
					teamspaceService.editTeamspace(teamspace, roles,
							securityObjectACL, modifyUsers
									.equalsIgnoreCase("true"), modifyRoles
									.equalsIgnoreCase("true"),
							teamspaceObjectACL);
					teamspace = teamspaceService.retrieveTeamspace(
							teamspaceId, "allData", teamspaceType, false);
				}
				else
				{
					Logger.logDebug(this, methodName, request,
							"creating teamspace template");

					AccessPermissionList permissions = null;
					// The template's "permissions" array is turned into an AccessPermissionList
					// and removed from jsonVal, so the JSON saved on the template no longer
					// contains it.
					if (teamspaceType.equals("template"))
					{
						// create template - need to parse permission json, pull
						// it out of json and try to save it
						JSONArray permissionsJSON = (JSONArray) jsonVal
								.get("permissions");
						permissions = getPermissionsFromJSON(permissionsJSON,
								ceConnection, request, false);
						jsonVal.remove("permissions");
						// update json on teamspace without the permission list
						json = jsonVal.toString();
						teamspace.setJson(json);

					}
					else
						retrieveFullTeamspaceObject = true;
					
					// createTeamspace returns the new id, which the retrieval after the loop uses
					// in place of the request's workspaceId.
					teamspaceId = teamspaceService.createTeamspace(teamspace,
							roles, securityObjectACL, permissions,
							teamspaceObjectACL, parentFolderName);
				}
			}
			// retrieve the full team space after creating an instance
			if (retrieveFullTeamspaceObject && !importTeamspace)
				teamspace = teamspaceService.retrieveTeamspace(teamspaceId, "allData", teamspaceType, false);

			Logger.logDebug(this, methodName, request,
					"Set teamspace");
			// If the payload array is empty, the loop never runs, teamspace stays null, and the
			// list holds a single null.
			List<Teamspace> teamspaces = new ArrayList<Teamspace>();
			teamspaces.add(teamspace);
			mediator.setTeamspaces(teamspaces);
			
			// The success message is added only when the whole loop finished, because an exception
			// skips this line.
			if(importTeamspace)
				mediator.addMessage("teamspace.template.import.success", i, templatesSize);
		}
		catch (TeamspaceException e)
		{
			// Known TeamspaceException ids map to specific message keys, and any other id falls
			// back to the general message with the exception text. In both catch blocks the error
			// is recorded on the mediator, which is still written to the client afterwards.
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			
			if(e.getErrorID() == TeamspaceException.TEAMSPACE_CREATE_FAILURE)
				mediator.addError("addWorkspace.error.failed");
			else if(e.getErrorID() == TeamspaceException.TEAMSPACE_ADD_SEARCH_FAILURE)			
				mediator.addError("addSearchToWorkspace.error.failed");
			else if(e.getErrorID() == TeamspaceException.TEAMSPACE_IMPORT_REPO_TYPE_ERROR)
				mediator.addError("importTeamspaceRepo.error.failed");
			else if(e.getErrorID() == TeamspaceException.TEAMSPACE_IMPORT_NOTEMPLATES_FOUND_ERROR)
				mediator.addError("importTeamspaceNoTemplates.error.failed");
			else if(e.getErrorID() == TeamspaceException.TEAMSPACE_IMPORT_INVALID_FILE_ERROR)
				mediator.addError("importBadFile.error.failed");
			else
				mediator.addError("error.exception.general", e.getMessage());
		}
		catch (Exception e)
		{
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
		}

		// write the mediator as JSON to the client
		writeJSONMediator(request, response);

		// The counter is null for everything except instance requests.
		if (counter != null)
			counter.stop();
		Logger.logExit(this, methodName, request);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.p8.P8BaseAction#validateRequest(javax.servlet
	 * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator mediator = getMediator(request);

		// get server name
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: "
				+ "repositoryId = " + serverName);
		// A blank or whitespace-only repositoryId counts as missing.
		if (serverName == null || serverName.trim().length() < 1)
		{
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		// The result reads the request's error flag, so errors recorded earlier on the same
		// request also make validation fail.
		return !getRequestHasErrors(request);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.p8.P8BaseAction#createMediator(javax.servlet
	 * .http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		// create new team space mediator
		TeamspaceListMediator mediator = new TeamspaceListMediator(request,
				getResources(request), request.getLocale());
		// The mediator is also stored under the request attribute "mediator", where getMediator
		// and the response writer can find it.
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ecm.struts.actions.p8.P8BaseAction#logFDC(javax.servlet.http
	 * .HttpServletRequest, javax.servlet.http.HttpServletResponse,
	 * java.lang.Object, java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object object, String methodName)
	{
		// get server name
		String serverName = request.getParameter("repositoryId");
		// Only the repository id is logged, at info level; the object argument is not used.
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	}
}
