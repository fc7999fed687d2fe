package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODGetItemPermissionMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODGetItemPermissionAction extends ODBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager "
			+ "OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM "
			+ "DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program "
			+ "number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5"
			+ " (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  "
			+ "All Rights Reserved. US Government Users Restricted Rights Use, "
			+ "duplication or disclosure restricted by GSA "
			+ "ADP Schedule Contract with IBM Corporation";

	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get the mediator object
		ODGetItemPermissionMediator hasPermissionMediator = (ODGetItemPermissionMediator)getMediator(request);
        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);

        ODServer server = getConnection(request);

        // Create a new Object
        Object synchObject;
        // Without a connection a private object is locked instead, so the synchronized block needs
        // no null check, but it then serializes nothing across requests.
        if (server == null)
        {
            synchObject = new Object();
        }
        else
        {
            // Since a synchronized object is required, 
            // use the server object if it is not null
            synchObject = server;
        }
        
        ODFolder folder = null; // ODFolder folder object
        
        String folderName = null;
        String[] appGroups = null; // Application Groups
        
        boolean hasPermission = false;

        // Only a missing repositoryId reports an error at this level; the connection itself is not
        // checked for null before the folder is opened.
        if (repositoryId != null)
        {         

            if (Util.isVersionOrLater(getODWEKVersion(),
                    "9.5.0.4", ".")) {
                
				// access to the server is synchronized

                synchronized (synchObject)
                {
         
                    try
                    {
                        // get the folder name from the request
                        folderName = request.getParameter("template_name");
                        Logger.logDebug(this, methodName, request, "Request Parameter: folderName = " + folderName);
                        
                        // open the folder
                        folder = openFolder(request, server, folderName);
                        Logger.logDebug(this, methodName, request, "Finished invoking Open Folder");
                        
                        appGroups = folder.getApplGroupNames();
                        
                        // use for loop to check if permisson is granted for any of the application groups for the folder
                        for (int i = 0; i < appGroups.length; i++)
                        {
                            // check whether the user may load into this application group
                            hasPermission = server.hasPermToLoad(folderName, appGroups[i]);
                            // The scan stops at the first group that grants permission. With
                            // groups A, B and C where only B grants, C is never checked and the
                            // result is true. An empty group list, or no granting group, leaves
                            // the result false.
                            if(hasPermission){
                            	break;
                            }
                        } // End of the for Loop
                        hasPermissionMediator.setPermission(hasPermission);
                    }    
                    catch (Exception t)
                    {
                        // Any failure inside the block logs the request parameters and is reported
                        // as a general error whose text is the exception message. In that case the
                        // permission is left unset.
                        logFDC(request, response, null, methodName);
                        Logger.logError(this, methodName, request, t);
                        hasPermissionMediator.addError("error.exception.general", t.getMessage());
                    }
                    Logger.logExit(this, methodName, request);
                }
            }
            
        } else { // null server name passed in
        	// This branch is reached only when repositoryId is absent, so the server-not-found
        	// message is given a null name.
        	hasPermissionMediator.addError("error.server.notfound", repositoryId);
        }
       
        // send the response to the browser
        writeJSONMediator(request, response);
        
        Logger.logExit(this, methodName, request);
        
	}
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.od.ODBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
		BaseMediator baseMediator = getMediator(request);
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + serverName);
		
		// repositoryId must be non-blank, while template_name is only checked for null, so an
		// empty folder name passes validation.
		if (serverName == null || serverName.trim().length()==0)
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		String folderName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "Request Parameter: folderName = " + folderName);
		
		if (folderName == null)
		{
			baseMediator.addError("error.parm.null", "template_name");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
			
		// Both checks run before the result is returned, so a request missing both parameters
		// reports two errors.
		return !getRequestHasErrors(request);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.od.ODBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
	    ODGetItemPermissionMediator mediator = new ODGetItemPermissionMediator(request, getResources(request), request.getLocale());
        // Storing the mediator as the "mediator" attribute makes it reachable from the request by
        // that name, not only through the returned reference.
        request.setAttribute("mediator", mediator);
        return mediator;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.od.ODBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
			String methodName)
	{
		// This method is called from the error path of executeAction. The repository is logged at
		// info level and the folder name only at debug level.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + serverName);
		
		String folderName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "Request Parameter: folderName = " + folderName);
		
		
	}
	
}
