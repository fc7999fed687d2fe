/*
 * Reports whether a repository document shared to Box still has a live shared link, and returns
 * the link's details as JSON through a BoxShareStatusMediator. executeAction reads the Box file's
 * information through a connection to the desktop's share repository. When the link is missing or
 * past its unshare date, the Box share is deleted. That deletion, or a 404 or 405 from Box, also
 * causes the sharing status on the source document to be removed from the P8 or CM repository.
 * Monitoring counters and timing logs wrap the whole request and each Box, P8 and CM step.
 * validateRequest requires only the desktop and docid parameters.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxItem;
import com.box.sdk.BoxSharedLink;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxShareStatusMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BoxGetShareStatusAction extends BoxBaseAction 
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
	
	
	/**
	 * Logs at info level the same two parameters that validateRequest checks, desktop and docid.
	 */
	@Override
    protected void logFDC(HttpServletRequest request,	HttpServletResponse response, Object param, String methodName)     
    {
    	
        final String desktopName = request.getParameter("desktop");
        final String docId = request.getParameter("docid");

        Logger.logInfo(this, methodName, request, "Request Parameter: desktopName = " + desktopName);
        Logger.logInfo(this, methodName, request, "Request Parameter: docId = " + docId );
    	
	}

	@Override
	protected void executeAction(final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
    	final String methodName = "executeAction"; //$NON-NLS-1$
    	
    	Logger.logEntry(this, methodName, request);
       
        //make sure that request does not use incorrect encoding
        if (request.getCharacterEncoding() == null) 
        {
            request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        }

        // get a handle to the share status specific mediator
        final BoxShareStatusMediator shareStatusMediator = (BoxShareStatusMediator) getMediator(request);

		// Create monitoring counter
		String repositoryId = request.getParameter("repositoryId");
		// This outer counter is keyed on the source repository id taken from the request and is
		// stopped in the outer finally, whether the request succeeds or fails.
		final MonitoringCounter userMonitoringCounter = 
		    new PchUserMonitoringCounter(repositoryId, PCHCounters.GET_SHARE_STATUS);
    	userMonitoringCounter.start();
		
        // Any exception in here, including a Box error other than 404 or 405, is logged and turned
        // into a general mediator error, and the JSON response is still written after the finally.
        try
        {
        	final String desktopName = request.getParameter("desktop");
        	Logger.logInfo(this, methodName, request, "Request Parameter: desktopName = " + desktopName);
        	final String repositoryType = request.getParameter("repositoryType");
        	Logger.logInfo(this, methodName, request, "Request Parameter: repositoryType = " + repositoryType);
        	String sourceDocId = request.getParameter("docid");
        	Logger.logInfo(this, methodName, request, "Request Parameter: sourceDocId = " + sourceDocId);
        	String boxDocId = request.getParameter("boxShareId");
        	// The boxShareId parameter is passed through BoxUtil.getObjectIdentity, and the result
        	// is the id used for the Box lookup and in the logs; validateRequest does not check
        	// this parameter.
        	boxDocId = BoxUtil.getObjectIdentity(boxDocId);
        	Logger.logInfo(this, methodName, request, "Request Parameter: boxDocId = " + boxDocId);

        	final DesktopConfig desktopConfig = Config.getDesktopConfig(request);
        	// The Box side always uses the share repository named in the desktop configuration,
        	// not the repository in the request; its config also supplies the OAuth client id used
        	// in the CM branch.
        	String shareRepositoryId = desktopConfig.getShareRepositoryId();

            // get the box connection
        	RepositoryConfig shareRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, shareRepositoryId);
            Date startTimeServerToken = new Date();
    		BoxConnection boxConnection = BoxContentUtil.getRecoverBoxConnection(request, shareRepositoryId);
            Logger.logPerf(this, methodName, request, startTimeServerToken, "Time to get server token connection");
            BoxAPIConnection boxApiConnection = boxConnection.getConnection();
                        
    		// Unlike the outer counter, this one is keyed on the share repository id, so Box time
    		// is counted against the share repository.
    		final MonitoringCounter boxUserMonitoringCounter = 
    		    new PchUserMonitoringCounter(shareRepositoryId, PCHCounters.GET_SHARE_STATUS, PCHCounters.GET_SHARE_STATUS_BOX);
    		boxUserMonitoringCounter.start();
    		Date startTime = new Date();
    		
        	// deleteShare marks a Box link that is missing or expired. deleteSource marks that the
        	// source document's sharing status must be removed. shareInfo stays null unless a live
        	// link is found.
        	boolean deleteShare = false;
        	boolean deleteSource = false;
        	JSONObject shareInfo = null;
        	try
        	{
                BoxItem.Info boxInfo = null;
        		// Only a 404 or 405 is absorbed here: boxInfo then stays null, the link checks are
        		// skipped, and only the source status is removed. Any other BoxAPIException is
        		// rethrown to the outer catch.
        		try
        		{
        			Logger.logDebug(this, methodName, request, "get file info: " + boxDocId);
        			Date startTimeGetFileInfo = new Date();
                	boxInfo = BoxUtil.getFileInfo(shareRepositoryConfig, boxApiConnection, boxDocId);
                	Logger.logPerf(this, methodName, request, startTimeGetFileInfo, "Completed getting information for shared file from Box.");
        		}
        		catch (BoxAPIException be)
        		{
        			// on a 404 or 405 response from Box delete the share status
        			if ((be.getResponseCode() == 404) || (be.getResponseCode() == 405))
        			{
        				deleteSource = true;	
        			} 
        			else 
        			{
        				throw be;
        			}
        		}

        		if (boxInfo != null) 
        		{
    	        	Date startTimeReadShareInformation = new Date();
    				BoxSharedLink boxSharedLink = boxInfo.getSharedLink();
    				// A file with no shared link counts as no longer shared.
    				if (boxSharedLink == null)
    				{
    					deleteShare = true;
    				}
    				else 
    				{
    					Date unshareDate = boxSharedLink.getUnsharedDate();
    					Logger.logDebug(this, methodName, request, "unshare date: " + unshareDate);
    					// A null unshare date means the link has no expiration, so its details are
    					// reported as they are.
    					if (unshareDate == null)
    					{
    						shareInfo = getShareInformation(boxSharedLink);  
    					}
    					else 
    					{
    						final Date now = new Date();
    						// For example, an unshare date of yesterday is before now, so the
    						// share is deleted, while tomorrow keeps the link live; a date exactly
    						// equal to now is not before it and also counts as live.
    						if (unshareDate.before(now))
    						{
    							deleteShare = true;
    						}
    						else 
    						{
    							shareInfo = getShareInformation(boxSharedLink);  
    						}
    					}
    					
    				}
    				Logger.logPerf(this, methodName, request, startTimeReadShareInformation, "Completed reading share information.");
    				if (deleteShare)
    				{
    					Logger.logDebug(this, methodName, request, "Deleting expired document: " + boxInfo.getID());
    	        		Date startTimeDeleteShare = new Date();
    					// The item is cast to BoxFile before deletion. Setting deleteSource
    					// afterwards means removing the Box share always also clears the source
    					// document's status.
    					BoxUtil.deleteShare(request, boxApiConnection, (BoxFile)boxInfo.getResource());
    					Logger.logPerf(this, methodName, request, startTimeDeleteShare, "Completed deleting shared file from Box.");
    					deleteSource = true;
    				}
        		} 
        	} finally {
        		// Runs even when a Box error is rethrown, so the Box timing is logged and the Box
        		// counter stopped on every path.
        		Logger.logPerf(this, methodName, request, startTime, "Retrieved share status from Box");
        		if (boxUserMonitoringCounter != null) {
        		    boxUserMonitoringCounter.stop(); 
        		}
        	}
        	
        	// Source cleanup runs only after the Box counter has stopped, so P8 or CM time is
        	// counted separately.
        	if (deleteSource)
        	{
        		Logger.logDebug(this, methodName, request, "delete share status: " + sourceDocId);
    			
    			// repositoryType is only read here, when a deletion is needed. A null value throws
    			// NullPointerException into the outer catch, and a type other than p8 or cm
    			// removes nothing and raises no error.
    			if (repositoryType.equals("p8"))
    			{
		    		// Records whether pushSubject succeeded, so the finally pops the subject only
		    		// to balance a push that actually happened.
		    		boolean pushedSubject = false;
					final MonitoringCounter p8UserMonitoringCounter = 
					    new PchUserMonitoringCounter(repositoryId, PCHCounters.GET_SHARE_STATUS, PCHCounters.GET_SHARE_STATUS_P8);
		    		p8UserMonitoringCounter.start();
        			try
        			{
		    			final P8Connection p8Connection = P8Util.getConnection(request);
		    			// P8 calls made on this thread run as the connection's subject until
		    			// popSubject in the finally.
		    			UserContext.get().pushSubject(p8Connection.getSubject());
		    			pushedSubject = true;
		    			UserContext.get().setLocale(request.getLocale());
		    			// delete sharing status from P8 for this source document
		    			P8Util.deleteSharingStatus(request, p8Connection, desktopConfig, sourceDocId);
        			}
        			finally 
        			{		
        				if (pushedSubject)
        				{
        					UserContext.get().popSubject();
        				}	    					
            			if (p8UserMonitoringCounter != null) {
            				p8UserMonitoringCounter.stop(); 
            			}
        			}
    			}
    			else if (repositoryType.equals("cm"))
    			{			    		
					final MonitoringCounter cmUserMonitoringCounter = 
					    new PchUserMonitoringCounter(repositoryId, PCHCounters.GET_SHARE_STATUS, PCHCounters.GET_SHARE_STATUS_CM8);
					cmUserMonitoringCounter.start();
					CMConnection tmConnection = null;
        			try
        			{	 		
		    			// find the specified repository in the desktop
		    			final RepositoryConfig origRepositoryConfig = desktopConfig.getRepository(repositoryId);
		    			String serverId = origRepositoryConfig.getServerName();
		    			String tmUserId = origRepositoryConfig.getTaskManagerProxyUserId();
		    			String tmPassword = origRepositoryConfig.getTaskManagerProxyPwd();
		    			tmConnection = CMConnection.login(serverId, tmUserId, tmPassword, null);
		    			DKDatastoreICM dataStore = tmConnection.getDatastore();
		    			// delete sharing status from CM for this source document
		    			CMUtil.deleteSharingStatus(sourceDocId, dataStore, request, shareRepositoryConfig.getOAuthClientId());	    								    		
        			}
        			finally 
        			{
            			// A failure while destroying the CM connection is only logged, so it
            			// cannot replace an exception from the deletion, and the CM counter below
            			// is still stopped.
            			if (tmConnection != null) {
            				try {
            					tmConnection.destroy();
            				} catch (Exception e) {
            					Logger.logError(this, methodName, request, e);
            				}
            			}
            			if (cmUserMonitoringCounter != null) {
            				cmUserMonitoringCounter.stop(); 
            			}
        			}
    			}    	
        	} 
        	
			if (shareInfo != null) {
				Logger.logDebug(this, methodName, request, "Share URL: " + shareInfo.get("shareUrl"));
			}

	       	// shareInfo is null when Box returned 404 or 405, when the link was missing, or when
	       	// it had expired; otherwise it holds the four fields built by getShareInformation.
	       	shareStatusMediator.setShareInfo(shareInfo);

        }
        catch(Exception e)
        {
            // catch exceptions and add a general mediator error message
            Logger.logError(this, methodName, request, e);
            // The exception message is added under the general error key. The partial work already
            // done, such as a Box share deletion, is not undone.
            shareStatusMediator.addError("error.exception.general", e.getMessage());
        }
        finally
        {
			if (userMonitoringCounter != null) {
				userMonitoringCounter.stop(); 
			}
        }
        
        // Written on both the success and error paths, after the outer counter has stopped.
        writeJSONMediator(request, response);
        
        Logger.logExit(this, methodName, request);

    }

	// Convert box shared link information to a JSON Object
	private JSONObject getShareInformation(BoxSharedLink boxSharedLink) {
		// expirationDate is null for a link with no unshare date and otherwise an ISO string from
		// DateUtil. The other three keys carry the password flag, the download permission and the
		// link URL.
		JSONObject shareInformation = new JSONObject();
		String expirationdateString = null;
		Date expirationdate = boxSharedLink.getUnsharedDate();
		if (expirationdate != null) {
			expirationdateString = DateUtil.getISODateString(expirationdate, false);
		}
		shareInformation.put("expirationDate", expirationdateString);
		shareInformation.put("passwordEnabled", boxSharedLink.getIsPasswordEnabled());
		BoxSharedLink.Permissions permissions = boxSharedLink.getPermissions();
		shareInformation.put("downloadEnabled", permissions.getCanDownload());
		shareInformation.put("shareUrl",boxSharedLink.getURL());
		return shareInformation;
	}

    ////////////////////////////////////////////////////////////////////////////////////////
	@Override
    protected BaseMediator createMediator(HttpServletRequest request) 
    {
        BoxShareStatusMediator shareStatusMediator = new BoxShareStatusMediator(request, getResources(request), request.getLocale());
        
        // The mediator is also stored under the request attribute "mediator", in addition to being
        // returned.
        request.setAttribute("mediator", shareStatusMediator);
        
        return shareStatusMediator;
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
		// Both parameters are checked before returning, so a request missing both gets two errors
		// rather than stopping at the first; repositoryType, repositoryId and boxShareId are not
		// checked.
		final String desktopName = request.getParameter("desktop");
    	final String docId = request.getParameter("docid");
		
    	BaseMediator baseMediator = getMediator(request);
    	
    	Logger.logDebug(this, "validateRequest", request, "Request Parameter: desktopName = " + desktopName);
    	if (!validateParam(desktopName))
    	{
    		baseMediator.addError("error.parm.null", "desktop");
    		setRequestHasErrors(request, true);
    	}
    	
    	Logger.logDebug(this, "validateRequest", request, "Request Parameter: docId = " + docId);
    	if (!validateParam(docId))
    	{
    		baseMediator.addError("error.parm.null", "docid");
    		setRequestHasErrors(request, true);
    	}

		return !getRequestHasErrors(request);
    }        

}
