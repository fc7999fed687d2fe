package com.ibm.ecm.struts.actions.cm.print;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.print.CMGetDocumentPartsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action takes a list of selected document ids and returns the list
 * of parts for each document.
 * 
 *
 */
public class CMGetDocumentPartsAction extends CMBaseAction
{	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		CMGetDocumentPartsMediator mediator = (CMGetDocumentPartsMediator)getMediator(request);
		
		// The cancel flag is checked before each document, so a cancelled request stops early and
		// still returns the parts gathered so far.
		BaseCancelListener bcl = BaseCancelListener.get(request);
		
		DKDatastoreICM dsICM = getDataStore(request);

		synchronized(dsICM) {			
			try
			{
				// Create CMConnection object for this user
				CMConnection connection = getConnection(request);
				
				// set up the retrieval options
				DKRetrieveOptionsICM dkRetrieveOptions = com.ibm.mm.sdk.common.DKRetrieveOptionsICM.createInstance(connection.getDatastore());
				// get the base document properties
				dkRetrieveOptions.baseAttributes(true);
				
				// get the document parts
				dkRetrieveOptions.partsList(true);
				dkRetrieveOptions.partsAttributes(true);
				
				// get the selected docIds
				String [] docIDs = request.getParameterValues("docid");
								
				// With no docid parameter, docIDs is null and this throws. The error is recorded,
				// and the finally block still writes the JSON response.
				Logger.logDebug(this, methodName, request, "docIds len: " + docIDs.length);
				
				Map<String, Map<Integer, CMObject>> documentPartsMap = new HashMap<String, Map<Integer, CMObject>>();
				
				// Duplicate ids are retrieved again, and the later entry replaces the earlier one
				// in the map.
				for (int i = 0; i<docIDs.length && !bcl.isCancelled(); i++) 
				{
					CMItem item = connection.retrieveItem(docIDs[i], request, dkRetrieveOptions);
				
					// check if the document has any parts
					int partCount = item.getContentCount();
					// Documents without parts get no map entry, but they still appear in the id
					// list given to the mediator.
					if( partCount > 0)
					{
						// store the document id and create new part list
						Map<Integer, CMObject> partsList = new HashMap<Integer, CMObject>();
						
						for( int j = 0; j < partCount; j++) 
						{	
							CMObject part = item.getContent(j);
							// Keys are zero-based content indexes, 0 to partCount-1. For example,
							// 3 parts give keys 0, 1 and 2.
							partsList.put(new Integer(j), part);
						}
						
						documentPartsMap.put(docIDs[i], partsList);
					}
				}
				
				// store the document parts map for the selected documents
				mediator.setDocumentPartstMap(documentPartsMap);
				// save the selected doc ids as well
				mediator.setDocumentIds(docIDs);
			}
			catch (Exception e)
			{      	
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				
				// On failure the mediator never receives the parts map or ids. The client gets
				// only the error, written by the finally block.
				mediator.addError("error.exception.general", e.getMessage());
			}
			finally
			{
				// send this to the client
				writeJSONMediator(request, response);
			}
		}
		
		Logger.logExit(this, methodName, request);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response,
	                       Object param, String methodName) 
	{
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);		
		// getParameter returns only the first of several docid values.
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid);
		
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new CMGetDocumentPartsMediator(request, getResources(request), request.getLocale());
	}
	
}
