package com.ibm.ecm.datacap.web.repositoryType;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.repositoryType.model.DatacapAppConnection;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

	/**
	 *  This class defines the actions to be taken to retrieve the privileges available to the current user of the Datacap repository when performing a getPrivileges repository action. 
	 *  
	 *  The performAction method is implemented to:
	 *  - retrieve the DatacapAppConnection instance of a connected repository from the plugin callbacks
	 *  - write the privileges available to the connected repository current user from the DatacapAppConnection instance to the response
	 */


public class DatacapRepositoryGetPrivileges {

	/**
	 *  This method is used to perform the privileges retrieval actions.
	 *  @param callbacks Plugin service callbacks.
	 *  @param request HttpServletRequest containing the HTTP servlet request.
	 *  @param response HttpServletResponse containing the HTTP servlet response.
	 *  @param repositoryConfig Repository configuration.
	 */
	public void performAction(PluginServiceCallbacks callbacks, RepositoryConfig repositoryConfig, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// The repositoryId request parameter selects which connected repository's privileges are
		// returned.
		String repositoryId = request.getParameter("repositoryId");

		// The connection for this id must exist and must be a DatacapAppConnection. A missing one
		// fails on the first getter call below.
		DatacapAppConnection appConn = (DatacapAppConnection)callbacks.getPluginRepositoryConnection(repositoryId);

		// create a JSONObject instance and add the GET privileges properties
		JSONObject jsonPrivileges = new JSONObject();
		jsonPrivileges.put("jobMonitorView", 			 	appConn.getJobMonitorView());
		jsonPrivileges.put("jobMonitorMultiple", 			appConn.getJobMonitorMultiple());
		jsonPrivileges.put("jobMonitorDelete", 			 	appConn.getJobMonitorDelete());
		jsonPrivileges.put("jobMonitorStatusChange", 	 	appConn.getJobMonitorStatusChange());
		jsonPrivileges.put("jobMonitorPriorityOperatorChange", appConn.getJobMonitorPriorityOperatorChange());
		jsonPrivileges.put("jobMonitorBatchAttributeChange", appConn.getJobMonitorBatchAttributeChange());
		jsonPrivileges.put("jobMonitorJobAttributeChange",   appConn.getJobMonitorJobAttributeChange());
		jsonPrivileges.put("jobMonitorSaveLayoutSetFilter",  appConn.getJobMonitorSaveLayoutSetFilter());

		jsonPrivileges.put("adminWorkflow", 			 appConn.getAdminWorkflow());
		jsonPrivileges.put("adminGroups",  				 appConn.getAdminGroups());
		jsonPrivileges.put("adminUsers", 				 appConn.getAdminUsers());
		jsonPrivileges.put("adminStations", 			 appConn.getAdminStations());
		jsonPrivileges.put("adminShortcuts", 			 appConn.getAdminShortcuts());
		jsonPrivileges.put("adminChangePasswords", 		 appConn.getAdminChangePasswords());
		jsonPrivileges.put("adminQA", 			 		 appConn.getAdminQA());

		jsonPrivileges.put("clientsReports", 	 appConn.getJobMonitorView());
		jsonPrivileges.put("clientsWeb", 	 	 appConn.getJobMonitorView());
		jsonPrivileges.put("clientsStudio", 	 appConn.getJobMonitorView());

		JSONArray jsonArray = new JSONArray();
		// The response body holds only getPrivilegeJSON(), as a single-element array.
		jsonArray.add(appConn.getPrivilegeJSON());

		// wrap the servers JSON array into a servers JSON object
		JSONObject jsonObject = new JSONObject();
		// The resulting shape is {"servers":[<privilege JSON>]}.
		jsonObject.put("servers", jsonArray);

		response.getWriter().write(jsonObject.serialize());
	}
}
