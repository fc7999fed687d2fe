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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The save comment action.
 * <p>
 * Parameters:
 * <ul>
 * <li>{@code repositoryId} - the name of the Box server</li>
 * <li>{@code itemId} - the Box item id for the item with which this comment is associated.</li>
 * <li>{@code id} - the Box system id for the comment (optional - will generate a new comment if not provided)</li>
 * <li>{@code commentText} - the comment text</li>
 * <li>{@code parentCommentId} - the Box system id of the comment being replied to (optional)</li>
 * </ul>
 *
 */
public class BoxSaveCommentAction extends BoxBaseSocialDataAction {

	// Copyright
	private static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM " 
		+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
		+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
		+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
		+ "(c) Copyright IBM Corp. 2004, 2006. "
		+ " All Rights Reserved. "
		+ "US Government Users Restricted Rights Use, duplication or disclosure restricted "
		+ "by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Saves a comment for an item.
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// get the server name parameter
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
		
		// get item id parameter
		String itemId = request.getParameter("itemId");
		Logger.logDebug(this, methodName, request, "Request Parameter: item Id = " + itemId);
		
		// get comment id parameter
		String commentId = request.getParameter("id");
		Logger.logDebug(this, methodName, request, "Request Parameter: comment Id = " + commentId);
		
		// get comment text
		String commentText = request.getParameter("commentText");
		Logger.logDebug(this, methodName, request, "Request Parameter: comment text = " + commentText);
		
		String parentCommentId = request.getParameter("parentCommentId");
		Logger.logDebug(this, methodName, request, "Request Parameter: is reply comment = " + parentCommentId);
		
		// get the mediator
		CommentsMediator mediator = (CommentsMediator)getMediator(request);
		mediator.setShowVersion(false);
		
		try {
			BoxConnection connection = this.getConnection(request);
			// The itemId parameter is reduced with BoxUtil.getObjectIdentity before it is used as
			// a Box id.
			itemId = BoxUtil.getObjectIdentity(itemId);
			BoxFile file = new BoxFile(connection.getConnection(), itemId);
			
			BoxComment.Info commentInfo = null;
			// Precedence: an id edits that comment, otherwise a parentCommentId replies to that
			// comment, and otherwise a new comment is added to the file. Empty strings count as
			// absent in each test.
			if (commentId != null && !commentId.isEmpty()) {
				BoxComment comment = new BoxComment(connection.getConnection(), commentId);
				commentInfo = comment.changeMessage(commentText);
			} else if (parentCommentId != null && !parentCommentId.isEmpty()) {
				BoxComment parentComment = new BoxComment(connection.getConnection(), parentCommentId);
				commentInfo = parentComment.reply(commentText);
			}
			else {
				commentInfo = file.addComment(commentText);
			}
			
			// The file is passed along so that the returned comment object is tied to the item,
			// whichever branch produced the comment.
			mediator.setSavedComment(createCommentObj(connection, commentInfo, file));
		
			// add save successful message
			mediator.addMessage("comment.save.successful");
			
			// write result
			writeJSONMediator(request, response);
		} catch (BoxAPIException be) {
			if (!BoxUtil.isConnectionLost(be, mediator)) {
				// if this is not a re-edit and not a reply and the response code is 409, we are trying to add an identical comment.
				// ignore this and try nothing
				if (commentId == null && parentCommentId == null && be.getResponseCode() == 409){
					// ignore.
				} else {
					// The 409 test above treats only null as absent. An empty id or
					// parentCommentId therefore still reports a 409 error.
					Logger.logError(this, methodName, request, be);
					mediator.addError("error.exception.general", be.getMessage());
				}
			}	
			// write result
			writeJSONMediator(request, response);
		} catch (Exception e) {
			// Other exceptions are logged and reported without a lost-connection check.
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
			
			// write result
			writeJSONMediator(request, response);
		}
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * repositoryId, itemId and commentText are required. The id and parentCommentId parameters are
	 * optional and are not checked here.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		
		BaseMediator baseMediator = getMediator(request);
				
		String  serverName = request.getParameter("repositoryId");
		String itemId = request.getParameter("itemId");
		String commentText = request.getParameter("commentText");
		
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);
		if (!validateParam(serverName)) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: item Id = " + itemId);
		if (!validateParam(itemId)) {
			baseMediator.addError("error.parm.null", "itemId");
			setRequestHasErrors(request, true);
		}
		
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: comment Text = " + commentText);
		if (!validateParam(commentText)) {
			baseMediator.addError("error.parm.null", "commentText");
			setRequestHasErrors(request, true);
		}
		
		
		return !getRequestHasErrors(request);
	}
	
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		CommentsMediator mediator = new CommentsMediator(
			request,
			getResources(request), 
			request.getLocale()
		);
		
		// The social data list starts out empty.
		mediator.setSocialData(new ArrayList<>());
		
		return mediator;
	}
	
	
	/**
	 * The comment text is logged at debug level and the other parameters at info. The
	 * parentCommentId parameter is not logged.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		
		// get repository
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		
		// get item id
		String itemId = request.getParameter("itemId");
		Logger.logInfo(this, methodName, request, "Request Parameter: item Id = " + itemId);
		
		// get comment text
		String commentText = request.getParameter("commentText");
		Logger.logDebug(this, methodName, request, "Request Parameter: comment text = " + commentText);
	
		String commentId = request.getParameter("id");
		Logger.logInfo(this, methodName, request, "Request Parameter: comment id = " + commentId);
	}
}
