package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMSearchResults;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMEntryTemplateMediator;
import com.ibm.ecm.mediator.cm.CMSearchResultsMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Opens a stored entry template for the client as JSON, either read-only or for editing. In edit
 * mode it checks out the template unless the request asks for a copy. It resolves folder,
 * permission and workflow references into the objects the form needs, and it always answers
 * through the mediator's JSON.
 */
public class CMOpenEntryTemplateAction extends CMBaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of Acme "
		+ "Acme DB2 Content Manager OnDemand for Multiplatforms V8.3 "
		+ "(program number 5724-J33) "
		+ "Acme DB2 Content Manager OnDemand for z/OS and OS/390 V7 "
		+ "(program number 5655-H39) "
		+ "Acme DB2 Content Manager OnDemand for iSeries V5 "
		+ "(program number 5722-RD1) "
		+ "(c) Copyright Acme Corp. 2004, 2006.  All Rights Reserved. "
		+ "US Government Users Restricted Rights Use, duplication or disclosure "
		+ "restricted by GSA ADP Schedule Contract with Acme Corporation";

	@Override
	public void executeAction( HttpServletRequest request, HttpServletResponse response )
	throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        CMEntryTemplateMediator mediator = (CMEntryTemplateMediator) getMediator(request);

        // get the parameters from the request
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);

        String templateId = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "templateId = " + templateId);  
 
        String templateItemId = request.getParameter("itemId");
        Logger.logDebug(this, methodName, request, "templateItemId = " + templateItemId);        

        String formType = request.getParameter("form_type");
        Logger.logDebug(this, methodName, request, "formType = " + formType);  
        // Only the exact, case-sensitive value "edit" enables edit mode. Any other value opens the
        // template read-only.
        boolean editMode = "edit".equals(formType);

        boolean checkoutForEdit = false;
        if (editMode) {
            String formMode = request.getParameter("form_mode");
            Logger.logDebug(this, methodName, request, "formMode = " + formMode);            
            // Edit mode checks out the template unless form_mode is exactly "copy". A missing
            // form_mode counts as a real edit and causes a checkout.
            checkoutForEdit = formMode == null || !formMode.equals("copy");
        }
        // Defaults to false. When true, a template that cannot be found or whose JSON cannot be
        // read is reported as a message, not an error.
        boolean allowFailure = getBooleanRequestParameter(request, "allow_failure", false);
        // check required parameters
        if ((serverName == null) || (serverName.trim().length() < 1)){
        	mediator.addError("error.parm.null", "repositoryId");
        } else if ((templateId == null || templateId.trim().isEmpty()) && (templateItemId == null || templateItemId.trim().isEmpty())) {
        	//either templateName or templateItemId is required
    		mediator.addError("error.parm.null", "template_name");        	
        } else {
        	try {
        		// get a connection to the datastore
        		DKDatastoreICM dataStore = getDataStore(request);

        		Logger.logDebug(this, methodName, request, "Entering synchronized block");
        		// lock on the datastore so only one entry template is opened at a time
        		synchronized(dataStore) {

        			CMConnection connection = getConnection(request);
        			mediator.setConnection(connection);

        			boolean accessAllowed = true;
        			boolean checkedOutByThisAction = false;
        			
        			// retrieve options to retrieve the template and attributes
        			// in one call.
        			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance( connection.getDatastore() );
        			// Checked-out details feed isCheckedOut and getCheckedOutUserid. The one-level
        			// child list with child attributes brings the ICMEntryTemplateData child in
        			// the same call.
        			dkRetrieveOptions.baseAttributes(true);
        			dkRetrieveOptions.basePropertyCheckedOutDetails(true);
        			dkRetrieveOptions.basePropertyAclName(true);
        			dkRetrieveOptions.childListOneLevel(true);
        			dkRetrieveOptions.childAttributes(true);
        			dkRetrieveOptions.functionVersionLatest(true);
        			
        			CMItem entryTemplate = null;
        			// When both ids are given, template_name wins; itemId is consulted only when
        			// template_name is empty.
        			if ((templateId != null) && !templateId.isEmpty()) {
        				try {
        					entryTemplate = connection.retrieveItem( templateId, request, dkRetrieveOptions);
        				} catch (DKException e) {
        			          // a missing template is reported below when failure is allowed
        			          if (!allowFailure) {
        			        	  throw e;
        			          }
        				}
        			}
        			else if ((templateItemId != null) && !templateItemId.isEmpty()) {
        				try {
        					// A lookup by item id is limited to the ICMEntryTemplate item type.
        					entryTemplate = connection.retrieveItemByItemId( "ICMEntryTemplate", templateItemId, null, request,
        							dkRetrieveOptions);
        				} catch (DKException e) {
        			          // a missing template is reported below when failure is allowed
        			          if (!allowFailure) {
        			        	  throw e;
        			          }        					
        				}
        			}

        			// This is also reached when retrieval threw with allow_failure set.
        			if (null == entryTemplate) {
                        // if not allowing failure to find an entry template then report an error
                        if (allowFailure) {
                            // this is not an error, we are not able to find the template
                			mediator.addMessage( "entryTemplate.open.failed",
                					templateId != null && !templateId.isEmpty() ? templateId: templateItemId);
                        }
                        else {
                            mediator.addError("error.exception.openEntryTemplate");
                        }
        			}
        			else {
        				// get the id and item id - one might not be set if it was retrieved
        				// by the other id.
        				templateId = entryTemplate.getPidString();
        				templateItemId = entryTemplate.getItemIdString();

        				// A checkout is attempted only for a real edit; copies and read-only opens
        				// never lock the template.
        				if ( checkoutForEdit ) {
        					// if the template is checked out, check the user ids
        					if ( entryTemplate.isCheckedOut() ) {
        						String checkedOutUserId = entryTemplate.getCheckedOutUserid();
        						String currentUserId = connection.getUserId();

        						Logger.logDebug(this, methodName, request, "Checked out by = " + checkedOutUserId);
        						Logger.logDebug(this, methodName, request, "Logged on user name = " + currentUserId);

        						// User ids are compared without regard to case. A template already
        						// checked out by the current user is allowed, but
        						// checkedOutByThisAction stays false, so no refreshed document
        						// JSON is sent.
        						if ( !checkedOutUserId.equalsIgnoreCase(currentUserId) ) {
        							// the template is checked out by another user so
        							// the action should not continue
        							accessAllowed = false;
        							mediator.addMessage( "entryTemplate.open.failed",
        									templateId);
        							mediator.addError("error.lock.lockedByOtherUser");
        						}
        					}
        					else { // the template is not checked out, so check it out
        						try {
        							entryTemplate.lock();
        							// This is set only after lock() succeeded, so the
        							// document-JSON refresh below runs only for a checkout made by
        							// this request.
        							checkedOutByThisAction = true;
        						}
        						catch ( Exception e ) {
        							// the lock failed so the action should not continue
        							accessAllowed = false;
        							mediator.addMessage( "entryTemplate.open.failed",
        									templateId);
        							mediator.addError("error.exception.modifyEntryTemplate");
        						}
        					}
        				}

        				if ( accessAllowed ) {
        					// This is the template JSON
        					JSONObject entryTemplateJson = null;

        					try {
        						// the template JSON is stored in the entry template data child
        						CMItem[] children = entryTemplate.getAttrItems("ICMEntryTemplateData");
        						
        						// An empty child array or a missing clbETJSON attribute throws
        						// here and is handled by the catch below. With allow_failure set,
        						// the JSON stays null, so nothing is added to the mediator, not
        						// even a success message.
        						Object value = children[0].getAttrValue("clbETJSON");
        						entryTemplateJson = (JSONObject) JSON.parse(value.toString());
        					}
        					catch (Exception e) {
                                if (allowFailure) {
                                    // this is not an error, we were unable to retrieve the entry template JSON
                                    Logger.logError(this, methodName, request, e);
                                } else {
                                    throw e;
                                }
        					}

        					if(entryTemplateJson != null) {
	        					// set the entry template object in the mediator
	        					// the rest of the attributes will be set based on what is in the json
	        					mediator.setEntryTemplate( entryTemplate );
	        					mediator.setEntryTemplateJson( entryTemplateJson );    		          

	        					entryTemplateJson.put("id", templateId);
	        					entryTemplateJson.put("itemId", templateItemId);

	        					// retrieve options for the folder retrievals
	        					dkRetrieveOptions = DKRetrieveOptionsICM.createInstance( dataStore );

	        					dkRetrieveOptions.baseAttributes(true);
	        					dkRetrieveOptions.basePropertyCheckedOutDetails(true);
	        					dkRetrieveOptions.basePropertyAclName(true);     		    	
	        					dkRetrieveOptions.functionVersionLatest(true);
	        					CMSearchResultsMediator resultsMediator;


	        					// if editing, build the json for the save to folder, permissions, etc
	        					if ( editMode ) {  			        		

	        						// build the json for the permissions if required
	        						if ( entryTemplateJson.get("templatePermissions" ) != null ) {

										// The stored permissions array is replaced by the "acl"
										// member of the converted ACL. This needs "type" to be
										// present; only an exact "FOLDER" is treated as a folder.
										AccessControlList acl = CM8SecurityUtils.getPermissionsFromJSON(request,
	        		                            (JSONArray)entryTemplateJson.get("templatePermissions"), dataStore,
	        		                            SecurityConstants.AppPrivilegeSets.OWNER,
	        		                            true
	        		                    );
	        							
	        				            // convert the ACL into JSON
	        							JSONObject aclJson = CM8SecurityUtils.createJSONFromACL( request, dataStore, acl,
	        									entryTemplateJson.get("type").toString().equals("FOLDER"),
	        									false,
	        									true);
	        							// set the acl JSON in the json
	        							entryTemplateJson.put("templatePermissions", aclJson.get( "acl" ) );
	        						}

	        						// build the json for the save to folder
	        						String saveToFolderId = (String) entryTemplateJson.get("saveToFolder");
	        						if (saveToFolderId != null && !saveToFolderId.isEmpty()) {
	        							try {
	        								// get the folder using the id from the template
	        								CMItem folder = connection.retrieveItem(saveToFolderId, request, dkRetrieveOptions);

	        								resultsMediator = new CMSearchResultsMediator(request, getResources(request),
	        										request.getLocale());
	        						        resultsMediator.setConnection(connection);

	        								DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dataStore.datastoreDef();
	        								DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)
	        								dsDefICM.retrieveEntity(folder.getEntityName());

	        								// set the item type in the mediator
	        								resultsMediator.setItemType(itemType);
	        							
	        						        // set the reference attributes that we want for the results
	        						        resultsMediator.setReferenceAttributes(itemType.listAttrGroups(99));

	        								// create a small search results object with the folder item
	        								CMSearchResults searchResults = new CMSearchResults(request, connection);
	        								Vector<CMItem> items = new Vector<CMItem>();
	        								items.add(folder);

	        								// populate the results before setting them into the mediator
	        								searchResults.newResults(items, true, false, false);
	        								resultsMediator.setSearchResults(searchResults);

	        								// generate the json object from the results
	        								JSONObject results = resultsMediator.toJSONObject();
	        								// get the folder json from the rows
	        								JSONObject saveToFolderItem = (JSONObject) ((JSONArray) results.get("rows")).get(0);
	        								// put the folder json in the template json as the save to folder data
	        								entryTemplateJson.put("saveToFolder", saveToFolderItem);
	        							}
	        							catch (DKException e) {
	        								// the folder could not be retrieved; leave the id as is
	        							}
	        						}
	        					}
	        					else { // not edit mode, clear the values
	        						// A read-only open sends no template permissions or save-to
	        						// folder.
	        						entryTemplateJson.put("templatePermissions", null);
	        						entryTemplateJson.put("saveToFolder", null);
	        					}




	        					///////////////////////////////////////////////////////////////////////////////////
	        					// Now check file in folder
	        					///////////////////////////////////////////////////////////////////////////////////
	        					JSONObject fileInFolderItem = null;
	        					// The file-in-folder reference is resolved in both modes, unlike
	        					// saveToFolder. On success "folder" becomes {selected: folderRow}.
	        					// On a DKException it stays the plain id string, so clients must
	        					// accept both shapes.
	        					String fileInFolderId = (String) entryTemplateJson.get("folder");
	        					if (fileInFolderId != null && !fileInFolderId.isEmpty()) {
	        						try {
	        							// get the folder using the id from the template
	        							CMItem fileInFolder = null;
	        							
	        							fileInFolder = connection.retrieveItem(fileInFolderId, request, dkRetrieveOptions);

	        							resultsMediator = new CMSearchResultsMediator(request, getResources(request),
	        									request.getLocale());
	        					        resultsMediator.setConnection(connection);

	        							DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dataStore.datastoreDef();
	        							DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)
	        							dsDefICM.retrieveEntity(fileInFolder.getEntityName());

	        							// set the item type in the mediator
	        							resultsMediator.setItemType(itemType);
	        						
	        					        // set the reference attributes that we want for the results
	        					        resultsMediator.setReferenceAttributes(itemType.listAttrGroups(99));

	        							// create a small search results object with the folder item
	        							CMSearchResults searchResults = new CMSearchResults(request, connection);
	        							Vector<CMItem> items = new Vector<CMItem>();
	        							items.add( fileInFolder );

	        							// populate the results before setting them into the mediator
	        							searchResults.newResults(items, true, false, false);
	        							resultsMediator.setSearchResults(searchResults);

	        							// generate the json object from the results
	        							JSONObject results = resultsMediator.toJSONObject();
	        							// get the folder json from the rows
	        							fileInFolderItem = (JSONObject) ((JSONArray) results.get("rows")).get(0);

	        							// turn 'folder' into an object with 'selected' set to the folder json
	        							entryTemplateJson.remove("folder");
	        							JSONObject jsonFolder = new JSONObject();
	        							jsonFolder.put("selected", fileInFolderItem);
	        							entryTemplateJson.put("folder", jsonFolder);
	        						}
	        						catch (DKException e) {
	        							// the folder could not be retrieved; leave the id as is
	        						}
	        					}

	        					
	        					// Build acl if override is selected.
	        					if ( entryTemplateJson.get("permissions" ) != null && entryTemplateJson.get( "overrideClassSecurity" ) != null &&
	                                 entryTemplateJson.get("overrideClassSecurity").toString().equalsIgnoreCase("true") ) {
	        						
                                    AccessControlList acl = CM8SecurityUtils.getPermissionsFromJSON(request,
                                    		(JSONArray)entryTemplateJson.get("permissions"), dataStore,
                                            SecurityConstants.AppPrivilegeSets.OWNER,
                                            true
                                    );
                                    // convert the ACL into JSON
                                    JSONObject aclJson = CM8SecurityUtils.createJSONFromACL( request, dataStore, acl,
                                                                        entryTemplateJson.get("type").toString().equals("FOLDER"),
                                                                        false,
                                                                        true);
                                    // set the acl JSON in the json
                                    entryTemplateJson.put("permissions", aclJson.get( "acl" ) );
	        					}

	        					// build the json for the workflow selection
	        					String workflowId = (String)entryTemplateJson.get("workflow");
	        					// Only a predefined workflow is expanded into an object. Otherwise
	        					// "workflow" stays the plain id string.
	        					if (workflowId != null && !workflowId.isEmpty()) {

	        						Object predefined = entryTemplateJson.get("workflowPredefined"); 

	        						JSONObject workflowItem = new JSONObject();
	        						if (predefined != null && predefined.toString().equalsIgnoreCase("true")) {
	        							workflowItem.put("id", workflowId);
	        							workflowItem.put("name", workflowId);
	        							workflowItem.put("workflowName", workflowId);
	        							workflowItem.put("styleName", "DESIGNER");
	        							workflowItem.put("promptToLaunchWorkflow", entryTemplateJson.get("userLaunchesWorkflow"));
	        							workflowItem.put("selectParticipant", entryTemplateJson.get("userModifiesLaunchStep"));
	        							workflowItem.put("runWorkflow", true);
	        							entryTemplateJson.put("workflow", workflowItem);
	        						}
	        					}

	        					// if checked out here, set the mediator's entryTemplateDocJson
	        					if (checkedOutByThisAction) {
	        						// refresh the entry template object after the checkout
	        						dkRetrieveOptions = DKRetrieveOptionsICM.createInstance( dataStore );
	        						dkRetrieveOptions.baseAttributes(true);
	        						dkRetrieveOptions.basePropertyCheckedOutDetails(true);
	        						dkRetrieveOptions.basePropertyAclName(true);     		    	
	        						dkRetrieveOptions.functionVersionLatest(true);
	        						
	        						entryTemplate = connection.retrieveItem(templateId, request, dkRetrieveOptions);

	        						CMSearchResultsMediator entryTemplateMediator = new CMSearchResultsMediator(request, getResources(request),
	        								request.getLocale());
	        						entryTemplateMediator.setConnection(connection);

	        						DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dataStore.datastoreDef();
	        						DKComponentTypeDefICM itemType = (DKComponentTypeDefICM)
	        						dsDefICM.retrieveEntity(entryTemplate.getEntityName());

	        						// set the item type in the mediator
	        						entryTemplateMediator.setItemType(itemType);

	        				        // set the reference attributes that we want for the results
	        						entryTemplateMediator.setReferenceAttributes(itemType.listAttrGroups(99));

	        						CMSearchResults searchResults = new CMSearchResults(request, connection);
	        						Vector<CMItem> items = new Vector<CMItem>();
	        						items.add(entryTemplate);
	        						searchResults.newResults(items, true, false, false);
	        						entryTemplateMediator.setSearchResults(searchResults);

	        						JSONObject results = entryTemplateMediator.toJSONObject();
	        						// get the entry template json from the rows
	        						mediator.setEntryTemplateDocJson( (JSONObject) ((JSONArray) results.get("rows")).get(0) );

	        					}

	        					// set a message that the form was opened
	        					mediator.addMessage( "entryTemplate.open.successful",
	        							new Object[] { entryTemplateJson.get("name") });
        					}
        				}
        			}
        		} // synchronized
        	} // try
        	catch (Exception e) {
        		// Any exception, including one rethrown because allow_failure is false, ends here
        		// as a message plus an error. templateId may already hold the pid at this point.
        		logFDC(request, response, null, methodName);
        		Logger.logError(this, methodName, request, e);

        		mediator.addMessage( "entryTemplate.open.failed",
        				templateId != null && !templateId.isEmpty() ? templateId : templateItemId);
        		mediator.addError("error.exception.openEntryTemplate");
        	}
        } // required parameters present

        // A response is written on every path, whether it carries errors or the opened template.
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
	}

	/**
	 * Parameter checks are done inside executeAction, so that errors are returned as mediator
	 * JSON.
	 */
	@Override
	protected boolean validateRequest( HttpServletRequest request, HttpServletResponse response ) {
		// nothing to validate here
		return true;
	}

	@Override
	protected BaseMediator createMediator( HttpServletRequest request ) {
		// executeAction casts the mediator to CMEntryTemplateMediator, so the type created here
		// must match that cast.
		return new CMEntryTemplateMediator(request, getResources(request),
				request.getLocale());
	}


	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
        // This only logs the request parameters at debug level; param is ignored.
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);
        String templateId = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "templateId = " + templateId);
        String formType = request.getParameter("form_type");
        Logger.logDebug(this, methodName, request, "formType = " + formType);  
    }
}
