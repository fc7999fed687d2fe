/*
 * Fetches a thumbnail image for a Box document and returns it through a BoxThumbnailMediator.
 * executeAction has BoxUtil.getThumbnail write the image into an in-memory stream, copies the
 * bytes into the mediator and lets the mediator write the response. On failure it writes the
 * mediator's error JSON instead and returns early. The minHeight, minWidth, maxHeight and maxWidth
 * parameters are read and logged but never passed to getThumbnail. validateRequest requires
 * repositoryId and docid.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxThumbnailMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * 
 * BoxGetThumbnailAction.class
 * 
 * Fetch a document thumbnail from Box Content
 * 
 */
public class BoxGetThumbnailAction extends BoxBaseAction
{
	@SuppressWarnings({ "nls", "unused" })
	private static final String COPYRIGHT=
	"Licensed Materials - Property of IBM " +
	"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
	"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
	"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
	"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
	"US Government Users Restricted Rights " +
	"Use, duplication or disclosure restricted by GSA " +
	"ADP Schedule Contract with IBM Corporation";

    ////////////////////////////////////////////////////////////////////////////////////////

	@Override
    protected void logFDC(HttpServletRequest request,	HttpServletResponse response, Object param, String methodName)     
    {
    	// Servlet Entry parameters
    	final String serverName = request.getParameter("repositoryId");
    	// The repository and document ids are logged at info level; the four size parameters below
    	// are logged only at debug level.
    	Logger.logInfo(this, methodName, request,"Request Parameter: serverName = " + serverName);
    	final String documentID = request.getParameter("docid"); 
    	Logger.logInfo(this, methodName, request,"Request Parameter: documentID = " + documentID);
    	final String strMinHeight = request.getParameter("minHeight");
    	Logger.logDebug(this, methodName, request,"Request Parameter: minHeight = " + strMinHeight);
    	final String strMinWidth = request.getParameter("minWidth");
    	Logger.logDebug(this, methodName, request,"Request Parameter: minWidth = " + strMinWidth);
    	final String strMaxHeight = request.getParameter("maxHeight");
    	Logger.logDebug(this, methodName, request,"Request Parameter: maxHeight = " + strMaxHeight);
    	final String strMaxWidth = request.getParameter("maxWidth");
    	Logger.logDebug(this, methodName, request,"Request Parameter: maxWidth = " + strMaxWidth);
	}

    ////////////////////////////////////////////////////////////////////////////////////////

	@Override
    public void executeAction(final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
    	final String methodName = "executeAction"; //$NON-NLS-1$
    	
    	Logger.logEntry(this, methodName, request);
    	
        final String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
        String itemId = request.getParameter("docid");
        Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + itemId);
        // These size parameters are only logged; the getThumbnail call below receives no size
        // arguments.
        final String strMinHeight = request.getParameter("minHeight");
        Logger.logDebug(this, methodName, request, "Request Parameter: minHeight = " + strMinHeight);
        final String strMinWidth = request.getParameter("minWidth");
        Logger.logDebug(this, methodName, request, "Request Parameter: minWidth = " + strMinWidth);
        final String strMaxHeight = request.getParameter("maxHeight");
        Logger.logDebug(this, methodName, request, "Request Parameter: maxHeight = " + strMaxHeight);
        final String strMaxWidth = request.getParameter("maxWidth");
        Logger.logDebug(this, methodName, request, "Request Parameter: maxWidth = " + strMaxWidth);
        
        // get a handle to the thumbnail specific mediator
        final BoxThumbnailMediator mediator = (BoxThumbnailMediator) getMediator(request);
        
        // Declared outside the try so the finally can close it on both the success and error
        // paths.
        ByteArrayOutputStream baos = null ;
        
        try
        {
			// docid is passed through BoxUtil.getObjectIdentity, and the result is the id sent to
			// Box.
			itemId = BoxUtil.getObjectIdentity(itemId);
			final BoxConnection connection = getConnection(request);

			baos = new ByteArrayOutputStream();
	    	// The bytes are copied out with toByteArray while the stream is still open, before the
	    	// finally closes it.
	    	BoxUtil.getThumbnail(connection.getConnection(), itemId, baos);
	    	mediator.setThumbnail(baos.toByteArray());
  		}
        catch(Exception e)
        {
        	// do not add any error if connection lost, since error already added to the mediator
        	if (!BoxUtil.isConnectionLost(e, mediator)) {
        		// catch exceptions and add a general mediator error message
        		if (e instanceof BoxAPIException) {
        			// A BoxAPIException is first passed to getErrorJSON before the general error
        			// is added; when isConnectionLost reports a lost connection, neither step
        			// runs.
        			this.getErrorJSON(request, methodName, (BoxAPIException)e);
        		}
        		mediator.addError("error.exception.general", e.getMessage());
        	}
        	// The error path writes the mediator's JSON and returns, so the thumbnail response
        	// below never runs. The finally still closes the stream before the return completes.
        	writeJSONMediator(request, response);	
        	Logger.logExit(this, methodName, request);
        	return;
        }
        finally
        {
        	if (baos != null)
        	{
        		baos.close();
        	}
        }
        	
        // The success path writes through the mediator's own writeJSONResponse, not through
        // writeJSONMediator as the error path does.
        mediator.writeJSONResponse(request, response);

        Logger.logExit(this, methodName, request);
    }
    ////////////////////////////////////////////////////////////////////////////////////////

	/*
	 * Validate parameters:
	 * 
	 * @param request HttpServletRequest The HTTP request
	 * @param response HttpServletResponse The HTTP response
	 * @return boolean True if there were no errors; false otherwise 
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
	{
    	final BaseMediator baseMediator = getMediator(request);
    	
    	final String serverName = request.getParameter("repositoryId");
    	final String documentId = request.getParameter("docid");
    	
    	Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);
    	// Each missing parameter adds its own error before the result is computed, so a request
    	// missing both reports both.
    	if (!validateParam(serverName))
    	{
    		baseMediator.addError("error.parm.null", "repositoryId");
    		setRequestHasErrors(request, true);
    	}
    	
    	Logger.logDebug(this, "validateRequest", request, "Request Parameter: documentID = " + documentId);
    	if (!validateParam(documentId))
    	{
    		baseMediator.addError("error.parm.null", "docid");
    		setRequestHasErrors(request, true);
    	}
		
		return !getRequestHasErrors(request);
    }

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) 
    {
        // create a thumbnail mediator
        BoxThumbnailMediator mediator = new BoxThumbnailMediator(request, getResources(request), request.getLocale());
        
        // The mediator is also stored under the request attribute "mediator", in addition to being
        // returned.
        request.setAttribute("mediator", mediator);
        
        return mediator;
    }
   
}
