/*
 * Looks up the repository item named by the request's docid, then always reports a general error
 * because XML metadata cannot be produced. The base action is expected to call validateRequest to
 * check the repositoryId and docid parameters and createMediator to supply the mediator that
 * collects errors. The mediator is also stored on the request so later stages can read it.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Metadata request for the item specified by the docid. XML metadata is not available
 * through the CM API, so an error is always reported.
 * 
 */
public class CMGetXMLMetaDataAction extends CMBaseAction
{
    private static final String COPYRIGHT = 
        "Licensed Materials - Property of IBM " +
        "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
        "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
        "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
        "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
        "US Government Users Restricted Rights " +
        "Use, duplication or disclosure restricted by " +
        "GSA ADP Schedule Contract with IBM Corporation";

    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	final String METHOD_NAME = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, METHOD_NAME, request);
		
        HashMap servers = null;
		getResources(request);
		// The mediator is obtained before the try block so the catch handler can attach the error
		// to it.
		BaseMediator xmlMediator = getMediator(request);
				
		try
		{
    		String pid = request.getParameter("docid");
    		CMConnection connection = getConnection(request);
            DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
            dkRetrieveOptions.baseAttributes(true);
			// The item is retrieved before the fixed exception is thrown, so a failing connection
			// or retrieval reports its own exception message instead of the generic one.
			connection.retrieveItem(pid, request, dkRetrieveOptions);
			throw new Exception("not implemented as XML services not available in CM API");
		}
		catch( Exception e )
		{
			Logger.logError(this, METHOD_NAME, request, e);
			// The message of whichever exception reached here becomes the argument of the general
			// error text.
			xmlMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
			Logger.logExit(this, METHOD_NAME, request);
			// Every path through the try ends in an exception, so this is the method's only exit
			// and the one place the exit is logged.
			return;
		}
    }

    @Override
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
    	final String METHOD_NAME = "validateRequest"; //$NON-NLS-1$
        Logger.logEntry(this, METHOD_NAME, request);
        
		getResources(request);
		
		BaseMediator baseMediator = getMediator(request);
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: repositoryId = " + repositoryId); //$NON-NLS-1$
		
		String pid = request.getParameter("docid");
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: docid = " + pid); //$NON-NLS-1$
		
		// Trimming makes a whitespace-only value count as missing; the two checks run
		// independently, so a request lacking both parameters reports both errors.
		if( repositoryId == null || repositoryId.trim().length() < 1 )
		{
			baseMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$ //$NON-NLS-2$
            setRequestHasErrors(request, true);
		}

		if( pid == null || pid.trim().length() < 1 )
		{
			baseMediator.addError("error.parm.null", "docid"); //$NON-NLS-1$ //$NON-NLS-2$
            setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, METHOD_NAME, request);
        // Reads back the error flag stored on the request, so validation fails when either check
        // above has set it.
        return !getRequestHasErrors(request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
       BaseMediator baseMediator = new BaseMediator(request, getResources(request), request.getLocale());
       // Stored under the request attribute "mediator" as well as returned to the caller.
       request.setAttribute("mediator", baseMediator); //$NON-NLS-1$
       return baseMediator;
    }

    /**
     * Left empty, so no request parameters are logged for this action.
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
    }
}
