/*
 * Works out the access control list a new document or folder would receive and whether the user
 * may change it, then returns it as JSON. validateRequest first requires repositoryId and
 * class_name. executeAction locks the connection's datastore, resolves the entity to its base item
 * type, and picks the ACL name. It loads that ACL and checks the set-ACL privilege against a
 * temporary DDO built for the type, and flags folder and item-type-level security. Errors are
 * added to the mediator, and the JSON is written after the lock is released.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMInvalidItemTypeException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMGetItemPermissionMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKItemTypeViewDefICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUserDefICM;
import com.ibm.mm.sdk.common.DKUserMgmtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action for getting the permission for a document that is to be added to the repository.
 * 
 */
public class CMGetDefaultInstancePermissionAction extends CMBaseAction {
	
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		final String methodName = "executeAction";	
		Logger.logEntry(this, methodName, request);

		CMGetItemPermissionMediator permissionMediator = (CMGetItemPermissionMediator)getMediator(request);
		
		// get CM connection
		CMConnection connection = getConnection(request);
		
		// get datastore
		DKDatastoreICM ds = connection.getDatastore();
		// The datastore is handed to the mediator before the lock is taken.
		permissionMediator.setDKDataStore(ds);
		
		// Synchronize on the datastore to allow only one request to be
		// processed at a time
		synchronized (ds) {
			
			try{
				
				// check configuration
				getConfigInfo(request);
				
				String repositoryId = request.getParameter("repositoryId");
				Logger.logDebug(this, methodName, request, "serverName = " + repositoryId);
			
				String entityName = request.getParameter("class_name");
				Logger.logDebug(this, methodName, request, "entityName = " + entityName);
			
				String contentType = request.getParameter("parm_content_source_type");
				// A missing or empty content type defaults to "Document", so setIsFolder below is
				// false unless "Folder" is sent (any case).
				if (contentType == null || contentType.isEmpty()) {
					contentType = "Document";
				}
				Logger.logDebug(this, methodName, request, "contentType = " + contentType);		

				String parentFolderPid = request.getParameter("docid");
				Logger.logDebug(this, methodName, request, "parent folder pid = " + parentFolderPid);

				// Get the item type definition from the datastore
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)ds.datastoreDef();
				// An unknown class name throws CMInvalidItemTypeException, which the outer catch
				// turns into a general error.
				DKComponentTypeDefICM compTypeDef = (DKComponentTypeDefICM)dsDefICM.retrieveEntity(entityName);
				if (compTypeDef == null){
					throw new CMInvalidItemTypeException();
				}

				DKItemTypeDefICM itemTypeDef = null;
				DKItemTypeViewDefICM itemTypeViewDef = null;	
				// A view is not an item type, so its base item type is fetched by name; the ACL
				// flags and names below are always read from that base type.
				if (compTypeDef instanceof DKItemTypeDefICM) {
					itemTypeDef = (DKItemTypeDefICM)compTypeDef;
				}
				else {
					itemTypeDef = (DKItemTypeDefICM)dsDefICM.retrieveEntity(compTypeDef.getItemTypeName());
					if ((Object) compTypeDef instanceof DKItemTypeViewDefICM) {
						itemTypeViewDef = (DKItemTypeViewDefICM)(Object)compTypeDef;
					}
				}			

				CMEntity entity = connection.getEntity(entityName);

				String aclName = null;

				// ACL name precedence: the parent folder's ACL when docid is given and the entity
				// inherits folder security; else the user's default item ACL when both item type
				// flags equal 1; else the item type's own ACL.
				if (parentFolderPid != null && !parentFolderPid.isEmpty() && entity.inheritSecurityFromParentFolder()){

					// Retrieve instance permissions from the parent folder
					DKDDO parentFolder = null;
					parentFolder = (DKDDO)ds.createDDOFromPID(parentFolderPid);
					
					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(ds);
					// Only the ACL name property is requested, which keeps the parent retrieve
					// small.
					dkRetrieveOptions.basePropertyAclName(true);
					parentFolder.retrieve(dkRetrieveOptions.dkNVPair());

					short propID = parentFolder.propertyId("SYSROOTATTRS.ACLCODE"); // $NON-NLS-1$

					// A property id of 0 means the folder carries no ACL code, leaving aclName
					// null.
					if (propID != 0) {

						aclName = parentFolder.getProperty(propID).toString();

					}

				} else if (itemTypeDef.getItemLevelACLFlag() == 1 && itemTypeDef.getDefaultACLChoice() == 1) {

					// Default Item ACL
					// A default item ACL has been assigned to this user by the administrator
					DKUserMgmtICM userMgmt = CMUtil.getUserMgmt(ds);

					// The user definition is looked up by the upper-cased login name.
					DKUserDefICM userDef = (DKUserDefICM)userMgmt.retrieveUserDef(ds.getUserName().toUpperCase());

					aclName = userDef.getDflItemACLName();

				} else {
					// Item type ACL Name
					aclName = (String)itemTypeDef.getItemTypeACLName();
				}

				CM8SecurityService securityService = new CM8SecurityService(request, ds);
				AccessControlList acl = null;
				// When the user lacks privileges to read the ACL, acl stays null and the mediator
				// gets null instead of an error.
				try {
					acl = securityService.retrieveACL(aclName);
				} 
				catch (com.ibm.ecm.security.SecurityException se) {

					// error 1002 leaves the ACL unset, all others are rethrown
					if (se.getErrorID() != com.ibm.ecm.security.SecurityException.INSUFFICIENT_PRIVILEGES){
						throw se;
					}
				}

				permissionMediator.setAcl(acl);
				
				//Check if user has SETACL privilege (do they have the ability to change the ACL?)
			
				DKDDO privDDO = new DKDDO((short) 1);
				privDDO.setObjectType(entityName);
				privDDO.addProperty("SYSROOTATTRS.ACLCODE",aclName);
				permissionMediator.setHasSetACLPriv(CMBaseUtil.checkAuthorization(getCommonPrivilege(request,privDDO,ds),83));			
				permissionMediator.setIsFolder(contentType.equalsIgnoreCase("Folder"));
				
				// True when the item type has no item-level ACLs (flag 0), meaning every item
				// shares the type's ACL.
				permissionMediator.setItemTypeLevelSecurity(itemTypeDef.getItemLevelACLFlag() == 0);

			}catch(Exception e){
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				permissionMediator.addError("error.exception.general", e.getMessage());
			}

			Logger.logExit(this, methodName, request);
			
		} // end synchronized block
		
		// Runs outside the lock, after the mediator is complete or holds its error.
		writeJSONMediator(request, response);
	}
	
	
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
		// Gets the errors object for returning error messages.
		BaseMediator baseMediator = getMediator(request);		
		
		// Validate required item parameters
			
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId (server name) = " + serverName);
		
		// Blank or whitespace-only values count as missing; each missing parameter adds its own
		// error and marks the request.
		if (serverName == null || serverName.trim().length() == 0){
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);	
		}
		
		String entityName = request.getParameter("class_name");
		Logger.logDebug(this, methodName, request, "Request Parameter: class_name (entity name) = " + entityName);	
		
		if (entityName == null || entityName.trim().length() == 0){
			baseMediator.addError("error.parm.null", "class_name");
			setRequestHasErrors(request, true);
		}

		// docid is optional and only logged; without it the parent folder branch in executeAction
		// is skipped.
		String parentFolderPid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: docid (parent folder id) = " + parentFolderPid);
		
		Logger.logExit(this, methodName, request);
	
		// Reports failure whenever the request has been marked as having errors.
		return !getRequestHasErrors(request);		
	}


	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		
		CMGetItemPermissionMediator mediator = new CMGetItemPermissionMediator (request, getResources(request), request.getLocale());
		// The mediator is also stored as the "mediator" request attribute.
		request.setAttribute("mediator", mediator);
		return mediator;
	}

	
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {

		// Only logs the request parameters at info level; response and param are unused.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId (server name) = " + serverName);
		
		String entityName = request.getParameter("class_name");
		Logger.logInfo(this, methodName, request, "Request Parameter: class_name (entity name) = " + entityName);	

		String contentType = request.getParameter("parm_content_source_type");
		Logger.logInfo(this, methodName, request, "Request Parameter: parm_content_source_type = " + contentType);
		
		String parentFolderPid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: docid (parent folder id) = " + parentFolderPid);
		
	}	
}
