package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.Constants;
import com.ibm.ecm.beans.cm.CMAttributeDef;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.dkAttrDef;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkXDO;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action class for modifying attributes for an item
 *
 */
public class CMEditAttributesAction extends CMBaseAction implements Constants {
	private int pageSize = 0;
	private int maxResults = 0;
	private boolean	updateStorageCollection = true;
	public boolean isUpdateStorageCollection() {
		return updateStorageCollection;
	}
	public void setUpdateStorageCollection(boolean updateStorageCollection) {
		this.updateStorageCollection = updateStorageCollection;
	}

	private boolean keepInAutoFolder = true;
	public boolean isKeepInAutoFolder() {
		return keepInAutoFolder;
	}
	public void setKeepInAutoFolder(boolean keepInAutoFolder) {
		this.keepInAutoFolder = keepInAutoFolder;
	}

	/**Keep track of supported date format for current repository */
	private WCDateFormat wcDateFormats = null;
	
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor " //$NON-NLS-1$
			+ "Example Vendor DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " + //$NON-NLS-1$
			"Example Vendor DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " + //$NON-NLS-1$
			"Example Vendor DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " + //$NON-NLS-1$
			"(c) Copyright Example Vendor 2004, 2006.  " + //$NON-NLS-1$
			"All Rights Reserved. " + //$NON-NLS-1$
			"US Government Users Restricted Rights " + //$NON-NLS-1$
			"Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
			"Contract with Example Vendor"; //$NON-NLS-1$
	
	
	private JSONObject aclJSON = null;
	
	/**
	 * Saves updates made to item properties
	 *
	 * @param request
	 *            The HTTP request we are processing.
	 * @param response
	 *            The HTTP response we are creating.
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		PchUserMonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.MODIFY_PROPERTIES);
		counter.start();

		
		// Reset on every call because aclJSON is instance state. The default reply has an empty
		// acl array and modifyPermissions "false".
		aclJSON = new JSONObject();
		aclJSON.put("acl", new JSONArray());
		aclJSON.put("modifyPermissions", "false");
				
		DKDatastoreICM dsICM = getDataStore(request);
		Logger.logDebug(this, methodName, request, "Entering synchronized block"); //$NON-NLS-1$
		// Everything from reading the request to writing the JSON reply runs while holding the
		// lock on the shared datastore object, so requests using the same datastore cannot
		// interleave their retrieve, update and check-in calls.
		synchronized(dsICM) {
	
			boolean checkIn = false;
			String checkInString = request.getParameter("parm_checkIn"); //$NON-NLS-1$
			Logger.logDebug(this, methodName, request, "checkInString = " + checkInString); //$NON-NLS-1$
			// Check-in is requested only when parm_checkIn equals "true", ignoring case. A missing
			// or any other value leaves the item checked out.
			if (checkInString != null && checkInString.equalsIgnoreCase("true")) { //$NON-NLS-1$
				checkIn = true;
			}
	
			// retrieve the mediator
			CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);
	
	
			HashMap<String, String> updatedDocIds = new HashMap<String, String>();
	
	
			// first get any parameters passed in to this servlet
			String itemTypeName = null;
			String newItemTypeName = null;
			String newItemTypeDescription = null;
			String newItemTypeId = null;
			try {
	
				// get config info from repository object
				this.getConfigInfo(request);
				// retrieve parameters
				itemTypeName = request.getParameter("template_name"); //$NON-NLS-1$
				String pid = request.getParameter("docid"); //$NON-NLS-1$
				JSONArray jsonArray = (JSONArray) getJSONRequest(request);
				Logger.logDebug(this, methodName, request, "jsonArray = "+jsonArray); //$NON-NLS-1$

				// Only the first element of the posted array is used.
				JSONObject jsonObj = (JSONObject)jsonArray.get(0);
				Logger.logDebug(this, methodName, request, "jsonObj = "+jsonArray); //$NON-NLS-1$
				JSONArray criteriasJsonArray = (JSONArray)jsonObj.get("criterias"); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "criteriasJsonArray = "+criteriasJsonArray); //$NON-NLS-1$
				JSONArray childCompValuesJsonArray = (JSONArray)jsonObj.get("childComponentValues"); //$NON-NLS-1$
				
				JSONArray permissionsJSON = null;				 
				if( jsonObj.get("acl") != null){
					permissionsJSON = (JSONArray) jsonObj.get("acl");
				}
				// The acl key is overwritten even when no permissions were posted, which leaves it
				// null.
				aclJSON.put("acl", permissionsJSON);
								
				String clientSiteVersionControlSetting = request.getParameter("parm_version_control"); //$NON-NLS-1$
				newItemTypeName = request.getParameter("new_template_name"); //$NON-NLS-1$
				boolean reIndex = false;
	
				Logger.logDebug(this, methodName, request, "Request Parameter: newItemTypeName = " + newItemTypeName); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "Request Parameter: itemTypeName = " + itemTypeName); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "Request Parameter: versionControl = " + clientSiteVersionControlSetting); //$NON-NLS-1$
	
				// get access to item type definition from server
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)dsICM.datastoreDef();
				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)dsDefICM.retrieveEntity(itemTypeName);
	
				// The type change is detected ignoring case. When the name differs, the new type's
				// definition drives attribute lookup, and reIndex switches the save to
				// reindexItem.
				if (newItemTypeName != null && !newItemTypeName.equalsIgnoreCase(itemTypeName)) {
					reIndex = true;
					dsDefICM = (DKDatastoreDefICM)dsICM.datastoreDef();
					itemType = (DKComponentTypeDefICM)dsDefICM.retrieveEntity(newItemTypeName);
				}
	
				// Captured before the update so the 5218 error message can name the target item
				// type.
				newItemTypeDescription = itemType.getDescription();
				newItemTypeId = Integer.toString(itemType.getId());
	
				// set the item type obj into mediator for use by jsps and tag lib
				searchResultsMediator.setItemType(itemType);
	
				dkCollection referenceAttributes = itemType.listAttrGroups(99);
				searchResultsMediator.setReferenceAttributes(referenceAttributes);
	
				//Retrieve child data components & attributes - and add to the item obj for retrieval below.
				DKSequentialCollection compTypes = (DKSequentialCollection) itemType.listSubEntities();
				searchResultsMediator.setChildComponents(compTypes);
	
				CMItem item = retrieveItem(request, dsICM, pid);
				item.setDateFormats(getDateFormats());
	
				Logger.logDebug(this, methodName, request, "reIndex=" + reIndex); //$NON-NLS-1$
	
				// update the item with the submitted values
				CMItem updatedItem = updateItem(criteriasJsonArray, childCompValuesJsonArray, clientSiteVersionControlSetting, dsICM, item, request, searchResultsMediator, updatedDocIds, checkIn, newItemTypeName, reIndex, itemType, permissionsJSON);
	
				// "retrieve" the updated object from the server to get updated item
				CMConnection connection = getConnection(request);
	
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
				dkRetrieveOptions.baseAttributes(true);				// base attributes
				dkRetrieveOptions.childListOneLevel(true);			// child attributes
				dkRetrieveOptions.childAttributes(true);			// child attributes
				dkRetrieveOptions.basePropertyAclName(true);
				dkRetrieveOptions.basePropertyCheckedOutDetails(true);
				try {
					CMItem cmItem = connection.retrieveItem(updatedItem.getPidString(), request, dkRetrieveOptions);
	
	
					Hashtable<String, Object[]> attrNameValuePairs = new Hashtable<String, Object[]>();
					dkIterator iter = (dkIterator) compTypes.createIterator();
					while(iter.more()) {
						DKComponentTypeDefICM compType = (DKComponentTypeDefICM) iter.next();
	
						Logger.logDebug(this, methodName, request, "     - "+compType.getName()+":  "+compType.getDescription()); //$NON-NLS-1$ //$NON-NLS-2$
						// Key format is "<component>@$<attribute>". For example, component Addr
						// with attribute City gives "Addr@$City", with one array slot per child
						// instance.
						CMItem[] childComponentInstances = cmItem.getAttrItems(compType.getName().toString());
						if (childComponentInstances == null || childComponentInstances.length <= 0)
							continue;
	
						// Attribute names and types come from the first child instance only. Index
						// z is then used into every instance's getAttrValues array.
						String[] attrNames = childComponentInstances[0].getAttrNames();
						for (int z=0; z<attrNames.length; z++) {
							String attrName = attrNames[z];
							short attrType = childComponentInstances[0].getAttrType(attrName);
							String childAttrName = compType.getName()+"@$"+attrName; //$NON-NLS-1$
							Logger.logDebug(this, methodName, request, "     - add "+childAttrName); //$NON-NLS-1$
							Object[] childAttrValues = new Object[childComponentInstances.length];
							for (int j=0; j<childComponentInstances.length; j++) {
								// For type 48, the slot holds the PID of the first item returned.
								// An empty result leaves the slot null, and any Throwable stores
								// "".
								if (attrType == 48) {
									try {
										CMItem[] items = childComponentInstances[j].getAttrItems(attrName);
										if (items.length>0) {
											for (int ri = 0; ri < items.length;++ri) {
												CMItem refItem = items[ri];
												childAttrValues[j] = refItem.getPidString();
												break;
											}
										}
									} catch (Throwable t) {
										childAttrValues[j] = ""; //$NON-NLS-1$
									}
	
								} else {
									childAttrValues[j] = childComponentInstances[j].getAttrValues()[z];
								}
							}
							if (childAttrValues != null) {
								attrNameValuePairs.put(childAttrName, childAttrValues);
								Logger.logDebug(this, methodName, request, "     - added "+childAttrName); //$NON-NLS-1$
							}
						}
					}
	
	
					CMSearchResults wcSearchResults = new CMSearchResults(request, connection);
					wcSearchResults.setPageSize(getPageSize());
					searchResultsMediator.setDateFormats(getDateFormats());
	
					searchResultsMediator.setUpdatedDocIds(updatedDocIds); // put updated item doc ids into collection in mediator
	
					Vector<CMItem> resultsVector = new Vector<CMItem>();
					// The result list holds only the item returned by updateItem. The re-retrieved
					// cmItem is used solely for the child attribute values.
					resultsVector.add(updatedItem);
					wcSearchResults.newResults(resultsVector, true, false, false);
					searchResultsMediator.setSearchResults(wcSearchResults);
					searchResultsMediator.setAttrNameValuePairs(attrNameValuePairs);
	
				} catch (DKException de) {
	
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, de);
	
					int errorId = de.getErrorId();
					// Error 491 on this re-retrieval only adds an updateditemnotfound message, and
					// the reply is still written. Any other DKException goes to the outer handler.
					if (errorId == 491) {
						searchResultsMediator.addError("error.exception.updateditemnotfound", item.getName()); //$NON-NLS-1$
					} else {
						throw de; // process in outer catch block
					}
	
				}
			} catch (DKException de) {
	
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, de);
	
				int errorId = de.getErrorId();
				int errorCode = de.errorCode();
				Logger.logDebug(this, methodName, request, "errorId: " + errorId + ", errorCode: " + errorCode); //$NON-NLS-1$ //$NON-NLS-2$
	
				// DK errors are mapped to messages by errorId, and for two of them also by
				// errorCode. Any other combination falls back to editProperies.error with the
				// server message.
				if (errorId == 5247) { // cardinality violation
					searchResultsMediator.addError("error.cardinality", de.getMessage()); //$NON-NLS-1$
				} else if (errorId == 5218) {
					searchResultsMediator.addError("error.null.clobOrBlob", newItemTypeDescription, newItemTypeName, newItemTypeId, de.getMessage()); //$NON-NLS-1$
				} else if ((errorId == 3601) && (de.errorCode() == 7388)) {
					searchResultsMediator.addError("editProperies.unique.error", new Object[0]); //$NON-NLS-1$
				} else if ((errorId == 3616) && (errorCode == 7015)) {
					searchResultsMediator.addError("editProperties.linked.error", de.getMessage()); //$NON-NLS-1$
				} else {
					searchResultsMediator.addError("editProperies.error", de.getMessage()); //$NON-NLS-1$
				}
	
			} catch (Exception e) {
				// Every non-DK failure, including an empty JSON array, a missing criterias key or
				// a failed cast, ends up here. The reply is still written.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				searchResultsMediator.addError("editProperies.error", e.getMessage()); //$NON-NLS-1$
			}
	
			// write mediator info in JSON format back to browser
			writeJSONMediator(request, response);
		} // synchronized block end
		Logger.logDebug(this, methodName, request, "Leaving synchronized block"); //$NON-NLS-1$
		counter.stop();
		Logger.logExit(this, methodName, request);
	}
	
	
	
	/**
	 * Builds the item from the PID alone and marks it with item state 1.
	 */
	public CMItem retrieveItem(HttpServletRequest request, DKDatastoreICM dsICM, String pid) throws Exception {
		String methodName = "setupItem"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
		CMItem item = null;
		CMConnection connection = getConnection(request);
		DKDDO ddoItem = (DKDDO) dsICM.createDDOFromPID(pid);
		item = new CMItem(request, connection, ddoItem, ""); //$NON-NLS-1$
		
		item.setItemState(1);
		item.setDateFormats(getDateFormats());
		// Return values are discarded, so these calls are made only for their effect on the item.
		item.getAttrName();
		item.getAttrValues();
		Logger.logDebug(this, methodName, request, "item with pid " + item.getPidString() + " setup"); //$NON-NLS-1$ //$NON-NLS-2$
		Logger.logExit(this, methodName, request);
		return item;
	}
	/**
	 * Applies the submitted attribute values, note log, child components and
	 * permissions to the item and saves it.
	 */
	protected CMItem updateItem(JSONArray criteriasJsonArray, JSONArray childCompValuesJsonArray,
			String clientSiteVersionControlSetting, DKDatastoreICM dsICM,
			CMItem item, HttpServletRequest request,
			CMSearchResultsMediator searchResultsMediator,
			HashMap<String, String> updatedDocIds, boolean checkIn,
			String newItemTypeName, boolean reIndex,
			DKComponentTypeDefICM itemType, JSONArray permissionsJSON)
			throws Exception {
		String methodName = "updateItem"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		// Returns the refreshed original item, or the newly loaded one when a new version was
		// created, not the DDO-backed item that was saved.
		CMItem updatedItem = null;
	
		CMConnection connection = getConnection(request);
		
		// determine the version policy of the note log part
		boolean retrieveLatest = false;
		boolean notelogVersionControlledByApplication = false;
		boolean notelogVersionControlledAlways = false;
		boolean justNotelog = false;
		
		try
		{
			// Note log part policy: 1 always creates a new version, 2 lets the client decide, and
			// both make the retrieve below ask for the latest version. If the policy cannot be
			// read, all three flags stay false, so the note log is replaced in place.
			int versionCreate = connection.getEntity(item.getEntityName()).getPartTypeVersionPolicy("ICMNOTELOG"); //$NON-NLS-1$
			retrieveLatest = (versionCreate == 1 || versionCreate == 2);
			notelogVersionControlledByApplication = (versionCreate == 2);
			
			notelogVersionControlledAlways = (versionCreate == 1);
		}
		catch(Exception e)
		{
			Logger.logDebug(this, methodName, request, "Failed to check version policy of note logs: " + e.getMessage()); //$NON-NLS-1$
		}
	
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyCheckedOutDetails(true);
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.childAttributes(true);
		dkRetrieveOptions.basePropertyAclName(true);
		// When the note log is versioned, the update works on the latest version of the item.
		dkRetrieveOptions.functionVersionLatest(retrieveLatest);
	
		updatedItem = connection.retrieveItem(item.getPidString(), request, dkRetrieveOptions);
		
		DKDDO ddoItem = updatedItem.getDDO();
		// The criteria list is walked backwards so that removing index i does not shift entries
		// not yet visited. Only one entry, the last one carrying notelogType, is taken out before
		// the loop stops.
		JSONObject notelogItem = null;
		// take the note log entry out of the criteria list
		for(int i = criteriasJsonArray.size()-1;i>=0;i--)
		{
			JSONObject tempItem = (JSONObject)criteriasJsonArray.get(i);
			if(tempItem.get("notelogType") != null)
			{
				if(tempItem.get("notelogType") != null)
				{
					notelogItem  = tempItem;
					criteriasJsonArray.remove(i);
					break;
				}
			}
		}
		
		// The request counts as a note-log-only save when criteria, child component values and
		// permissions are all empty after that removal. This also holds when no note log was sent
		// at all.
		if((criteriasJsonArray == null || criteriasJsonArray.size() == 0)
				&& (childCompValuesJsonArray == null || childCompValuesJsonArray.size() == 0)
				&& (permissionsJSON == null || permissionsJSON.size() == 0))
		{
			//this means we are just saving the notelog
			justNotelog = true;
		}
		boolean notelogCreateNewVersion = false;
		// The note-log version flag is only evaluated when the client sent a createNewVersion key.
		// Under policy 1 it is true. Under policy 2 the client's value is cast to Boolean, so any
		// non-Boolean value throws ClassCastException and the whole save is reported as
		// editProperies.error.
		if(notelogItem != null && notelogItem.get("createNewVersion") != null )
		{
			
			notelogCreateNewVersion = notelogVersionControlledAlways;
			//If the notelog part is version control by application then
			if(!notelogCreateNewVersion && notelogVersionControlledByApplication)
			{
				//read value from client
				notelogCreateNewVersion = (Boolean)notelogItem.get("createNewVersion");
			}
			Logger.logDebug(this, methodName, request, "create new version for notelog? " + notelogCreateNewVersion); //$NON-NLS-1$
			
		}
		boolean createNewVersion = true;
		// get version control setting for the item itself
	
		// version control at item level overrides the site level
		short itemVersionControlSetting = item.getVersionControl();
		// Precedence for the item's version decision: item-level ALWAYS or NEVER first, then the
		// client's parm_version_control value, and only then the item type classification, where
		// classification 0 means a new version.
		if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS) {
			createNewVersion = true;
		} else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER) {
			createNewVersion = false;
		} else if (clientSiteVersionControlSetting != null && clientSiteVersionControlSetting.equalsIgnoreCase("parm_create_new_version")) { //$NON-NLS-1$
		   	createNewVersion = true;
		} else if (clientSiteVersionControlSetting != null && clientSiteVersionControlSetting.equalsIgnoreCase("parm_replace_existing_version")) { //$NON-NLS-1$
		   	createNewVersion = false;
		  }
	else
		{
		// fall back to the classification of the item type
		DKItemTypeDefICM itemTypeDef;
		if (itemType instanceof DKItemTypeDefICM) {
			itemTypeDef = (DKItemTypeDefICM)itemType;
		} else {
			DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)dsICM.datastoreDef();
			// When the definition passed in is not a DKItemTypeDefICM, the owning item type is
			// looked up by itemType.getItemTypeName() so its classification can be read.
			itemTypeDef = (DKItemTypeDefICM)dsDefICM.retrieveEntity(itemType.getItemTypeName());
		}
		short entityClassification = itemTypeDef.getClassification();
			
		createNewVersion = (entityClassification == 0) || notelogCreateNewVersion;
		}
		Logger.logDebug(this, methodName, request, "create new version? " + createNewVersion); //$NON-NLS-1$
		// The note-log flag is ORed in after the item-level decision, so a note log that must be
		// versioned forces a new item version even when the item is set to
		// ITEM_TYPE_VERSION_CONTROL_NEVER.
		createNewVersion = createNewVersion || notelogCreateNewVersion; 
	
		// For teamspaces, we have to check out the item if it is checked in, and check it in afterwards
		// otherwise you cannot save properties
		if (item.getEntityName().equals("ICMTeamspace") || item.getEntityName().equals("ICMTeamspaceTemplate")) { //$NON-NLS-1$ //$NON-NLS-2$
			// checkIn is forced to true only when this checkout succeeds. If checkout throws, the
			// caller's parm_checkIn choice is kept.
			try {
				dsICM.checkOut(ddoItem);
				checkIn = true;
			} catch (Exception e) { // probably already checked out
				// do nothing
			}
		}
	
		/*
		 * Verify that the item is checked out before updating.
		 * If it is currently checked out, leave it checked out.
		 * If we checked it out (i.e., it was currently checked in, such as a teamspace Item), then check it in after the update.
		 *
		 */
		boolean isCheckedOut = false;
	
		DKDatastoreExtICM dsExt = getDataStoreExt(request);
	
		// Nothing is written unless the item is checked out by the logged-on user, compared
		// ignoring case. In every other case an error is added to the mediator, and the method
		// falls through to refresh and return the unmodified item.
		if (dsICM == null || !dsICM.isConnected() || !dsExt.isSupported("checkOut")) { //$NON-NLS-1$
			Logger.logDebug(this, methodName, request, "Problems during check out check. Either there is no connection to cm (DKDatastoreICM) or check out is not supported.");
			isCheckedOut = false;//$NON-NLS-1$
			searchResultsMediator.addError("editProperties.error.server"); //$NON-NLS-1$
		} else if (!dsExt.isCheckedOut(ddoItem)) {
			Logger.logDebug(this, methodName, request, "The Item needs to be checked out before it can be updated."); //$NON-NLS-1$
			isCheckedOut = false;//$NON-NLS-1$
			searchResultsMediator.addError("editProperties.error.notCheckedOut"); //$NON-NLS-1$
		} else {
			String currentUser = dsExt.getDatastore().userName();
			String checkedOutBy = dsExt.checkedOutUserid(ddoItem);
			Logger.logDebug(this, methodName, request, "checked out by ="+checkedOutBy);
			Logger.logDebug(this, methodName, request, "user name currently logged on="+currentUser);
			if (currentUser.equalsIgnoreCase(checkedOutBy)) {
				Logger.logDebug(this, methodName, request, "item is checked out by current user");
				isCheckedOut = true;
			} else {
				Logger.logDebug(this, methodName, request, "The properties cannot be saved because the item is checked out by another user.");//$NON-NLS-1$
				isCheckedOut = false;
				searchResultsMediator.addError("editProperties.error.checkedOut"); //$NON-NLS-1$
			}
		}
		if (isCheckedOut) {
	
			// The PID is captured before the update because a new version gets a different PID.
			// The comparison after the update relies on that.
			String origPID = updatedItem.getPidString();
			//Add any new notelogs
			if(notelogItem != null)
			{
				String utf8 =(String)getUtils(request).getEncoding(request);
				StringBuffer newLog = new StringBuffer();
				String editMode = (String)notelogItem.get("notelogType");
				// Only "add" mode prefixes the existing log text and a header. In any other mode
				// newLog starts empty, so the stored log becomes just the posted text.
				if(editMode.equals("add"))
				{
					
					CMObject[] logs = updatedItem.getNoteLogs();
	
					String notelogTexts = ""; //$NON-NLS-1$
					String separator = "*************************\r\n"; //$NON-NLS-1$
					String newLine = "\r\n"; //$NON-NLS-1$
					
					StringBuffer newLogTimeStamp = new StringBuffer();
					newLogTimeStamp.append(separator);
					newLogTimeStamp.append(new Date().toString()); //$NON-NLS-1$
					newLogTimeStamp.append(newLine);
					// use the user id
					newLogTimeStamp.append(connection.getUserId());
					newLogTimeStamp.append(newLine);
					newLogTimeStamp.append(separator); //$NON-NLS-1$
					
					// Only note log part 0 is read, decoded with the request encoding. No parts,
					// or an empty part, leaves notelogTexts as "".
					if(logs != null && logs.length > 0)
					{
						byte[] data = logs[0].getByteArrayData();
						if (data != null && data.length > 0) {
							notelogTexts = new String(data,getUtils(request).getEncoding(request)); //$NON-NLS-1$ 
							// A single trailing NUL character is dropped, but only when the text
							// is longer than one character.
							if(notelogTexts.length()>0 && notelogTexts.charAt(notelogTexts.length()-1) == 0 && notelogTexts.length() > 1)
							{
								//strip the trailing null character.
								notelogTexts = notelogTexts.substring(0,notelogTexts.length()-1);
							}
						}
						
					}
					// Existing text is kept, followed by a blank line, only when it contains
					// non-whitespace. Whitespace-only text is dropped.
					if(notelogTexts.trim().length()>0)
					{
						newLog.append(notelogTexts);
						newLog.append(newLine); 
						newLog.append(newLine);
					}
					else if(notelogTexts.length()>0)
					{
						notelogTexts = notelogTexts.trim();
					}
					// Header added before the new text, for example
					// "*************************\r\n<date>\r\n<user
					// id>\r\n*************************\r\n".
					newLog.append(separator);
					newLog.append(new Date().toString()); //$NON-NLS-1$
					newLog.append(newLine);
					// use the user id
					newLog.append(connection.getUserId());
					newLog.append(newLine); 
					newLog.append(separator); //$NON-NLS-1$
				}
	
				// read text from jquery and append to appropriate notelog
	
				String newAppendStr = notelogItem.get("text").toString(); //$NON-NLS-1$
				// Need to URI decode it.
				newAppendStr = URLDecoder.decode(newAppendStr, utf8);
				
				
				
				// The posted text has already been URL-decoded with the request encoding. A
				// malformed escape makes URLDecoder throw IllegalArgumentException. Bare \n is
				// converted to \r\n only when the text has no \r\n at all, so text that mixes both
				// is left unchanged.
				if (newAppendStr.indexOf("\r\n") < 0) { //$NON-NLS-1$
					newAppendStr = newAppendStr.replaceAll("\n", "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
				} 
				newLog.append(newAppendStr);
				
				try {
					String logText = newLog.toString();
						byte[] data = logText.getBytes(getUtils(request).getEncoding(request));
						CMObject newNoteLog = new CMObject(data, "text/plain", "ICMNOTELOG"); //$NON-NLS-1$ //$NON-NLS-2$
						
						// For a note-log-only save, the note log is written to the server here.
						// Otherwise it is only placed in the DDO and saved by the updateItem or
						// reindexItem call below. An existing log always replaces part 0.
						if(justNotelog)
						{
							//this means we are just saving the notelog 
							
							if(updatedItem.getNoteLogCount() == 0)
								updatedItem.addNoteLog(newNoteLog);
							else
								updatedItem.updateNoteLogPart0(newNoteLog, notelogCreateNewVersion);
						}
						else
						{	
							if(updatedItem.getNoteLogCount() == 0)
								updatedItem.addNoteLogToDDO(newNoteLog);
							else
								updatedItem.updateNoteLogPart0InDDO(newNoteLog, notelogCreateNewVersion);
						}
				} catch (Exception e) {
					Logger.logError(this, methodName, request, "Add item notelog failed"); //$NON-NLS-1$
					Logger.logError(this, methodName, request, e);
					throw e;
				}
	
					Logger.logDebug(this, methodName, request, "Request Parameter: new notelog added = "+newLog); //$NON-NLS-1$
	
			}
	
			// only update other parts if this is not just a notelog update.
		   if(!justNotelog)
			{
				// if we change item type we should clear all attributes at this
				// point and not update with any attribute names passed in
	
				if (reIndex) {
					// A type change drops every current attribute and renames the entity. The
					// criteria loop below then re-adds each value with addAttr.
					updatedItem.removeAllAttrs();
					updatedItem.setEntityName(newItemTypeName);
					updatedItem._attrsRetrieved = true; // otherwise the update will suffer an exception when setting the supporting attribute values below
				}
	
				JSONObject criteria = null;
				Logger.logDebug(this, methodName, request, "criteriasJsonArray.length()="+(criteriasJsonArray!=null?criteriasJsonArray.size():"null"));
				Logger.logDebug(this, methodName, request, "itemType="+itemType.getName());
				Logger.logDebug(this, methodName, request, "update Item with values from Edit Properties dialog"); //$NON-NLS-1$
				// A null criterias array is logged above, but this loop would throw on it. Only an
				// empty array skips the loop.
				for (int iCriteriaCounter = 0; iCriteriaCounter < criteriasJsonArray.size(); iCriteriaCounter++) {
					criteria = (JSONObject) criteriasJsonArray.get(iCriteriaCounter);
					String criteriaName = criteria.get("name").toString(); //$NON-NLS-1$
					
					Logger.logDebug(this, methodName, request, " criteriaName=" + criteriaName);
					String criteriaValue = CMUtil.getCriteriaValue(criteria);
					Logger.logDebug(this, methodName, request, "criteriaValue="+criteriaValue);
	
					dkAttrDef attrDef = itemType.getAttr(criteriaName);
					Logger.logDebug(this, methodName, request, "update Item: attrName="+criteriaName+" attrValue="+criteriaValue+" attrValueLength="+criteriaValue.length()); //$NON-NLS-1$
					Logger.logDebug(this, methodName, request, "itemType.getAttr="+(attrDef!=null?attrDef.getName():"null"));
	
					// if the attr isn't found directly, look it up in its attribute group
					if (attrDef == null) {
						// Fallback for grouped attributes: the group name is the text before the
						// first dot, and the attribute is matched by the full name. For example,
						// "Address.City" searches group "Address" for an attribute named
						// "Address.City".
						String groupName = null;
						int indexOf = criteriaName.indexOf('.');
						if (indexOf > -1) {
							groupName = criteriaName.substring(0, indexOf);
						}
						if (groupName != null && !groupName.equals("")) {
							DKComponentTypeAttrGroupDefICM attrGroup = (DKComponentTypeAttrGroupDefICM) itemType.getAttrGroup(groupName);
	
							if (attrGroup != null) {
								Vector attrs = (Vector) attrGroup.getAttrs();
								for (int y = 0; y < attrs.size(); y++) {
									dkAttrDef at = (dkAttrDef) attrs.get(y);
									if (at.getName().equals(criteriaName)) {
										attrDef = at;
										break;
									}
								}
							}
						}
					}
	
					// If neither lookup finds the attribute, attrDef is null, getType throws
					// NullPointerException, and the save is reported as editProperies.error.
					short attrType = attrDef.getType();
	
					Logger.logDebug(this, methodName, request, "updatedItem.setAttrValue for "+criteriaName+"     :  with value :  " +criteriaValue); //$NON-NLS-1$
	
					// don't update if isAttr() if reindex - a unique attr (name) is required to do the update, and this may be changing
					if (reIndex == false && updatedItem.isAttr(criteriaName)) {
						Logger.logDebug(this, methodName, request, "updatedItem.isAttr  is true");
						updatedItem.setAttrValue(criteriaName, criteriaValue);
					} else {
						updatedItem.addAttr(criteriaName, criteriaValue, attrType); // needed when changing item type
					}
					// The original item is given the same values. It is still refreshed from the
					// server before this method returns.
					item.setAttrValue(criteriaName, criteriaValue);
	
				}
	
				//Loop through the child components
				updateChildComponents(childCompValuesJsonArray, request, reIndex,
						updatedItem, dkRetrieveOptions);
	
				CMEntity entity = connection.getEntity(updatedItem.getEntityName());
				// The ACL is only replaced when permissions were posted, the ACL is not defined at
				// item type level, and the user passes privilege check 83.
				boolean isItemTypeLevelACL = entity.isItemTypeLevelACL();
	
				//Before updating, check if user has permissions to see ACLs.
				if (permissionsJSON != null && isItemTypeLevelACL == false &&
						CMBaseUtil.checkAuthorization(getCommonPrivilege(request, updatedItem.getDDO(), dsICM), 83)) {
	
					//Now check to see if we have an acl.
					CM8SecurityService securityService = new CM8SecurityService(request, connection.getDatastore());
					
					AccessControlList secObjACL = CM8SecurityUtils.getPermissionsFromJSON(request, permissionsJSON, connection.getDatastore(), SecurityConstants.AppPrivilegeSets.OWNER, false);
	
					if( secObjACL != null)
					{
						// The ACL is named after the item's primary id, so each item gets its own
						// ACL rather than a shared one.
						secObjACL.setName(ddoItem.getPidObject().getPrimaryId());
	
						Logger.logDebug(this, methodName, request, "Applying security to template... ACL name: " + secObjACL.getName());
	
						//Get Security
						if(secObjACL != null)
						{
							secObjACL = securityService.setACL(secObjACL, ddoItem, false, false); // don't do inherits ACL for updates
						}
						else
						{
							Logger.logDebug(this, methodName, request, "Default ACL from Item type or User def will be used");
						}
	
						boolean isFolder = false;
						// An "item-type" property equal to 2 marks the item as a folder for the
						// ACL JSON. A missing property (id 0 or less) leaves isFolder false.
						short propID = ddoItem.propertyId("item-type");
						if (propID > 0) {
							Object obj = ddoItem.getProperty(propID);
		
							short val = ((java.lang.Short)obj).shortValue();
		
							if (val == 2) {
								isFolder = true;
							} 
						}
						aclJSON = CM8SecurityUtils.createJSONFromACL(request, dsICM, secObjACL, isFolder, isItemTypeLevelACL, CMBaseUtil.checkAuthorization(getCommonPrivilege(request, ddoItem, dsICM), 83));
						// add the new access control roles
						searchResultsMediator.setACLJson(aclJSON);
					}
				}
			
	
				DKLobICM resItem = null;
				// For a resource item that gets a new version, the content is retrieved and marked
				// as changed before the update. setNull releases it again once the update is done.
				if (createNewVersion && (Object) updatedItem.getDDO() instanceof DKLobICM) { // requesting a new version with resource item so need the resource item content as well
					Logger.logDebug(this, methodName, request, "updating properties + request to create a new version of a Resource Item - therefore need to retrieve resource content");
	
					resItem = (DKLobICM) (Object) updatedItem.getDDO();
					Logger.logDebug(this, methodName, request, "resource ITEM MIME TYPE *before update*:"+resItem.getMimeType());
					resItem.retrieve(512);
					resItem.setContentChanged(true);
				}
	
				if (reIndex) {
					// A reindex never applies the updated ACL. Only the auto-folder flag varies.
					boolean useUpdatedACL = false;
					if (isKeepInAutoFolder()) {
						connection.reindexItem(updatedItem, newItemTypeName, true, useUpdatedACL, request);
					} else {
						connection.reindexItem(updatedItem, newItemTypeName, false, useUpdatedACL, request);
					}
				} else {
					connection.updateItem(updatedItem, createNewVersion, request);
				}
	
				// free up the resource content again
				if (createNewVersion && (Object) updatedItem.getDDO() instanceof DKLobICM) { // requesting a new version with resource item so need the resource item content as well
					Logger.logDebug(this, methodName, request, "resource ITEM MIME TYPE *after update*:"+resItem.getMimeType());
					Logger.logDebug(this, methodName, request, "Free up resource content now.");
					((dkXDO)updatedItem.getDDO()).setNull();
				}
			}
			
			String newPID = updatedItem.getPidString();
			// A different PID means a new version was created. updatedDocIds maps the new PID to
			// the original one, and the item is reloaded from the new PID.
			if (!origPID.equals(newPID)) {
				Logger.logDebug(this, methodName, request, "new version created - setting information about updated DOC Ids (PID)"); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "newDOCid  (PID): " + newPID); //$NON-NLS-1$
				Logger.logDebug(this, methodName, request, "origDOCid (PID): " + origPID); //$NON-NLS-1$
				updatedDocIds.put(newPID, origPID);
				item = retrieveItem(request, dsICM, newPID);
			}
	
			// Check-in uses the DDO retrieved before the update. It runs only after a successful
			// teamspace checkout or when the client sent parm_checkIn=true.
			if (checkIn) {
				dsExt.checkIn(ddoItem);
				Logger.logDebug(this, methodName, request, "Item checked in."); //$NON-NLS-1$
			} else {
				Logger.logDebug(this, methodName, request, "Item was not checked out by EditProperties (it was already checked out), therefore leave it checked out."); //$NON-NLS-1$
			}
		}
		
		// make sure remaining attrs are retrieved
		item.setItemState(1);
		item._attrsRetrieved = false; // AGAIN, MUST SET TO FALSE!!! OTHERWISE NEW ATTRS WILL NOT BE RETRIEVED WHEN CALLING getAttrNameValuePairs() AFTER ADD NOTELOG FUNCTION
		item.getAttrValues(); // make sure getAttrValues in list view will be the original content of resource file

		Logger.logExit(this, methodName, request);
		return item;
	}
	
	/**
	 * Puts the values of the attributes of the item's child components of the component type in
	 * attrNameValuePairs, under "<component>@$<attribute>" with one slot per child instance (the
	 * PID of the first referenced item for reference attributes, type 48).
	 */
	protected void getChildComponentAttributes(HttpServletRequest request, CMItem cmItem, DKComponentTypeDefICM compType,
			Hashtable<String, Object[]> attrNameValuePairs) throws Exception {
		String methodName = "getChildComponentAttributes"; //$NON-NLS-1$
		CMItem[] childComponentInstances = cmItem.getAttrItems(compType.getName().toString());
		if (childComponentInstances == null || childComponentInstances.length <= 0)
			return;
		String[] attrNames = childComponentInstances[0].getAttrNames();
		for (int z=0; z<attrNames.length; z++) {
			String attrName = attrNames[z];
			short attrType = childComponentInstances[0].getAttrType(attrName);
			String childAttrName = compType.getName()+"@$"+attrName; //$NON-NLS-1$
			Object[] childAttrValues = new Object[childComponentInstances.length];
			for (int j=0; j<childComponentInstances.length; j++) {
				if (attrType == 48) {
					try {
						CMItem[] items = childComponentInstances[j].getAttrItems(attrName);
						if (items.length>0) {
							childAttrValues[j] = items[0].getPidString();
						}
					} catch (Throwable t) {
						childAttrValues[j] = ""; //$NON-NLS-1$
					}
				} else {
					childAttrValues[j] = childComponentInstances[j].getAttrValues()[z];
				}
			}
			attrNameValuePairs.put(childAttrName, childAttrValues);
			Logger.logDebug(this, methodName, request, "     - added "+childAttrName); //$NON-NLS-1$
		}
	}

	/**
	 * Gets sub-attribute for specific criteria
	 *
	 * @param attributes a CMAttributeDef array with all attributes.
	 * @param criteriaName attribute name
	 * @return The sub-attribute
	 */
	private CMAttributeDef getSubAttribute(CMAttributeDef[] attributes, String criteriaName) {
		CMAttributeDef selectedSubAttribute = null;
		// Matches ignoring case, returns the first match, and returns null when none matches or
		// the array is empty.
		for(int i=0;i<attributes.length;i++){
			if (attributes[i].getName().equalsIgnoreCase(criteriaName)){
				selectedSubAttribute = attributes[i];
				break;
			}
		}
		return selectedSubAttribute;
	}


	/**
	 * Gets sub-entity for specific child component
	 *
	 * @param subEntities a CMEntity array with all sub-entities.
	 * @param childCompName child component name
	 * @return The sub-entity
	 */
	private CMEntity getSubEntity(CMEntity[] subEntities, String childCompName) {
		CMEntity selectedSubEntity = null;
		// Matches ignoring case, returns the first match, and returns null when none matches or
		// the array is empty.
		for(int i=0;i<subEntities.length;i++){
			if (subEntities[i].getName().equalsIgnoreCase(childCompName)){
				selectedSubEntity = subEntities[i];
				break;
			}
		}
		return selectedSubEntity;
	}
	/**
	 * Validates requests to execute this action
	 *
	 * @param request
	 *            The HTTP request we are processing.
	 * @param response
	 *            The HTTP response we are creating.
	 * @return <code>true</code> if request is valid, <code>false</code>
	 *         otherwise
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		boolean valid = false;
	
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		String itemTypeName = request.getParameter("template_name"); //$NON-NLS-1$
		String pid = request.getParameter("docid"); //$NON-NLS-1$
		// Only the presence of the three parameters is checked, so empty strings pass.
		if (serverName != null && itemTypeName != null && pid != null) {
			valid = true;
		}
		return valid;
	}

	/**
	 * Creates a new mediator (model) object
	 *
	 * @param request
	 *            The HTTP request we are processing.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// create a mediator for view communication
		CMSearchResultsMediator mediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		// Stored under the request attribute "mediator" so view components can find it.
		mediator.setConnection(getConnection(request));
		
		// make the mediator available for the view components (e.g., struts action)
		request.setAttribute("mediator", mediator);
	
		return mediator;
	}

	/**
	 * Gets the configuration information needed for this action.
	 *
	 * @param request
	 *            The HTTP request we are processing.
	 * @throws Exception
	 */
	@Override
	public void getConfigInfo(HttpServletRequest request) throws Exception {
		String methodName = "getConfigInfo"; //$NON-NLS-1$
		
		int pageSizeInt = 50;
		int maxResultsInt = 50;
		boolean keepInAutoFolderBol = true;
	
		RepositoryConfig repositoryConfig = (RepositoryConfig) GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		// Date formats are only set when a repository configuration exists. Otherwise
		// getDateFormats keeps its previous value, which starts as null.
		if (repositoryConfig != null) {

			keepInAutoFolderBol = repositoryConfig.getKeepInAutoFolder();
			updateStorageCollection = repositoryConfig.getUpdateStorageCollection();
			pageSize = 200;
			maxResultsInt = repositoryConfig.getMaxResults();
			//Set support date formats
			setDateFormats(WCDateFormat.getDateFormats(request, repositoryConfig));
		}
	
		Logger.logDebug(this, methodName, request, "pageSize = " + pageSizeInt); //$NON-NLS-1$
	
		// put the default values into the servlet attributes
		setPageSize(pageSizeInt);
		setMaxResults(maxResultsInt);
		setKeepInAutoFolder(keepInAutoFolderBol);
		setKeepInAutoFolder(keepInAutoFolderBol);
	}

	@Override
	public void setDateFormats(WCDateFormat wcDateFormats){
		this.wcDateFormats = wcDateFormats;
	}
	@Override
	public WCDateFormat getDateFormats(){
		return this.wcDateFormats;
	}

	@Override
	public int getMaxResults() {
	return maxResults;
	}

	@Override
	public void setMaxResults(int maxResults) {
	this.maxResults = maxResults;
	}

	@Override
	public int getPageSize() {
	return pageSize;
	}

	@Override
	public void setPageSize(int pageSize) {
	this.pageSize = pageSize;
	}

	/**
	 * Dumps the request parameters to the FDC log
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		String itemTypeName = request.getParameter("template_name"); //$NON-NLS-1$
		String pid = request.getParameter("docid"); //$NON-NLS-1$
		String clientSiteVersionControlSetting = request.getParameter("parm_version_control"); //$NON-NLS-1$

		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: itemTypeName = " + itemTypeName); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid); //$NON-NLS-1$
		Logger.logInfo(this, methodName, request, "Request Parameter: versionControl = " + clientSiteVersionControlSetting); //$NON-NLS-1$
	}
	
	/**
	 * Reads the JSON request body as a JSONArray and stores it
	 * in the request attribute "json_post".
	 * @param request
	 * 		The HttpServletRequest object
	 * @exception IOException
	 * 		Thrown if the request body could not be read.
	 */
    @Override
    public void readJSONRequest(HttpServletRequest request) throws IOException {
    	String strJsonFormData = readJSON(request);
        // The body must be a JSON array. A JSON object fails the cast with ClassCastException.
        JSONArray jsonArray  = (JSONArray) JSONArray.parse(strJsonFormData);
        request.setAttribute("json_post", jsonArray);
    }
	
}
