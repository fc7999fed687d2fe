package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKChildCollection;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds a new entry template or modifies an existing one.
 */
public class CMAddEntryTemplateAction extends CMBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of Acme " +
	"Acme DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "+
	"Acme DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
	"Acme DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
	"(c) Copyright Acme Corp. 2004, 2006.  All Rights Reserved. " +
	"US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP " +
		"Schedule Contract with Acme Corporation";
	

	/**
	 * Async add entry template servlet.
	 * 
	 * @param request the request object
	 * @param response the response object
	 * 
	 * @throws Exception
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		CMSearchResultsMediator mediator = (CMSearchResultsMediator) getMediator(request);
		DKDatastoreICM dataStore = getDataStore(request);
		
		// Every datastore call below runs while holding this lock, so requests sharing the same
		// datastore object run one at a time. The response is written only after the lock is
		// released.
		synchronized (dataStore) {
			try {		
				// setup
				getConfigInfo(request);
				
				String serverName = request.getParameter("repositoryId");
				Logger.logDebug(this, methodName, request, "serverName = " + serverName);
				
				// This early return writes the response itself and skips the shared write at the
				// end, so the response is written only once.
				if (!this.supportEntryTemplates) {
					mediator.addError("error.exception.entryTemplates.notEnabled");
					writeJSONMediator(request, response);
					Logger.logExit(this, methodName, request);
					return;
				}

				// Read the template info JSON object
				String modifyEntryTemplate = request.getParameter("modifyEntryTemplate");
				Logger.logDebug(this, methodName, request, "modifyEntryTemplate = " + modifyEntryTemplate);
				String checkoutEntryTemplateParam = request.getParameter("checkoutEntryTemplate");
				Logger.logDebug(this, methodName, request, "checkoutEntryTemplate = " + checkoutEntryTemplateParam);
				// Only "true", in any letter case, turns this on. A missing parameter or any other
				// value means false.
				boolean checkoutEntryTemplate = (checkoutEntryTemplateParam != null && checkoutEntryTemplateParam.equalsIgnoreCase("true"));
				String t = readJSON(request);
				// A body that is valid JSON but not an object fails this cast. The general
				// Exception handler then reports it.
				JSONObject entryTemplateJson = (JSONObject)JSON.parse(t);
				
				String name = (String)entryTemplateJson.get("name");
				Logger.logDebug(this, methodName, request, "name = " + name);
				String description = (String)entryTemplateJson.get("description");
				Logger.logDebug(this, methodName, request, "description = " + description);
				String type = (String)entryTemplateJson.get("type");
				Logger.logDebug(this, methodName, request, "type = " + type);
				String workflow = (String)entryTemplateJson.get("workflow");
				Logger.logDebug(this, methodName, request, "workflow = " + workflow);
				String mimeType = (String)entryTemplateJson.get("mimeType");
				Logger.logDebug(this, methodName, request, "mimetype = " + mimeType);

				mediator.setConnection(getConnection(request));
				mediator.setDateFormats(getDateFormats());
				
				DKDDO ddo = null;

				if (dataStore != null && dataStore.isConnected()) {
					if ((modifyEntryTemplate != null) && (modifyEntryTemplate.equalsIgnoreCase("true"))) {
						// Modify Entry Template
						Logger.logDebug(this, methodName, request, "Modifying existing entry template");
						String pid = (String)entryTemplateJson.get("id");
						Logger.logDebug(this, methodName, request, "pid = " + pid);
						
						// look up the existing item
						ddo = dataStore.createDDOFromPID(pid);
						
						//set retrieve options
						DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dataStore);
						dkRetrieveOptions.baseAttributes(true);
						dkRetrieveOptions.basePropertyCheckedOutDetails(true);
						dkRetrieveOptions.basePropertyAclName(true);
						dkRetrieveOptions.functionVersionLatest(true);
						dkRetrieveOptions.childListOneLevel(true);
						dkRetrieveOptions.childAttributes(true);
						
						ddo.retrieve(dkRetrieveOptions.dkNVPair());
						
						// check out entry template if not already checked out
						DKDatastoreExtICM dataStoreExt = getDataStoreExt(request);
						// Checkout happens only when the item is not already checked out. If
						// checkout fails, the request ends with an error before any attribute is
						// changed.
						boolean checkedOutHere = false;
						if (!dataStoreExt.isCheckedOut(ddo)) {
							try {
								dataStoreExt.checkOut(ddo);
								checkedOutHere = true;
							} catch (Exception e) {
								Logger.logWarning(this, methodName, request, "Entry template is not checked out");
								mediator.addError("checkin.error.notCheckedOut");
								writeJSONMediator(request, response);
								Logger.logExit(this, methodName, request);
								return;
							}
						}
						Logger.logDebug(this, methodName, request, "Entry template is checked out");
						
						try {
							// set entry template attributes
							updateEntryTemplateDocument(request, dataStore, ddo, entryTemplateJson);
							
							// The checkoutEntryTemplate flag only decides which updateObject variant
							// commits the change. The add path below makes the same choice.
							if (checkoutEntryTemplate)
							{
								dataStore.updateObject(ddo);//no ddo option passed
							}
							else
							{
								dataStore.updateObject(ddo, 8192);
							}
						} catch (Exception e) {
							if (checkedOutHere) {
								try {
									dataStoreExt.checkIn(ddo);
								} catch (Exception ce) {
									Logger.logWarning(this, methodName, request, "Entry template could not be checked in");
								}
							}
							throw e;
						}
					}
					else {
						// Add new Entry Template
						Logger.logDebug(this, methodName, request, "Adding new entry template");
						
						// create the entry template
						ddo = dataStore.createDDO("ICMEntryTemplate", 4); 						

						// Set entry template attributes  
						updateEntryTemplateDocument(request, dataStore, ddo, entryTemplateJson);
						
						// Commit the new entry template to the datastore
						dataStore.addObject(ddo, 8);
						
						// Add permissions, if applicable
						AccessControlList secObjACL = CM8SecurityUtils.getPermissionsFromJSON(request, 
								(JSONArray)entryTemplateJson.get("templatePermissions"), 
								dataStore, SecurityConstants.AppPrivilegeSets.OWNER, false);
	
						// A null list means no permissions were sent. No ACL is applied in that
						// case.
						if (secObjACL != null)
						{
							// The ACL is named after the new item's primary id, so each template
							// gets its own ACL. That id exists only after addObject, which is why
							// this step must follow it.
							secObjACL.setName(ddo.getPidObject().getPrimaryId());
							
							Logger.logDebug(this, methodName, request, "Applying security to template... ACL name: " + secObjACL.getName());
							
							CM8SecurityService securityService = new CM8SecurityService(request, dataStore);
							securityService.setACL(secObjACL, ddo, false, false);
							
						}	
						
						// This second update commits the item after the ACL was set, using the
						// same flag-driven choice as the modify path.
						if (checkoutEntryTemplate)
						{
							dataStore.updateObject(ddo);//no ddo option passed
						}
						else
						{
							dataStore.updateObject(ddo, 8192);
						}
						
						// See if user has chosen a Save-To folder, and if so file the template in that location
						String saveToFolderPID = (String)entryTemplateJson.get("saveToFolder");
						Logger.logDebug(this, methodName, request, "saveToFolder = " + saveToFolderPID);
						DKDDO parentFolderDDO = null;
						// Make sure a folder was specified
						if(saveToFolderPID != null && !saveToFolderPID.isEmpty()) {
							// Get a DDO for the parent folder
							parentFolderDDO = dataStore.createDDOFromPID(saveToFolderPID);
							DKRetrieveOptionsICM dkParentFolderRetrieveOptions = DKRetrieveOptionsICM.createInstance( dataStore );
							dkParentFolderRetrieveOptions.baseAttributes(true);
						
							// Retrieve the parent folder							
							parentFolderDDO.retrieve(dkParentFolderRetrieveOptions.dkNVPair());

							// Contains the methods for the advanced features not encapsulated by the standard DDO interface
							// such as adding the item to a folder  
							DKDatastoreExtICM dkDatastoreExtICM = (DKDatastoreExtICM)dataStore.getExtension( "DATASTORE_EXTENSION" );
		
							// Now that the folder DDO is retrieved create a link between it and the newly created DDO
							dkDatastoreExtICM.addToFolder(parentFolderDDO, ddo );							
						}
						
					}
	
				}
				
				// set up item with Entry Template type-specific attributes
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dataStore.datastoreDef();
				// The item type sent back is always ICMEntryTemplate, whatever addClassName the
				// template targets.
				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity("ICMEntryTemplate");
				mediator.setItemType(itemType);
				
				// set the reference query attribute definitions
	    	    mediator.setReferenceAttributes(itemType.listAttrGroups(99));

				// Retrieve same item again as read-only to return to client
				CMConnection connection = getConnection(request);
				// Unlike the modify path, no child options are requested here. The item returned
				// to the client is fetched fresh from its PID.
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(dataStore);
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.basePropertyCheckedOutDetails(true);
				dkRetrieveOptions.basePropertyAclName(true);
				dkRetrieveOptions.functionVersionLatest(true);				
				CMItem item = connection.retrieveItem(ddo.getPidObject().pidString(), request, dkRetrieveOptions);
				
				CMSearchResults searchResults = new CMSearchResults(request, connection);
				Vector<CMItem> items = new Vector<CMItem>();
				items.add(item);
				// The results always hold exactly one item: the template just saved.
				searchResults.newResults(items, true, false, false);
				mediator.setSearchResults(searchResults);
	
				// check if in modify mode
				if ((modifyEntryTemplate != null) && (modifyEntryTemplate.equalsIgnoreCase("true"))) {
					mediator.addMessage("entryTemplate.updated");
				}
				else {
					mediator.addMessage("entryTemplate.added");
				}
				
				
			} catch (DKException de) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, de);
				String msgKey = "error.exception.general";
				Object msgInserts[] = new Object[1];
				int errorId = de.getErrorId();
				Logger.logError(this, methodName, request, "errorId = " + errorId);
				// Every branch fills msgInserts[0], so the single insert passed to addError is
				// always set.
				switch (errorId) {
				case 3624:
					msgKey = "additem.error.folder.lockbyother";
					msgInserts[0] = "ICMEntryTemplate";
					break;
				case 5160:
				case 5161:
				case 5162:
				case 5163:
				case 5164:
				case 5165:
				case 5410:
					msgKey = "error.rmserver.exception.explanation";
					msgInserts[0] = de.getMessage();
					break;
				case 5218: // Missing required attributes
					msgKey = "additem.error.requiredattributemissing";
					msgInserts[0] = "ICMEntryTemplate"; 
					break;
				default:
					msgKey = "error.exception.general";
					msgInserts[0] = de.getMessage();
				}
				mediator.addError(msgKey, msgInserts);
			} catch (Exception e) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				mediator.addError("error.exception.general", e.getMessage());
			}
		}

		// write results
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Update the ddo with the attributes of the Entry Template document
	 * 
	 * @param request
	 * @param dataStore
	 * @param ddo
	 * @param entryTemplateJson
	 * @throws Exception
	 */
	private void updateEntryTemplateDocument(HttpServletRequest request, DKDatastoreICM dataStore, DKDDO ddo, JSONObject entryTemplateJson)
		throws Exception
		{
			String methodName = "updateETDocument";
			Logger.logEntry(this, methodName, request);
			
			// Read the Entry template document entryTemplateJson
					String name = entryTemplateJson.get("name").toString();
					Logger.logDebug(this, methodName, request, "name = " + name);
					String description = entryTemplateJson.get("description").toString();
					Logger.logDebug(this, methodName, request, "description = " + description);
					String type = entryTemplateJson.get("type").toString();
					Logger.logDebug(this, methodName, request, "type = " + type);
					Object workflow = entryTemplateJson.get("workflow");
					Logger.logDebug(this, methodName, request, "workflow = "+ workflow);
					
					String workflowName = null;
					// An empty workflow string is turned into null, so clbETWorkflowName is
					// cleared rather than set to "".
					if(workflow != null) {
						workflowName = workflow.toString();
						if(workflowName.isEmpty()) {
							workflowName = null;
						}
					}
					
					// Set entry template attributes
					ddo.setData(ddo.dataId("ICM$NAME"), name);
					ddo.setData(ddo.dataId("clbDescription"), description);
					// The type is stored in lower case. For example, "Document" is saved as
					// "document".
					ddo.setData(ddo.dataId("clbETType"), type.toLowerCase());
					
					// get the "add class name"
					DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dataStore.datastoreDef();
					// addClassName must name an existing item type. Its name and its description
					// are copied into the two class attributes.
					DKComponentTypeDefICM addItemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(entryTemplateJson.get("addClassName").toString());
					ddo.setData(ddo.dataId("clbETClassId"), addItemType.getName());
					ddo.setData(ddo.dataId("clbETClassName"), addItemType.getDescription());
					
					// set the workflow name if any
					ddo.setData(ddo.dataId("clbETWorkflowName"), workflowName);

					// The child reference including the Entry Template JSON
					//  set the Entry Template definition information as json inside the ddo
					DKChildCollection children = (DKChildCollection) ddo.getData(ddo.dataId("CHILD", "ICMEntryTemplateData")); //$NON-NLS-1$ //$NON-NLS-2$
					// Only the first child is updated. It receives the whole request JSON,
					// including fields such as id and saveToFolder.
					if (children != null && children.cardinality() > 0) {
				        DKDDO child = (DKDDO) children.createIterator().next(); //content attr one version only
				        child.setData(child.dataId("ATTR", "clbETJSON"), entryTemplateJson.toString());
					}
					else {
						// New templates, and templates without a data child, get one created and
						// attached here.
						if (children == null) {
					        children = new DKChildCollection(); // create empty collection of children
						}
						
						DKDDO child = dataStore.createChildDDO("ICMEntryTemplate", "ICMEntryTemplateData");
				        child.setData(child.dataId("ATTR", "clbETJSON"), entryTemplateJson.toString());
						children.addElement(child);
						ddo.setData(ddo.dataId("CHILD", "ICMEntryTemplateData"), children);
					}					
			Logger.logExit(this, methodName, request);
		}
	/**
	 * Validates the requests parameters.
	 * 
	 * @param request the request object
	 * @param response the response object
	 * 
	 * @return true if request is valid, false if not
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator mediator = getMediator(request);

		// repositoryId (required)
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		
		// A repositoryId made only of whitespace counts as missing.
		if (repositoryId == null || repositoryId.trim().length() < 1) {
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		// The result is false if errors were flagged earlier in the same request, not only by the
		// check above.
		return !getRequestHasErrors(request);
	}
	
	/**
	 * Create the mediator object.
	 * 
	 * @param request the request object
	 */	
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is also stored as the "mediator" request attribute.
		CMSearchResultsMediator baseMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}
	

	/**
	 * Logs the repository id of the failing request.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
		// Only the repositoryId is logged; nothing is thrown, so the caller's error handling
		// continues.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	}
	
}
