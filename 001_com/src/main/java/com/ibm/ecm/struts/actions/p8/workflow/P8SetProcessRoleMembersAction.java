/*
 * Applies member additions and removals to workflow process roles in an application space and
 * reports the outcome as JSON. readJSONRequest parses the posted body into a JSON array and stores
 * it in the request attribute "json_post", where executeAction reads it. Holding a lock on the
 * connection, executeAction looks up each named role and, if the role is found, sorts its members
 * into remove and add lists and saves both in one call. One success message is added when any role
 * was saved. Workflow exceptions become mediator errors, and the mediator is then written out.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8ProcessRolesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Workflow;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWException;
import filenet.vw.api.VWRole;
import filenet.vw.api.VWSession;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8SetProcessRoleMembersAction extends P8BaseAction
{
  /**
   * Executes the action.
   * 
   * Form properties expected:
   * <li>appspace_name
   * <li>json_post: JSON array of roles, each with a name and a list of
   * members to add or remove
   * 
   * @param request selected process, current user's context
   * 
   * @param response
   */
  @Override
  protected void executeAction(HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
	final String methodName = "executeAction";

	Logger.logEntry(this, methodName, request);
	String applicationSpaceName;	
	applicationSpaceName = request.getParameter("appspace_name");
	Logger.logDebug(this, methodName, request, "Application space name = " + applicationSpaceName);
	P8ProcessRolesMediator processRolesMediator;
	processRolesMediator = (P8ProcessRolesMediator)getMediator(request);	  	 
	
	try {
      P8Connection connection;
      connection = getConnection(request);
      // Holding the connection's monitor keeps other requests that synchronize on the same
      // connection object out while the session is obtained and the roles are saved.
      synchronized(connection) {
    	VWSession vwSession;
    	vwSession = P8Workflow.getVWSession(connection, request);

		// The name arrives URL-encoded; decoding as UTF-8 turns "My%20Space" or "My+Space" into
		// "My Space" before the role lookup.
		String decodedAppSpaceName = URLDecoder.decode(applicationSpaceName, "UTF-8");
		// Set by readJSONRequest, which sets nothing when the request has no JSON body.
		JSONArray rolesJsonArray = (JSONArray)request.getAttribute("json_post");
		Logger.logDebug(this, methodName, request, "criteriasJsonArray.length: " + rolesJsonArray.size()); 
    	int j;		
        boolean saved = false;
        for (j=0; j<rolesJsonArray.size(); j++) {
          JSONObject role = (JSONObject)rolesJsonArray.get(j);
          String roleName = role.get("name").toString();
          final int PROCESSROLE_TYPE_SYSROLE = 4;
          final int PROCESSROLE_ACCESS_READWRITE = 1;
          VWRole vwRole = P8Workflow.getProcessRole(request, vwSession, decodedAppSpaceName, roleName, PROCESSROLE_TYPE_SYSROLE, PROCESSROLE_ACCESS_READWRITE);
	      // A role that is not found is skipped without any log entry and does not set saved.
	      if (vwRole != null) { 
            JSONArray roleValues = (JSONArray)role.get("value");            		
      		Logger.logDebug(this, methodName, request, "Update role: name = " + roleName + " values = " + roleValues); 
            ArrayList<String> removeParticipantNames = new ArrayList<String>();
            ArrayList<String> addParticipantNames = new ArrayList<String>();
            int i;
            // Given
            // [{shortName:"a",mode:"add"},{shortName:"b",mode:"remove"},{shortName:"c",mode:"x"}],
            // this loop builds add ["a"] and remove ["b"], and "c" is only logged.
            for (i=0; i<roleValues.size(); i++) {
              Object objValue;
              objValue = roleValues.get(i);
              if (objValue instanceof JSONObject) {
            	JSONObject roleValue = (JSONObject)objValue;
  		      	String shortName = (String)roleValue.get("shortName");
  		      	String mode = (String)roleValue.get("mode");
                if (mode != null) {
	                if (mode.equals("add")) {
	                  addParticipantNames.add(shortName);
	                  Logger.logDebug(this, methodName, request, "Add member: shortName = " + shortName);
	                }
	                else if (mode.equals("remove")) {
	                  removeParticipantNames.add(shortName);
	                  Logger.logDebug(this, methodName, request, "Remove member: shortName = " + shortName);
	                }
	                else Logger.logDebug(this, methodName, request, "Unknown mode value: " + mode);
                }
                else Logger.logDebug(this, methodName, request, "No mode value has been set on the role member (add or remove).");
              }
              else if (roleValues.size() == 1) {
            	Logger.logDebug(this, methodName, request, "No members listed for this role."); 
              }
            }
            // The call is made even when both lists are empty, and the role then still counts as
            // saved.
            vwRole.saveParticipants(BaseUtil.toStringArray(removeParticipantNames), BaseUtil.toStringArray(addParticipantNames));
            saved = true;
	      }			  
        }
        // This is added once, when at least one role was found and saved.
        if (saved) {
          processRolesMediator.addMessage("process.roles.saved.successful");
        }
      }
	}
	catch (VWException vwexc) {
	  Logger.logError(this, methodName, request, vwexc);
	  processRolesMediator.addError("error.exception.general", vwexc.getMessage());
	}
    // Runs after success or a caught VWException, so the client receives the message or the error.
    writeJSONMediator(request, response);
    Logger.logExit(this, methodName, request);
  }

  @Override
  protected BaseMediator createMediator(HttpServletRequest request)
  {
    P8ProcessRolesMediator mediator = new P8ProcessRolesMediator(request,
        getResources(request), request.getLocale());
    // Stored under "mediator" so other code handling this request can find it by that name.
    request.setAttribute("mediator", mediator);

    return mediator;
  }

  @Override
  protected boolean validateRequest(HttpServletRequest request,
      HttpServletResponse response)
  {
    // Accepts every request, so no parameter is checked before executeAction runs.
    return true;
  }
 
  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.ecm.struts.actions.p8.P8BaseAction#logFDC(javax.servlet.http
   * .HttpServletRequest, javax.servlet.http.HttpServletResponse,
   * java.lang.Object, java.lang.String)
   */
  @Override
  protected void logFDC(HttpServletRequest request,
      HttpServletResponse response, Object params, String methodName)
  {
	String applicationSpaceName;	
	// Logs the application space name as received, before URL decoding.
	applicationSpaceName = request.getParameter("appspace_name");
    Logger.logInfo(this, methodName, request,
	         "applicationSpaceName = " + applicationSpaceName);
  }
  
  @Override
  public void readJSONRequest(HttpServletRequest request) throws IOException
  {
	// JSONArray.parse expects the body's top level to be an array. A null body leaves "json_post"
	// unset.
	String strJsonFormData = readJSON(request);
	if (strJsonFormData != null) {
	  JSONArray jsonArray = JSONArray.parse(strJsonFormData);
	  request.setAttribute("json_post", jsonArray);
	}
  }  
  
}
