/*
 * Returns a fixed set of profile capability flags as JSON. createMediator stores a ProfileMediator
 * under the request's "mediator" attribute, and validateRequest accepts every request.
 * executeAction sets each flag in the mediator's properties and writes the mediator to the
 * response. The flags do not depend on the user, the server or any request parameter.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ProfileMediator;
import com.ibm.ecm.serviceability.Logger;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODGetProfileAction extends ODBaseAction {

    private static final String COPYRIGHT = "Licensed Materials - Property of IBM"
            + " "
            + "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

    public void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String methodName = "executeAction";
        
        Logger.logEntry(this, methodName, request);
        
        // get the mediator used in the view to interact with this action
        ProfileMediator profileMediator = (ProfileMediator) getMediator(request);

        // The properties come from the mediator and are overwritten key by key, so any other keys
        // already present are kept.
        Properties profileProperties = profileMediator.getProfileActions();
        
        // initialize the actions and the booleans
        profileProperties.setProperty("canChangePassword", "true");
        profileProperties.setProperty("canListTemplates", "true");
        profileProperties.setProperty("canSearchForTemplates", "true");
        // Folder browsing and content editing are reported as unavailable, and every other listed
        // capability is enabled. The values are the strings "true" and "false", not booleans.
        profileProperties.setProperty("canBrowseFolders", "false");
        profileProperties.setProperty("canSearch", "true");
        profileProperties.setProperty("canSaveSearch", "true");
        profileProperties.setProperty("canViewContent", "true");
        profileProperties.setProperty("canViewNotes", "true");
        profileProperties.setProperty("canPrintNotes", "true");
        profileProperties.setProperty("canEditProperties", "true");        
        profileProperties.setProperty("canEditContent", "false");
        profileProperties.setProperty("canServerPrint", "true");
        profileProperties.setProperty("canLocalPrint", "true");
        profileProperties.setProperty("canEmail", "true");
        profileProperties.setProperty("canDownloadproperties", "true");
        
        // Setting the properties back makes the mediator hold the updated flags whether or not
        // getProfileActions returned its own object.
        profileMediator.setProfileActions(profileProperties);

        writeJSONMediator(request, response);
        
        Logger.logExit(this, methodName, request);
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // There are no parameters to check, so validation always passes.
        return true;
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // The new mediator is also stored as the "mediator" request attribute before it is
        // returned.
        ProfileMediator profileMediator = new ProfileMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", profileMediator);
        return profileMediator;
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
            String methodName)
    {
        // no parameters to check
    }
}
