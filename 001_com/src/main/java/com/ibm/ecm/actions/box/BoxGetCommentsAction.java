/*
 * Returns the comments on a Box file as social data entries of a CommentsMediator, built by
 * createCommentObj, provided the file's permissions include CAN_COMMENT. Comments are added in
 * reverse of the order getComments returns them, followed by a count message. When commenting is
 * not permitted, the mediator keeps the empty list set in createMediator and no message is added.
 * Failures other than a lost connection become a general error, and the response is written in
 * every case.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxComment;
import com.box.sdk.BoxFile;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.CommentsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BoxGetCommentsAction extends BoxBaseSocialDataAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "+
	"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "+
	"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "+
	"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "+
	"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "+
	"US Government Users Restricted Rights Use, duplication or disclosure "+
	"restricted by GSA ADP Schedule Contract with IBM Corporation";

	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String METHOD_NAME = "executeAction";
		Logger.logEntry(this, METHOD_NAME, request);
		
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: serverName = " + serverName);			
		
		String itemId = request.getParameter("itemId");
		Logger.logDebug(this, METHOD_NAME, request, "Request Parameter: item ID = " + itemId);	
		
		//decode the item id
		itemId = BoxUtil.getObjectIdentity(itemId);
		
		CommentsMediator mediator = (CommentsMediator)getMediator(request);
		mediator.setShowVersion(false);
		
		try{
									
			//get the target Box  object
			BoxConnection connection = getConnection(request);	
			
		    BoxFile file = new BoxFile(connection.getConnection(), itemId);			
		    
		    if(isAllowedToComment(file)){			    
				List<BoxComment.Info> comments = file.getComments();
				//Comments are displayed from newest to the oldest.
	            for (int i = comments.size()-1; i>-1; i--) {
		           // The loop runs from the last index down to 0, so with three comments it adds
		           // indices 2, 1 and 0 in that order.
		           BoxComment.Info commentInfo = comments.get(i);
		           mediator.addSocialDatum(createCommentObj(connection,commentInfo, file));
	            }
	            // Zero comments adds no message, one uses the singular key, and more passes the
	            // count, such as "4", as the message argument.
	            if(comments.size() == 1){
	            	mediator.addMessage("comment.retrieve.successful.one");
		        }else if (comments.size() > 1)
		        {	        	
		           mediator.addMessage("comment.retrieve.successful",String.valueOf(comments.size()));
		        }
		    }			
		}
		catch (Exception e)
		{
			if(!BoxUtil.isConnectionLost(e, mediator))
			{
				if (e instanceof BoxAPIException)
				{
					BoxAPIException ex = (BoxAPIException)e;
					getErrorJSON(request, METHOD_NAME, ex);
				}
				mediator.addError("error.exception.general",e.getMessage());
			}
		}

		writeJSONMediator(request, response);
		
		Logger.logExit(this,METHOD_NAME, request);
	}
	
	private boolean isAllowedToComment(BoxFile file)
	{
		// Only the permissions field is requested, which is an extra call to Box before any
		// comment is read. The loop then stops at the first CAN_COMMENT, and a null or empty set
		// yields false.
		BoxFile.Info fileInfo = file.getInfo("permissions");
        EnumSet<BoxFile.Permission> permissions = fileInfo.getPermissions();
        boolean allowed = false;
        if(permissions!=null && permissions.size()>0)
        {	        	    
        	Iterator<BoxFile.Permission> permissionIterator = permissions.iterator();
        	while(permissionIterator.hasNext())
	    	{
        		BoxFile.Permission permission = permissionIterator.next();
        		allowed = permission == BoxFile.Permission.CAN_COMMENT;
	            if (allowed){
	                break;
	            }
	        }
	    }	    	    
		return allowed;
	}	
	
	/**
	 * Both the repository id and the item id must be present; each missing one adds its own error.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		
		BaseMediator baseMediator = getMediator(request);

		String serverName = request.getParameter("repositoryId");
		String itemId = request.getParameter("itemId");
		
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " 
				+ serverName);
		if (!validateParam(serverName)) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: item Id = " 
				+ itemId);
		if (!validateParam(itemId)) {
			baseMediator.addError("error.parm.null", "itemId");
			setRequestHasErrors(request, true);
		}
				
		return !getRequestHasErrors(request);
	}

	protected BaseMediator createMediator(HttpServletRequest request) 
	{
		// The social data starts as an empty list, which is what the response keeps when no
		// comments are added.
		BaseMediator mediator = new CommentsMediator(request, getResources(request), request.getLocale ());
		((CommentsMediator)mediator).setSocialData(new ArrayList<>());
		return mediator;		
	}	

	/**
	 * Logs the repository and item id parameters at info level for failure diagnostics.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
	
		String serverName = request.getParameter("repositoryId");		
		
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		
		String itemId = request.getParameter("itemId");
		
		Logger.logInfo(this, methodName, request, "Request Parameter: item ID = " + itemId);
	
		
	}	
}
