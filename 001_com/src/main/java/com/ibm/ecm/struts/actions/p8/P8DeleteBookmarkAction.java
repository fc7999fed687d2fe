/*
 * Deletes a bookmark, stored as an annotation on a repository document, and reports the result
 * through a JSON mediator. validateRequest rejects a request that lacks repositoryId, or that has
 * neither itemId nor vsId, by flagging errors on the request. executeAction fetches the document
 * named by itemId, deletes the annotation given by the id parameter from that document's object
 * store, and adds a success or error message. executeAction casts getMediator's result to
 * BookmarksMediator, the type createMediator builds.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.util.Id;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.BookmarksMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delete bookmark represented by the annotation.
 * 
 * <p>
 * Request parameters:
 * 
 * <ul>
 * <li>id: ID of the annotation</li>
 * </ul>
 * 
 * If no exception occurs, then a success message is added. An exception will
 * result in an error message being added.
 * 
 */
public class P8DeleteBookmarkAction extends P8BaseAction {

	/**
	 * Every exception in the try block, including the missing-repositoryId check, becomes an error
	 * message on the mediator, so a JSON response is written on success and on failure.
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";//$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// ID of the document holding the bookmark
		String itemId = null;

		// retrieve the mediator
		BookmarksMediator mediator = (BookmarksMediator) getMediator(request);

		try {
			MessageResources messages = (MessageResources) mediator.getMessageResources();
			Locale locale = mediator.getLocale();

			String serverName = request.getParameter("repositoryId");
			Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);//$NON-NLS-1$

			// itemId is declared outside the try so the catch block can name the document in its
			// error message.
			itemId = request.getParameter("itemId");
			Logger.logDebug(this, methodName, request, "Request Parameter: itemId = " + itemId);//$NON-NLS-1$

			String id = request.getParameter("id");
			Logger.logDebug(this, methodName, request, "Request Parameter: id = " + id);//$NON-NLS-1$

			// get the CEConnection object
			P8Connection connection = getConnection(request);

			// Throwing here routes to the catch block, so the client gets error.deleting.bookmark;
			// the localized error.parm.null text goes only to the error log.
			if (serverName == null) {
				String message = messages.getMessage(locale, "error.parm.null", new Object[] { "repositoryId" });//$NON-NLS-1$
				throw new Exception(message);
			}

			Logger.logDebug(this, methodName, request, "Entering code area..."); //$NON-NLS-1$
			
			// fetch the document
			Document document = P8Util.getDocument(request, connection, itemId);
			Logger.logDebug(this, methodName, request, "Fetched document"); //$NON-NLS-1$
			
			// The annotation is looked up by id in the document's object store, so the document
			// only supplies the store and the name for the success message.
			Annotation annot = Factory.Annotation.getInstance(document.getObjectStore(), "Annotation", new Id(id));
			// delete() only marks the object for deletion; the save with NO_REFRESH commits it
			// without fetching properties back.
			annot.delete();
			annot.save(RefreshMode.NO_REFRESH);

			// indicate success
			mediator.addMessage("bookmark.delete.successful", document.get_Name());//$NON-NLS-1$
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			// A null itemId becomes "" so the error message always receives a string argument.
			if(itemId == null)
				itemId = "";
			mediator.addError("error.deleting.bookmark", itemId);//$NON-NLS-1$
		}

		// Written after the try/catch so the client gets the mediator's messages whatever the
		// outcome.
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
		BaseMediator mediator = null;

		// create a new mediator
		mediator = new BookmarksMediator(request, getResources(request), request.getLocale());
		return mediator;
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";//$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// create a mediator if necessary
		BookmarksMediator documentMediator = (BookmarksMediator) createMediator(request);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: server = " + (serverName != null ? serverName : ""));//$NON-NLS-1$ //$NON-NLS-2$

		String itemId = request.getParameter("itemId");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + (itemId != null ? itemId : ""));//$NON-NLS-1$ //$NON-NLS-2$

		String vsId = request.getParameter("vsId");
		Logger.logDebug(this, methodName, request, "Request Parameter: vsId = " + (vsId != null ? vsId : ""));//$NON-NLS-1$ //$NON-NLS-2$

		/*
		 * Validate the parms
		 */
		if (serverName == null || serverName.trim().isEmpty()) {
			documentMediator.addError("error.parm.null", "repositoryId");//$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		// Either identifier is enough; when both are missing or blank, two error.parm.null entries
		// are added, one for docid and one for vsId.
		if( (itemId == null || itemId.trim().isEmpty()) && (vsId == null || vsId.trim().isEmpty() )) {
			documentMediator.addError("error.parm.null", "docid");//$NON-NLS-1$
			documentMediator.addError("error.parm.null", "vsId");//$NON-NLS-1$
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		// The result is read from the request-level error flag set above, not from local
		// variables.
		return !getRequestHasErrors(request);
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);//$NON-NLS-1$

		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "Request Parameter: folderName = " + folderName);//$NON-NLS-1$

		String itemId = request.getParameter("itemId");
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + itemId);//$NON-NLS-1$
	}
}
