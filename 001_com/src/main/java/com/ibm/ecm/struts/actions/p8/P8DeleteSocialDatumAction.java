/*
 * Deletes one social datum (a comment, recommendation, tag or Box collaboration record) from a
 * repository document and returns the outcome as JSON. The mediator's datum type decides which
 * proxy removal call runs. The request's item id names the document and its id names the datum.
 * All work that uses the connection runs under a lock on that connection. A datum that no longer
 * exists counts as already gone and is not reported as an error.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.SocialDataMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BoxCollaborationRecord;
import com.ibm.ecm.util.SocialDatum;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.mm.sdk.cache.InvalidArgumentException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8DeleteSocialDatumAction extends P8BaseSocialAction {
	
	public P8DeleteSocialDatumAction() {
		super();
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
		// Delegates to the base-class factory with the operation name "delete".
		return createMediator(request, "delete");
	}

	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		getConfigInfo(request);
		
		String id = request.getParameter("id");
		Logger.logDebug(this, methodName, request, "Request Parameter: id = " + id);
		
		String itemId = request.getParameter("itemId");
		Logger.logDebug(this, methodName, request, "Request Parameter: itemId = " + itemId);
		
		P8Connection connection = (P8Connection)getConnection(request);
		// Locking the shared connection object makes concurrent requests on the same connection
		// run these repository calls one at a time.
		synchronized (connection) {
			BaseMediator med = getMediator(request);
			SocialDataMediator mediator = (SocialDataMediator)med;
			SocialDatum.Type type = mediator.getType();
			
			try {
				if (!(med instanceof SocialDataMediator))
					throw new InvalidArgumentException("Invalid request");
				
				Document document = P8Util.getDocument(request, connection, itemId);

				String name;
				// The name is used only in the success message. If reading it fails, the object
				// identity from the document's reference is used, so the message still has a
				// label.
				try {
					name = document.get_Name();
				} catch (Exception e) {

					name = document.getObjectReference().getObjectIdentity();
				}

				// A type that matches none of the four branches deletes nothing, yet it still
				// reaches the success message below.
				if (type == SocialDatum.Type.comment) {
					P8SocialCollaborationProxy.deleteComment(connection, document, id);
				} else if (type == SocialDatum.Type.recommendation) {
					P8SocialCollaborationProxy.deleteRecommendation(connection, document, id);
				} else if (type == SocialDatum.Type.tag) {
					P8SocialCollaborationProxy.deleteTag(connection, document, id);
				} else if (type == SocialDatum.Type.boxcollaboration) {
					// valueOf throws on a null or unknown collaborationType parameter. The generic
					// handler below turns that into a general error.
					BoxCollaborationRecord.CollaborationType colType = 
							BoxCollaborationRecord.CollaborationType.valueOf(request.getParameter("collaborationType"));
					P8SocialCollaborationProxy.deleteBoxCollaborationRecord(connection, colType, document, id, request);
				}
				// The message key is built from the enum name. For example, type tag gives
				// "tag.delete.successful".
				mediator.addMessage(type + ".delete.successful", name);
			} catch (EngineRuntimeException e) {
				ExceptionCode code = e.getExceptionCode();
				// A missing datum only gets a debug line: neither a success message nor an error
				// is added, so the client sees no failure.
				if (code == ExceptionCode.E_OBJECT_NOT_FOUND) {
					Logger.logDebug(this, methodName, request, "Social datum doesn't exist: id=" + id + ", type=" + type);

				} else {
					logFDC(request, response, null, methodName);
		        	Logger.logError(this, methodName, request, e);
		        	med.addError("error.exception.general", code.getErrorId());
				}
			} catch (Exception e) {
				logFDC(request, response, null, methodName);
	        	Logger.logError(this, methodName, request, e);
	        	med.addError("error.exception.general", e.getMessage());
			}
		}
		
		// The JSON response is written after the lock is released, whichever path was taken.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
}
