/*
 * Returns the comments, recommendations, download records or tags of a document, choosing which
 * from the type of the social data mediator. All work is done while holding the lock on the
 * request's P8Connection. A non-empty continuationData resumes an earlier retrieval; otherwise the
 * document named by itemId is loaded and retrieval starts from the beginning. Tag retrieval also
 * adds the current document's privileges. The proxy calls fill the mediator, which then gets a
 * count message or an error before being written as JSON.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.SocialDataMediator;
import com.ibm.ecm.mediator.p8.P8HitMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SocialDatum;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.mm.sdk.cache.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gets the comments/recommendations/download records/tags for a document.
 */
public class P8RetrieveSocialDataAction extends P8BaseSocialAction {
	
	/**
	 * @see P8BaseAction#getConfigInfo(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		getConfigInfo(request);

		P8Connection connection = getConnection(request);
		// Holds the connection's monitor for all retrieval and error handling, so requests sharing
		// this P8Connection instance run one at a time here.
		synchronized (connection)
		{

			BaseMediator med = getMediator(request);
			try {
				// A null or different mediator fails this check, and the exception is handled by
				// the general catch below.
				if (!(med instanceof SocialDataMediator))
					throw new InvalidArgumentException("Invalid request");
				SocialDataMediator mediator = (SocialDataMediator) med;
				
			    String itemId = request.getParameter("itemId");
			    Logger.logDebug(this, methodName, request, "Request Parameter: itemId = " + itemId);

			    String contData = request.getParameter("continuationData");
			    Logger.logDebug(this, methodName, request, "Request Parameter: continuationData = " + contData);

		    	// document stays null when itemId is missing or empty; the resume branch does not
		    	// use it.
		    	Document document = (itemId != null) && !itemId.isEmpty() ? 
		    			P8Util.getDocument(request, connection, itemId) : null;
		    	
				List<? extends SocialDatum> data = null;
				
		    	final SocialDatum.Type type = mediator.getType();
		    	// A non-empty continuationData selects the resume calls; tags have no resume call,
		    	// so for the tag type this branch adds nothing.
		    	if ((contData != null) && !contData.isEmpty())
		    	{
					if (type == SocialDatum.Type.comment)
						P8SocialCollaborationProxy.resumeRetrievingComments(connection, contData, mediator);
					else if (type == SocialDatum.Type.recommendation)
						P8SocialCollaborationProxy.resumeRetrievingRecommendations(connection, contData, mediator);
					else if (type == SocialDatum.Type.downloadrecord)
						P8SocialCollaborationProxy.resumeRetrievingDownloadRecords(connection, contData, mediator);
		    	}
		    	else
				{
					if (type == SocialDatum.Type.comment)
						P8SocialCollaborationProxy.retrieveComments(connection, document, mediator);
					else if (type == SocialDatum.Type.recommendation)
						P8SocialCollaborationProxy.retrieveRecommendations(connection, document, mediator);
					else if (type == SocialDatum.Type.downloadrecord)
						P8SocialCollaborationProxy.retrieveDownloadRecords(connection, document, mediator);
					else if (type == SocialDatum.Type.tag) {
						// Privileges are read through a P8HitMediator wrapping the document; if
						// that fails, the error is only logged at debug level and the tags are
						// still returned.
						P8SocialCollaborationProxy.retrieveTags(connection, document, mediator);
						// For tags, also get the privileges associated with the current document
						P8HitMediator hitMediator = new P8HitMediator(request,
								mediator.getMessageResources(), request
										.getLocale(), false, null, null,
								null, true, null, null, null);
						hitMediator.setConnection(connection);
						hitMediator.setHit(document);

						try {
							mediator.setDocumentPrivileges(hitMediator
									.getPrivileges());
						} catch (Exception e) {
							Logger.logDebug(this, methodName, request,
									"Failed to get privileges: "
											+ e.getMessage());
							// Continue without the privileges
						}

					}
				}
		    	
				// The message key is the type's string form plus ".retrieve.successful.one" when
				// size is 1, else ".retrieve.successful"; a size of 0 uses the plural key.
				int size = mediator.getSocialData() == null ? 0 : mediator.getSocialData().size();
				mediator.addMessage(size == 1 ? (type + ".retrieve.successful.one") : (type + ".retrieve.successful"), 
						Integer.valueOf(size));
			} catch (EngineRuntimeException e) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				med.addError(
						"error.exception.general",
						 e.getExceptionCode().getErrorId());
			} catch (Exception e) {			
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				// With no mediator there is nowhere to record the error, so it is rethrown: a null
				// mediator fails the instanceof check above, its exception lands here, and it
				// propagates out.
				if (med == null)
					throw e;
				med.addError("error.exception.general", e.getMessage());
			}
		}
		
		// Written after the lock is released.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * @see com.ibm.ecm.struts.actions.p8.P8BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Starts the mediator with an empty list, which the retrieve and resume calls then fill.
		SocialDataMediator mediator = (SocialDataMediator)createMediator(request, "retrieve");
		if (mediator != null)
			mediator.setSocialData(new ArrayList<SocialDatum>());
		return mediator;
	}	

}
