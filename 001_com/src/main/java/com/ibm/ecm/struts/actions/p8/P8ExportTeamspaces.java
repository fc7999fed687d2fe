/*
 * Handles a request to export one or more teamspaces from a P8 repository as a file. executeAction
 * collects the workspaceId values and builds a P8TeamspaceService from the user's P8Connection. It
 * passes both to TeamspaceUtil.exportTeamspace. A returned JSON object is written to the response
 * through TeamspaceUtil.writeToFile, while a null result becomes a mediator error sent back as
 * JSON. validateRequest only checks that repositoryId is not blank, and createMediator also stores
 * its mediator in the "mediator" request attribute.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.TeamspaceUtil;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONObject;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Export teamspace as a file
 */
public class P8ExportTeamspaces extends P8BaseAction implements Constants {
	
	public P8ExportTeamspaces() {
		super();
	}

	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);		
			
		// Get server name from request
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);
		String configInfo = request.getParameter("service_CM_configInfo"); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "configURL = " + configInfo); //$NON-NLS-1$
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = " + desktopName); //$NON-NLS-1$		
		
		String teamspaceIds[] = request.getParameterValues("workspaceId");
		Logger.logDebug(this, methodName, request, "teamspaceIds = " + teamspaceIds);
		
		// Keeps the ids in request order. With no workspaceId parameter it stays empty and is
		// still passed to the export.
		Vector teamspaceIdsVector = new Vector();
		
		if (teamspaceIds != null) {
			for (int i = 0; i < teamspaceIds.length; i++) {
				Logger.logDebug(this, methodName, request, "teamspaceIds[i] = " + teamspaceIds[i]);
				teamspaceIdsVector.addElement(teamspaceIds[i]);
			}
		}
		
		// Get the P8Connection
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();
		// Fetched before the try so that the null-result branch can attach its error to the same
		// mediator that writeJSONMediator sends.
		BaseMediator teamspaceExportMediator = getMediator(request);
		
		try
		{
			// When the content engine connection is null, neither branch runs and this method
			// writes nothing to the response itself.
			if (ceConnection != null) {
				
				ObjectStore objectStore = connection.getObjectStore();
				P8TeamspaceService service = new P8TeamspaceService(ceConnection, 
						connection.getDomain(), objectStore, connection, request);
				
				// A null result is the only failure signal checked here; exceptions thrown by the
				// export go to the catch below instead.
				JSONObject jsonObject = TeamspaceUtil.exportTeamspace(request, response, service, teamspaceIdsVector);
				
				if (jsonObject == null) {
					
					teamspaceExportMediator.addError("exportTeamspace.error.failed");
					writeJSONMediator(request, response);
				} else {

					TeamspaceUtil.writeToFile(request, response, jsonObject, "p8");
				}
			}				
		}
		catch (Throwable e)
		{
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}

		Logger.logExit(this, methodName, request);
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		// Get server name from request
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "serverName = " + serverName);

		BaseMediator workspaceListMediator = getMediator(request);

		// Null, empty and whitespace-only values such as "  " all fail, because the trimmed length
		// is below 1.
		if ((serverName == null) || (serverName.trim().length() < 1))
		{
			workspaceListMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		// Returns false when the request's error flag is set, including a flag set before this
		// method ran.
		return !getRequestHasErrors(request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		BaseMediator workpaceListMediator = new BaseMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", workpaceListMediator);
		return workpaceListMediator;
	}
	

	/**
	 * Log ffdc exception information
	 * 
	 * @param request
	 * @param response
	 * @param p
	 * @param methodName
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object p, String methodName)
	{
		// Records only the repository id and the config parameter, at info level, so a failure can
		// be matched to its request.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
		String configInfo = request.getParameter("service_CM_configInfo"); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "configURL = " + configInfo); //$NON-NLS-1$
	}

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 " 
			+ "(program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand "
			+ "for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights "
			+ "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation"; //$NON-NLS-1$
}
