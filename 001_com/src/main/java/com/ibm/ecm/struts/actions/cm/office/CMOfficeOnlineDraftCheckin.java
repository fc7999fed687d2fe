package com.ibm.ecm.struts.actions.cm.office;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.office.CMOfficeOnlineUtil;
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
 * Checks in an Office Online draft. If the document's clbICMDraft attribute links a draft with
 * content, that content replaces the document content. Otherwise only the link is removed.
 */
public class CMOfficeOnlineDraftCheckin extends CMBaseAction {

	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		CMConnection connection = getConnection(request);

		DKDatastoreICM ds = CMOfficeOnlineUtil.setDatatStore(request, connection);
		getMediator(request);
	    String pid =  request.getParameter("docid");
	    
		try
	    {
	      	// All datastore work runs while holding the datastore object.
	      	synchronized(ds)
	        {  
    		    DKDatastoreExtICM dsExt = (DKDatastoreExtICM)ds.getExtension("DATASTORE_EXTENSION");
    	
    	        DKDDO ddo = (DKDDO) ds.createDDOFromPID(pid);
    	        DKRetrieveOptionsICM dkRetrieveOptions = CMOfficeOnlineUtil.createRetriveOptions(ds);
    	        ddo.retrieve(dkRetrieveOptions.dkNVPair());

    	        CMItem item = new CMItem(request, connection, ddo, null);
	    	        
	    	    //get the reference attribute
	    	    if (item.isAttr("clbICMDraft")) {
	    	    	
	    	    	// A data id of 0 is treated as no attribute slot, and all draft handling is
	    	    	// skipped.
	    	    	short dataidx = ddo.dataId("ATTR","clbICMDraft"); //after retrieve to get attrs
	    	    	if(dataidx!=0){
	    	    		//get the content part of the attribute
	    	    		DKDDO ddoRef = (DKDDO) ddo.getData(dataidx);
	    	    		if(ddoRef != null){  
	    	    	 	
	    	    			//check to see if there is content for the object, this will indicate if a draft exists
	    	    			ddoRef.retrieve(dkRetrieveOptions.dkNVPair());
	    	    			
	    	    			CMItem itemRef = new CMItem (request, connection, ddoRef, null);
	    	    			CMObject baseContent = itemRef.getContent(0);
    	    				long partSize = baseContent.getSize();
    	    				
    	    				// A draft whose first content part has size 0 counts as having no
    	    				// content.
    	    				if (partSize != 0) {
	    	    				  
	    							
    	   						 // checkout the target doc
								ds.checkOut(ddo);
								
    	    				//remove draft link for full updating.
									setDDOData(ddo, dataidx, null);
			 						
									boolean mixed = false;
									boolean createNewVersion = true;
	
									short itemVersionControlSetting = item.getVersionControl();	
								
									// For NEVER and mixed settings, update(0) saves the removed
									// link before the content is replaced. For ALWAYS, that
									// happens only in the versioned update below.
									if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS) {
										createNewVersion = true;
									} else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER) {
										createNewVersion = false;
										ddo.update(0);
									} else {
										mixed = true;
										ddo.update(0);
									}
		
									// A component type is resolved to its owning item type before
									// content is set.
									String oldEntityName = ddo.getObjectType();
									DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM)ds.datastoreDef();
									DKComponentTypeDefICM oldCompTypeDef = (DKComponentTypeDefICM) (dsDefICM.retrieveEntity(oldEntityName));
									
	    	    					DKItemTypeDefICM oldItemTypeDef;
									if (oldCompTypeDef instanceof DKItemTypeDefICM)
										oldItemTypeDef = (DKItemTypeDefICM) (oldCompTypeDef);
									else
										oldItemTypeDef = (DKItemTypeDefICM) (dsDefICM.retrieveEntity(oldCompTypeDef.getItemTypeName()));
									
		    	    					
	    	    					//get draft item content part contents
	    	    					InputStream is = baseContent.getDataStream();
	    	    					
								 	// get the mime type - assumed no change in type between versions
		    	    				CMObject part = item.getContent(item.getBaseContentPartNumber());
		    	    				// File name and MIME type come from the document's current
		    	    				// base part, not from the draft.
		    	    				String filename = part.getOriginalFileName();
		    	    				String mimetype = part.getMimeType();
							
		    	    				//update object content fields from content path
									is = setContent(request, ddo, ds, oldItemTypeDef, null, false, createNewVersion, mimetype, filename, is, partSize);
									
									//complete update or update version and locking as required.
									int updateOptions = 8192;
									
									// The value 2 is or'ed into the options only when a new
									// version is wanted.
									if (createNewVersion) {
										updateOptions |=  2;
									}
									
									ddo.update(updateOptions);
									// ensure we complete the object update before
									// deleting the draft item.
									ddo.retrieve(dkRetrieveOptions.dkNVPair());
									// The draft item is deleted unless the setting is ALWAYS; with
									// ALWAYS it is kept.
									if((createNewVersion==false)||(mixed==true))
										ds.deleteObject(ddoRef);
    	    				} else
    	    				{ // the draft has no content
    	    					// remove the link to the draft item.
									boolean createNewVersion = false;
									// Without content, a new version is made only for ALWAYS.
									short itemVersionControlSetting = item.getVersionControl();
									
									if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_ALWAYS) {
										createNewVersion = true;
									} else if (itemVersionControlSetting == CMItem.ITEM_TYPE_VERSION_CONTROL_NEVER) {
										createNewVersion = false;
									}			
		
									 // checkout the target doc
									ds.checkOut(ddo);
		     						//remove draft link for full updating.
									setDDOData(ddo, dataidx, null);
						    		
									
	

									int updateOptions = 8192;


									// The document is retrieved and marked as content-changed so
									// the versioned update applies although the content is
									// unchanged.
									if(createNewVersion){
										DKLobICM resItem = null; 
					
										resItem = (DKLobICM) ddo;
				
										resItem.retrieve (512);
										resItem.setContentChanged(true);
										updateOptions |=  2;
									}
									
									
									//complete update or update version and locking as required.
									
									ddo.update(updateOptions); 
									// The draft item is deleted only when no new version was made.
									if((createNewVersion==false))
										ds.deleteObject(ddoRef);
									
    	    				}
	    	    		}

		    		}
	       		}
         	}
        }
        catch(Exception e) { 
        	throw e;
        }

	//write the response
	writeJSONMediator(request, response);
	}
	
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		return null;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		return true;
	}
}
