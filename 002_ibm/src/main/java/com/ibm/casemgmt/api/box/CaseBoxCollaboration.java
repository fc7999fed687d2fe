package com.ibm.casemgmt.api.box;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIException;
import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.CaseType;
import com.ibm.casemgmt.api.constants.ModificationIntent;
import com.ibm.casemgmt.api.objectref.ObjectStoreReference;
import com.ibm.casemgmt.api.properties.CaseMgmtProperty;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.apibridge.exception.CaseMgmtExceptionClassBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Links a case to a Box folder. A CmAcmCaseBoxCollaborationFolder proxy folder under the case
 * folder holds CmAcmBoxFolderId, and the case folder carries the CmAcmBoxCollaborationCreated
 * flag. Which constructor is used decides which operations can run.
 */
public final class CaseBoxCollaboration {
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");

	
	public final class CollaborationResult
	{
		public String boxFolderId;
		public String p8FolderName;
		int		statusCode;
		String	errorMsg;
		
		public CollaborationResult(String folderId, String folderName, int code, String errMsg)
		{
			boxFolderId = folderId;
			p8FolderName = folderName;
			statusCode = code;
			errorMsg = errMsg;
		}
		
		/**
		 * Produce a JSON object for the CollaborationResult
		 * @return the JSON object
		 */
		@SuppressWarnings("unchecked")
		public JSONObject toJson() {
			JSONObject jsonRs = new JSONObject();
			
			jsonRs.put("boxFolderId", boxFolderId);
			jsonRs.put("p8FolderName", p8FolderName);
			// Only these three fields are written; errorMsg is left out of the JSON.
			jsonRs.put("statusCode", statusCode);
			
			return jsonRs;
		}
		
	}
	
	private Id		caseId;
	private ObjectStoreReference	targetOSRef;
	private String	boxFolderId;
	private String 	connectionName;
	private BoxAdministration	boxAdmin;
	private BoxAPIConnection	boxAPIConnection;

	private final static String selectClause = 
			"SELECT Id, FolderName, CmAcmBoxFolderId FROM CmAcmCaseBoxCollaborationFolder";
	
	/**
	 * Constructs a {@code CaseBoxCollaboration} object for the case instance passed in.
	 *  
	 * @param targetOsRef The {@code ObjectReference} of the P8 object store containing the case object.
	 * @param boxConnection The {@code BoxAPIConnection} that can be used to access Box.
	 * @param caseId The CE Id of the case object for box collaboration operations.
	 */
	public CaseBoxCollaboration(ObjectStoreReference targetOsRef, BoxAPIConnection boxConnection, Id caseId)
	{
		connectionName = "IBM Case Manager";
        this.caseId	= caseId;
        this.targetOSRef = targetOsRef;
        this.boxFolderId = null;
        this.boxAdmin = null;
        this.boxAPIConnection = boxConnection;
	}

	/**
	 * Constructs a {@code CaseBoxCollaboration} object for the case instance and box folder id passed in.
	 *  
	 * @param targetOsRef The {@code ObjectReference} of the P8 object store containing the case object.
	 * @param boxConnection The {@code BoxAPIConnection} that can be used to access Box.
	 * @param caseId The CE Id of the case object for box collaboration. 
	 * @param boxFolderId The Box folder id.
	 */
	public CaseBoxCollaboration(ObjectStoreReference targetOsRef, BoxAPIConnection boxConnection, Id caseId, String boxFolderId)
	{
		connectionName = "IBM Case Manager";
        this.caseId	= caseId;
        this.targetOSRef = targetOsRef;
        this.boxFolderId = boxFolderId;
        this.boxAdmin = null;
        this.boxAPIConnection = boxConnection;
	}

	/**
	 * Constructs a {@code CaseBoxCollaboration} object for the P8 object store reference passed in.
	 *  
	 * @param targetOsRef The {@code ObjectReference} of the P8 object store for box collaboration operations.
	 */
	public CaseBoxCollaboration(ObjectStoreReference targetOsRef)
	{
		connectionName = "IBM Case Manager";
        this.caseId	= null;
        this.targetOSRef = targetOsRef;
        this.boxFolderId = null;
        this.boxAdmin = null;
        this.boxAPIConnection = null;
	}

	/**
	 * Constructs a {@code CaseBoxCollaboration} object for the P8 object store reference and BoxAPIConnection passed in.
	 *  
	 * @param targetOsRef The {@code ObjectReference} of the P8 object store for box collaboration operations.
	 * @param boxConnection The {@code BoxAPIConnection} that can be used to access Box.
	 */
	public CaseBoxCollaboration(ObjectStoreReference targetOsRef, BoxAPIConnection boxConnection)
	{
		connectionName = "IBM Case Manager";
        this.caseId	= null;
        this.targetOSRef = targetOsRef;
        this.boxFolderId = null;
        this.boxAdmin = null;
        this.boxAPIConnection = boxConnection;
	}

	/**
	 * Constructs a {@code CaseBoxCollaboration} object for the administration instance passed in.
	 *  
	 * @param boxAdmin The {@code BoxAdministration} object.
	 */
	public CaseBoxCollaboration(BoxAdministration boxAdmin)
	{
		// Only the administration methods work with this instance. The other methods would use a
		// null connection name and a null object store reference.
		connectionName = null;
        this.caseId		= null;
        this.targetOSRef = null;
        this.boxFolderId = null;
        this.boxAdmin = boxAdmin;
        this.boxAPIConnection = null;
	}
	
	/**
	 * Constructs a {@code CaseBoxCollaboration} object for the Box connection name and P8 object store reference passed in.
	 *  
	 * @param connectionName The Box connection name.
	 * @param targetOsRef The {@code ObjectReference} of the P8 object store for box collaboration operations.
	 */
	public CaseBoxCollaboration(String connectionName, ObjectStoreReference targetOsRef)
	{
		this.connectionName = connectionName;
        this.caseId	= null;
        this.targetOSRef = targetOsRef;
        this.boxFolderId = null;
        this.boxAdmin = null;
        this.boxAPIConnection = null;
	}

	/**
	 * Search Box user accounts with the filter passed in.
	 *  
	 * @param searchFilter The search filter.
	 * @param limit The maximum number of objects to be returned.
	 * @throws Exception
	 */
	public List<Collaborator> searchBoxUsers(String searchFilter, int limit) throws Exception {
		BoxAdministration boxAdmin = getAdministrationService();
		return boxAdmin.searchBoxUsers(searchFilter, limit);
	}

	/**
	 * Search Box groups with the filter passed in.
	 *  
	 * @param searchFilter The search filter.
	 * @param limit The maximum number of objects to be returned.
	 * @throws Exception
	 */
	public List<Collaborator> searchBoxGroups(String searchFilter, int limit) throws Exception {
		BoxAdministration boxAdmin = getAdministrationService();
		return boxAdmin.searchBoxGroups(searchFilter, limit);
	}

	/**
	 * Retrieve information of a Box user.
	 *  
	 * @param boxUserId The unique id for the Box user.
	 * @throws Exception
	 */
	public Collaborator retrieveBoxUser(String boxUserId) throws Exception {
		BoxAdministration boxAdmin = getAdministrationService();
		return boxAdmin.retrieveBoxUser(boxUserId);		
	}

	/**
	 * Create the Box collaboration configuration for this P8 object store.
	 * This includes the creation of the box metadata template and folder structure for ICM.
	 * 
	 * @throws Exception
	 */
	public String configureBoxCollaboration() throws Exception {
		// The metadata template is created before the folder structure. Only the root folder id is
		// returned.
		BoxAdministration boxAdmin = getAdministrationService();
		boxAdmin.createMetadataTemplate();
		String icmRootFolderId = boxAdmin.createICMFolderStructure();
		return icmRootFolderId;
	}

	/**
	 * Retrieve the repository id to be used for standard authentication of this P8 object store.
	 *  
	 * @throws Exception
	 */
	public String retrieveStandardBoxRepositoryId() throws Exception {
		BoxConnectionInfo boxConnectionObj = BoxConnectionInfo.retrieveBoxConnectionInfo(connectionName, targetOSRef);
		return boxConnectionObj.getStandardAuthenticationRepoId();
	}

	/**
	 * Retrieve the repository id to be used for server authentication of this P8 object store.
	 *  
	 * @throws Exception
	 */
	public String retrieveServerBoxRepositoryId() throws Exception {
		BoxConnectionInfo boxConnectionObj = BoxConnectionInfo.retrieveBoxConnectionInfo(connectionName, targetOSRef);
		return boxConnectionObj.getServerAuthenticationRepoId();
	}

	/**
	 * Submit the collaboration request to the list of collaborators with the message passed in.
	 *  
	 * @param collaborators A list of collaborators (emails) to collaborate.
	 * @param msg The message to be included in the collaboration message to each collaborator.
	 * @param fileName The server-based authentication file name.
	 * @param dueDate The due date of this collaboration.
	 * 
	 * @throws Exception
	 */
	public List<Collaborator> submitRequest(List<Collaborator> collaborators, String msg, String fileName, String dueDate) throws Exception {
		BoxFolderCollaboration boxCollaboration = getCollaborationService();
		// This uses the field directly, not getBoxFolderId(). It is set only by the four-argument
		// constructor, createCollaboration or an earlier getBoxFolderId call.
		return boxCollaboration.sendCollaborationRequest(this.boxFolderId, collaborators, msg, fileName, dueDate);
	}

	/**
	 * Retrieve the collaborators of this case's Box collaboration folder.
	 * 
	 * @throws Exception
	 */
	public List<Collaborator> retrieveCollaborators() throws Exception {
		// Case-level operations need both the case id and the object store reference. Instances
		// built without them fail here.
		if (caseId == null || targetOSRef == null )
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0794E.BOX_INVALID_MEMBER_VARIABLE_ERROR");
	
		BoxFolderCollaboration boxCollaboration = getCollaborationService();
		List<Collaborator> boxUsers = boxCollaboration.fetchCollaborators(getBoxFolderId());
		
		return boxUsers;
	}


	/**
	 * Updates the collaborators as configured in Box.
	 *  
	 * @param collaborators A list of {@code Collaborator} containing the collaboration status and actions to be updated.
	 * @throws Exception
	 */
	public List<Collaborator> updateCollaborators(List<Collaborator> collaborators) throws Exception {
		
		// Removal is validated once per call, at the first "remove" entry, against the whole list.
		// Later removes in the same list are not checked again.
		boolean removeValidated = false;
		BoxFolderCollaboration boxCollaboration = getCollaborationService();
		
		Iterator<Collaborator> iter = collaborators.iterator();
		while ( iter.hasNext())
		{
			boolean bSuccess = false;
			Collaborator collaborator = iter.next();
			String action = collaborator.getAction();
			String idOrEmailAddr = collaborator.getId();
			String boxFId = collaborator.getBoxFolderId();
			try {
				// A null action throws inside the try and comes back as A0826E. An unrecognised
				// action leaves bSuccess false and gets status 500.
				if ( action.equalsIgnoreCase("add"))
				{
					// Use email address if Box user id is not specified.
					if ( idOrEmailAddr == null )
						idOrEmailAddr = collaborator.getEmailId();
					
					boolean isGroup = collaborator.isIsGroup();
					bSuccess = boxCollaboration.addCollaborator( boxFId, idOrEmailAddr, collaborator.getRole(), isGroup);
				}
				else if (action.equalsIgnoreCase("remove")) 
				{
					if ( idOrEmailAddr == null || boxFId == null )
						throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0797E.BOX_COLLABORATOR_INVALID_ERROR"); 
					if ( !removeValidated)
						removeValidated = validateCollaboratorRemoval(collaborators);
					bSuccess = boxCollaboration.removeCollaborator( boxFId, idOrEmailAddr);
				}
				else if (action.equalsIgnoreCase("modify")) 
				{
					if ( idOrEmailAddr == null || boxFId == null )
						throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0797E.BOX_COLLABORATOR_INVALID_ERROR");
					bSuccess = boxCollaboration.updateCollaborator( boxFId, idOrEmailAddr, collaborator.getRole());
				}
			} catch (Exception ex) {
				CaseMgmtLogger.error(logger, ex.getMessage());
				// Exceptions already created through the bridge, such as invalid collaborator or
				// remove-all, are rethrown without being wrapped again.
				if ( ex instanceof CaseMgmtExceptionClassBridge)
					throw ex;
				
				// The error message names the folder, and falls back to the Box folder id when no
				// folder name is set.
				String fName = collaborator.boxFolderName;
				if ( fName == null )
					fName = boxFId;
				
				if ((ex instanceof BoxAPIException)) {
					String response = ((BoxAPIException) ex).getResponse();
					int responseCode = ((BoxAPIException) ex).getResponseCode();
					// A 400 response whose body contains user_already_collaborator is reported as
					// a pending-update error instead of a generic one.
					if ( responseCode == 400 && response.contains("user_already_collaborator"))
						throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0827E.PENDING_UPDATE_COLLABORATOR_ERROR", ex, new Object[] { fName });
				}
							
				// Processing stops at the first failure. Entries before it are already applied in
				// Box and have a status; entries after it keep no status.
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0826E.UPDATE_COLLABORATOR_ERROR", ex, new Object[] { fName });
			}

			if ( bSuccess )
				collaborator.setStatusCode(BoxConstants.BOX_SUCCESS_CODE);
			else
				collaborator.setStatusCode(BoxConstants.BOX_FAILURE_CODE);
		}
		
		return collaborators;
	}

	/**
	 * Create the box folder, add the list of collaborators to it, and create the proxy folder and update the case folder as well.
	 * 
	 * @param boxFolderName The Box folder name.
	 * @param collaborators A list of Box collaborators (user emails).
	 * @throws Exception
	 */
	public CollaborationResult createCollaboration(String boxFolderName, List<Collaborator> collaborators) throws Exception {
		
		CollaborationResult collResult = null;

		if (caseId == null || targetOSRef == null)
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0794E.BOX_INVALID_MEMBER_VARIABLE_ERROR");

		// A case may have only one Box collaboration, and the CmAcmBoxCollaborationCreated flag on
		// the case records it.
		if ( collaborationCreated() )
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0790E.BOX_COLLABORATION_CONFLICT_ERROR", boxFolderName);

		// First, fetch the case instance and case type definition.
		Case caseObj = Case.getFetchlessInstance(this.targetOSRef, this.caseId);
		CaseType caseType = caseObj.getCaseType();
		Folder caseFolder = caseObj.getFolderReference().fetchCEObject();
		caseFolder.get_SubFolders();

		if (!isBoxCollaborationEnabled(caseType) )
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0795E.BOX_COLLABORATION_NOT_ENABLED_ERROR");
		}
			  
		String solName = caseType.getSolutionName();
		ObjectStore tos = this.targetOSRef.fetchCEObject();
		String targetOSName = tos.get_SymbolicName();

		BoxFolderCollaboration boxCollaboration = getCollaborationService();
		BoxFolderCollaboration.BoxFolderResult boxFolderRslt = boxCollaboration.createCollaboration(targetOSName, solName, this.caseId.toString(), boxFolderName);
		
		// Collaborators are added before the P8 proxy folder is written. An exception from any
		// addCollaborator leaves the Box folder created while the case flag stays unset.
		if (boxFolderRslt.errorCode == BoxConstants.BOX_SUCCESS_CODE )
		{
			// The collaboration is successfully initiated.
			boxFolderId = boxFolderRslt.id;
			Iterator<Collaborator> iter = collaborators.iterator();
			while ( iter.hasNext())
			{
				Collaborator collaborator = iter.next();
				String boxUserId = collaborator.getId();
				boolean isGroup = collaborator.isIsGroup();
				
				// If Box user id is not specified, use email address instead.
				if ( boxUserId == null )
					boxUserId = collaborator.getEmailId();
				
				String permission = collaborator.getRole();
				
				// Now add the collaborator with the requested role.
				boxCollaboration.addCollaborator( boxFolderId, boxUserId, permission, isGroup);
			}
			Folder proxyFolder = createProxyFolderAndUpdateCase(caseObj, boxFolderName, boxFolderId);
			collResult = new CollaborationResult(boxFolderId, proxyFolder.get_FolderName(), BoxConstants.BOX_SUCCESS_CODE, null );
		}
		else if ( boxFolderRslt.errorCode == BoxConstants.BOX_DUPLICATE_ERROR ) {
			// The collaboration folder already exists. But is it for the same case in the same TOS?
			if ( collaborationCreated() )
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0790E.BOX_COLLABORATION_CONFLICT_ERROR", boxFolderName);
			
			// See if the box folder is linked to the same case id.
			if ( !boxFolderRslt.associatedCaseId.equalsIgnoreCase(this.caseId.toString()) )
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			}
			
			// Try to create the proxy folder and update the case folder. If a folder with the same name exists, it will be handled.
			Folder proxyFolder = createProxyFolderAndUpdateCase(caseObj, boxFolderName, boxFolderRslt.id);
			collResult = new CollaborationResult(boxFolderRslt.id, proxyFolder.get_FolderName(), BoxConstants.BOX_SUCCESS_CODE, null );
		}
		else  
		{
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
		}
		
		return collResult;
	}
	
	/**
	 * Returns the Box folder id for the collaboration folder linked to the case.
	 * @throws Exception
	 */
	public String getBoxFolderId() throws Exception {
		if (caseId == null || targetOSRef == null)
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0794E.BOX_INVALID_MEMBER_VARIABLE_ERROR");
		
		// The id is loaded once from the proxy folder and cached. A case with no proxy folder
		// gets an error, since getP8ProxyFolder returns null when the case has none.
		if ( this.boxFolderId == null )
		{
			Folder proxyFolder = getP8ProxyFolder();
			if ( proxyFolder == null )
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR");
			Properties cfProps = proxyFolder.getProperties();
			this.boxFolderId = cfProps.getStringValue("CmAcmBoxFolderId");
		}
		
		return this.boxFolderId;
	}

	/**
	 * Deletes the collaboration folder for this case.
	 * @return True if the collaboration folder is deleted successfully, false otherwise.
	 * @throws Exception
	 */
	public boolean deleteCollaboration() throws Exception {
		
		boolean bSuccess = false;
		
		// Returns false without contacting Box when the case has no collaboration.
		if ( !collaborationCreated())
			return false;
		
		BoxFolderCollaboration boxCollaboration = getCollaborationService();
		// Box is deleted first. The P8 proxy folder and the flag are changed only when Box reports
		// success, so a false result leaves the P8 state untouched.
		bSuccess = boxCollaboration.deleteCollaboration(getBoxFolderId(), this.caseId.toString());
		if ( bSuccess )
		{
			Case caseObj = Case.fetchInstance(this.targetOSRef, this.caseId, null,  ModificationIntent.MODIFY);
			Folder proxyFolder = getP8ProxyFolder();
			bSuccess = deleteProxyFolderAndUpdateCase(proxyFolder, caseObj);
		}
		
		return bSuccess;
	}

	/**
	 * Deletes the TOS folder.
	 * @return True if the TOS folder is deleted successfully, false otherwise.
	 * @throws Exception
	 */
	public boolean deleteTOSFolders() throws Exception {
		
		boolean bSuccess = true;
		ObjectStore tos = this.targetOSRef.fetchCEObject();
		String targetOSName = tos.get_SymbolicName();

		BoxFolderCollaboration boxCollaboration = getCollaborationService();
		List<BoxFolderCollaboration.BoxFolderResult> boxFolderRsltList = boxCollaboration.deleteTOSFolders(targetOSName);
		
		Iterator<BoxFolderCollaboration.BoxFolderResult> iter = boxFolderRsltList.iterator();		    		 
		while ( iter.hasNext() ) 
		{       
			BoxFolderCollaboration.BoxFolderResult result = iter.next();
			// A 404 counts as success because the folder is already gone. Every result is
			// examined, and any other code makes the overall result false without stopping the
			// loop.
			if ( result.errorCode == BoxConstants.BOX_SUCCESS_CODE || result.errorCode == BoxConstants.BOX_NOTFOUND_ERROR )
			{
				// Good result. Continue
			}
			else
			{
				bSuccess = false;
			}
		}	

		return bSuccess;
	}

	// returns the P8 proxy folder object associated to the case being operated on, or null if we didn't find one.
	private Folder getP8ProxyFolder()
	{
		Folder proxyFolder = null;
				
		// Selects proxy folders whose CmAcmParentCase is this case. Only the first row is used.
		String whereClause = " WHERE CmAcmParentCase = Object('" + this.caseId.toString() + "')"; 
		String queryString = selectClause + whereClause;

		SearchScope ss = new SearchScope(this.targetOSRef.getFetchlessCEObject());
				
		// Execute query to see if result set is empty or an object was returned.
		SearchSQL sql = new SearchSQL(queryString);
		IndependentObjectSet fsResults = null;

		try 
		{
			fsResults = ss.fetchObjects(sql, null, null, false);

			Iterator foldersIt = fsResults.iterator();
			if ( foldersIt.hasNext() )
			{
				proxyFolder = (Folder) foldersIt.next();
			}
		} catch (EngineRuntimeException e) { 
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", e, new Object[] { e.getLocalizedMessage() });
		} 

		return proxyFolder;
	}

	// Factory method to construct a BoxFolderCollaboration object
	private BoxFolderCollaboration getCollaborationService() throws Exception {
		
		// Connection info is looked up on every call. The Box login happens only when no
		// connection was passed in or kept from an earlier call, and the new connection is then
		// reused.
		BoxConnectionInfo boxConnectionObj = BoxConnectionInfo.retrieveBoxConnectionInfo(connectionName, this.targetOSRef);

		if ( this.boxAPIConnection == null )
		{
			// First log into Box using the server credentials.
			BoxServerToken boxServerToken = new BoxServerToken(boxConnectionObj);
			this.boxAPIConnection = boxServerToken.login();
		}

		BoxFolderCollaboration boxCollaboration = new BoxFolderCollaboration(this.boxAPIConnection, boxConnectionObj);
		return boxCollaboration;
	}

	// Factory method to construct a BoxAdmnistration object
	private BoxAdministration getAdministrationService() throws Exception {

		// Built once and cached. It logs in separately from boxAPIConnection. An instance built
		// from a BoxAdministration reuses it without any connection lookup.
		if ( this.boxAdmin == null )
		{
			BoxConnectionInfo boxConnectionObj = BoxConnectionInfo.retrieveBoxConnectionInfo(connectionName, this.targetOSRef);

			// First log into Box using the server credentials.
			BoxServerToken boxServerToken = new BoxServerToken(boxConnectionObj);
			BoxAPIConnection boxAPIToken = boxServerToken.login();
			this.boxAdmin = new BoxAdministration(boxAPIToken);
		}
		
		return this.boxAdmin;
	}

	private Folder createProxyFolderAndUpdateCase(Case caseObj, String folderName, String boxFid) throws Exception {

		Folder proxyFolder;
		try {
			// Create a new box proxy folder linked to the case folder.
			UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(this.targetOSRef.getParentObjectReference().getFetchlessCEObject(),  RefreshMode.REFRESH);
			Folder caseFolder = caseObj.getFolderReference().fetchCEObject();
			caseFolder.get_SubFolders();

			proxyFolder	= Factory.Folder.createInstance(this.targetOSRef.getFetchlessCEObject(), "CmAcmCaseBoxCollaborationFolder");
			proxyFolder.set_Parent(caseFolder);
			proxyFolder.set_FolderName(folderName);
			Properties cfProps = proxyFolder.getProperties();
			cfProps.putValue("CmAcmBoxFolderId", boxFid);
			ub.add(proxyFolder, null);

			// Update the case folder to reflect the box collaboration flag.
			Properties props = caseFolder.getProperties();
			props.putValue("CmAcmBoxCollaborationCreated", true);
			ub.add(caseFolder, null);
			
			ub.updateBatch();
		} catch ( EngineRuntimeException ex )  {
			// E_NOT_UNIQUE means a folder with this name already exists under the case folder.
			// Every other engine error is wrapped as unexpected.
			if ( ex.getExceptionCode() != ExceptionCode.E_NOT_UNIQUE )
			{
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0087E.UNEXPECTED_ERROR", ex, new Object[] { ex.getLocalizedMessage() });
			}
			
			proxyFolder = handleDuplicateProxyFolder(caseObj, folderName, boxFid);
		}
		
		return proxyFolder;
		
	}

	private Folder handleDuplicateProxyFolder(Case caseObj, String folderName, String boxFid) throws Exception {

		Folder proxyFolder = getP8ProxyFolder();
		BoxFolderCollaboration boxCollaboration = getCollaborationService();
		
		// No proxy folder exists for this case, so the name clash is with some other folder. The
		// Box folder is renamed with a "_Box" suffix and creation is retried through recursion.
		// For example "Claims" becomes "Claims_Box", and a second clash gives "Claims_Box_Box".
		if ( proxyFolder == null ) 
		{
			// No proxy folder exists for this case, so the name clashes with another folder; append _Box suffix to the box folder name.
			folderName = folderName + "_Box";
			boxCollaboration.renameBoxFolder(boxFid, folderName);
			proxyFolder = createProxyFolderAndUpdateCase(caseObj, folderName, boxFid);
		}
		else
		{
			Properties proxyProps = proxyFolder.getProperties();
			String boxFolderId = proxyProps.getStringValue("CmAcmBoxFolderId");
			// An existing proxy folder is reused as is. Its own Box id, not boxFid, is checked,
			// and only its name must match case-insensitively. This path writes neither a new
			// proxy folder nor the CmAcmBoxCollaborationCreated flag.
			if ( boxFolderId != null )
			{
				// Verify that the existing P8 proxy folder matches the Box proxy folder.
				String boxFolderName = boxCollaboration.getBoxFolderName(boxFolderId);
				if ( !boxFolderName.equalsIgnoreCase(proxyFolder.get_FolderName()))
				{
					throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0801E.BOX_FOLDER_ALREADY_EXISTS_ERROR", folderName);
				}
			}
			else
			{
				// Do nothing. Reuse the existing folder.
			}
		}
		
		return proxyFolder;
	}

	private boolean collaborationCreated()
	{
		PropertyFilter		pf;

		// Fetch the case property to find out if the box collaboration folder is created before proceeding.
		pf = new PropertyFilter();
		// Limits the fetch to the single flag property.
		pf.addIncludeProperty(new FilterElement(null, null, null, "CmAcmBoxCollaborationCreated", null));
		Case currCase = Case.fetchInstance(this.targetOSRef, this.caseId, pf, ModificationIntent.NOT_MODIFY);
		CaseMgmtProperty createdFlagProp = currCase.getProperties().get("CmAcmBoxCollaborationCreated");
		// A flag that was never set reads as null and is treated as not created.
		if ( createdFlagProp.getValue() != null )
			return (Boolean)createdFlagProp.getValue();
		else
			return false;
	}

	private boolean deleteProxyFolderAndUpdateCase(Folder proxyFolder, Case caseObj) {

		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(this.targetOSRef.getParentObjectReference().getFetchlessCEObject(),  RefreshMode.REFRESH);

		// Delete the P8 proxy folder.
		proxyFolder.delete();
		ub.add(proxyFolder, null);
		
		// Now update the case folder to reflect the state before collaboration.
		Folder caseFolder = caseObj.getFolderReference().fetchCEObject();
		Properties props = caseFolder.getProperties();
		props.putValue("CmAcmBoxCollaborationCreated", false);
		ub.add(caseFolder, null);
		
		ub.updateBatch();
		
		return true;
	}


	private boolean isBoxCollaborationEnabled(CaseType caseType)
	{
		return caseType.isBoxCollaborationAllowed();
	}
	
	// Check if the remove collaborator operation would result in no one left in the box folder.
	private boolean validateCollaboratorRemoval(List<Collaborator> collaborators) throws Exception
	{
		// This calls Box and applies the same case id and object store checks.
		List<Collaborator> currCollaborators = retrieveCollaborators();
		int currCnt = currCollaborators.size();
		int addCnt = 0;
		int removeCnt = 0;
		
		Iterator<Collaborator> iter = collaborators.iterator();
		while ( iter.hasNext() )
		{
			Collaborator collaborator = iter.next();
			String action = collaborator.getAction();
			if ( action.equalsIgnoreCase("remove") )
			{
				// Only removals that match a current collaborator by id are counted, while every
				// add is counted. For example, with 3 current collaborators, removing all 3 and
				// adding none is rejected, but the same removals with one add are allowed.
				if ( findCollaborator( currCollaborators, collaborator) )
					removeCnt++;
			}
			else if ( action.equalsIgnoreCase("add"))
				addCnt++;
			
		}
		
		if ( removeCnt >= currCnt && addCnt == 0 )
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0796E.BOX_COLLABORATOR_REMOVE_ALL_ERROR", this.boxFolderId);
		
		return true;
	}

	// Check if the target collaborator is in the collaborator list.
	private boolean findCollaborator(List<Collaborator> collaboratorList, Collaborator collaborator)
	{
		String targetColId = collaborator.getId();
		
		Iterator<Collaborator> iter = collaboratorList.iterator();
		while ( iter.hasNext() )
		{
			Collaborator currC = iter.next();
			// The comparison ignores case. A collaborator with a null id never matches.
			if ( currC.getId().equalsIgnoreCase(targetColId))
				return true;
		}
		
		return false; 
	}
}
