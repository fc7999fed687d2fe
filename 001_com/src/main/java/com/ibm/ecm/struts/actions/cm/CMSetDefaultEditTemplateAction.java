package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMEditServiceUtil;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.dkAttrDef;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Marks the edit service template with the given document id as the default template
 * of its category and resets the previous default.
 */
public class CMSetDefaultEditTemplateAction extends CMBaseAction {

	/**
	 * Sets the document with the given doc id as the default template.
	 */
	
	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Errors anywhere in the action are caught below and reported through the mediator, and
		// the JSON response is always written inside the lock.
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		DKDatastoreICM dsICM = getDataStore(request);
		CMConnection connection = getConnection(request);

		Logger.logDebug(this, methodName, request, "Entering synchronized block");
		// The reset and the new default run while holding the shared datastore object, so other
		// code that locks the same object cannot run between clearing the old default and setting
		// the new one.
		synchronized( dsICM ) {
			// setup the mediator
			CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);

			// get the request parameters
			String pid = request.getParameter("docid");
			String categoryId = request.getParameter("categoryId");
			
			Logger.logDebug(this, methodName, request, " categoryId:" + categoryId);
			
	        //constants
			String itemTypeName = "ClbEditServiceTemplate";
			// A template counts as the default only when clbDefault is exactly "true"; clearing
			// writes an empty string.
			String criteriaName = "clbDefault";
			String criteriaValue = "true";
	        
			// If any step throws, later steps are skipped and items already cleared stay cleared.
			// The message is added to the mediator as "editProperies.error".
			try {
	            //Read in configuration for this application
				this.getConfigInfo(request);
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
				// The definition is looked up once and passed to every updateItem call, which
				// reads the clbDefault attribute definition from it.
				DKComponentTypeDefICM itemType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemTypeName);
				
 	            //Set new default
				CMItem newItem = retrieveItem(request, dsICM, pid);
				// checkIn is true here, as in the reset loop, so the item is checked back in after
				// the save.
				updateItem(criteriaName, criteriaValue, dsICM, newItem, request, searchResultsMediator, true, itemType);

				//Reset current default
				if (criteriaValue.equals(newItem.getAttrValue(criteriaName))) {
				CMSearchResults results = CMEditServiceUtil.getCMTemplates(request, connection, searchResultsMediator, categoryId);
 	            // Every other template in the category still marked "true" is cleared, so several
 	            // old defaults are handled. This runs only once the new item holds the default.
 	            for ( CMItem item : results.getItems() ) {
 	                if (item.getAttrValue(criteriaName).equals(criteriaValue) && !item.getPidString().equals(newItem.getPidString())) {
 	                	updateItem(criteriaName, "", dsICM, item, request, searchResultsMediator, true, itemType);
 	                }
 	            }
				}
				
			} catch (Exception e){
				this.logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				searchResultsMediator.addError("editProperies.error", e.getMessage());
			}
	
			//display results
			writeJSONMediator(request, response);
		}
		Logger.logDebug(this, methodName, request, "Leaving synchronized block");
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Builds a CMItem for the given pid string with item state 1 and date formats, then loads
	 * attribute names and values before returning it.
	 */
	private CMItem retrieveItem(HttpServletRequest request, DKDatastoreICM dsICM, String pid) throws Exception {
		final String methodName = "setupItem";
		Logger.logEntry(this, methodName, request);

		CMItem item = null;
		CMConnection connection = this.getConnection(request);

		DKDDO ddoItem = (DKDDO) dsICM.createDDOFromPID(pid);

		item = new CMItem(request, connection, ddoItem, "");

		// when the item is first created it is included in the navigation list
		item.setItemState(1);

		item.setDateFormats(getDateFormats());

		// The return values are discarded; these calls are made only for their effect on the item.
		item.getAttrName();

		item.getAttrValues();

		Logger.logDebug(this, methodName, request, "item with pid " + item.getPidString() + " setup");
		Logger.logExit(this, methodName, request);

		return item;
	}

	/**
	 * Stores criteriaValue in criteriaName on a fresh retrieve of the item. The value is saved
	 * only if the current user has the item checked out; otherwise an error is added to the
	 * mediator. The passed item is always refreshed and returned, not the retrieved copy.
	 */
	private CMItem updateItem(String criteriaName, String criteriaValue, DKDatastoreICM dsICM, CMItem item, HttpServletRequest request,
			CMSearchResultsMediator searchResultsMediator, boolean checkIn, DKComponentTypeDefICM itemType) throws Exception {
		final String methodName = "updateItem";
		Logger.logEntry(this, methodName, request);

		CMConnection connection = getConnection(request);
		CMItem updatedItem = null;

		// retrieve the current version of the item rather than the latest
		boolean retrieveLatest = false;
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyCheckedOutDetails(true); 
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.childAttributes (true); 
		dkRetrieveOptions.basePropertyAclName(true);
		// Retrieves the version named by the pid rather than the latest version.
		dkRetrieveOptions.functionVersionLatest(retrieveLatest);
		updatedItem = connection.retrieveItem(item.getPidString(), request, dkRetrieveOptions);

		DKDDO ddoItem = updatedItem.getDDO();

		// determine if the item needs a new version created when the
		// properties are saved
		boolean createNewVersion = true;

		// retrieve the version override property on the item
		short itemVersionControlSetting = item.getVersionControl();

		// The item's own setting wins: ALWAYS means a new version, NEVER means none. Any other
		// value falls back to the item type classification.
		if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS) {
			createNewVersion = true;
		} else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER) {
			createNewVersion = false;
		} else {
			/*
			 * use the setting on the item type definition
			 */
			DKItemTypeDefICM itemTypeDef;
			// itemType may be a child component type; in that case the owning item type definition
			// is fetched by name.
			if ( itemType instanceof DKItemTypeDefICM ) {
				itemTypeDef = (DKItemTypeDefICM) itemType;
			} else {
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
				itemTypeDef = (DKItemTypeDefICM) dsDefICM.retrieveEntity(itemType.getItemTypeName());
			}
			
			boolean canCreateNewIfVersionedChecked = false;

			short entityClassification = itemTypeDef.getClassification();

			/*
			 * only item types with classification 0 create a new version when saving
			 */
			if (entityClassification == 0) {
				canCreateNewIfVersionedChecked = true;
			}

			createNewVersion = canCreateNewIfVersionedChecked;
		}

		Logger.logDebug(this, methodName, request, "create new version? " + createNewVersion);

		// whether the item is checked out by the current user
		boolean isCheckedOut = false;
		
		// get the DKDatastoreExtICM object required to check in
		DKDatastoreExtICM dsExt = getDataStoreExt(request);

		// check the connection and that check out is supported
		if (dsICM != null && dsICM.isConnected() && dsExt.isSupported("checkOut")) {

			// check the items checked out status

			if (!dsExt.isCheckedOut(ddoItem)) {
				Logger.logDebug(this, methodName, request, "The Item needs to be checked out before it can be updated.");
				
				isCheckedOut = false;
				searchResultsMediator.addError("editProperties.error.notCheckedOut");

			} else {
				String currentUser = dsExt.getDatastore().userName();
				String checkedOutBy = dsExt.checkedOutUserid(ddoItem);
				
				Logger.logDebug(this, methodName, request, "checked out by =" + checkedOutBy);
				Logger.logDebug(this, methodName, request, "user name currently logged on=" + currentUser);

				// User names are compared case-insensitively.
				if (currentUser.equalsIgnoreCase(checkedOutBy)) {

					Logger.logDebug(this, methodName, request, "item is checked out by current user");

					isCheckedOut = true;

				} else {
					Logger.logDebug(this, methodName, request, "The properties cannot be saved because the item is checked out by another user.");

					isCheckedOut = false;

					searchResultsMediator.addError("editProperties.error.checkedOut");
				}
			}
		} else {
			Logger.logDebug(this, methodName, request, "Problems during check out check. Either there is no connection to cm (DKDatastoreICM) or check out is not supported.");
			isCheckedOut = false;
			searchResultsMediator.addError("editProperties.error.server");

		}

		if (isCheckedOut) {
			// update the properties only if the item is checked out
			// update the DDO attrs

			dkAttrDef attrDef = itemType.getAttr(criteriaName);
			Logger.logDebug(this, methodName, request, "update Item: attrName=" + criteriaName + " attrValue=" + criteriaValue + " attrValueLength=" + criteriaValue.length());

			Logger.logDebug(this, methodName, request, "itemType.getAttr=" + (attrDef != null ? attrDef.getName() : "null"));

			// If the type has no such attribute, the item is still saved and checked in, but with
			// no change.
			if (attrDef != null) {

				short attrType = attrDef.getType();

				Logger.logDebug(this, methodName, request, "updatedItem.setAttrValue for " + criteriaName + "     :  with value :  " + criteriaValue);

				if ( updatedItem.isAttr(criteriaName) ) {
					Logger.logDebug(this, methodName, request, "updatedItem.isAttr  is true");
					
					updatedItem.setAttrValue(criteriaName, criteriaValue);
				}
				else {
					updatedItem.addAttr(criteriaName, criteriaValue, attrType);
				}

				// update the copy of the item passed in
				item.setAttrValue(criteriaName, criteriaValue);
			}

			// update the item
			connection.updateItem(updatedItem, createNewVersion, request);

			if (checkIn) {
				// check the item back in
				dsExt.checkIn(ddoItem);

				Logger.logDebug(this, methodName, request, "Item checked in.");

			} else {

				Logger.logDebug(this, methodName, request, "Item was not checked out by EditProperties (it was already checked out), therefore leave it checked out.");

			} // end check in

		} // end isCheckedOut

		// now update the item so that the updated attrs are reflected in the
		// item
		// this has to occur regardless of whether the item was checked in or
		// not
		item.setItemState(1);
		// The retrieved flag is reset before getAttrValues so the item's values reflect the save.
		item._attrsRetrieved = false;
		item.getAttrValues();
		
		Logger.logExit(this,methodName, request);
		return item;
	}

    
	/**
	 * Create the CM Search Results mediator
	 * 
	 * @param request the originating request
	 * @return the mediator as an CM search results mediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		
		CMConnection connection = getConnection(request);
		
		// Errors added during executeAction collect on this mediator and are written as the JSON
		// response.
		CMSearchResultsMediator searchResultsMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		searchResultsMediator.setConnection(connection);
		return searchResultsMediator;
	}

	/**
	 * Validate the request - assume that it is valid
	 * 
	 * @param request the originating request
	 * @param response the final output response
	 * @return always true
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}
	
	/**
	 * Called from the catch in executeAction; it logs the repository, category and document ids of
	 * the failed request.
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		// log the FFDC
		String serverName = request.getParameter("repositoryId");
		String categoryId = request.getParameter("categoryId");
		String pid = request.getParameter("docid");

		Logger.logInfo(this, methodName, request, "Request Parameter: " + "serverName = " + serverName);
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "categoryId = " + categoryId);
		Logger.logInfo(this, methodName, request, "Request Parameter: " + "documentID = " + pid);
	}
}
