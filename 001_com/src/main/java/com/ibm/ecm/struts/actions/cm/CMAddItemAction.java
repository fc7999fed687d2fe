package com.ibm.ecm.struts.actions.cm;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMInvalidItemTypeException;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.configuration.Config;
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
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.DocumentInfo;
import com.ibm.ecm.util.MD5HashCalculator;
import com.ibm.ecm.util.RepositoryDocumentCopyUtil;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKFolder;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMAddItemAction extends CMBaseAction {

    private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";
	/**
	 * The size of the internal buffer, which is used to transfer
	 * data between input and output streams.
	 */
	protected static final int INTERNAL_BUFFER_SIZE = 4096;

	/**
	 * Reads the item data for the request and stores it on the request
	 * as a JSON array. Folders are read from the request body; other
	 * content types are built from the request parameters.
	 * 
	 * @param request the http request object
	 * @throws IOException 
	 */
	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException
	{
		String contentType = request.getParameter("parm_content_source_type");
		// A missing content type is handled as a non-folder request here.
		if(contentType != null && contentType.equalsIgnoreCase("Folder")){
			// read request body
			String strJsonFormData = readJSON( request );
			
			// parse as JSON
			JSONArray jsonArray = JSONArray.parse( strJsonFormData );
			
			// save on request
			request.setAttribute("json_post", jsonArray );
		}
		else{
			// Non-folder requests are wrapped into a one-element array so executeAction can read
			// element 0 the same way for both paths.
			JSONArray jsonArray = new JSONArray( );
			JSONObject jsonItem = new JSONObject( );
			jsonArray.add( jsonItem );
			
			String criterias = request.getParameter("criterias");
			JSONArray criteriasJsonArray = JSONArray.parse( criterias );
			jsonItem.put("criterias", criteriasJsonArray );
			
			String childComps = request.getParameter("childComponentValues");
			JSONArray childCompsJsonArray = JSONArray.parse( childComps );
			jsonItem.put("childComponentValues", childCompsJsonArray );
			
			// When no acl parameter is sent the key is left out, so executeAction reads null and
			// skips explicit permissions.
			String permissionJSON = request.getParameter("acl");
			if( permissionJSON != null )
			{
				JSONArray permissionJSONArray = JSONArray.parse( permissionJSON );
				jsonItem.put("acl", permissionJSONArray );
			}
			
			// save on request
			request.setAttribute("json_post", jsonArray );
		}
	}
	
    @Override
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String methodName = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);
        
        /*------------------------- PCH - Start ---------------------------*/
        String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
        String contentType = request.getParameter("parm_content_source_type"); //$NON-NLS-1$
        
        String pchAction = null;
        if ("Folder".equalsIgnoreCase(contentType)) //$NON-NLS-1$
        	pchAction = PCHCounters.ADD_FOLDER;
        else
        	pchAction = PCHCounters.ADD_DOCUMENT;
	
        MonitoringCounter counter = new PchUserMonitoringCounter(repositoryId, pchAction);
        counter.start();

        // Let the SearchResultsMediator know whether to display the response as HTML or plain text.
		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator) getMediator(request);
		// The response is marked as HTML only when an upload file came with the form; otherwise it
		// is plain text.
		searchResultsMediator.setResponseAsHtml(((FileUploadActionForm) getActionForm()).getUploadFile() != null);

        try {

    	    /*--- Repository content copy enhancement - Start ---*/
    	    String sourceDocumentId = request.getParameter("contentSourceDocId"); //$NON-NLS-1$
    	    Logger.logDebug(this, methodName, request, "contentSourceDocId = " + sourceDocumentId); //$NON-NLS-1$

    	    String sourceRepositoryId = request.getParameter("contentSourceRepositoryId"); //$NON-NLS-1$
    	    Logger.logDebug(this, methodName, request, "contentSourceRepositoryId = " + sourceRepositoryId); //$NON-NLS-1$

    	    boolean sourceDelete = getBooleanRequestParameter(request, "contentSourceDelete", false); //$NON-NLS-1$
    	    Logger.logDebug(this, methodName, request, "contentSourceDelete = " + sourceDelete); //$NON-NLS-1$

    	    String sourceRepositoryType = null;
    	    if(sourceRepositoryId != null && sourceRepositoryId.length() > 0) {
    	    	RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, sourceRepositoryId);
    			sourceRepositoryType = sourceRepositoryConfig.getType();
    			Logger.logDebug(this, methodName, request, "sourceRepositoryType = " + sourceRepositoryType); //$NON-NLS-1$
    	    }
    	    /*--- Repository content copy enhancement - End ---*/

        	DKDatastoreICM ds = getDataStore(request);
        	CMConnection connection = getConnection(request);
        	
    		InputStream is = null;

    		/* Synchronize on the datastore so that only one document is added to the repository 
    		 * at a time and no other repository activity on this datastore takes place during the 
    		 * execution of this code.
    		 */
    		synchronized(ds){

    		    String entityName = null;
    		    String itemTypeDescription = null;
    		    String itemTypeName = null;
    		    String itemTypeId = null;
                
                try {
                    // retrieve configuration info for config parms
                    getConfigInfo( request );
                    Logger.logDebug(this, methodName, request, "serverName = " + repositoryId); //$NON-NLS-1$                
                    entityName = request.getParameter("template_name"); //$NON-NLS-1$
                    Logger.logDebug(this, methodName, request, "entityName = " + entityName); //$NON-NLS-1$
                    Logger.logDebug(this, methodName, request, "contentType = " + contentType); //$NON-NLS-1$
                    String workspaceId = request.getParameter("workspaceId"); //$NON-NLS-1$
                    Logger.logDebug(this, methodName, request, "workspaceId = " + workspaceId); //$NON-NLS-1$
                    
                    // JSON request
                    JSONArray jsonRequest = (JSONArray)getJSONRequest(request);
					// get JSON table
                    JSONObject jsonItem = (JSONObject)jsonRequest.get(0);
					JSONArray criteriasJsonArray = (JSONArray) jsonItem.get( "criterias" );
					JSONArray childCompValuesJsonArray = (JSONArray) jsonItem.get( "childComponentValues" );
					JSONArray permissionsJson = (JSONArray) jsonItem.get("acl");               
                    
                    // locate component type to create item type
                    DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)ds.datastoreDef();
                    DKComponentTypeDefICM compTypeDef = (DKComponentTypeDefICM) dsDefICM.retrieveEntity( entityName );
                    // An unknown template name ends here. The exception is handled by the catch
                    // blocks below.
                    if (compTypeDef == null)
                    {
                    	throw new CMInvalidItemTypeException();
                    }
                    
                    // try to get item type
                    DKItemTypeDefICM itemTypeDef;
                    // When the template names a child component rather than an item type,
                    // classification and hierarchy come from its owning item type. Attributes and
                    // validation still use compTypeDef itself.
                    if( compTypeDef instanceof DKItemTypeDefICM )
                    {
                    	itemTypeDef = (DKItemTypeDefICM)compTypeDef;
                    }
                    else
                    {
                    	itemTypeDef = (DKItemTypeDefICM)dsDefICM.retrieveEntity( compTypeDef.getItemTypeName() );
                    }
                    
                    searchResultsMediator.setConnection(getConnection(request)); 

                    /* Set the required searchResultsMediator variables which--
                     * 1) Retrieves/holds all the reference (searchable) attributes
                     *    from the selected item type
                     * 2) Retrieves/holds all the reference (searchable) attributes
                     *    for each child component of the item type
                     * 3) DateFormat is used to parse the date strings into dates
                     *    that are used when setting attributes of type date/timestamp
                     */
                    searchResultsMediator.setItemType(compTypeDef);
                    searchResultsMediator.setReferenceAttributes(compTypeDef.listAttrGroups(99));
                    searchResultsMediator.setChildComponents((DKSequentialCollection)compTypeDef.listSubEntities());
                    searchResultsMediator.setDateFormats(getDateFormats());

                    // Validate the item type
                    itemTypeDescription = compTypeDef.getDescription();
                    itemTypeName = compTypeDef.getName();
                    itemTypeId = Integer.toString(compTypeDef.getItemTypeId());
                    short entityClassification = itemTypeDef.getClassification();
                    boolean hierarchicalItemType = itemTypeDef.isHierarchical();
                    // validateItemType records its own errors on the mediator. Returning here
                    // still runs the inner finally, which closes the stream and cleans the form,
                    // and the outer finally, which writes the mediator and stops the counter.
                    boolean validItemType = validateItemType(request, itemTypeDescription, entityClassification, contentType, searchResultsMediator, itemTypeName, itemTypeId);
                    if (!validItemType) {
                    	// Invalid item type
                    	Logger.logExit(this, methodName, request);
                    	return;
                    }

                    // Validate the attributes' data type
                    boolean validAttributes = validateItemTypeAttributes(request, dsDefICM, compTypeDef, criteriasJsonArray);
        			if (!validAttributes) {
        				// Invalid attributes
                        Logger.logInfo(this, methodName, request, "CLOB, BLOB or DBCLOB attributes are not supported"); //$NON-NLS-1$
                        searchResultsMediator.addError("import.attribute.notsupported.explanation"); //$NON-NLS-1$                        
                        Logger.logExit(this, methodName, request);
        				return;
        			}
                    
                    /*
                     * Create a new Data Definition Object and copy the values
                     * in the selection array into the DDO variables.  Then add
                     * the DDO to the repository.
                     */
                    DKDDO ddo = null;
                    
					// check if an existing folder was selected to add the document into
					String parentFolderPid = request.getParameter("docid");					
					Logger.logDebug(this, methodName, request,
							"parent folder was selected and the pid = " + parentFolderPid); //$NON-NLS-1$
					
					DKDDO parentFolderDDO = null;
					// An empty docid is treated the same as no parent folder.
					if (parentFolderPid != null && !parentFolderPid.equals("")) { //$NON-NLS-1$
						parentFolderDDO = ds.createDDOFromPID(parentFolderPid);
					}

                    if ("Folder".equalsIgnoreCase(contentType)) //$NON-NLS-1$
                        ddo = ds.createDDO(entityName, 2);
                    else
                    {
                    	ddo = ds.createDDO(entityName, 1);
                    }
                    
                    //handle item-type-based security
                    String aclName = null;
                   	// The entity is looked up from the new DDO's object type, so the ACL decision
                   	// follows the created item, not the request.
                   	CMEntity entity = connection.getEntity(CMBaseUtil._getEntityName(ddo.getPidObject().getObjectType()));
        			boolean isItemTypeLevelSec = entity.isItemTypeLevelACL();

        			Logger.logDebug(this, methodName, request, "isItemTypeLevelSec: " + isItemTypeLevelSec); //$NON-NLS-1$
        			// With item-type-level ACLs neither explicit permissions nor the teamspace ACL
        			// apply, so aclName stays null.
        			if(!isItemTypeLevelSec) {
	        			// Explicit permissions win over the teamspace ACL. The teamspace is
	        			// consulted only when the acl array is absent or empty.
	        			if (permissionsJson != null && permissionsJson.size( ) > 0) {
	
	                        CM8SecurityService securityService = new CM8SecurityService(request, connection.getDatastore());
	
	        				// build the ACL from the permissions defined for this document
	        				AccessControlList secObjACL = CM8SecurityUtils.getPermissionsFromJSON(request, permissionsJson, connection.getDatastore(), SecurityConstants.AppPrivilegeSets.OWNER, false);
	
	        				// if there are any permissions to set on the document, then apply them
	        				if (secObjACL != null) {
	        					
	        					// create a unique md5 hash which should never conflict with other ACL objects
	        					aclName = UUID.randomUUID( ).toString( );
	        					// The hashed name is only a placeholder for the new ACL. The name
	        					// actually used is the one setACL returns, and a null return
	        					// leaves aclName null so the item keeps its default ACL.
	        					secObjACL.setName(MD5HashCalculator.calculateHash(new ByteArrayInputStream(aclName.getBytes())));
	        					
	        					// apply the permissions to the object's ACL
	        					Logger.logDebug(this, methodName, request, "Applying security..."); //$NON-NLS-1$
	        					secObjACL = securityService.setACL(secObjACL, ddo, false, false);
	        					
	        					// if the permissions were applied to a new ACL object, then set the name of the ACL as the ACL property on the document
	        					if (secObjACL != null) {
	        						aclName = secObjACL.getName( );
	        					}
	                            else {
	                                aclName = null;
	                            }
	        				}
	        				else {
	        	             	Logger.logDebug(this, methodName, request,"Default ACL from item type or user definition will be used"); //$NON-NLS-1$
	        				}
	        			}
	        			else if (workspaceId != null && workspaceId.length() > 0) {
		        			Logger.logDebug(this, methodName, request,"adding teamspace acl to item"); //$NON-NLS-1$
		        			//retrieve workspaceDDO, get aclName
		        			//get ddo from workspace pid
		        			DKDDO teamspaceDDO = ds.createDDOFromPID(workspaceId);
		        			//retrieve repository acl name property
		        			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(ds);
		        			dkRetrieveOptions.baseAttributes(true);
		        			dkRetrieveOptions.basePropertyAclName(true);
	                        // must set version to 1 if 0
	                        DKPidICM pid = (DKPidICM)teamspaceDDO.getPidObject();
	                        // Version "0" is replaced, and the latest version is requested, before
	                        // the teamspace item is retrieved.
	                        if( pid.getVersionNumber().equals("0") )
	                        {
	                            pid.setVersionNumber("1");
	                            dkRetrieveOptions.functionVersionLatest(true);
	                        }
		        			teamspaceDDO.retrieve( dkRetrieveOptions.dkNVPair() );

		        			// The teamspace's ACL code becomes the ACL name given to the new item.
		        			short propertyID = teamspaceDDO.propertyId("SYSROOTATTRS.ACLCODE"); //$NON-NLS-1$
		        			aclName = (String) teamspaceDDO.getProperty(propertyID);
		        			Logger.logDebug(this, methodName, request,"teamspace aclName: " + aclName); //$NON-NLS-1$
		        		}
        			}
                	
					// A null aclName means no explicit ACL name is passed for the item.
					setItemAttributesFromCriterias( request, compTypeDef, criteriasJsonArray, childCompValuesJsonArray, ds, ddo, aclName );

                    // Set the content for documents.
                    if ("Document".equalsIgnoreCase(contentType)) { //$NON-NLS-1$
                        is = setContent(request, ddo, ds, itemTypeDef, getActionForm(), true, false);
                    }
                    /*--- Repository content copy enhancement - Start ---*/
                    else if ("RepositoryDocument".equalsIgnoreCase(contentType)) { //$NON-NLS-1$
                        DocumentInfo docInfo = RepositoryDocumentCopyUtil.getDocument(request, sourceRepositoryType, sourceRepositoryId, sourceDocumentId);
                        // The source document's stream and size are placed on the request before
                        // setContent runs for the copied document.
                        is = docInfo.getInputStream();
                        request.setAttribute("contentSourceInputStream", is); //$NON-NLS-1$
                        request.setAttribute("contentSourceInputStreamSize", docInfo.getSize()); //$NON-NLS-1$

                        is = setContent(request, ddo, ds, itemTypeDef, getActionForm(), true, false);
                    }
                    /*--- Repository content copy enhancement - End ---*/
                    
					if (hierarchicalItemType) {
						
						// add item to ROOT folder if parent folder was not chosen
						if (parentFolderDDO == null)
							parentFolderDDO = ds.getRootFolder();

						// add item to parent folder
						ddo.addProperty("PARENT_FOLDER", parentFolderDDO); //$NON-NLS-1$
						ds.addObject(ddo, /* do not force checkin */ 0);
					} else {
						ds.addObject(ddo, /* do not force checkin */0);
						// add new object to a folder
						if (parentFolderDDO != null) {
							addItemToFolder(ds, parentFolderDDO, ddo, request);
						}
					}

					// The DDO is read again by its PID so the response carries attributes, ACL
					// name, children, parts and the latest version as stored.
					ddo = retrieveDDO(request, ddo.getPidObject().pidString(), connection);
					CMItem item = new CMItem(request, connection, ddo, null, true, false, true);
					CMSearchResults wcSearchResults = new CMSearchResults(request, connection);
					Vector<CMItem> resultsVector = new Vector<CMItem>();
					resultsVector.add(item);
					wcSearchResults.newResults(resultsVector, true, false, true);
					searchResultsMediator.setSearchResults(wcSearchResults);

                    // Added item.  Now set an appropriate message.
                    String messageKey;
                    if ("Folder".equalsIgnoreCase(contentType)) //$NON-NLS-1$
                    	messageKey =  "addFolder.success";
                    else {
                    	messageKey =  "addDocument.success";
                    }
                    
					//if item was added to a folder, then specify a more appropriate message
					if (parentFolderDDO != null)
						messageKey = "addToFolder.success.singleitem.singlefolder";
					
					searchResultsMediator.addMessage(messageKey);

                    /*--- Repository content copy enhancement - Start ---*/
                    if("RepositoryDocument".equalsIgnoreCase(contentType) && sourceDelete && sourceRepositoryType.equalsIgnoreCase("box")) { //$NON-NLS-1$ //$NON-NLS-2$
                        RepositoryDocumentCopyUtil.deleteDocument(request, sourceRepositoryType, sourceRepositoryId, sourceDocumentId);
                    }
                    /*--- Repository content copy enhancement - End ---*/
                }
                catch (DKException de) {
                	logFDC( request, response, null, methodName );
                    handleCMItemError(request, methodName, de, itemTypeDescription, contentType, searchResultsMediator, itemTypeName, itemTypeId);                        
              
                } catch (BoxAPIException be) {
                	// A lost Box connection is reported through the mediator by isConnectionLost
                	// and is not logged. Other errors are logged and reported with a generic failure message.
                	if(!BoxUtil.isConnectionLost(be, searchResultsMediator) )
                	{
                		Logger.logError( this, methodName, request, be );
                		searchResultsMediator.addError("additem.error.failed");
                	}
                }
                catch (Exception e) {
                	logFDC( request, response, null, methodName );
                    Logger.logError( this, methodName, request, e );
                	// The generic failure message is added only when nothing earlier recorded a
                	// more specific error.
                	if (searchResultsMediator.getErrors() == null || searchResultsMediator.getErrors().isEmpty() )
                		searchResultsMediator.addError("additem.error.failed");
                }
                finally {
                    // The content stream is closed and the form cleaned while still holding the
                    // datastore lock, on success and failure alike.
                    if (is != null)
                        is.close();
                    // whether successful or not, cleanup form variables
                    cleanupForm(getActionForm());
                        
                }
            }
        } 
        finally {
            // Even if an error occurs, the info (and error messages) is set to the appropriate mediator 
            // so that it can be returned to the browser.
            writeJSONMediator(request, response);
            if( counter!=null ){
            	counter.stop();
            }
            Logger.logExit(this, methodName, request);
        }
    }

    /**
     * Builds a fresh DDO from the PID on the connection's datastore instead of reusing the one
     * that was just added.
     */
    private DKDDO retrieveDDO(HttpServletRequest request, String id, CMConnection connection) throws Exception {
		DKDDO icmddo = null;
		icmddo = connection.getDatastore().createDDOFromPID(id);

		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
				.createInstance(connection.getDatastore());

		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyAclName(true);
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.childAttributes(true);
        dkRetrieveOptions.partsList(true);
        dkRetrieveOptions.partsAttributes(true);
		dkRetrieveOptions.functionVersionLatest(true);
        icmddo.retrieve(dkRetrieveOptions.dkNVPair());

		return icmddo;
	}

	/**
	 * Links ddoObj into the parent folder's DKFolder data item and updates the folder. Only
	 * outbound DKFolder links are retrieved for this.
	 */
	public void addItemToFolder(DKDatastoreICM ds, DKDDO parentFolderDDO, DKDDO ddoObj, HttpServletRequest request) throws DKException,
			DKUsageError, Exception {
		String methodName = "addItemToFolder"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		// A null parent returns without logging the exit.
		if (parentFolderDDO == null)
			return;

		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(ds);
		dkRetrieveOptions.linksOutbound(true);
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.basePropertyAclName(true);
		dkRetrieveOptions.childAttributes(true);
		dkRetrieveOptions.childListOneLevel(true);
		dkRetrieveOptions.linksTypeFilter("DKFolder"); //$NON-NLS-1$
		dkRetrieveOptions.basePropertyCheckedOutDetails(true);

		// must set version to 1 if 0
        DKPidICM pid = (DKPidICM)parentFolderDDO.getPidObject();
        // Version "0" is replaced, and the latest version is requested, before retrieving the
        // folder.
        if( pid.getVersionNumber().equals("0") )
        {
            pid.setVersionNumber("1");
            dkRetrieveOptions.functionVersionLatest(true);
        }
        parentFolderDDO.retrieve(dkRetrieveOptions.dkNVPair());
		short data_id = 0;
		data_id = parentFolderDDO.dataId("ATTR", "DKFolder"); //$NON-NLS-1$//$NON-NLS-2$

		Logger.logInfo(this, methodName, request, "data id = " + data_id); //$NON-NLS-1$
		// A data id of 0 means the retrieved folder has no DKFolder data item. The item is then
		// not linked and no error is raised.
		if (data_id != 0) { // the folder data item exists
			DKFolder f = null;
			f = (DKFolder) parentFolderDDO.getData(data_id);

			// A folder with no current contents gets a new DKFolder collection holding just this
			// item.
			if (f == null) { // folder is empty
				f = new DKFolder();
				f.addElement(ddoObj);
				parentFolderDDO.setData(data_id, f);
			} else { // folder has existing contents.
				f.addElement(ddoObj);
			}
			String userid = null;
			try {
				userid = (String) parentFolderDDO.getPropertyByName("Checked_Out_UserID");
			} catch (DKUsageError ex) {
				Logger.logError(this, methodName, request, ex);
			}
			// A missing or unreadable checkout user counts as not checked out. The folder is then
			// checked out here and checked back in by the finally below.
			boolean wasCheckedOut = (userid != null);
			if (!wasCheckedOut)
				ds.checkOut(parentFolderDDO);
			try {
				parentFolderDDO.update();
			} catch (com.ibm.mm.sdk.common.DKUsageError e) {
				String msg = e.getLocalizedMessage();
				// error 3855 is tolerated only when its message contains 7274; anything else is rethrown
				if (e.getErrorId() != 3855 || msg == null || msg.indexOf("7274") < 0) //$NON-NLS-1$
					throw e;
			} finally {
				// Check in only what this method checked out, so a folder the user already had
				// checked out stays checked out.
				if (!wasCheckedOut)
					ds.checkIn(parentFolderDDO);
			}
		}
		Logger.logExit(this, methodName, request);
	}

    @Override
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response) {
        String methodName = "validateRequest"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        BaseMediator baseMediator = getMediator(request);

        String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request,
                "Request Parameter: repositoryId = " + repositoryId); //$NON-NLS-1$
        // A whitespace-only repositoryId is rejected the same as a missing one.
        if (repositoryId == null || repositoryId.trim().length() < 1) {
            baseMediator.addError("error.parm.null", "repositoryId"); //$NON-NLS-1$ //$NON-NLS-2$
            setRequestHasErrors(request, true);
        }

		
        // The upload framework sets this attribute when the file exceeds the configured maximum.
        // It can be recorded alongside a repositoryId error.
        Boolean maxFileSizeExceeded = (Boolean) request.getAttribute("org.apache.struts.upload.MaxLengthExceeded"); //$NON-NLS-1$
        if (maxFileSizeExceeded != null && maxFileSizeExceeded) {
            baseMediator.addError("import.filesize.exceed.maxlength"); //$NON-NLS-1$
            setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);
        // Returns false if any error was flagged on the request, including ones set before this
        // method.
        return !getRequestHasErrors(request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        CMSearchResultsMediator baseMediator = new CMSearchResultsMediator(request,
                getResources(request), request.getLocale());
        // The mediator is also stored on the request under "mediator".
        request.setAttribute("mediator", baseMediator); //$NON-NLS-1$
        return baseMediator;
    }
    
    @Override
    protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object param, String methodName )
    {
        // Only request parameters are logged. The param argument is not used.
        String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
        Logger.logInfo(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
        String entityName = request.getParameter("template_name"); //$NON-NLS-1$
        Logger.logInfo(this, methodName, request, "entityName = " + entityName); //$NON-NLS-1$
        String contentType = request.getParameter("parm_content_source_type"); //$NON-NLS-1$
        Logger.logInfo(this, methodName, request, "contentType = " + contentType); //$NON-NLS-1$
    }
}
