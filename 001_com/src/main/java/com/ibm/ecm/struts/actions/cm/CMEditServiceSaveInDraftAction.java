/*
 * Saves uploaded content into a draft item that a document points to through its draft attribute.
 * Under the datastore's lock, the document named by docid is retrieved, and if its type has the
 * draft attribute, one of two paths runs. If a draft is already linked, that draft is checked out
 * and updated with the uploaded file. Otherwise a new draft item is created with system attributes
 * and the document's ACL code, the checked-out document is updated to point at it, and the upload
 * is then written into the new draft. Failures are logged and added to the mediator before the
 * JSON response is written.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.jaxrs.upload.FormFile;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMEditServiceUtil;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKPidICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMEditServiceSaveInDraftAction extends CMBaseAction{

	/**
	 * Requires the docid parameter checked by validateRequest; when the item type lacks the draft
	 * attribute, or its data index is zero, nothing is changed.
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
	
		CMConnection connection = getConnection(request);
		DKDatastoreICM ds = CMEditServiceUtil.setDatatStore(request,connection);
		BaseMediator mediator = getMediator(request);
		String pid = request.getParameter("docid");
		

		try {
			// Holding the datastore's monitor serializes every action that synchronizes on the
			// same object, so one request's retrieve, check-out and update steps cannot interleave
			// with another's.
			synchronized(ds)
			{
				DKDDO ddo = (DKDDO) ds.createDDOFromPID(pid);
				DKDatastoreExtICM dsExt = (DKDatastoreExtICM)ds.getExtension("DATASTORE_EXTENSION");
				DKRetrieveOptionsICM dkRetrieveOptions = CMEditServiceUtil.createRetriveOptions(ds);
				ddo.retrieve(dkRetrieveOptions.dkNVPair());
	
				CMItem item = new CMItem(request, connection, ddo, null);
				FormFile ff = null;
				// May be null; then no content is set and the draft update only saves its current
				// data.
				ff = getFormFile(getActionForm());
	
				long contentLen = 0;
	
				if(item.isAttr("clbICMDraft"))
				{
					short dataidx = ddo.dataId("ATTR", "clbICMDraft");
					if (dataidx != (short)0)
					{
	
						// A non-null value is the linked draft and leads to an in-place update;
						// null means no draft exists yet and leads to the create branch.
						DKDDO ddoRef = (DKDDO) ddo.getData(dataidx);
	
						if(ddoRef!=null)
						{
							// retrieve the draft before updating and check it out
							ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
							// The draft is checked out before its update location is set; it stays
							// checked out after this branch ends.
							ds.checkOut(ddoRef);
	
							InputStream is = null;
							try {
							if(ff != null){
								is = ff.getInputStream();
								contentLen = ff.getFileSize();
								DKLobICM _xdoObj = (DKLobICM)ddoRef;
								if ( _xdoObj != null  ){
									DKNVPair[] dknv = new DKNVPair[2];
									dknv[0] = new DKNVPair("STREAM",  is);
									// The stream and its declared length are handed to the draft
									// as its update location, so the update below reads the new
									// content from the upload; the MIME type and original file
									// name are copied from the document's base part.
									dknv[1] = new DKNVPair("LENGTH", new Long(contentLen) );
									_xdoObj.setUpdateLocation(dknv);
									CMObject part = item.getContent(item.getBaseContentPartNumber() );
									String fileName = part.getOriginalFileName();
									String MimeType = part.getMimeType();
									_xdoObj.setMimeType(MimeType);
									_xdoObj.setOrgFileName(fileName);
								}
							}
	
							// Update the draft data
							ddoRef.update(8192);
							} finally {
								// Closed in finally so the upload stream is released even when the
								// update throws; a close failure is ignored.
								if (is != null) {
									try { is.close(); } catch (java.io.IOException ignored) {}
								}
							}
	
							// retrieve the draft again
							ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
						}
						else
						{
							//use the aclCode for the document to apply to the draft object
							short propertyID = ddo.propertyId("SYSROOTATTRS.ACLCODE");
							// The document's ACL code is copied onto the new draft below, but only
							// when it is non-null.
							String aclName = (String) ddo.getProperty(propertyID);

							//this save creates the first instance of a draft; the version control setting
							//of the document decides whether a new version is created


							boolean createNewVersion = false; 
							short itemVersionControlSetting = item.getVersionControl();
							// ALWAYS gives true and NEVER gives false; any other setting also
							// gives true, so a mixed setting creates a new version on this path.
							if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS )
								createNewVersion = true;
							else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER )
								createNewVersion = false;
							else{
								createNewVersion = true;
							}



							// we are creating the draft from scratch
							// For a first new registration we need to check it out!
							DKDDO draftDdo =  (com.ibm.mm.sdk.common.DKDDO) ds.createDDO("ICMDraft", 1);
							CMItem draftitem = new CMItem(request, connection, draftDdo, null);
							draftitem.getAttrNames();


							//System Attributes
							Object lockid = "";
							short propertyId = draftDdo.dataId("clbLockId");
							// The lock id, the application id "EditService" and a current
							// timestamp are written to the draft's own attributes; each value here
							// is a non-null literal, so all three are set.
							if(lockid != null || draftDdo.getData(propertyId) != null)
							setDDOData(draftDdo, propertyId, lockid);


							Object appId = "EditService";
							propertyId = draftDdo.dataId("clbAppId");
							if(appId != null || draftDdo.getData(propertyId) != null)
								setDDOData(draftDdo, propertyId, appId);

							Object customObj = new Timestamp(new Date().getTime());
							propertyId = draftDdo.dataId("clbTimeStamp");
							if(customObj != null || draftDdo.getData(propertyId) != null)
								setDDOData(draftDdo, propertyId, customObj);

							//set the acl code
							short dpropertyID = draftDdo.propertyId("SYSROOTATTRS.ACLCODE");
							if (aclName != null)
								draftDdo.setProperty(dpropertyID, aclName);


							//now we add a new draft
							ds.addObject(draftDdo, 0);

							//now re get the ddo
							DKPidICM draftPid = (DKPidICM) draftDdo.getPidObject();
							draftPid.pidString();
							draftDdo.retrieve(dkRetrieveOptions.dkNVPair());

							// From here customObj holds the draft item itself, and it becomes the
							// value of the document's draft attribute.
							customObj = draftDdo;


							// check out the document and point its draft attribute at the new draft

							if (dsExt.isSupported("checkIn")){


								// Runs only when the extension supports checkIn; otherwise the
								// draft is created and filled but never linked to the document.
								// Checking out only when not already checked out avoids a second
								// check-out.
								if(!dsExt.isCheckedOut(ddo)){
									dsExt.checkOut(ddo);
								}


								String oldEntityName = ddo.getObjectType();
								DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) ds.datastoreDef();
								// When the document's entity is a child component type, the owning
								// item type is looked up by the name it reports, so setContent
								// always receives an item type definition.
								DKComponentTypeDefICM oldCompTypeDef = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(oldEntityName);
								DKItemTypeDefICM oldItemTypeDef;
								if ( oldCompTypeDef instanceof DKItemTypeDefICM){
									oldItemTypeDef =  (DKItemTypeDefICM) oldCompTypeDef;
								}
								else{
									oldItemTypeDef =  (DKItemTypeDefICM) dsDefICM.retrieveEntity(oldCompTypeDef.getItemTypeName());
								}


								CMObject _content = item.getContent(0);
								long partSize =  _content.getSize();

								// The document's first content part is streamed back through
								// setContent with the base part's MIME type and file name.
								java.io.InputStream is = _content.getDataStream();
								CMObject part =  item.getContent(item.getBaseContentPartNumber() );
								String filename = part.getOriginalFileName(); 
								String mimetype = part.getMimeType();

								is = setContent(request, ddo, ds, oldItemTypeDef, null,
										false, createNewVersion, mimetype, filename, is, partSize);

								setDDOData(ddo, dataidx, customObj);

								// Base options are 8192; creating a new version ORs in 2, giving
								// 8194. Resource items are also reloaded with option 512 and
								// marked content-changed before that update.
								int updateOptions = 8192;

								if(createNewVersion)
								{
									if (ddo instanceof DKLobICM)
									{
										DKLobICM resItem = null;
										resItem = (DKLobICM) ddo;
										resItem.retrieve(512);
										resItem.setContentChanged(true);
										updateOptions |= 2;
									}
									else
									{
										updateOptions |= 2;
									}

								}

								updateDatastoreObject(ds, ddo, updateOptions);

								// Reloads the document so later reads see the state stored by the
								// update.
								ddo.retrieve(dkRetrieveOptions.dkNVPair());

							}

							// The new draft is checked out before its content is written, just
							// like an existing draft.
							ds.checkOut(draftDdo);

							InputStream is = null;
							try {
							if(ff != null){
								is = ff.getInputStream();
								contentLen = ff.getFileSize();
								// The cast assumes the draft is a resource item; any other type
								// throws here, and the outer handler reports it.
								DKLobICM _xdoObj = (DKLobICM)draftDdo;
								if ( _xdoObj != null  ){
									DKNVPair[] dknv = new DKNVPair[2];
									dknv[0] = new DKNVPair("STREAM",  is);
									dknv[1] = new DKNVPair("LENGTH", new Long(contentLen) );
									_xdoObj.setUpdateLocation(dknv);
									CMObject part = item.getContent(item.getBaseContentPartNumber() );
									String fileName = part.getOriginalFileName();
									String MimeType = part.getMimeType();
									_xdoObj.setMimeType(MimeType);
									_xdoObj.setOrgFileName(fileName);
								}
							}

							// Update the draft data
							draftDdo.update(8192);
							} finally {
								if (is != null) {
									try { is.close(); } catch (java.io.IOException ignored) {}
								}
							}

							// retrieve the draft again
							draftDdo.retrieve(dkRetrieveOptions.dkNVPair());


						}
					}
				}

			}//end of synchronization block
		}
		catch (Exception e) {

			// The exception is not rethrown, so the request still ends with the JSON mediator
			// carrying the general error.
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general",e.getMessage() );

		}
		writeJSONMediator(request, response);

	}
	/**
	 * Stores the new mediator under the "mediator" request attribute.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		BaseMediator baseMediator = new BaseMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}

	/*
	 * Check if all the necessary request parameters exist.
	 * Returns true is the request has no errors, otherwise returns false
	 * and sets the error messages to the request.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator mediator = getMediator(request);

		// check that the repositoryId request parameter is not null or empty
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId" + " = " + repositoryId);
		
		// check that the docid request parameter is not null or empty
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid" + " = " + pid);

		// Each parameter is checked separately, so both errors can be reported together; a value
		// that is blank after trimming counts as missing, for example a docid of three spaces
		// trims to length 0.
		if (repositoryId == null || repositoryId.trim().length() < 1) {
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		if (pid == null || pid.trim().length() < 1) {
			mediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);

		// Returns false once either check has set the error flag.
		return !getRequestHasErrors(request);
	}

	/**
	 * Writes FDC requests
	 * @param request the http request
	 * @param response the http response
	 * @param actionForm the action form
	 * @param methodName the name of the calling method
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object actionForm,
			String methodName) {

			// Only logs the docid and repositoryId parameters at info level; the response and
			// actionForm arguments are not used.
			String docId = request.getParameter("docid");
			String serverName = request.getParameter("repositoryId");
			Logger.logInfo(this, methodName, request, "serverName = " + serverName);
			
			Logger.logInfo(this, methodName, request, "docid param values=" + docId);
	
	}

}
