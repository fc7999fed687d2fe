/*
 * Opens an entry template from a P8 repository and returns it as JSON through a mediator.
 * executeAction reads repositoryId, template_name, form_type and form_mode. When editing an
 * original rather than a copy, it first checks the template document's reservation and access
 * bits, and checks the document out if it is free. It then loads the template, parses its JSON,
 * and replaces folder, saveToFolder, permission, security policy and workflow identifiers with
 * fuller JSON objects built by one-hit search-results mediators. getPermissionListFromJSON turns
 * permission arrays into P8Permission lists with resolved names. Errors gather on the mediator,
 * and the finally block always writes the response.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.SpecialPrincipal;
import com.filenet.api.constants.VersionStatus;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.security.User;
import com.filenet.api.util.Id;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8EntryTemplateMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8EntryTemplate;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.ecm.util.p8.P8SecurityPolicy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * executeAction fetches the mediator made by createMediator through getMediator and casts it to
 * P8EntryTemplateMediator, so these two methods must keep returning the same mediator type.
 */
public class P8OpenEntryTemplateAction extends P8BaseAction {

/**
 * Create an action mediator
 */
    protected BaseMediator createMediator(HttpServletRequest request) {
        // The mediator gets the request's message resources and locale, so the messages and errors
        // added later are localized for the caller.
        return new P8EntryTemplateMediator(request, getResources(request), request.getLocale());
    }

/**
 * Log out the incoming information
 */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
        // executeAction calls this only from its catch block, so a failure's log carries the three
        // request parameters that led to it.
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
        String templateId = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "templateId = " + templateId); //$NON-NLS-1$
        String formType = request.getParameter("form_type"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "formType = " + formType); //$NON-NLS-1$
    }

/**
 * Validate the incoming parameters
 */
    protected boolean validateRequest(HttpServletRequest request,
            HttpServletResponse response) {
        // Accepts every request; missing repositoryId or template_name is reported inside
        // executeAction as a mediator error instead of rejecting the request here.
        return true;
    }

/**
 * Execute this action
 */
    public void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    	String methodName = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);
        // The encoding must be set before the first getParameter call, because a servlet container
        // ignores a later change once the parameters have been decoded; an encoding the client
        // already sent is kept.
        if (request.getCharacterEncoding() == null) {
            request.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        }
        P8EntryTemplateMediator mediator = (P8EntryTemplateMediator)getMediator(request);
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName); //$NON-NLS-1$
        String templateId = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "templateId = " + templateId); //$NON-NLS-1$
        String formType = request.getParameter("form_type"); //$NON-NLS-1$
        Logger.logDebug(this, methodName, request, "formType = " + formType); //$NON-NLS-1$
        // Only the exact value "edit" turns on edit mode; any other value, including a missing
        // form_type, opens the template for viewing.
        boolean editMode = "edit".equals(formType); //$NON-NLS-1$
        boolean checkoutForEdit = false;
        if (editMode)
        {
        	String formMode = request.getParameter("form_mode");
        	Logger.logDebug(this, methodName, request, "formMode = " + formMode); //$NON-NLS-1$
        	// For example, form_type=edit with no form_mode gives checkoutForEdit true, while
        	// form_type=edit&form_mode=copy leaves it false, so a copy is edited without reserving
        	// the stored template.
        	if (formMode == null || !formMode.equals("copy"))
        	{
        		checkoutForEdit = true;
        	}
        }
        // When true, a failure in loadEntryTemplate is logged and then ignored, leaving
        // entryTemplate null; the default false rethrows it to the outer catch.
        boolean allowFailure = getBooleanRequestParameter(request,
                "allow_failure", false);
        try {
            // A null or whitespace-only value adds a parameter error and skips all repository
            // work; the finally block still writes the JSON reply carrying that error.
            if (serverName == null || serverName.trim().length() < 1) {
                mediator.addError("error.parm.null", "repositoryId");
            } else if (templateId == null || templateId.trim().length() < 1) {
                mediator.addError("error.parm.null", "template_name");
            } else {
            P8Connection connection = getConnection(request);
            mediator.setConnection(connection);
            // Get the current user for the connection
            Connection ceConnection = connection.getCEConnection();
            // The user is fetched before the lock check, but its name is used there only for
            // logging; ownership is decided by connection.getUserId().
            User currentUser = Factory.User.fetchCurrent(ceConnection, null); 
            
            // Requests that share one P8Connection are serialized on it, so the reservation check,
            // checkout and load for one connection do not interleave; a fresh Object gives no
            // exclusion.
            Object synchObject = (connection == null ? (new Object()) : (Object)connection);
            mediator.setShowFieldHoverHelp(getShowFieldHoverHelp());
            synchronized (synchObject) {
            	// accessAllowed stays true in view and copy modes, which skip the lock checks;
            	// checkedOutByThisAction later decides whether the document's own row is returned.
            	boolean accessAllowed = true;
            	boolean checkedOutByThisAction = false;
            	Document entryTemplateDoc = null;
                P8EntryTemplate entryTemplate = null;
                if (checkoutForEdit)
                {
    	            // The document is fetched only when checking out; otherwise entryTemplateDoc
    	            // stays null, which also skips the vsId step near the end.
    	            entryTemplateDoc = P8Util.getDocument(request, connection, templateId);
                	//check whether the document is checked out or not
                	if (entryTemplateDoc.get_IsReserved())
                	{
                		Document reservation = (Document)entryTemplateDoc.get_Reservation();
                		// The reservation's creator is compared with connection.getUserId(); when
                		// they match, the user already holds the lock, so access stays allowed and
                		// no new checkout or document row follows.
                		String checkedOutUserId = reservation.get_Creator();
                		String loggedOnUserid = currentUser.get_Name();
            			ReservationType reservationType = reservation.get_ReservationType();
            			Logger.logDebug(this, methodName, request, "Checked out by = " + checkedOutUserId); //$NON-NLS-1$
            			Logger.logDebug(this, methodName, request, "Logged on user name = " + loggedOnUserid); //$NON-NLS-1$
            			Logger.logDebug(this, methodName, request, "Reservation type = "+ (reservationType==ReservationType.EXCLUSIVE ? "Exclusive" : "Collaborative")); //$NON-NLS-1$

    					// Compare the user who checked out the document with the connection user.
    					// If they are different then the document is locked by some other user.
                		if (!checkedOutUserId.equals(connection.getUserId()))
    					{
    						// The doc is locked by another user, so deny access
    						// and output a message to the UI.
    						accessAllowed = false;
    						// The refusal message names the template, and the lock error makes the
    						// errors list non-empty, so the generic open error from the catch
    						// block would not be added on top.
    						mediator.addMessage("entryTemplate.open.failed",
    								P8Util.getObjectIdentity(templateId));
    						mediator.addError("error.lock.lockedByOtherUser");
    						
    					}
                		
                	}
                	else
                	{
		        		// The access mask is tested for the bit with value 4: for example, access
		        		// 6 (binary 110) passes, while access 3 (binary 011) fails and the
		        		// template is refused.
		        		int access = entryTemplateDoc.getAccessAllowed();
		        		// the entry template must be modifiable
		        		if ((access&4) != 4)
		        		{
		    				// Refusing here skips the whole load below, so the reply holds only
		    				// the message and the error.
		    				accessAllowed = false;
		    				mediator.addMessage("entryTemplate.open.failed",
		    						P8Util.getObjectIdentity(templateId));
		        			mediator.addError("error.exception.modifyEntryTemplate");
		        		}
		        		else
		        		{
    						// The reservation exists only in this local object until save()
    						// persists it; with RefreshMode.REFRESH the saved state is read back
    						// into entryTemplateDoc.
    						entryTemplateDoc.checkout(ReservationType.OBJECT_STORE_DEFAULT, null, null, null);
    						try {
								// check out the document and save the reservation
								entryTemplateDoc.save( RefreshMode.REFRESH );
								// The flag is set only after save succeeds, so a failed save opens
								// the template normally but leaves out the reservation row.
								checkedOutByThisAction = true;	
    						}catch(Exception e2)
    						{
    							// the document is opened without being marked as checked out by this action
    						}
    						
		        		}
                	}
                }
            	// Everything that builds the reply's template data runs only when access was not
            	// refused above.
            	if (accessAllowed)
            	{
	                try
		            {
	                	// editMode is passed on so loading can match the view or edit form; the
	                	// mediator receives any messages loading produces.
	                	entryTemplate = P8EntryTemplate.loadEntryTemplate(request, connection, 
	                			mediator, templateId, editMode);
	                }
	                catch (Exception e2)
	                {
                        Logger.logError(this, methodName, request, e2);
                        if (!allowFailure)
                        {
                            // The rethrown exception reaches the outer catch, which logs it again
                            // and adds the generic open error only if no error is recorded yet.
                            throw e2;
                        }
	                }
                // entryTemplate is null here only when allowFailure swallowed a load failure, and
                // then all JSON building is skipped.
                if (entryTemplate != null) {
                	mediator.setEntryTemplate(entryTemplate);
                    JSONObject entryTemplateJson = null;
                    // When the template has JSON, the folder id is read from its "folder" key;
                    // otherwise it comes from the template's folder reference.
                    if (entryTemplate.getJson() != null) {
                    	entryTemplateJson = (JSONObject) JSON.parse(entryTemplate.getJson());
                    }
                    //get the id of the folder the item is filed in
                    String fileInFolderId = null;
                    if (entryTemplateJson != null) {
                    	fileInFolderId = (String) entryTemplateJson.get("folder");
                    }
                    else
                    {
                        // A non-empty folder id is turned into a doc id built from "Folder", the
                        // object store id and the raw id; an empty id passes through and the
                        // folder lookup is skipped.
                        String folderId = entryTemplate.getFolder().getId();
                        if (folderId != null && !folderId.isEmpty())
                        {
	                    	// id needs to be converted to an encoded doc id for a folder item
	                    	fileInFolderId = P8Util.getDocId("Folder", entryTemplate.getObjectStore().getId(), folderId);
	                    }
	                    else
	                    {
	                    	fileInFolderId = folderId;
	                    }
                    }
                    JSONObject folderItem = null;
                    // Without a stored folder, folderItem stays null and later becomes the
                    // "selected" value of the folder object.
                    if (fileInFolderId != null && !fileInFolderId.isEmpty())
                    {
	                    IndependentlyPersistableObject object = null;
	                    try {
	                    	object = P8Util.getPersistableObject(request, connection, fileInFolderId);
	                    }
	                    catch(EngineRuntimeException e)
	                    {
	                    	// Only a not-found folder is tolerated, and only in edit mode, where
	                    	// object stays null and no folder row is set; in view mode it is
	                    	// reported with the template's display name and rethrown, and any
	                    	// other engine error is always rethrown.
	                    	if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
	                    	{
	                            Logger.logError(this, methodName, request, e);
	                            if (!editMode)
	                            {
	                            	// can't find the storage location of the folder specified in the entry template
		                            mediator.addError("error.exception.openEntryTemplate.invalidItemStorageLocation", 
		                            		entryTemplate.getDisplayName());
		                            throw e;
	                            }
	                    	}
	                    	else
	                    	{
	                    		throw e;
	                    	}
	                    }
	                    if (object != null)
	                    {
	                        // The single object is wrapped as a one-hit search result so
	                        // getResultRow(0) yields a row in the search-results format; the hits
	                        // must be set on the bean before row 0 is read. The same pattern
	                        // repeats for saveToFolder, workflow and the checked-out document.
	                        P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
		                    ArrayList<IndependentlyPersistableObject> hits = new ArrayList<IndependentlyPersistableObject>();
		                    hits.add(object);
		                    P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
		                    searchResultsMediator.setSearchResultsBean(searchResultsBean);
		                    searchResultsBean.setHits(hits);
		                    folderItem = searchResultsMediator.getResultRow(0);
                        mediator.setEntryTemplateFolder(folderItem);
	                    }
                    }
                    if (entryTemplateJson != null) {
                    	mediator.setEntryTemplateJson(entryTemplateJson);
                    	//set the entry template id
                    	entryTemplateJson.put("id", P8Util.getDocId(entryTemplate.getTemplateReference()));
                    	// Edit mode resolves grantee names and the save folder for the editor;
                    	// view mode sets both keys to null instead.
                    	if (editMode) // get the friendly names for grantee names
                    	{
                    		//first, process the template permission field.
                    		if (entryTemplateJson.get("templatePermissions") != null)
                    		{
                            	// A non-array value under templatePermissions would fail this cast
                            	// and end in the generic open error.
                            	List<P8Permission> listP8Permission = getPermissionListFromJSON((JSONArray) entryTemplateJson.get("templatePermissions"), editMode, connection);
                            	//now replace the templatePermissions with the list of JSONobjects representing permissions.
                            	entryTemplateJson.put("templatePermissions", P8Permission.permissionsToJSONObject(listP8Permission)); 
                    		}
                    		//similarly, process the saveToFolder field.
                    		String saveToFolderId = (String) entryTemplateJson.get("saveToFolder");
                            if (saveToFolderId != null && !saveToFolderId.isEmpty())
                            {
        	                    IndependentlyPersistableObject object = null;
        	                    try {
                                    // Any engine error leaves object null, so saveToFolder keeps
                                    // its plain id string instead of a row.
                                    object = P8Util.getPersistableObject(request, connection, saveToFolderId); 
                                }
    	                        catch(EngineRuntimeException e)
    	                        {
    	                        	//leave saveToFolder unchanged if the folder cannot be retrieved
    	                        }
                                    if (object != null)
                                    {
	                                    P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
	        		                    ArrayList<IndependentlyPersistableObject> hits = new ArrayList<IndependentlyPersistableObject>();
	        		                    hits.add(object);
	        		                    P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
	        		                    searchResultsMediator.setSearchResultsBean(searchResultsBean);
	        		                    searchResultsBean.setHits(hits);
	        		                    JSONObject saveToFolderItem = searchResultsMediator.getResultRow(0);
                                        entryTemplateJson.put("saveToFolder", saveToFolderItem);
        	                        }
                            }
                    	}
                    	else
                    	{
                    		// The keys are set to null rather than removed, so the client still
                    		// finds them.
                    		entryTemplateJson.put("templatePermissions", null);
                    		entryTemplateJson.put("saveToFolder", null);
                    	}
                    	//remove folder field
                    	entryTemplateJson.remove("folder");
                    	JSONObject jsonFolder = new JSONObject();
                        jsonFolder.put("selected", folderItem);
                    	entryTemplateJson.put("folder", jsonFolder);
                    //process the "permissions" field only when class security is overridden.
                    if (entryTemplateJson.get("permissions") !=  null &&
                    		entryTemplateJson.get("overrideClassSecurity") !=  null && 
                    		entryTemplateJson.get("overrideClassSecurity").toString().equalsIgnoreCase("true") )	
                    {
                    	List<P8Permission> listP8Permission = getPermissionListFromJSON((JSONArray) entryTemplateJson.get("permissions"), editMode, connection);
                        //now replace the permissions with the list of JSONobjects representing permissions.
                        entryTemplateJson.put("permissions", P8Permission.permissionsToJSONObject(listP8Permission));
                    }
                    //process the "securityPolicy" field.
                    if (entryTemplateJson.get("securityPolicy") !=  null && !entryTemplateJson.get("securityPolicy").equals(""))
                    {
                        String secPolicyId = (String) entryTemplateJson.get("securityPolicy");
                        if (secPolicyId != null && !secPolicyId.isEmpty())
                        {
                                // Security Policy
                                P8SecurityPolicy sp = null;
                                try
                                {
                                    String objectStoreId = entryTemplate.getObjectStore().getId();
                                    ObjectStore objectStore = P8Util.getObjectStore(connection, objectStoreId);
                                    // Any failure while fetching the object store or policy falls
                                    // back to the id and name stored in the template reference, so
                                    // a policy the user cannot read is still shown by name.
                                    SecurityPolicy secPolicy = Factory.SecurityPolicy.fetchInstance(objectStore, new Id(secPolicyId), null);
                                    sp = new P8SecurityPolicy(connection, secPolicy);
                                } 
                                catch (Exception e2)
                                {
                                	// fall back to the security policy reference stored in the entry template
                                	P8EntryTemplate.Reference secPolicyReference = entryTemplate.getSecurityPolicy();
                                	sp = new P8SecurityPolicy(secPolicyReference.getId(), secPolicyReference.getName(), secPolicyReference.getName());
                                }
                                entryTemplateJson.put("securityPolicy", sp.toJSONObject());
                        }
                    }
                    
                    //get the workflow object 
                    String workflowId = (String) entryTemplateJson.get("workflow");
                    // An empty or missing workflow id leaves the "workflow" key unchanged.
                    if (workflowId != null && !workflowId.isEmpty())
                    {
                        Object predefined = entryTemplateJson.get("workflowPredefined");
                        JSONObject workflowItem = new JSONObject();
                        // For a predefined workflow no repository lookup is made; the id string
                        // fills id, name and workclass_name.
                        if (predefined != null && predefined.toString().equalsIgnoreCase("true"))
                        {
                        	workflowItem.put("id", workflowId);
                            workflowItem.put("name", workflowId);
                            workflowItem.put("workclass_name", workflowId);
                            workflowItem.put("styleName", "DESIGNER");
                            workflowItem.put("promptToLaunchWorkflow", entryTemplateJson.get("userLaunchesWorkflow"));
                            workflowItem.put("selectParticipant", entryTemplateJson.get("userModifiesLaunchStep"));
                            workflowItem.put("runWorkflow", true);
                        }
                        else
                        {
		                    P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
		                    ArrayList<IndependentlyPersistableObject> hits = new ArrayList<IndependentlyPersistableObject>();
		                    IndependentlyPersistableObject item = null;
		                    // A failed lookup leaves item null, so workflowItem stays an empty
		                    // object that still replaces the workflow id below.
		                    try {
			                    String objectStoreId = entryTemplate.getObjectStore().getId();
			                    ObjectStore objectStore = P8Util.getObjectStore(connection, objectStoreId);
			                    item = P8Util.getPersistableObject(objectStore, connection, workflowId);
                            }
                            catch (Exception e2)
                            {
                            	// the workflow document could not be retrieved
                            }
                            if (item != null)
                            {
                            	Document document = (Document)item;
                            	// The current version is used first. Unless workflowVersion names
                            	// something other than "released", a released version is
                            	// preferred: for example, a current draft with an earlier released
                            	// version returns the released one, and if none was released the
                            	// current version is kept.
                            	if (!document.get_IsCurrentVersion())
                            	{
                            		document = (Document)document.get_CurrentVersion();
                            	}
		                    	String returnVersion = (String) entryTemplateJson.get("workflowVersion");
		                    	Document returnVersionDocument = document;
		                        if (returnVersion == null || returnVersion.equals("released"))
		                        {
		                        	// use the released version when one is requested and exists
		                        	if (document.get_VersionStatus() != VersionStatus.RELEASED)
		                        	{
		                        		Document releasedVersion = (Document)document.get_ReleasedVersion();
		                        		if (releasedVersion != null)
		                        		{
		                        			returnVersionDocument = releasedVersion;
		                        		}
		                        	}
		                        }
	                        	hits.add(returnVersionDocument);
	                            P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
	                            searchResultsMediator.setSearchResultsBean(searchResultsBean);
	                            searchResultsBean.setHits(hits);
	
	                            workflowItem = searchResultsMediator.getResultRow(0);
	                            // The id is reset to the requested workflowId even when another
	                            // version's row was returned, so the client keeps the id stored in
	                            // the template.
	                            workflowItem.put("id", workflowId);
	        	                //find out style
                                workflowItem.put("styleName", "DESIGNER");
                                //find out prompt to launch workflow
                                workflowItem.put("promptToLaunchWorkflow", entryTemplateJson.get("userLaunchesWorkflow"));
                                //find out select participant
                                workflowItem.put("selectParticipant", entryTemplateJson.get("userModifiesLaunchStep"));
                                //runWorkflow
                                workflowItem.put("runWorkflow", true);
                            }
                        }
                        
                        //set the workflow object
                        entryTemplateJson.put("workflow", workflowItem);
                    }
                    
                    // entryTemplateDoc is set only in checkout mode, so copy mode gets no vsId.
                    if (editMode)
                    {
                    	// save the version series id in the entry template
                    	if (entryTemplateDoc != null)
                    	{
                    		// The version series id comes from the document's VersionSeries object
                    		// property, read through its object reference identity.
                    		String vsId = ((PropertyEngineObject)entryTemplateDoc.getProperties().get("VersionSeries")).getObjectReference().getObjectIdentity().toString();
                            entryTemplateJson.put("vsId", vsId);
                    	}
                    }
                }
                
                // Only a checkout made by this request returns the document's row, built with
                // setShowCheckoutIfReservation(true) so the row reflects the new reservation.
                if (checkedOutByThisAction)
                {
	                // set the properties of the document being opened into the mediator
                	P8SearchResultsMediator searchResultsMediator = new P8SearchResultsMediator(request, getResources(request), request.getLocale(), connection);
	                searchResultsMediator.setShowCheckoutIfReservation(true);
                    ArrayList<IndependentlyPersistableObject> hits = new ArrayList<IndependentlyPersistableObject>();
                    hits.add(entryTemplateDoc);
                    P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
                    searchResultsMediator.setSearchResultsBean(searchResultsBean);
                    searchResultsBean.setHits(hits);
		            mediator.setEntryTemplateDocJson(searchResultsMediator.getResultRow(0));
                }
                
                // After an allowed failure, entryTemplate is null and no success message is added.
                if (entryTemplate != null) {
                mediator.addMessage("entryTemplate.open.successful",
                		entryTemplate.getDisplayName());
                }
            	}
                }
            }
            }
        }
        catch (Exception e) {
            // The parameters are logged again for diagnosis. The generic error is added only when
            // nothing more specific was recorded, such as the invalid storage location error.
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);
            if ( mediator.getErrors() == null || mediator.getErrors().isEmpty() )
            {
           	 mediator.addError( "error.exception.openEntryTemplate", (Object[]) null);
            }
        }
        finally
        {
        	// The reply is written from the mediator's state whether the work succeeded, was
        	// refused or failed.
        	writeJSONMediator(request, response);
        }
        Logger.logExit(this, methodName, request);
    }
    
    /**
     * Each element needs granteeType, granteeName, accessMask, accessType and inheritableDepth;
     * the numbers are parsed from their string form, so both JSON numbers and numeric strings
     * work.
     */
    protected List<P8Permission> getPermissionListFromJSON( JSONArray permissionJSONArray, boolean editMode, P8Connection connection)
    {
    	List<P8Permission> listP8Permission = new ArrayList<P8Permission>();
    	for(int i=0; i < permissionJSONArray.size(); i++)
        {
      		JSONObject permission = (JSONObject)permissionJSONArray.get(i);
          	Object granteeTypeObj = permission.get("granteeType");
          	//Skip entries with grantee type 0
          	if (granteeTypeObj != null && Integer.parseInt(granteeTypeObj.toString()) == 0)
          	{
          		continue;
          	}
	        String granteeId = (String)permission.get("granteeName");
	        int granteeType = Integer.parseInt(granteeTypeObj.toString());
	        int mask = Integer.parseInt(permission.get("accessMask").toString());
	        int accessType = Integer.parseInt(permission.get("accessType").toString());
	        int depth = Integer.parseInt(permission.get("inheritableDepth").toString());
	        // the grantee id is used for all names until they are resolved below
	        P8Permission p8Permission = new P8Permission(granteeId,
	        		granteeId,
	        		granteeId, 
	        		granteeType,
	        		mask,
	        		accessType,
	        		depth,
	        		0);
	        listP8Permission.add(p8Permission);
        }
    	
    	// The validated list replaces the one built above, and only its entries get their names
    	// updated and are returned.
    	listP8Permission = P8Permission.validateGranteeNames(connection, listP8Permission);
    	
    	// In view mode every entry's names are updated; in edit mode the creator-owner and
    	// authenticated-users principals are skipped.
    	if (!editMode) {
    		for (P8Permission permission : listP8Permission)
        	{
    			P8Permission.updatePermissionNames(connection, permission, true, null, null);
        	}
    	} else {
    		for (P8Permission permission : listP8Permission)
        	{
            	// The names are compared case-insensitively with the special principal values, so
            	// those entries keep the names they already have.
            	if (!permission.getGranteeName().equalsIgnoreCase(SpecialPrincipal.CREATOR_OWNER.getValue()) &&
            		!permission.getGranteeName().equalsIgnoreCase(SpecialPrincipal.AUTHENTICATED_USERS.getValue())) // skip creator owner and authenticated users
                {
            		P8Permission.updatePermissionNames(connection, permission, true, null, null);
                }
        	}
    	}
    	return listP8Permission;
    }
}
