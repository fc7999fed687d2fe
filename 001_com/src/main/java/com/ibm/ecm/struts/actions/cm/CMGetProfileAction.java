/*
 * Fills a profile mediator's set of action permissions with a fixed table of "true"/"false" flags
 * and returns that mediator to the client as JSON. createMediator builds the ProfileMediator and
 * stores it in the request under the "mediator" attribute, and executeAction later fetches it with
 * getMediator, edits its action properties and writes it out. validateRequest accepts every
 * request without checking parameters, so the same flag table is returned no matter what the
 * request contains. logFDC is empty, so this action records no extra diagnostic data.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ProfileMediator;
import com.ibm.ecm.serviceability.Logger;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An action class to get a profile for a datastore
 */
public class CMGetProfileAction extends CMBaseAction
{
    /** Copyright notice */
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
        + "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
        + "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
        + "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
        + "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
        + "US Government Users Restricted Rights "
        + "Use, duplication or disclosure restricted by GSA ADP Schedule "
        + "Contract with IBM Corporation";

    /*
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String methodName = "executeAction";
        Logger.logEntry( this, methodName, request );
        
        // get the mediator created when the request was validated
        ProfileMediator testMediator = (ProfileMediator)getMediator(request);
        
        // The properties are read, changed and then handed back with setProfileActions, so the
        // mediator holds the edited set whether or not this is the object it keeps.
        Properties profileActions = testMediator.getProfileActions();
        
        // Values are the strings "true" and "false", not booleans, and setProperty replaces any
        // value already stored under the same key, so these entries override defaults that the
        // mediator may already hold.
        profileActions.setProperty("canChangePassword", "true");
        profileActions.setProperty("canListTemplates", "true");
        profileActions.setProperty("canSearchForTemplates", "true");
        profileActions.setProperty("canBrowseFolders", "false");
        profileActions.setProperty("canSearch", "true");
        profileActions.setProperty("canSaveSearch", "false");
        profileActions.setProperty("canViewContent", "true");
        profileActions.setProperty("canViewNotes", "true");
        profileActions.setProperty("canPrintNotes", "true");
        profileActions.setProperty("canEditProperties", "true");
        profileActions.setProperty("canEditContent", "false");
        profileActions.setProperty("canServerPrint", "false");
        profileActions.setProperty("canLocalPrint", "false");
        profileActions.setProperty("canEmail", "true");
        profileActions.setProperty("canDownloadproperties", "false");
        profileActions.setProperty("canViewWorkflow", "true");
        profileActions.setProperty("canStartOnWorkflow", "true");
        profileActions.setProperty("canEditWorkflowProperties", "true");
        profileActions.setProperty("canEditWorkflowVariables", "true");
        profileActions.setProperty("canRemoveFromWorkflow", "true");
        profileActions.setProperty("canContinueWorkflow", "true");
        profileActions.setProperty("canResumeWorkflow", "true");
        profileActions.setProperty("canSuspendWorkflow", "true");
        profileActions.setProperty("canEditSuspension", "true");
        
        // Set back before writeJSONMediator so that the serialized response carries the flags
        // written above.
        testMediator.setProfileActions(profileActions);
        
        // return the JSON results to the client
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    /*
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // Always true, so executeAction runs for any request, even one with no parameters.
        return true;
    }

    /*
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        ProfileMediator mediator = new ProfileMediator(request, getResources(request),
            request.getLocale());
        // Stored under "mediator" so that getMediator in executeAction can find this same instance
        // later in the request.
        request.setAttribute("mediator", mediator);
        return mediator;
    }

    /*
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object bean, String methodName)
    {
    }
}
