/*
 * Handles a request to create a redaction policy in a P8 repository. It reads a name, a
 * description and two JSON arrays of ids, one of reason ids and one of role ids, from the request
 * parameters. It keeps only the known redaction reasons whose id was requested, and resolves each
 * role id through a P8SecurityService. It then builds a RedactionPolicy and hands it to
 * P8RedactionPolicyService. The created policy or an error goes onto the
 * RedactionPolicyListMediator made by createMediator, which is written out as JSON at the end.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.RedactionPolicyListMediator;
import com.ibm.ecm.redaction.P8RedactionPolicyService;
import com.ibm.ecm.redaction.RedactionPolicy;
import com.ibm.ecm.redaction.RedactionReason;
import com.ibm.ecm.redaction.util.RedactionReasonUtil;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8AddRedactionPolicyAction extends P8BaseAction implements Constants {

	private static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM " +
		"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
		"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
		"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
		"US Government Users Restricted Rights Use, duplication or disclosure " +
		"restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Constructor.
	 */
	public P8AddRedactionPolicyAction() {
		super();
	}
	
	/**
	 * Action method.
	 * @param request Object inherited from P8BaseAction.
	 * @param response Object inherited from P8BaseAction.
	 */
	public void executeAction (HttpServletRequest request, HttpServletResponse response)
    throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		String serverName = request.getParameter("repositoryId");
		String policyName = request.getParameter("name");
		String description = request.getParameter("description");
		String reasonsS = request.getParameter("reasons");
		// Both arrays are parsed before the try block, so a parse failure here propagates out of
		// executeAction instead of becoming a mediator error.
		JSONArray reasonsJSON = JSONArray.parse(reasonsS);
		
		String rolesS = request.getParameter("roles");
		JSONArray rolesJSON = JSONArray.parse(rolesS);
		
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		Logger.logDebug(this, methodName, request, "policyName = " + policyName);
		Logger.logDebug(this, methodName, request, "description = " + description);
		
		P8Connection connection = getConnection(request);	
		Connection ceConnection = connection.getCEConnection();
		// The cast relies on createMediator in this class producing a RedactionPolicyListMediator.
		RedactionPolicyListMediator policyListMediator = 
			(RedactionPolicyListMediator) getMediator(request);
		
		try {
			
			// With a null Content Engine connection nothing is created and no message is added,
			// but the JSON response is still written below.
			if (ceConnection != null) {
				
				ObjectStore objectStore = connection.getObjectStore();
				
				P8SecurityService securityService = new P8SecurityService(request, 
						ceConnection, objectStore, P8SecurityService.POLICY_CLASS_TYPE);
				
				P8RedactionPolicyService policyService = new P8RedactionPolicyService(connection, request);
				
				//Find Redaction Reasons from Params
				HashMap<String,String> reasonIdMap = new HashMap<String,String>();
				// The map serves as a set of requested ids, so a duplicate id in the JSON
				// collapses to one entry.
				for (int i=0; i < reasonsJSON.size(); i++){
					String reasonId = (String) reasonsJSON.get(i);
					reasonIdMap.put(reasonId, reasonId);
				}
				ArrayList<RedactionReason> redactionReasons = new ArrayList<RedactionReason>();
				List<RedactionReason> allRedactionReasons = RedactionReasonUtil.retrieveRedactionReasons(request);
			
				// Filtering the full reason list drops any requested id that matches no known
				// reason, and keeps the order of retrieveRedactionReasons rather than the request
				// order; for example, a request of ["b","a","x"] against known reasons a, b, c
				// yields [a, b].
				for(RedactionReason reason : allRedactionReasons){
					if(reasonIdMap.containsKey(reason.getId())){ 
						redactionReasons.add(reason);
					}
				}
				
				//Find Redaction Roles from Params
				List<Role> redactionRoles = new ArrayList<Role>();
				for (int j=0; j < rolesJSON.size(); j++){
					String roleId = (String) rolesJSON.get(j);
					// A role that cannot be retrieved is logged and skipped, so one bad id does
					// not abort the policy; the policy is created with whatever roles resolved,
					// possibly none.
					try{
						Role role = securityService.retrieveRole(roleId, false);
						redactionRoles.add(role);	
					}catch(Exception ex){
						Logger.logDebug(this, methodName, request, "Role not found, not added to policy: "+roleId);
					}
				}
				
				// The id is passed as an empty string; only the name, description, reasons and
				// roles come from the request.
				RedactionPolicy policy = new RedactionPolicy("", policyName, description, redactionReasons, redactionRoles);

				//Create the RedactionPolicy
				policyService.createRedactionPolicyObj(policy, null, null);
				// The mediator returns only the newly built policy, as a one-element list.
				policyListMediator.setPolicies(Arrays.asList(policy));
			    
				Logger.logDebug(this, methodName, request, "Policy was added");
				policyListMediator.addMessage("policy.add.successful");
			}
		}
		catch (Throwable e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			policyListMediator.addError("error.exception.general", e.getMessage());
		}
		// Runs after the try block, so the mediator's result, message or error is written on every
		// path that reaches this point.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
	
	protected boolean validateRequest(
			HttpServletRequest request,
			HttpServletResponse response)
	{
		// Accepts every request; the parameters are only read and parsed inside executeAction.
		return true;
	}
    

	/**
	 * Creates and returns mediator associated with this action.
	 * @param request HttpServletRequest.
	 * @return mediator object.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		RedactionPolicyListMediator policyListMediator = 
			new RedactionPolicyListMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", policyListMediator);
		return policyListMediator;
	}
	
	/**
	 * Logs relevant information.
	 * @param request Object inherited from P8BaseAction
     * @param response Object from P8BaseAction.
	 * @param param Object from P8BaseAction.
	 * @param methodName Method name to use in the log message.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, 
		Object param, String methodName)
	{
		// Only the repository id is logged; response and param are not used.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " +
			serverName);
	}
}
