/*
 * Replaces the entry-template associations stored on a Content Manager folder with the list posted
 * as JSON, and reports the outcome through a search-results mediator. validateRequest requires
 * repositoryId, folderDocid and a non-empty posted body. executeAction then holds the datastore's
 * lock while it retrieves the folder, resolves its item type, rebuilds the child collection named
 * after that type's id, and saves the folder. If the folder was not checked out, it is checked out
 * for the update and checked back in afterwards. After a check-in the folder is retrieved again
 * and returned as a single search result, so the client gets current attributes.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKChildCollection;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMSaveEntryTemplateFolderAssociations extends CMBaseAction {

	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		final String methodName = "executeAction";
		
		Logger.logEntry(this, methodName, request);
		
		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator)getMediator(request);
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		
		String folderId = request.getParameter("folderDocid");
		Logger.logDebug(this, methodName, request, "Request Parameter: folderDocId = " + folderId);
		
		try {
			
			CMConnection connection = getConnection(request);
			DKDatastoreICM dsICM = connection.getDatastore();
			
			Logger.logDebug(this, methodName, request, "Entering synchronized block");
			
			// All retrieve, checkout and update calls on this datastore run under its monitor, so
			// concurrent requests sharing the connection cannot interleave them.
			synchronized(dsICM) {
				
				boolean checkIn = false;
				String checkInString = request.getParameter("parm_checkIn");
				Logger.logDebug(this, methodName, request, "checkInString = " + checkInString);
				// Only a case-insensitive "true" enables check-in; null or any other value leaves
				// checkIn false.
				if(null != checkInString && checkInString.equalsIgnoreCase("true")) {
					checkIn = true;
				}
				
				// The retrieve loads one level of children with their attributes, because the
				// existing association children are replaced below.
				DKDDO ddo = dsICM.createDDOFromPID(folderId);
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance( dsICM );
				dkRetrieveOptions.baseAttributes( true );
				dkRetrieveOptions.basePropertyCheckedOutDetails(true);
				dkRetrieveOptions.basePropertyAclName(true);
				dkRetrieveOptions.childListOneLevel(true);
				dkRetrieveOptions.childAttributes(true);
				dkRetrieveOptions.functionVersionLatest(true);
				ddo.retrieve(dkRetrieveOptions.dkNVPair());
				
				DKDatastoreDefICM dsDef = (DKDatastoreDefICM) dsICM.datastoreDef();
				DKComponentTypeDefICM compType = (DKComponentTypeDefICM) dsDef.retrieveEntity( ddo.getObjectType() );		
				DKItemTypeDefICM itemType = null; 

				// The folder's object type may be a component type rather than an item type; in
				// that case its owning item type is looked up by name, so itemType is always an
				// item type definition.
				if (compType instanceof DKItemTypeDefICM)
				{
					itemType = (DKItemTypeDefICM)compType;
				}
				else
				{
					itemType = (DKItemTypeDefICM) dsDef.retrieveEntity(compType.getItemTypeName());
				}
				
				searchResultsMediator.setConnection(connection);
				searchResultsMediator.setItemType(itemType);
				searchResultsMediator.setReferenceAttributes(itemType.listAttrGroups(99));
				searchResultsMediator.setChildComponents((DKSequentialCollection)itemType.listSubEntities());
				searchResultsMediator.setDateFormats(getDateFormats());
				
				// The child component name is the fixed prefix plus the item type's numeric id, so
				// an id of 1005 gives "ICMAssociatedET1005".
				String assocChildName = "ICMAssociatedET" + Short.toString(itemType.getId());
				
				DKComponentTypeDefICM childCompType = (DKComponentTypeDefICM) itemType.retrieveSubEntity(assocChildName);

				// When the item type has no such child component, the folder is left unchanged,
				// but the success message below is still added.
				if (null != childCompType) {
				
					// if the folder is not checked out when we get here we must check it out
				
					boolean checkBackIn = false;
					
					DKDatastoreExtICM dataStoreExt = getDataStoreExt(request);
					
					// checkBackIn records that this action made the checkout, so only then is the
					// folder checked in by the update or after a failure.
					if(!dataStoreExt.isCheckedOut(ddo)) {
						
						try {
							
							dataStoreExt.checkOut(ddo);
							checkBackIn = true;
							
						} catch(Exception e) {
							
							// A failed checkout ends the request early with the not-checked-out
							// error written as JSON, skipping the success message and the outer
							// error handler.
							Logger.logWarning(this, methodName, request, "The folder is not checked out");
							
							searchResultsMediator.addError("checkin.error.notCheckedOut");
							
							writeJSONMediator(request, response);
							
							Logger.logExit(this, methodName, request);
							
							return;
							
						}
						
					}
					
					try {
					// get the associations from the request
					
					JSONArray jsonAssocs = null;
					
					// A null body leaves jsonAssocs null, and an empty collection is then saved,
					// which clears all associations.
					String jsonString = readJSON(request);
					
					if(null != jsonString) {
						jsonAssocs = JSONArray.parse(jsonString);
					}

					short dataId = ddo.dataId("CHILD", assocChildName);
					
					DKChildCollection children = (DKChildCollection)ddo.getData(dataId);
					
					// An existing collection is emptied in place and a missing one is created, so
					// the saved set holds exactly the posted entries, duplicates included.
					if(null == children) {
						children = new DKChildCollection();
					} else {
						children.removeAllElements();
					}
					
					if(null != jsonAssocs && !jsonAssocs.isEmpty()) {
						
						DKDDO child = null;
						JSONObject jsonAssoc = null;
						
						for(int i = 0; i < jsonAssocs.size(); i++) {
							
							try {
								
								jsonAssoc = (JSONObject)jsonAssocs.get(i);
								
								// A missing entryTemplateItemId key makes toString throw, which
								// aborts the whole save without writing any of the entries.
								String etItemId = jsonAssoc.get("entryTemplateItemId").toString();
								
								child = dsICM.createChildDDO(itemType.getName(), assocChildName);
								
								short settingsAttrId = child.dataId("ATTR", "clbAssociationSettings");
								// The settings attribute holds the complete association object as
								// JSON text, and the template id is also stored in its own
								// attribute.
								child.setData(settingsAttrId, jsonAssoc.toString());
								
								short etItemIdAttrId = child.dataId("ATTR", "clbAssociatedEntryTemplateId");
								child.setData(etItemIdAttrId, etItemId);
								
								children.addElement(child);
								
							} catch(Exception e) {
								throw e;
							}
							
						}
						
					}
					
					// Writing the collection back is needed when a new collection was created
					// above.
					ddo.setData(dataId, children);
					
					if (checkIn || checkBackIn) 
					{	
						// 8192 checks the item in as part of the update
						dsICM.updateObject(ddo, 8192);
						
						// need to re-retrieve the item in order to update the attrs after checking it in
						
						ddo.retrieve(dkRetrieveOptions.dkNVPair());

						CMItem item = new CMItem(request, connection, ddo,null,	true, false, true);
						CMSearchResults wcSearchResults = new CMSearchResults(request, connection);

						// The refreshed folder is wrapped as a one-element result set, so the
						// client receives its updated attributes through the mediator's search
						// results.
						Vector<CMItem> resultsVector = new Vector<CMItem>(1); 
						resultsVector.add(item);
						wcSearchResults.newResults(resultsVector, true, false, true);
 
						searchResultsMediator.setSearchResults(wcSearchResults);
					} 
					else 
					{ 
						// update the item
						
						dsICM.updateObject(ddo);
						
					}
					} catch(Exception e) {
						// After a failure, a checkout made here is undone if the folder is still
						// checked out; check-in errors are only logged, so the original exception
						// is the one rethrown.
						if(checkBackIn) {
							try {
								if(dataStoreExt.isCheckedOut(ddo)) {
									dataStoreExt.checkIn(ddo);
								}
							} catch(Exception ce) {
								Logger.logError(this, methodName, request, ce);
							}
						}
						throw e;
					}

				}
								
				searchResultsMediator.addMessage("entryTemplatesFolderAssociation.saveAssocation.successful");
				
			}
			
		} catch(Exception e) {
			
			// Exceptions are turned into a general error with their message instead of
			// propagating, so the JSON response below is always written.
			logFDC(request, response, null, methodName);
			
			Logger.logError(this, methodName, request, e);
			
			searchResultsMediator.addError("error.exception.general", e.getMessage());
			
		}
		
		writeJSONMediator(request, response);
		
		Logger.logExit(this, methodName, request);
		
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is stored as the request attribute "mediator" as well as returned.
		CMSearchResultsMediator mediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		final String methodName = "validateRequest";

		Logger.logEntry(this, methodName, request);
		
		BaseMediator baseMediator = getMediator(request);
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		
		String folderId = request.getParameter("folderDocid");
		Logger.logDebug(this, methodName, request, "Request Parameter: folderDocId = " + folderId);
		
		String jsonPost = null;
		
		try {
			
			// A read failure is ignored and treated as a missing body, which is then reported as a
			// null json_post parameter.
			jsonPost = readJSON(request);
			
		} catch(Exception e) {
			
		}
		
		Logger.logDebug(this, methodName, request, "Request Parameter: json_post = " + jsonPost);
		
		if (repositoryId == null || repositoryId.isEmpty()) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		if (folderId == null || folderId.isEmpty()) {
			baseMediator.addError("error.parm.null", "folderDocid");
			setRequestHasErrors(request, true);
		}
		
		if(null == jsonPost || jsonPost.isEmpty()) {
			baseMediator.addError("error.parm.null", "json_post");
			setRequestHasErrors(request, true);			
		}
		
		Logger.logExit(this, methodName, request);
		
		// All three checks run before returning, so every missing parameter is reported in one
		// response.
		return !getRequestHasErrors(request);
		
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		
		// Only logs the request parameters and the posted body at debug level; a failure to read
		// the body is ignored.
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		
		String folderId = request.getParameter("folderDocid");
		Logger.logDebug(this, methodName, request, "Request Parameter: folderDocId = " + folderId);

		String jsonPost = null;
		
		try {
			
			jsonPost = readJSON(request);
			
		} catch(Exception e) {
			
		}
		
		Logger.logDebug(this, methodName, request, "Request Parameter: json_post = " + jsonPost);
		
	}

}
