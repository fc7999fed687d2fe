package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMEditServiceUtil;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKLobICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Copies the content of the item's clbICMDraft draft into the item, clears the draft reference and
 * deletes the draft object.
 */
public class CMEditServiceSaveDraftToDocumentAction extends CMBaseAction{

	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
	

		CMConnection connection = getConnection(request);
		DKDatastoreICM ds = CMEditServiceUtil.setDatatStore(request,connection);
		DKDatastoreExtICM dsExt = (DKDatastoreExtICM)ds.getExtension("DATASTORE_EXTENSION");
		
		BaseMediator mediator = getMediator(request);
    	String pid = request.getParameter("docid");


		try {
			
			//This synchronized block will help with sharing the same DKDatastoreICM among threads
			synchronized(ds)
			{

				DKDDO ddo  = ds.createDDOFromPID(pid);
				DKRetrieveOptionsICM dkRetrieveOptions = CMEditServiceUtil.createRetriveOptions(ds);
				ddo.retrieve(dkRetrieveOptions.dkNVPair());

			
				CMItem item = new CMItem(request, connection, ddo, null);
				
				// Items with no clbICMDraft attribute are left unchanged, and the JSON response is
				// still written.
				if(item.isAttr("clbICMDraft"))
				{
					//get the draft object
					short dataidx = ddo.dataId("ATTR", "clbICMDraft");
					// A data id of 0 means the DDO has no such attribute, so nothing is changed.
					if (dataidx != (short)0) {
					
						DKDDO ddoRef = (DKDDO) ddo.getData(dataidx);
					
						// A null reference means there is no draft, so the else branch only checks
						// the item back in.
						if(ddoRef!=null)
						{
							//check to see if there is a draft file to put into the document and then perform the replace
							// ddoRef holds the draft; its content may be zero size
							
							//We need to retrieve the document
							ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
							
							CMItem itemRef = new CMItem(request, connection, ddoRef, null);
							
							//get the base content
							CMObject _content = itemRef.getContent(0);
							
							long partSize =  _content.getSize();
							
							
							// A draft with content replaces the item's content. A zero-size draft
							// only has its reference cleared and is then deleted.
							if(partSize !=0)
							{
								
								// checkOut is called only when the item is not already checked
								// out, so a request made while the lock is still held does not
								// check it out twice.
								boolean checkedOutHere = false;
								if(!dsExt.isCheckedOut(ddo)){
								dsExt.checkOut(ddo);
								checkedOutHere = true;
								}
								try {
							
								// The draft reference is cleared before the update, so the same
								// update that stores the new content also drops the link to the
								// draft.
								setDDOData(ddo, dataidx, null);
								boolean mixed = false;
								boolean createNewVersion = true; 
								// ALWAYS asks for a new version. NEVER and every other setting
								// first call ddo.update(0) and then replace the content without a
								// new version.
								short itemVersionControlSetting = item.getVersionControl();
								if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS )
									createNewVersion = true;
								else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER ){
									createNewVersion = false;
									ddo.update(0);
								}
								else{
									createNewVersion = false;
									mixed = true;
									ddo.update(0);
								}

								String oldEntityName = ddo.getObjectType();
								DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) ds.datastoreDef();
								DKComponentTypeDefICM oldCompTypeDef = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(oldEntityName);
								DKItemTypeDefICM oldItemTypeDef;
								if ( oldCompTypeDef instanceof DKItemTypeDefICM){
									oldItemTypeDef =  (DKItemTypeDefICM) oldCompTypeDef;
								}
								else{
									oldItemTypeDef =  (DKItemTypeDefICM) dsDefICM.retrieveEntity(oldCompTypeDef.getItemTypeName());
								}
									
								
								// The draft's stream becomes the new content, but the file name
								// and MIME type come from the item's base part, so the document
								// keeps its own name and type.
								java.io.InputStream is = _content.getDataStream();
	   		    				CMObject part =  item.getContent(item.getBaseContentPartNumber() );
	   						    String filename = part.getOriginalFileName(); 
	   						    String mimetype = part.getMimeType();
	   					 			
	   					 		is = setContent(request, ddo, ds, oldItemTypeDef, null,
										 false, createNewVersion, mimetype, filename, is, partSize);
   								// Flag 2 is added only when a new version is made, so 8192 becomes
   								// 8194.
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
		        	 
								} catch (Exception e) {
									// Release the lock taken by this request before reporting the error
									if (checkedOutHere) {
										try {
											if (dsExt.isCheckedOut(ddo)) {
												dsExt.checkIn(ddo);
											}
										} catch (Exception e2) {
											Logger.logError(this, methodName, request, e2);
										}
									}
									throw e;
								}
	   							//now we reteieve the item in case the DDO refreshes
	   							ddo.retrieve(dkRetrieveOptions.dkNVPair());
							
								//now that we have copied from the draft delete it
	   							//If delete fails, updation of the document does not get affected only the temp data is lost
								
	   							try {
	   						 		// The draft is deleted only after the item update has
	   						 		// succeeded, so a failed update leaves the draft in place.
	   						 		ds.deleteObject(ddoRef);
								} catch (Exception e) {
		        			
									Logger.logError(this, methodName, request, e);
								}
	   						}
							else
								{
								//empty draft: just clear the reference and update the item
									boolean createNewVersion = false; 
									
									// Any setting other than ALWAYS leaves createNewVersion false
									// here.
									short itemVersionControlSetting = item.getVersionControl();
									
									if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS )
										createNewVersion = true;
									else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER ){
										createNewVersion = false;
									}
									
									if(!dsExt.isCheckedOut(ddo)){
									dsExt.checkOut(ddo);
									}
								
									setDDOData(ddo, dataidx, null);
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
								//now we delete the temporary object
			   							try {
			   						 		ds.deleteObject(ddoRef);
			   							} catch (Exception e) {
					        			//a failed delete is only logged
			   								Logger.logError(this, methodName, request, e);
			   							}
								}
						}
					
						else
						{
							//Just check it in!
							
							try
							{
								// With no draft, the item is only checked in if it is checked out.
								// A failure here is logged but adds no error to the response.
								if (dsExt.isCheckedOut(ddo)){
									dsExt.checkIn(ddo);
									Logger.logDebug(this, methodName, request, "item is unlocked " + item.getName());
								}
									
								
								Logger.logDebug(this, methodName, request, "item value unlocked  = " + item.isCheckedOut()+ " and checked out by " + item.getCheckedOutUserid());
							}
							catch (Exception e)
							{
								Logger.logError(this, methodName, request, e);
							}
						}
					}
				}//if(item.isAttr("clbICMDraft"))
			


			}//end of synchronized block 
			
	
			
	}
	catch (Exception e) {

	// Any failure is logged and added to the mediator as a general error. The JSON response is
	// written on both success and failure.
	logFDC(request, response, null, methodName);
	
	Logger.logError(this, methodName, request, e);
	mediator.addError("error.exception.general",e.getMessage() );
	}

	writeJSONMediator(request, response);

	}
	protected BaseMediator createMediator(HttpServletRequest request) {
	BaseMediator baseMediator = new BaseMediator(request, getResources(request), request.getLocale());
	// Stores the mediator under the request attribute "mediator".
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

	// A parameter that is missing or only whitespace counts as absent. Both parameters are
	// checked, so both errors can be reported together.
	if (repositoryId == null || repositoryId.trim().length() < 1) {
	mediator.addError("error.parm.null", "repositoryId");
	setRequestHasErrors(request, true);
	}
	if (pid == null || pid.trim().length() < 1) {
	mediator.addError("error.parm.null", "docid");
	setRequestHasErrors(request, true);
	}
	
	Logger.logExit(this, methodName, request);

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

	String docId = request.getParameter("docid");
	String serverName = request.getParameter("repositoryId");
	Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	Logger.logInfo(this, methodName, request, "docid param values=" + docId);
	
	
	}

}
