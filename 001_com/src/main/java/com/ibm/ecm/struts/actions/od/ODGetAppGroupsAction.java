package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODGetAppGroupsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODGetAppGroupsAction extends ODBaseAction {
    private static final String COPYRIGHT = 
        "Licensed Materials - Property of IBM IBM DB2 Content Manager "
        + "OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM "
        + "DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program "
        + "number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5"
        + " (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  "
        + "All Rights Reserved. US Government Users Restricted Rights Use, "
        + "duplication or disclosure restricted by GSA "
        + "ADP Schedule Contract with IBM Corporation";
    

    /**
     * This method obtains application groups and application names for a given folder and checks
     * if the user has permissions to load the applications under a given application group.
     * The application groups and application names are for the user to add entries
     * on the basis of Application Groups and Applications.
     * 
     * @param request -
     *            HTTP Request object
     * @param response -
     *            HTTP Response object
     */

    public void executeAction(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        
       
        String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        String serverName = null;
        String folderName = null;
        
        boolean hasPermission = false;
        
        // The encoding must be set before the first getParameter call, because it has no effect
        // once parameters have been read. Only a missing encoding is replaced, so a charset the
        // client declared is kept.
        if (request.getCharacterEncoding() == null)
            request.setCharacterEncoding("UTF-8");
        
        // initialize the resource bundle
        getResources(request);

        ODServer server = getConnection(request);
        
        // Create a new Object
        Object synchObject;
        // Locking on the server serializes every request that shares this connection. The fresh
        // object is used only when there is no connection, and in that case the locked block below
        // is never reached.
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
        String[] appGroups = null; // Application Groups
        Object[] appNameForGrp = null; // Applications

        HashMap<String, ArrayList<String>> appNameList = null; // list to append application
                                    // groups and
                                    // applications
        ArrayList<String> appGroupsList = null; // list to append application
                                    // groups

        // get the ondemand server name from request
        serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);
        
        // get the folder name from the request
        folderName = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "Request Parameter: folderName = " + folderName);
        
        // get the app groups mediator from the request
        ODGetAppGroupsMediator appGroupsMediator = (ODGetAppGroupsMediator)getMediator(request);
            
       
        // A null repositoryId skips all work and writes a response with no lists and no error.
        // validateRequest already rejects a null or blank repositoryId.
        if (serverName != null)
        {
            // check if an od server connection has been established
            if ( server == null )
            {
                // With no connection, only the error is reported and both lists stay unset.
                appGroupsMediator.addError("error.server.notfound", serverName);
                
            } else if (Util.isVersionOrLater(getODWEKVersion(), "9.5.0.4",".") ) {
                // access to the server is synchronized
                synchronized (synchObject)
                {
                    
                    // open the folder
                    folder = openFolder(request, server, folderName);
                    Logger.logDebug(this, methodName, request, "Finished invoking Open Folder");
                    try {
                    
                    // get application group names from the folder
                    appGroups = folder.getApplGroupNames();

                    // create new list objects
                    appNameList = new HashMap<String, ArrayList<String>>();
                    // Both collections are created per request. An empty group array leaves them
                    // empty, but they are still set on the mediator.
                    appGroupsList = new ArrayList<String>();

                    // use for loop to create a list of
                    // application groups and application
                    // names
                    for (int i = 0; i < appGroups.length; i++)
                    {
                        // check whether the user may load into this application group
                        hasPermission = server.hasPermToLoad(folderName, appGroups[i]);
                        // Groups without load permission are left out of both the list and the
                        // map.
                        if (hasPermission)
                        {
                            // Append application groups to a list
                            appGroupsList.add(appGroups[i]);

                            // get applications for an application group
                            appNameForGrp = folder.getApplNames(appGroups[i]);
                            // If a group name repeats in the folder, its applications are appended
                            // to one shared list instead of replacing it.
                            if (!appNameList.containsKey(appGroups[i]))
                            {
                                appNameList.put(appGroups[i], new ArrayList<String>());
                            }
                            // appNameForGrp is declared Object[], so each element is cast to
                            // String. A non-String element would throw ClassCastException.
                            for (int j = 0; j < appNameForGrp.length; j++)
                            {
                                // append the mapping application group
                                // and
                                // application names
                                appNameList.get(appGroups[i]).add((String)appNameForGrp[j]);
                            }
                        }
                    } // End of the for Loop

                    // The list keeps the folder order of the allowed groups. The HashMap is keyed
                    // by group name and keeps no order.
                    appGroupsMediator.setAppGroups(appGroupsList);
                    appGroupsMediator.setAppList(appNameList);
                    } finally {
                        // close the folder
                        if (folder != null)
                            folder.close();
                    }
                    
                }
            }
        }
        
        // send the response to the browser
        writeJSONMediator(request, response);
        
        Logger.logExit(this, methodName, request);
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        
        String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);
        
        BaseMediator baseMediator = getMediator(request);
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + serverName);
        
        // repositoryId must be non-blank. template_name is checked only for null, so an empty
        // folder name passes.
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
            
        // Every check runs before this return, so all missing parameters are reported, not just
        // the first one.
        return !getRequestHasErrors(request);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        ODGetAppGroupsMediator getAppGroupsMediator = new ODGetAppGroupsMediator(request, getResources(request), request.getLocale());
        // The mediator is also stored as the request attribute "mediator".
        request.setAttribute("mediator", getAppGroupsMediator);
        return getAppGroupsMediator;
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
            String methodName)
    {
        // Only repositoryId is logged for first-failure data capture.
        String repositoryId = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
        
    }
}
