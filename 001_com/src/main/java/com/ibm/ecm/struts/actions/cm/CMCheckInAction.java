/*
 * Handles a check-in request for an item that already exists in Content Manager. readJSONRequest
 * packs the criterias, childComponentValues and optional acl request parameters into a one-element
 * JSON array stored as the request attribute "json_post". validateRequest checks the repository
 * id, document id and upload size flag before the action runs, and createMediator supplies the
 * CMSearchResultsMediator that gathers errors, messages and the resulting item. While holding the
 * datastore's monitor, executeAction resolves the target item type and validates it, then
 * retrieves the item and either moves it to a new item type or updates it in place. It then
 * attaches content from an upload or another repository and checks the item in, and logFDC logs
 * the request parameters when that work fails.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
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
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.DocumentInfo;
import com.ibm.ecm.util.MD5HashCalculator;
import com.ibm.ecm.util.RepositoryDocumentCopyUtil;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKSequentialCollection;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action is used to check in document that is already added to Content
 * Manager. This is where versioning capability of CM document is exposed.
 */
@SuppressWarnings("unchecked")
public class CMCheckInAction extends CMBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
		+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
		+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
		+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
		+ "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
		+ "US Government Users Restricted Rights "
		+ "Use, duplication or disclosure restricted "
		+ "by GSA ADP Schedule Contract with IBM Corporation";

	protected static final int INTERNAL_BUFFER_SIZE = 4096;

	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		// The array always holds exactly one object, because executeAction reads the parsed values
		// back with get(0) after casting the request JSON to a JSONArray.
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonItem = new JSONObject();
		jsonArray.add(jsonItem);
		
		String criterias = request.getParameter("criterias");
		// criterias and childComponentValues are parsed whether or not they are present, while acl
		// is added only when sent; a missing acl key later reads as null, and createNewAcl then
		// creates no ACL.
		JSONArray criteriasJsonArray = JSONArray.parse(criterias);		
		jsonItem.put("criterias", criteriasJsonArray);
		
		String childComps = request.getParameter("childComponentValues");
		JSONArray  childCompsJsonArray = JSONArray.parse(childComps);
		jsonItem.put("childComponentValues", childCompsJsonArray);
		
		String permissionJSON = request.getParameter("acl");
		if (permissionJSON != null){
			JSONArray permissionJSONArray = JSONArray.parse(permissionJSON);
			jsonItem.put("acl", permissionJSONArray);
		}
		// executeAction reads this structure back through getJSONRequest and relies on this exact
		// layout: a JSONArray whose first element holds the three keys.
		request.setAttribute("json_post", jsonArray);
	}

	/**
	 * Defaults to true; it only matters when the item type changes, where true makes moveObject
	 * receive option 65536 instead of 0.
	 */
	private boolean keepInAutoFolder = true;

	public boolean isKeepInAutoFolder() {
		return keepInAutoFolder;
	}
		
	public void setKeepInAutoFolder(boolean keepInAutoFolder) {
		this.keepInAutoFolder = keepInAutoFolder;
	}
	
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// user monitoring counter
		PchUserMonitoringCounter counter = null;
        // The counter exists only when repositoryId was sent, so every place that stops it first
        // checks for null.
        String serverName = request.getParameter("repositoryId");
        if (serverName != null) {
        	// start user monitoring counter
			counter = new PchUserMonitoringCounter(serverName,
					PCHCounters.CHECKIN_DOCUMENT);
			counter.start();
        }
       
		// The cast holds because createMediator in this class builds a CMSearchResultsMediator.
		CMSearchResultsMediator searchResultsMediator = ( CMSearchResultsMediator ) getMediator(request);
		// respond as HTML when a file was uploaded with the form
		if( getActionForm() != null ) {
			// The response is HTML only when the form actually carries an uploaded file; a form
			// without one still gets JSON.
			searchResultsMediator.setResponseAsHtml(( (FileUploadActionForm) getActionForm() ).getUploadFile() != null);
		}
		else {
			//we only respond as HTML when uploading a file so 
			//otherwise respond json
			searchResultsMediator.setResponseAsHtml( false );
		}

		DKDatastoreICM ds = getDataStore(request);

		// Locking the datastore object stops other requests that synchronize on the same object
		// from interleaving their retrieve, update and check-in calls with this sequence.
		synchronized(ds)
		{
			// local vars to allow more error details on exceptions
			String newEntityName = null;
			String contentType = null;
			String pid = null;
			String itemTypeDescription = null;
			String itemTypeName = null;
			String itemTypeId = null;
			// Declared here so the finally block can close whichever content stream setContent
			// returned, even after an exception.
			InputStream is = null;
			try	{
				getConfigInfo( request );
				String parmValue = null;

				Logger.logDebug( this, methodName, request, "Request Parameter: serverName = " + (serverName != null ? serverName : "") );

				// get the item type name
				newEntityName = request.getParameter("template_name");
				Logger.logDebug( this, methodName, request, "Request Parameter: newEntityName = " + (newEntityName != null ? newEntityName : ""));

				// find out if we should be importing a file or document
				contentType = request.getParameter("parm_content_source_type");
				Logger.logDebug( this, methodName, request, "contentType = " + (contentType != null ? contentType : "") );

				// Find out ID of item we're checking in
				pid = request.getParameter("docid");
				Logger.logDebug( this, methodName, request, "Request Parameter: documentID = " + (pid != null ? pid : "") );

				// obtain the flag for creating a new version
				boolean createNewVersion = getBooleanRequestParameter( request, "parm_create_new_version", true );
				Logger.logDebug( this, methodName, request, "Request Parameter: createNewVersion = " + createNewVersion );

				// obtain the flag for keeping the object checked out
				boolean keepCheckedOut = getBooleanRequestParameter( request, "parm_keep_checked_out", false );
				Logger.logDebug( this, methodName, request, "Request Parameter: keepCheckedOut = " + keepCheckedOut );

				// check if item must be checked out after importing it
				if (contentType.equalsIgnoreCase("RepositoryDocument"))
				{
					// Repository-document check-ins start with keepCheckedOut true; the flag is
					// cleared again only if this action itself performs the checkout further down.
					keepCheckedOut = true;
				}

				// log more information only for files ingestion cases
				if ( contentType.equalsIgnoreCase( "Document" ) ) {
					parmValue = request.getParameter("parm_part_type");
					Logger.logDebug( this, methodName, request, "Request Parameter: partType = " + (parmValue != null ? parmValue : "" ));

					parmValue = request.getParameter("mimetype");
					Logger.logDebug( this, methodName, request, "Request Parameter: partMimeType = " + (parmValue != null ? parmValue : "" ));

					parmValue = request.getParameter("parm_part_length");
					Logger.logDebug( this, methodName, request, "Request Parameter: partLength = " + (parmValue != null ? parmValue : "" ));

					parmValue = request.getParameter("parm_part_filename");
					Logger.logDebug( this, methodName, request, "Request Parameter: partFileName = " + (parmValue != null ? parmValue : "" ));
				}

				// get content source parameters
				String sourceDocumentId = request.getParameter("contentSourceDocId");
				Logger.logDebug( this, methodName, request, "contentSourceDocId = " + sourceDocumentId );
				String sourceRepositoryId = request.getParameter("contentSourceRepositoryId");
				Logger.logDebug( this, methodName, request, "contentSourceRepositoryId = " + sourceRepositoryId );

				boolean sourceDelete = this.getBooleanRequestParameter(request, "contentSourceDelete", false);
				Logger.logDebug(this, methodName, request, "contentSourceDelete = " + sourceDelete);

				String sourceRepositoryType = null;
				// The source repository type is looked up only for a non-empty source id;
				// otherwise sourceRepositoryType stays null.
				if (sourceRepositoryId != null && sourceRepositoryId.length() > 0) {
					RepositoryConfig sourceRepositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, sourceRepositoryId);
					sourceRepositoryType = sourceRepositoryConfig.getType();
					Logger.logDebug(this, methodName, request, "sourceRepositoryType = " + sourceRepositoryType);
				}
				JSONArray jsonRequest = (JSONArray)getJSONRequest(request);
				JSONObject jsonItem = (JSONObject)jsonRequest.get(0);
				
				JSONArray criteriasJsonArray = (JSONArray) jsonItem.get("criterias");

				JSONArray childCompValuesJsonArray = (JSONArray) jsonItem.get("childComponentValues");
				
				JSONArray permissionsJson = (JSONArray) jsonItem.get("acl");
				
				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)ds.datastoreDef();
				DKDatastoreExtICM dsExt = getDataStoreExt(request);

				// check on the version control for the new item type (propagate relevant settings)
				DKComponentTypeDefICM newCompTypeDef = (DKComponentTypeDefICM)dsDefICM.retrieveEntity( newEntityName );

				DKItemTypeDefICM newItemTypeDef;
				// Version control and classification are defined on the item type, so for a child
				// component the owning item type is fetched by name.
				if (newCompTypeDef instanceof DKItemTypeDefICM) {
					newItemTypeDef = (DKItemTypeDefICM)newCompTypeDef;
				} else {
					newItemTypeDef = (DKItemTypeDefICM)dsDefICM.retrieveEntity(newCompTypeDef.getItemTypeName());
				}
				// The item type's setting wins over the request flag in cases 0 and 1; any other
				// value leaves the request's createNewVersion as sent.
				switch (newItemTypeDef.getVersionControl()) {
					case 0 : {
						// force checkin of the same revision (no new versions)
						createNewVersion = false;
						Logger.logDebug( this, methodName, request, "Item type forces: createNewVersion = " + createNewVersion );
						break;
					}
					case 1 : {
						// force creation of new versions
						createNewVersion = true;
						Logger.logDebug( this, methodName, request, "Item type forces: createNewVersion = " + createNewVersion );
						break;
					}
					default : {
						// we use the createNewVersion flag (no need to validate it)
						break;
					}
				}

				// get the connection
				CMConnection connection = getConnection( request );
				
				// create the mediator data
				// set connection
				searchResultsMediator.setConnection( connection );
				// set the item type
				searchResultsMediator.setItemType(newCompTypeDef);
				// set the list of attributes that are references to other
				// entities
				searchResultsMediator.setReferenceAttributes(newCompTypeDef.listAttrGroups(99));
				// set the list of child components
				searchResultsMediator.setChildComponents((DKSequentialCollection) newCompTypeDef.listSubEntities());
				// set the list of date formats
				searchResultsMediator.setDateFormats(getDateFormats());

				// set the item type name and description
				itemTypeDescription = newCompTypeDef.getDescription();
				itemTypeName = newCompTypeDef.getName();
				// The numeric item type id is carried as a string only for the validation and
				// error-reporting calls.
				itemTypeId = Integer.toString(newCompTypeDef.getItemTypeId());

				short entityClassification = newItemTypeDef.getClassification();

				// When validation fails, the mediator is written at once and the counter stopped;
				// the return leaves the synchronized block before any item is retrieved or
				// changed.
				boolean validItemType = validateItemType(request, itemTypeDescription, entityClassification, contentType,
						searchResultsMediator, itemTypeName, itemTypeId);
				if (!validItemType){
					writeJSONMediator(request, response);
					if ( counter!=null ) {
						counter.stop();
					}
					Logger.logExit(this, methodName, request);
					return;
				}

				// Criteria values are checked against the item type's attribute definitions before
				// the stored item is touched, so a rejected request changes nothing.
				boolean validAttributes = validateItemTypeAttributes(request, dsDefICM, newItemTypeDef, criteriasJsonArray);
				if (!validAttributes) {
					Logger.logInfo(this, methodName, request, "CLOB, BLOB or DBCLOB attributes are not supported");
					searchResultsMediator.addError("import.attribute.notsupported.explanation");
					writeJSONMediator(request, response);
					if ( counter!=null ) {
						counter.stop();
					}
					Logger.logExit(this, methodName, request);
					return;
				}

				// get the document object
				DKDDO ddo = ds.createDDOFromPID(pid); 
				// retrieve the document's attributes
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(ds);
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.basePropertyCheckedOutDetails(true);
				dkRetrieveOptions.basePropertyAclName(true);
				dkRetrieveOptions.childListOneLevel(true);
				dkRetrieveOptions.childAttributes(true);
				dkRetrieveOptions.partsList( true );
				dkRetrieveOptions.partsAttributes( true );
				dkRetrieveOptions.functionVersionLatest( true );
				ddo.retrieve(dkRetrieveOptions.dkNVPair());
				
				// check out the item for repository documents when it is not checked out yet
				if (dsExt.isSupported( "checkIn" )) {
					if ( ! dsExt.isCheckedOut( ddo )) {
            					if (   contentType.equalsIgnoreCase("RepositoryDocument"))
						{
						Logger.logDebug(this, methodName, request, "Checking out the item");
						dsExt.checkOut(ddo);
						keepCheckedOut = false;
						}
                            }
                    }

				// The stored item's current type is compared with the requested type to choose
				// between moving the item and updating it in place.
				String oldEntityName = ddo.getObjectType();
				// check if the item-type of the curr ver is same as the one of last ver. use its item-type for updating
                                // for eg. if parent item-type is changed, check if the child item-type needs to be updated as well.
                                DKComponentTypeDefICM oldCompTypeDef = (DKComponentTypeDefICM)dsDefICM.retrieveEntity( oldEntityName );
                                DKItemTypeDefICM oldItemTypeDef;
                                if (oldCompTypeDef instanceof DKItemTypeDefICM) {
                                        oldItemTypeDef = (DKItemTypeDefICM)oldCompTypeDef;
                                } else {
                                        oldItemTypeDef = (DKItemTypeDefICM)dsDefICM.retrieveEntity(oldCompTypeDef.getItemTypeName());
                                }

                                // Objects.equals keeps the comparison from failing when either
                                // item type name is null.
                                if (!Objects.equals(oldItemTypeDef.getItemTypeName(), newItemTypeDef.getItemTypeName())) {
                                        // itemtype has changed. we need to put the properties on a new item

                                        // Work out the semantic type to use when creating a new DDO
                                        short semanticTypePropertyId = ddo.propertyId("semantic-type");
                                        // Semantic type 1 is used when the DDO reports property id
                                        // 0 for semantic-type; otherwise the existing item's value
                                        // is carried over to the new DDO.
                                        int semanticType = 1;
                                        if (semanticTypePropertyId != 0) {
                                                semanticType = (Integer) ddo.getProperty(semanticTypePropertyId);
                                        }

                                        DKDDO updateDdo = ds.createDDO(newEntityName, semanticType);
                                        // Returns null when no permissions were sent or the item
                                        // type uses item-type-level ACLs, in which case no ACL
                                        // name is passed on.
                                        String newAclName = createNewAcl(request, connection, updateDdo, permissionsJson);

                                        // force all attributes to be in the update
                                        setItemAttributesFromCriterias(request, newItemTypeDef, criteriasJsonArray, childCompValuesJsonArray, ds, updateDdo, newAclName);

                                        int options = 0;
                                        if( keepInAutoFolder )
                                        {
											options = 65536;
                                        }                                        
                                        // After the move, ddo is replaced by the new DDO and
                                        // re-retrieved, so the content and check-in steps below
                                        // act on the moved item.
                                        ds.moveObject(ddo, updateDdo, options);
                                        ddo = updateDdo;
                                        ddo.retrieve(dkRetrieveOptions.dkNVPair());
                                } else {     

                                        // Same item type: attributes are set on the existing DDO,
                                        // and child components are updated only when the request
                                        // sends at least one child value.
                                        String newAclName = createNewAcl(request, connection, ddo, permissionsJson);
                                        setSingleItemAttributesFromCriterias(request, newItemTypeDef, criteriasJsonArray, ds, ddo, newAclName);
                                        
                                        if (childCompValuesJsonArray !=null && childCompValuesJsonArray.size() > 0){
                                            // The CMItem wrapper lets updateChildComponents apply
                                            // the child values, after which the connection
                                            // persists them against the same DDO.
                                            CMItem item = new CMItem(request, connection, ddo, "");
                                            item.setDateFormats(getDateFormats());
                                            updateChildComponents(childCompValuesJsonArray, request, false, item, dkRetrieveOptions);
                                            connection.updateItemChildComponents(item.getDDO(), item, item.getEntityName(), request);                                            
                                        }         
                                }

				// set the content from the uploaded file
				if (contentType.equalsIgnoreCase("Document")) {
					is = setContent(request, ddo, ds, newItemTypeDef, getActionForm(), false, createNewVersion);
				}
				// if repository documents come from another repository, stream content directly between repositories
				else if (contentType.equalsIgnoreCase("RepositoryDocument")) {
			                // The stream and its size are placed on the request as attributes
			                // because setContent takes no stream argument for this case; the
			                // returned stream replaces is.
			                DocumentInfo docInfo = RepositoryDocumentCopyUtil.getDocument(request, sourceRepositoryType, sourceRepositoryId, sourceDocumentId);
			                is = docInfo.getInputStream();
			                request.setAttribute("contentSourceInputStream", is);
		    	            	request.setAttribute("contentSourceInputStreamSize", docInfo.getSize());
			     	            	is = setContent(request, ddo, ds, newItemTypeDef, getActionForm(), false, createNewVersion);
				}

				// persist the document and check it in
				if (dsExt.isSupported( "checkIn" )) {
					// if the item is checked out, check it in
					if ( dsExt.isCheckedOut( ddo ) ) {
						// determine the update options
						int updateOptions = (keepCheckedOut) ? 0 : 8192;
						if (createNewVersion){
							updateOptions = updateOptions | 2;
							try{
								// Pass the existing data to setData to force it to be persisted
								ddo.setData( (short)1, ddo.getData( (short)1 ) );
							} catch(Exception e){
								//Do nothing. Setting existing data as new data is ok to have done
							}

						}
						// persist the properies
						ds.updateObject( ddo, updateOptions );
						ddo.retrieve(dkRetrieveOptions.dkNVPair());
						Logger.logDebug( this, methodName, request, "item is unlocked " + ddo.getPidObject().toString() );

					} else {
						// In this branch no updateObject call is made, yet the item is still
						// returned below with the success message.
						Logger.logDebug( this, methodName, request, "item not checked out" );
						Logger.logDebug( this, methodName, request, "user name currently logged on=" + dsExt.getDatastore().userName() );
					}
				}

				// create a new CMItem from the ddo

				CMItem item = new CMItem( request, connection, ddo, null, true, false, true );

				// create the result set
				CMSearchResults wcSearchResults = new CMSearchResults( request, connection );
				// The result set always holds exactly this one item.
				Vector<CMItem> resultsVector = new Vector<CMItem>(1);
				resultsVector.add(item);
				// set the search results
				wcSearchResults.newResults( resultsVector, true, false, true);

				searchResultsMediator.setSearchResults(wcSearchResults);
				searchResultsMediator.addMessage("document.checkin.successful");

				// if repository documents come from box, and they are to be deleted, delete them
				if (contentType.equalsIgnoreCase("RepositoryDocument") && sourceDelete && sourceRepositoryType.equalsIgnoreCase("box"))
				{
					RepositoryDocumentCopyUtil.deleteDocument(request, sourceRepositoryType, sourceRepositoryId, sourceDocumentId);
				}
			}
			catch (DKException de) {
				// Request parameters are logged first, then handleCMItemError receives the item
				// type details captured so far.
				logFDC( request, response, null, methodName );

				// log more information about the error
				handleCMItemError(request, methodName, de, itemTypeDescription, contentType, searchResultsMediator,
						itemTypeName, itemTypeId);
			}
			catch (Exception e) {
				logFDC( request, response, null, methodName );

				Logger.logError(this, methodName, request, e);
				// The generic message is added only when no more specific error was already
				// recorded, so earlier validation errors are not hidden.
				if(searchResultsMediator.getErrors() == null || searchResultsMediator.getErrors().isEmpty()){
					searchResultsMediator.addError("checkin.error.failed");
				}
			}
			finally {
				// Runs on success, early return and failure alike; an IOException from close
				// propagates out of executeAction, which declares Exception.
				if (is != null) {
					is.close();
				}
				if( getActionForm() != null ) {
					cleanupForm(getActionForm());
				}
			}
		}

		// write out the JSON
		writeJSONMediator(request, response);
		
		if ( counter!=null ) {
			counter.stop();
		}
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Returns null when no permissions were sent or the item type uses item-type-level ACLs;
	 * otherwise builds an owner-privilege ACL from the JSON, applies it to the DDO, and returns
	 * the name of the ACL that setACL returns.
	 */
	private String createNewAcl(HttpServletRequest request, CMConnection connection, DKDDO ddo, JSONArray permissionsJson) throws Exception{
        String aclName = null;
        if (permissionsJson != null && !permissionsJson.isEmpty()){
           CMEntity entity = connection.getEntity( CMBaseUtil._getEntityName( ddo.getPidObject().getObjectType()) );
            boolean isItemTypeLevelSec = entity.isItemTypeLevelACL();
            if( !isItemTypeLevelSec )
            {
                    CM8SecurityService securityService = new CM8SecurityService( request, connection.getDatastore());
                    AccessControlList secObjACL = CM8SecurityUtils.getPermissionsFromJSON(request, permissionsJson, connection.getDatastore(), SecurityConstants.AppPrivilegeSets.OWNER, false);
                    // The random UUID string only seeds the ACL name: it is hashed with MD5, and
                    // the variable is overwritten with the name of the ACL actually set.
                    aclName = UUID.randomUUID().toString();
                    secObjACL.setName(MD5HashCalculator.calculateHash(new ByteArrayInputStream(aclName.getBytes())));
                    secObjACL = securityService.setACL(secObjACL, ddo, false, false);
                    
                    // A null result from setACL yields a null name, so callers treat it like the
                    // no-ACL case.
                    if(secObjACL != null)
                    {
                    	aclName = secObjACL.getName();
                    }
                    else
                    {
                    	aclName = null;
                    }
            }
        }
        return aclName;
    }

	/**
	 * All three checks run even after one fails, so several errors can accumulate in the mediator;
	 * the result is the negation of the request's error flag.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		String methodName = "validateRequest";

		Logger.logEntry(this, methodName, request);

		CMSearchResultsMediator searchResultsMediator = (CMSearchResultsMediator)createMediator(request);

		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug( this, methodName, request, "Request Parameter: repositoryId = "
			+ (repositoryId != null ? repositoryId : ""));

		String pid = request.getParameter("docid");
		Logger.logDebug( this, methodName, request, "Request Parameter: docid = "
			+ (pid != null ? pid : ""));

		// validate the parameters
		if ( repositoryId == null || repositoryId.trim().length() < 1 ) {
			searchResultsMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		if ( pid == null || pid.trim().length() < 1 ) {
			searchResultsMediator.addError("error.parm.null", "docid" );
			setRequestHasErrors(request, true);
		}

		// The attribute is absent (null) unless the upload handler recorded that the size limit
		// was exceeded.
		final Boolean maxFileSizeExceeded = (Boolean)request.getAttribute("org.apache.struts.upload.MaxLengthExceeded");

		if (maxFileSizeExceeded != null && maxFileSizeExceeded){
			searchResultsMediator.addError("import.filesize.exceed.maxlength");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		return !getRequestHasErrors(request);

	}

	/**
	 * Supplies the mediator type that executeAction casts to, using the request's message
	 * resources and locale.
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMSearchResultsMediator baseMediator = new CMSearchResultsMediator(request, getResources(request), request.getLocale());
		return baseMediator;
	}

	/**
	 * The param argument is ignored; each value is logged at info level except the content source
	 * type, which is logged at debug.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request,
			"Request Parameter: repositoryId = " + (repositoryId != null ? repositoryId : ""));

		String pid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request,
			"Request Parameter: docid = " + (pid != null ? pid : ""));

		String itemTypeName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: itemTypeName = " + (itemTypeName != null ? itemTypeName : ""));

		String contentSourceType = request.getParameter("parm_content_source_type");
		Logger.logDebug( this, methodName, request, "contentType = " + (contentSourceType != null ? contentSourceType : "") );

		// Logged raw, so an absent parameter appears as "null" rather than an empty string.
		String createNewVersion = request.getParameter("parm_create_new_version");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: createNewVersion = " + createNewVersion);

		// Part details are logged only for uploaded-file check-ins, matching the debug logging
		// done in executeAction.
		if ("Document".equalsIgnoreCase(contentSourceType)) {
		    String partType = request.getParameter("parm_part_type");
		    Logger.logInfo(this, methodName, request,
			    "Request Parameter: part type = " + (partType != null ? partType : ""));
		    String partMimeType = request.getParameter("mimetype");
		    Logger.logInfo(this, methodName, request,
			    "Request Parameter: partMimeType = " + (partMimeType != null ? partMimeType : ""));
		    String partLength = request.getParameter("parm_part_length");
		    Logger.logInfo(this, methodName, request,
			    "Request Parameter: partLength = " + (partLength != null ? partLength : ""));
		    String partFileName = request.getParameter("parm_part_filename");
		    Logger.logInfo(this, methodName, request,
			    "Request Parameter: partFileName = " + (partFileName != null ? partFileName : ""));
		}
	}
}
