/*
 * Saves edited attributes for a document in a workflow step, then moves that step forward and
 * returns the refreshed document as a one-row search result in JSON. executeAction reads the
 * request body (criterias, childComponentValues, workItemValues, acl), resolves the item type, and
 * hands everything to the inherited updateItem. It then re-retrieves the saved item, gathers its
 * child component values, and either continues the route with the chosen response or only clears
 * the container data. Last, it checks the document back in. All of this runs while holding the
 * shared DKDatastoreICM's monitor, and any error becomes a mediator message written in the JSON
 * response.
 */
package com.ibm.ecm.struts.actions.cm.workflow;

import com.ibm.ecm.Constants;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMEditAttributesAction;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKDocRoutingServiceICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKWorkPackageICM;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action takes an item type, a list of attribute name/value
 * pairs, a pid string, and an optional list of child component
 * name/value pairs, and repo id.,checks any specified attributes, and stores then in the
 * repository in the properties for the document specified by
 * the given pid. This method returns a JSON response object
 * that contains the result of the update operation.
 */
public class CMEditStepAttributesAction extends CMEditAttributesAction implements Constants
{
	/**
	 * Rebuilt at the start of every executeAction call with an empty acl array and
	 * modifyPermissions "false". Its acl entry is then replaced by the request's acl array, which
	 * may be null.
	 */
	private JSONObject aclJSON = null;
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		String serverName = request.getParameter("repositoryId");
		// Started before any work and stopped on both exits: the early return when the work
		// package is missing, and the normal end of the method.
		PchUserMonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.MODIFY_PROPERTIES);
		counter.start();
		
		aclJSON = new JSONObject();
		aclJSON.put("acl", new JSONArray());
		aclJSON.put("modifyPermissions", "false");		
		
		DKDatastoreICM dsICM = getDataStore(request);
		
		Logger.logDebug(this, methodName, request, "Entering synchronized block");
		// Retrieves, updates, routing calls, check-in and the JSON write all happen inside this
		// block, so requests that share this datastore object run one after another.
		synchronized(dsICM)
		{
			String itemTypeName = null;
			String newItemTypeName = null;
			String newItemTypeDescription = null;
			String newItemTypeId = null;
			boolean checkIn = false;
			
			String checkInString = request.getParameter("parm_checkIn");
			Logger.logDebug(this, methodName, request, "checkInString = "+checkInString);
			// Only a case-insensitive "true" turns check-in on; a missing or other value leaves it
			// false, and that flag is passed to updateItem.
			if( checkInString != null && checkInString.equalsIgnoreCase("true") )
				checkIn = true;
			
			// get mediator
			CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator)getMediator(request);
			
			// Filled by updateItem and later given to the mediator, which reports the ids of the
			// documents that were changed.
			HashMap<String, String> updatedDocIds = new HashMap<String, String>();
			
			try
			{
				// get the configuration of this connection
				getConfigInfo(request);
				
				itemTypeName = request.getParameter("template_name");			
				String docId = request.getParameter("docid");
				String strJsonChildComponentValues = request.getParameter("childComponentValues");
				
				// parse the JSON object again
				JSONArray jsonArray = (JSONArray) getJSONRequest(request);
				Logger.logDebug(this, methodName, request, "jsonArray = "+jsonArray);
				// Only the first element of the body array is read; an empty array throws here and
				// falls through to the generic editProperies.error message.
				JSONObject jsonObj = (JSONObject)jsonArray.get(0);
				Logger.logDebug(this, methodName, request, "jsonObj = "+jsonObj);
				JSONArray criteriasJsonArray = (JSONArray)jsonObj.get("criterias");
				Logger.logDebug(this, methodName, request, "criteriasJsonArray = "+criteriasJsonArray);
				JSONArray childCompValuesJsonArray = (JSONArray)jsonObj.get("childComponentValues");
				
				// The child component values in the JSON body win; the childComponentValues
				// request parameter is parsed only when the body has none.
				if( childCompValuesJsonArray==null && strJsonChildComponentValues!=null ){
					childCompValuesJsonArray = (JSONArray) JSONArray.parse(strJsonChildComponentValues);
				}
				
				JSONArray workItemValuesJsonArray = (JSONArray)jsonObj.get("workItemValues");
				Logger.logDebug(this, methodName, request, "workItemValuesJsonArray = "+workItemValuesJsonArray);
				
	            String workItemId = request.getParameter("workItemId");
				// Decode the WorkItemID to UTF-8
	            if ( workItemId != null ) {
		    		workItemId = URLDecoder.decode(workItemId, "UTF-8");
					Logger.logDebug(this, methodName, request, "workItemId = "+workItemId);
	            }
				JSONArray permissionsJSON = null;
				// When the body has no acl entry, permissionsJSON stays null, and null is both
				// stored in aclJSON and passed to updateItem.
				if( jsonObj.get("acl") != null )
					permissionsJSON = (JSONArray)jsonObj.get("acl");
				aclJSON.put("acl", permissionsJSON);
				
				
				String clientSiteVersionControlSetting = request.getParameter("parm_version_control");			
				newItemTypeName = request.getParameter("new_template_name");
				boolean reIndex = false;
				
				Logger.logDebug(this, methodName, request, "Request Parameter: newItemTypeName = " + newItemTypeName);
				Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
				Logger.logDebug(this, methodName, request, "Request Parameter: itemTypeName = " + itemTypeName);
				Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + docId);
				Logger.logDebug(this, methodName, request, "Request Parameter: versionControl = " + clientSiteVersionControlSetting);
				
				
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)dsICM.datastoreDef();
		    	DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)dsDefICM.retrieveEntity(itemTypeName);
		    	
		    	// The names are compared case-insensitively. For example, "Claims" to "claims"
		    	// keeps the current type with reIndex false, while "Claims" to "Invoices" loads
		    	// Invoices and sets reIndex true.
		    	if (newItemTypeName != null && !newItemTypeName.equalsIgnoreCase(itemTypeName)){
		    		reIndex = true;
		    		dsDefICM = (DKDatastoreDefICM)dsICM.datastoreDef();
		    		itemType = (DKComponentTypeDefICM)dsDefICM.retrieveEntity(newItemTypeName);
		    	}
		    	
		    	// Taken from whichever type was chosen above, so the 5218 error message shows the
		    	// target type's description and id.
		    	newItemTypeDescription = itemType.getDescription();
		    	newItemTypeId = Integer.toString(itemType.getId());
		    	
		    	// set the item type on the mediator
				searchResultsMediator.setItemType(itemType);
	
				// set the list of reference attributes
				dkCollection referenceAttributes = itemType.listAttrGroups(99);
				searchResultsMediator.setReferenceAttributes(referenceAttributes);			
						
				// Used twice: once as the mediator's child component list, and once after the
				// update to collect each child type's values from the saved item.
				DKSequentialCollection compTypes = (DKSequentialCollection)itemType.listSubEntities();
				// set list of child components
				searchResultsMediator.setChildComponents(compTypes);
				

				// retrieve item in the update state w.r.t. the document'
				CMItem item = retrieveItem(request, dsICM, docId);
				item.setDateFormats(getDateFormats());
								
				Logger.logDebug(this, methodName, request, "reIndex="+reIndex);
				
				// update the document's attributes
				CMItem updatedItem = updateItem(criteriasJsonArray, childCompValuesJsonArray, clientSiteVersionControlSetting, 
						dsICM, item, request, searchResultsMediator, updatedDocIds, checkIn, newItemTypeName, reIndex, itemType, permissionsJSON);
				
				// create connection and set retrieve options
				CMConnection connection = getConnection(request);
				// The re-retrieve loads base attributes, one level of children with their
				// attributes, the ACL name and the checked-out details, so the returned row shows
				// current child values and lock state.
				DKRetrieveOptionsICM dkRetrieveOptions = com.ibm.mm.sdk.common.DKRetrieveOptionsICM.createInstance(connection.getDatastore());
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.childListOneLevel(true);
				dkRetrieveOptions.childAttributes(true);
				dkRetrieveOptions.basePropertyAclName(true);
				dkRetrieveOptions.basePropertyCheckedOutDetails(true);
				
				try 
				{
					// re-retrieve the existing item				
					CMItem cmItem = connection.retrieveItem(updatedItem.getPidString(), request, dkRetrieveOptions);							
					Hashtable<String, Object[]> attrNameValuePairs = new Hashtable<String, Object[]>();
					
					
					// Each child component type adds its values from the re-retrieved item to the
					// same attrNameValuePairs table. That table is later set on the mediator.
					dkIterator iter = compTypes.createIterator();
					while (iter.more())
					{
						DKComponentTypeDefICM compType = (DKComponentTypeDefICM)iter.next();
						
						Logger.logDebug(this, methodName, request,  "     - " + compType.getName() + ":  " + compType.getDescription());
						
						getChildComponentAttributes(request, cmItem, compType, attrNameValuePairs);
					}

					String responseName = null;
					
					// The loop stops at the first entry named F_Responses. If there is none, or
					// workItemValues is absent, responseName stays null.
					if( workItemValuesJsonArray != null){
						for (int i = 0; i < workItemValuesJsonArray.size(); i++)
						{
						    JSONObject jsonValue = (JSONObject)workItemValuesJsonArray.get(i);
						    String name = (String)jsonValue.get("name");
						    if( name != null && name.equals("F_Responses")) {
						    	responseName = jsonValue.get("value").toString();
						    	break;
						    }
						}
					}
					DKDocRoutingServiceICM dkDocRoutingServiceICM = getDKDocRoutingServiceICM(request);
					// When this returns null, updateItem has already saved the attributes; only
					// the routing step is left as it was before the error is written.
					DKWorkPackageICM workPkg = dkDocRoutingServiceICM.retrieveWorkPackage(workItemId,false);
					if (workPkg == null)
					{
						// not able to access the work step
						logFDC(request, response, null, methodName);
						searchResultsMediator.addError("worklist.editstep.unsuccessful");
						
						// send this to the client
						writeJSONMediator(request, response);
						// Leaving here skips the exit log and the final JSON write
						// at the end of the method.
						counter.stop();
						return;
					
					}
					
					// With no response, the container data is cleared with null. With a response,
					// continueProcess routes the step using that response and the work package's
					// current owner.
					if( responseName==null) {
						// continue the step without a response
						dkDocRoutingServiceICM.setWorkPackageContainerData(workItemId, null);
					}
					else {
						// continue the step with a response
						String owner = workPkg.getOwner();
						dkDocRoutingServiceICM.continueProcess(workItemId, responseName, owner);
					}
					
						
					// unlock the item
					if( docId != null && docId.length() > 0) {
						DKDatastoreExtICM dsExt = getDataStoreExt(request);
						
						if(dsICM!=null && dsICM.isConnected() 
							&& dsExt.isSupported("checkIn")) 
						{
							// The DDO is built from the original docid, while the re-retrieve
							// above used the updated item's pid.
							DKDDO icmddo = (DKDDO)dsICM.createDDOFromPID(docId);
							if(dsExt.isCheckedOut(icmddo)) {
								dsExt.checkIn(icmddo);
								Logger.logDebug(this, methodName, request, "item is unlocked "+docId);
							}
							else {
								Logger.logDebug(this, methodName, request, "item not checked out");
								Logger.logDebug(this, methodName, request, "user name currently logged on="+
									dsExt.getDatastore().userName());
							}
						}
					}
					
					// The updated item is wrapped as a one-item result set with the configured
					// page size, so the client gets it in the same form as search results.
					CMSearchResults wcSearchResults = new CMSearchResults(request, connection);
					wcSearchResults.setPageSize(getPageSize());				
					
					searchResultsMediator.setDateFormats(getDateFormats());
					searchResultsMediator.setUpdatedDocIds(updatedDocIds);
					
					Vector<CMItem> resultsVector = new Vector<CMItem>();
					resultsVector.add(updatedItem);
					
					wcSearchResults.newResults(resultsVector, true, false, false);
					searchResultsMediator.setSearchResults(wcSearchResults);
					
					searchResultsMediator.setAttrNameValuePairs(attrNameValuePairs);
				}
				catch (DKException de)
				{
					logFDC(request, response, null, methodName);
					
					Logger.logError(this, methodName, request, de);
					int errorId = de.getErrorId();
					// Error 491 adds a message that names the updated item that could not be
					// found. Any other DKException is rethrown to the outer handler below.
					if(errorId == 491) {
						searchResultsMediator.addError("error.exception.updateditemnotfound", item.getName());
					}
					else {
						throw de;
					}
				}
			}
			catch (DKException de)
			{
				logFDC(request, response, null, methodName);
				
				Logger.logError(this, methodName, request, de);
				int errorId = de.getErrorId();
				// Both the error id and the error code are read, because the uniqueness and linked
				// cases need both values to match.
				int errorCode = de.errorCode();
				
				Logger.logDebug(this, methodName, request, "errorId: "+errorId+", errorCode: "+errorCode);
				
				// Check for cardinality error
				if (errorId == 5247){
					// The mapping is checked in order: cardinality, null CLOB or BLOB, not unique,
					// linked, and then the general editProperies.error for any other DKException.
					searchResultsMediator.addError("error.cardinality", de.getMessage());
				}
				else if (errorId == 5218) { 
					searchResultsMediator.addError("error.null.clobOrBlob", newItemTypeDescription, newItemTypeName, newItemTypeId, de.getMessage());
				}
				else if(errorId == 3601 && de.errorCode() == 7388) { // not unique
					searchResultsMediator.addError("editProperies.unique.error");
				}
				else if(errorId == 3616 && errorCode == 7015) { // linked
					searchResultsMediator.addError("editProperties.linked.error", de.getMessage());
				}
				else {
					searchResultsMediator.addError("editProperies.error", de.getMessage());
				}
			}
			catch (Exception e)
			{
				// Non-datastore failures, such as a wrong JSON type in the body or a missing item
				// type, add only the general error message with the exception text.
				logFDC(request, response, null, methodName);
				
				Logger.logError(this, methodName, request, e);				
				searchResultsMediator.addError("editProperies.error", e.getMessage());
			}
		
			// send this to the client
			writeJSONMediator(request, response);
		}
		
		// Logged after the monitor is released. The early-return path never reaches this line, nor
		// the exit log below it.
		Logger.logDebug(this, methodName, request, "Leaving synchronized block");
		
		counter.stop();

		Logger.logExit(this, methodName, request);
	}
}
