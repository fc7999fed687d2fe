/*
 * Saves edits to a stored search template. The JSON body becomes a UnifiedSearch when it has a
 * "repositories" entry and a CMSearchTemplate otherwise. The item named by docid is retrieved and
 * checked out if it is not already, and its name, description, flags, repository list and child
 * search JSON are overwritten and written back with updateObject. The item is then fetched again
 * as a CMItem and placed as the single search result in the CMSearchResultsMediator, along with a
 * check-in success message. All datastore work runs while holding a lock on the user's datastore,
 * and any exception becomes a general error on the mediator. readJSONRequest caches the parsed
 * body in the "json_post" request attribute.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SearchTemplateBase;
import com.ibm.ecm.util.UnifiedSearch;
import com.ibm.ecm.util.cm.CMSearchTemplate;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKChildCollection;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMUpdateSearchTemplateAction extends CMBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor. All Rights Reserved.";
	
	public CMUpdateSearchTemplateAction()
	{
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// createMediator below builds a CMSearchResultsMediator, which this cast expects.
		CMSearchResultsMediator mediator = (CMSearchResultsMediator) getMediator(request);
		DKDatastoreICM dataStore = getDataStore(request);
		
		//Synchronize all CM work for a specific user.
		synchronized (dataStore)
		{
			try
			{
				getConfigInfo(request);
				
				String repositoryId = request.getParameter("repositoryId");
				Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
				
				String pid = request.getParameter("docid");
				Logger.logDebug(this, methodName, request, "pid = " + pid);
				
				// A body that is not a JSON object fails this cast, and a missing body fails at
				// the get below; both end in the catch with a general error.
				JSONObject jsonObj = (JSONObject) getJSONRequest(request);
				if (Logger.isDebugLogged())
					Logger.logDebug(this, methodName, request, "jsonObj: " + jsonObj);
				
				//If we have a reference to repositories, this should be a unified search template.
				boolean isUnifiedSearch = null != jsonObj.get("repositories");
				SearchTemplateBase searchTemplate = null;
				JSONObject searchJson = null;
				// The unified form is persisted through toJSON and the CM form through
				// toPersistableJSON; either result is later stored in the clbSearchJSON child
				// attribute.
				if(isUnifiedSearch){
					searchTemplate = new UnifiedSearch();
					((UnifiedSearch)searchTemplate).fromJSON(jsonObj);
					searchJson = ((UnifiedSearch)searchTemplate).toJSON();
				}
				else{
					searchTemplate = new CMSearchTemplate();
					((CMSearchTemplate)searchTemplate).fromJSON(jsonObj);
					searchJson = ((CMSearchTemplate)searchTemplate).toPersistableJSON();
				}
					
				// The latest version is retrieved with checkout details and one level of children
				// with their attributes, so the ICMSearchData child used below is present.
				DKDDO ddo = dataStore.createDDOFromPID(pid);
                DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dataStore);
                dkRetrieveOptions.baseAttributes(true);
                dkRetrieveOptions.basePropertyCheckedOutDetails(true);
                dkRetrieveOptions.childListOneLevel(true);
                dkRetrieveOptions.childAttributes(true);
                dkRetrieveOptions.functionVersionLatest(true);
                ddo.retrieve(dkRetrieveOptions.dkNVPair());
				
				DKDatastoreExtICM dataStoreExt = getDataStoreExt(request);
				// An item that is already checked out is not checked out again; if checkOut
				// throws, the mediator is written with a not-checked-out error and the method
				// returns, skipping the write at the end, so the response is written only once.
				if (!dataStoreExt.isCheckedOut(ddo))
				{
					try
					{
						dataStoreExt.checkOut(ddo);
					}
					catch (Exception e)
					{
						Logger.logWarning(this, methodName, request, "Search is not checked out");
						mediator.addError("checkin.error.notCheckedOut");
						writeJSONMediator(request, response);
						Logger.logExit(this, methodName, request);
						return;
					}
				}							
				Logger.logDebug(this, methodName, request, "Search is checked out");
				
				String name = (String) jsonObj.get("name");
				Logger.logDebug(this, methodName, request, "name = " + name);
				String description = (String) jsonObj.get("description");
				Logger.logDebug(this, methodName, request, "description = " + description);

				// The name and description are copied from the raw JSON, while the two flags come
				// from the parsed template and are stored as 1 or 0.
				ddo.setData(ddo.dataId("ICM$NAME"), name);
				ddo.setData(ddo.dataId("clbDescription"), description);
				ddo.setData(ddo.dataId("clbAutoRun"), searchTemplate.isAutoRun() ? 1 : 0);
				ddo.setData(ddo.dataId("clbShowInTree"), searchTemplate.isShowInTree() ? 1 : 0);
				if(isUnifiedSearch)
					ddo.setData(ddo.dataId("clbSearchingRepositories"), ((UnifiedSearch)searchTemplate).getRepositoryIdsString());
				// Only the first child in the collection receives the search JSON; when the
				// collection is null the JSON is not stored.
				DKChildCollection children = (DKChildCollection)ddo.getData(ddo.dataId("CHILD","ICMSearchData"));
				if (children != null) {
					DKDDO child = (DKDDO)children.createIterator().next();
					child.setData(child.dataId("ATTR", "clbSearchJSON"), searchJson.toString());
				}
				// update the object
                dataStore.updateObject(ddo, 8192);
                // retrieve the updated object
                ddo.retrieve(dkRetrieveOptions.dkNVPair());
                
                // After the update, the ddo was fetched again with the same options, so the steps
                // below see the stored state.
                DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)dataStore.datastoreDef();
                // The ICMSearch item type definition supplies the item type and attribute groups
                // given to the mediator.
                DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)dsDefICM.retrieveEntity("ICMSearch");
        		
				mediator.setConnection(getConnection(request));
				mediator.setItemType(itemType);
				mediator.setReferenceAttributes(itemType.listAttrGroups(99));
				mediator.setDateFormats(getDateFormats());
								
				// retrieve the same search template to get property attributes
				CMConnection connection = getConnection(request);
				// A second retrieval, now through CMConnection, adds the ACL name to the base
				// attributes and checkout details, producing the CMItem the results mediator
				// needs.
				dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.basePropertyCheckedOutDetails(true);
				dkRetrieveOptions.basePropertyAclName(true);
							
				// Uses the pid of the fetched ddo, not the docid parameter string.
				CMItem item = connection.retrieveItem(ddo.getPidObject().pidString(), request, dkRetrieveOptions);
				
				CMSearchResults searchResults = new CMSearchResults(request, connection);
				Vector<CMItem> items = new Vector<CMItem>();
				//add the checked in search to the results
				items.add(item);
				// The result list holds just the updated template.
				searchResults.newResults(items, true, false, false);
				mediator.setSearchResults(searchResults);
				
				//display the "Check in successful" message
				mediator.addMessage("document.checkin.successful");				
			}
			catch (Exception e)
			{
				// logFDC logs repositoryId and docid at info level before the error itself is
				// logged.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				mediator.addError("error.exception.general", e.getMessage());
			}
     	}
		
		// Runs after the lock is released, for both success and general-error outcomes.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
		BaseMediator baseMediator = getMediator(request);
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		
		String docId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + docId);
		
		if (repositoryId == null || repositoryId.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		// trim makes a value of only spaces count as missing; both checks always run, so both
		// errors can be reported together.
		if (docId == null || docId.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
			
		Logger.logExit(this, methodName, request);
		
		return !getRequestHasErrors(request);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		// Creates the results mediator that executeAction casts to and fills.
		BaseMediator baseMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		
		return baseMediator;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		// Logs the two request parameters that identify the template, for failure diagnosis.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);

		String docId = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "docId = " + docId);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#readJSONRequest(javax.servlet.http.HttpServletRequest)
	 */
	public void readJSONRequest(HttpServletRequest request) throws IOException{
		// A body already parsed and stored under "json_post" is reused instead of being read
		// again.
		JSONArtifact jsonArtifact = (JSONArtifact) request.getAttribute("json_post");
		if (jsonArtifact == null)
		{
			String json = readJSON(request);					
			// When readJSON returns null, the attribute is set to null, so a later call tries to
			// read the body again.
			if (json != null)
				jsonArtifact = JSON.parse(json);

			request.setAttribute("json_post", jsonArtifact);
		}
	}
}
