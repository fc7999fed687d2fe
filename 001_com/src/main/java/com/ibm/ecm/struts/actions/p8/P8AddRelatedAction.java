/*
 * Links documents in a P8 object store with component relationships. validateRequest checks the
 * connection, document id, object store and relationship class, storing the resolved values as
 * request attributes that executeAction reads back. The relationship class is
 * ComponentRelationship by default, or a subclass named by template_name. readJSONRequest parses
 * the posted body into the json_post attribute. executeAction reads criterias, parents and
 * children from the first JSON object, marks the relevant documents as compound documents, and
 * queues one relationship per child (current document as parent) and one per parent (current
 * document as child) in a single UpdatingBatch committed once. The queued relationships become the
 * search-result hits on the mediator.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.CompoundDocumentState;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ComponentRelationship;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.util.Id;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8RetrieveRelatedMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8CompoundDocumentUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Web service that creates a component relationship between children, parent, and current doc. */
public class P8AddRelatedAction extends P8BaseAction
{
	/**
	 * Read JSON input.
	 * @param request Object inherited from P8BaseAction.
	 * @throws IOException if an I/O error ocurrs reading the input.
	 */
	public void readJSONRequest (HttpServletRequest request) 
        throws IOException
	{
		String strJsonFormData = request.getParameter("parm_content_source_type");
		strJsonFormData = readJSON(request);
		// The body must be a JSON array; executeAction uses only its first element.
		JSONArray jsonArray = JSONArray.parse(strJsonFormData);
		request.setAttribute("json_post", jsonArray);
	}
	
	/**
	 * Handle request for P8AddRelatedAction.
	 * @param request Object inherited from P8BaseAction.
	 * @param response Object inherited from P8BaseAction.
	 * @throws Exception if an error ocurrs in this method.
	 */
	public void executeAction (HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		boolean errorMessageHandled = false;
		P8SearchResultsMediator searchResultsMediator = 
			(P8SearchResultsMediator) getMediator(request);
		
		P8Connection connection = getConnection(request);
		ClassDescription classDescription = null;
		// Holding the connection's monitor serializes this whole build-and-commit sequence against
		// other code that synchronizes on the same P8Connection object.
		synchronized (connection){
			try
			{
				// read configuration, then server name, class name and item id from the request
				getConfigInfo(request);
				String serverName = request.getParameter("repositoryId");
				// These values come from attributes set by validateRequest, so template_name is
				// already defaulted to ComponentRelationship when no class was given.
				String className = (String) request.getAttribute("template_name");
				String itemID = (String) request.getAttribute("docid");

				// add server name (optional)
				Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
				Logger.logDebug(this, methodName, request, "Request Parameter: className = " +className);
				Logger.logDebug(this, methodName, request, "Request Parameter: item ID = " + itemID);
				searchResultsMediator.setServerName(serverName);

				ObjectStore objectStore = (ObjectStore) request.getAttribute("objectStore");

				classDescription = (ClassDescription)request.getAttribute("classDescription");
				// If validateRequest did not set classDescription, get_Id throws
				// NullPointerException, which the catch below reports as a general error.
				Logger.logDebug(this, methodName, request, " classDescription.get_Id(); = " + classDescription.get_Id());
				searchResultsMediator.addClassDescription(classDescription);

				// get POST data
				JSONArray jsonArray = (JSONArray)getJSONRequest(request);
				// The expected shape is [{"criterias":[...],"parents":[ids],"children":[ids]}];
				// parents and children must both be present, because size() and iterator() are
				// called on them directly.
				JSONObject jsonObj = (JSONObject) jsonArray.get(0);
				JSONArray criteriasJsonArray = (JSONArray)jsonObj.get("criterias");
				JSONArray parentsJsonArray = (JSONArray)jsonObj.get("parents");
				JSONArray childrenJsonArray = (JSONArray)jsonObj.get("children");
				Logger.logDebug(this, methodName, request, "criteriasJsonArray = " + criteriasJsonArray);

				Logger.logDebug(this, methodName, request, "create component relationships");
				String classId = classDescription.get_Id().toString();
				
				// All compound-document state changes and relationships go into one batch, sent in
				// a single updateBatch call; REFRESH asks the server to refresh the updated
				// objects' properties.
				UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(connection.getDomain(), RefreshMode.REFRESH);
				ArrayList<ComponentRelationship> hits = new ArrayList<ComponentRelationship>();
				
				boolean cdCreated = false;
				
				// add children
				if (childrenJsonArray.size() > 0){
					P8CompoundDocumentUtil.setCompoundDocument(objectStore, itemID, CompoundDocumentState.COMPOUND_DOCUMENT, ub);
					cdCreated = true;
					for (Iterator i = childrenJsonArray.iterator(); i.hasNext();){
						String childItemID = (String)i.next();
						addComponentRelationship(request, hits, ub, connection, objectStore, classId, criteriasJsonArray,
								classDescription, itemID, childItemID);
					}
				}

				// add parents
				for (Iterator i = parentsJsonArray.iterator(); i.hasNext();)
				{
					String parentItemID = (String)i.next();
					// set compound document
					P8CompoundDocumentUtil.setCompoundDocument(objectStore, parentItemID, CompoundDocumentState.COMPOUND_DOCUMENT, ub);
					cdCreated = true;

					addComponentRelationship(request, hits, ub, connection, objectStore, classId, criteriasJsonArray,
							classDescription, parentItemID, itemID);
				}

				// Makes sure the current document is marked compound even when both lists are
				// empty; in that case the batch holds only this state change and the returned hits
				// are empty.
				if (!cdCreated)
				{
					P8CompoundDocumentUtil.setCompoundDocument(objectStore, itemID, CompoundDocumentState.COMPOUND_DOCUMENT, ub);
					cdCreated = true;
				}
				
				try
				{
					// A batch failure is reported here, and errorMessageHandled keeps the outer
					// catch from adding a second general error. The exception is then rethrown, so
					// no hits or success message are returned.
					ub.updateBatch();
				}
				catch (EngineRuntimeException e)
				{
					e.getExceptionCode();
					Logger.logError(this, methodName, request, e);
					searchResultsMediator.addError("error.exception.general", e.getMessage());
					errorMessageHandled = true;
					throw e;
				}		

				// Reached only after a successful commit; the hits are the relationship references
				// built in addComponentRelationship.
				P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
				searchResultsBean.setHits(hits);

				searchResultsMediator.setSearchResultsBean(searchResultsBean);
				searchResultsMediator.addMessage("addRelatedAction success");				
			}
			catch (Exception e)
			{
				// Exceptions from anywhere in the batch work land here; errorMessageHandled stops
				// a batch failure from being reported twice.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				if (!errorMessageHandled){
					searchResultsMediator.addError("error.exception.general", e.getMessage());
				}
			}
		}
		
		// support JSON output
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}
	
	/** Returns the document on the object store for a particular docID. 
	 */
	private Document getDocument(ObjectStore objectStore, String docIdString)
	{
		// P8DocID splits the id string into a class id and an object id;
		// Factory.Document.getInstance builds a reference from them without fetching the document.
		P8DocID docID = new P8DocID( docIdString );
		return Factory.Document.getInstance(objectStore, docID.getClassID(), new Id( docID.getObjectID() ) );
	}
	
	/** Adds a component relationship between parent and child to the batch. */
	private void addComponentRelationship(HttpServletRequest request,
			ArrayList<ComponentRelationship> hits, UpdatingBatch ub,
			P8Connection connection, ObjectStore objectStore, String classId,
			JSONArray criteriasJsonArray, ClassDescription classDescription,
			String parentDocId, String childDocId) throws Exception
	{
		// classId is the id of the relationship class chosen in validateRequest, so the new
		// relationship has that class.
		ComponentRelationship componentRelationship = 
				Factory.ComponentRelationship.createInstance(objectStore, classId);
		Document parentDocument = getDocument(objectStore, parentDocId);
		Document childDocument = getDocument(objectStore, childDocId);	
		// set component relationship properties
		P8Util.setProperties(request, componentRelationship, criteriasJsonArray,
				classDescription, P8Util.ModifyType.ADD);
		componentRelationship.set_ParentComponent(parentDocument);
		componentRelationship.set_ChildComponent(childDocument);
		// add to batch
		ub.add(componentRelationship, null);
        // reference the new instance by its id and add it to the batch as well
		ComponentRelationship updateComponentRelationship = 
				 Factory.ComponentRelationship.getInstance(objectStore, classId,
						 new Id(componentRelationship.getObjectReference().getObjectIdentity()));
		ub.add(updateComponentRelationship, null);
		hits.add(updateComponentRelationship);
	}
	
	/**
	 * Create the mediator to be associated with this action.
	 * @param request Object inherited from P8BaseAction.
	 * @return Returns the mediator object associated with this action.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8Connection connection = getConnection(request);
		P8RetrieveRelatedMediator baseMediator = 
			new P8RetrieveRelatedMediator(request, getResources(request), request.getLocale(),
					"references", connection);
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}
    
	/**
	 * Validate request parameters.
	 * @param request Object inherited from P8BaseAction.
     * @param response Object inherited from P8BaseAction.
	 * @return Returns true if request parameters are valid, false otherwise.
	 */
	protected boolean validateRequest(
			HttpServletRequest request,
			HttpServletResponse response)
	{
		final String methodName = "validateRequest";
		// Each failed check sets isValid to false and logs the reason. The checks run in order
		// (connection, docid, object store, class), so the first missing item stops the later
		// ones.
		boolean isValid = true;
		try
		{
			P8Connection connection = P8Util.getConnection(request);		
			if (connection != null){
				String objectStoreId = request.getParameter("objectStoreId");
				String crClassName = request.getParameter("template_name");
				String docId = request.getParameter("docid");
				if (docId != null){
					// docid is copied into an attribute because executeAction reads it from
					// attributes rather than from parameters.
					request.setAttribute("docid", docId);
					ObjectStore objectStore = null;
					// A missing objectStoreId leaves objectStore null, which falls into the
					// "ObjectStore does not exist" branch.
					if (objectStoreId != null){
						objectStore = P8Util.getObjectStore(connection, objectStoreId);
					}
	
					if (objectStore != null){
						request.setAttribute("objectStore", objectStore);
						if (crClassName != null){
							ClassDescription crClassDescription = 
								Factory.ClassDescription.fetchInstance(objectStore, crClassName, null);
							// A named class must be ComponentRelationship or a subclass; otherwise
							// the request is invalid and no class attributes are set.
							if (!crClassDescription.describedIsOfClass("ComponentRelationship")){
								isValid = false;
								Logger.logDebug(this, methodName, request, 
										MessageFormat.format("Class {0} is not a {1} class.",
												crClassName, "ComponentRelationship"));
							}else{
								request.setAttribute("classDescription", crClassDescription);
								request.setAttribute("template_name", crClassName);
							}
						}else{
							ClassDescription crClassDescription = 
								Factory.ClassDescription.fetchInstance(objectStore, "ComponentRelationship", null);
							request.setAttribute("classDescription", crClassDescription);
							request.setAttribute("template_name", "ComponentRelationship");						
						}
					}else{
						isValid = false;
						Logger.logDebug(this, methodName, request, "ObjectStore does not exist or was not specified.");
					}	
				}else{
					isValid = false;
					Logger.logDebug(this, methodName, request, "docid was not specified");				
				}
			}else{
				isValid = false;
				Logger.logDebug(this, methodName, request, "P8 Connection does not exist.");	
			}
		}
		catch (Exception exc)
		{
			// Exceptions such as fetchInstance failing on an unknown class name make the request
			// invalid instead of propagating.
			isValid = false;
			Logger.logError(this, methodName, request, exc);
		}
		return isValid;
	}
    
	protected void logFDC(HttpServletRequest request, HttpServletResponse response,
		Object params, String methodName)
	{
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " +
			serverName);
		// These are the raw parameters, so className logs as null when the class was defaulted in
		// validateRequest.
		String className = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "className = " +
			className);
		String documentId = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "docId = " + documentId);
		String objectStoreId = request.getParameter("objectStoreId");
		Logger.logInfo(this, methodName, request, "objectStoreId = " + objectStoreId);
	}
}
