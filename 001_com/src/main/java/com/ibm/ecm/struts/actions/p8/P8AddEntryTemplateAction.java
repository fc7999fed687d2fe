package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.constants.SpecialPrincipal;
import com.filenet.api.core.Connection;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.Properties;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.security.User;
import com.filenet.api.util.Id;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action creates an entry template document in the specified P8
 * object store.
 */
public class P8AddEntryTemplateAction extends P8BaseAction {

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM " +
							"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 " +
							"(program number 5724-J33) " +
							"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
							"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
							"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
							"US Government Users Restricted Rights " +
							"Use, duplication or disclosure restricted " +
							"by GSA ADP Schedule Contract with IBM Corporation";

	// MIME type constants
	protected static final String MIMETYPE_JSON = "application/json";
	/**
	 * Charset for encoding the template JSON into its content bytes.
	 */
	protected static final String UTF8 = "UTF-8";

	/**
	 * The overridden execute method
	 * 
	 * @param request
	 *            The HTTP request we are processing.
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get the mediator
		P8SearchResultsMediator mediator = (P8SearchResultsMediator) getMediator(request);
		// get the P8 connection
		P8Connection connection = getConnection(request);
		// The CE connection is needed to resolve the grantees in the requested permissions below.
		Connection ceConnection = connection.getCEConnection();

		// only one thread at a time can have a session with the
		// server
		synchronized (connection) {

			try {

				// load the configuration info
				getConfigInfo(request);

				// parms for this action
				String serverName = request.getParameter("repositoryId");
				Logger.logDebug(this, methodName, request, "serverName = "
						+ serverName);
				mediator.setServerName(serverName);
				String modifyEntryTemplate = request.getParameter("modifyEntryTemplate");
				Logger.logDebug(this, methodName, request, "modifyEntryTemplate = "
						+ modifyEntryTemplate);
				String checkoutEntryTemplate = request.getParameter("checkoutEntryTemplate");
				Logger.logDebug(this, methodName, request, "checkoutEntryTemplate = "
						+ checkoutEntryTemplate);

				String jsonText = readJSON(request);

				// parms from JSON content
				JSONObject entryTemplateJson = (JSONObject) JSON.parse(jsonText);
				String id = (String) entryTemplateJson.get("id");
				Logger.logDebug(this, methodName, request, "id = " + id);				
				String name = (String) entryTemplateJson.get("name");
				Logger.logDebug(this, methodName, request, "name = " + name);
				String description = (String) entryTemplateJson.get("description");
				Logger.logDebug(this, methodName, request, "description = " + description);
				String type = (String) entryTemplateJson.get("type");
				Logger.logDebug(this, methodName, request, "type = " + type);
				String osName = (String) entryTemplateJson.get("objectStore");
				Logger.logDebug(this, methodName, request, "osName = "
						+ osName);
				String workflowName = (String) entryTemplateJson.get("workflowName");
				Logger.logDebug(this, methodName, request, "workflowName = "
					+ workflowName);
				// Parsed on both paths but passed to saveAs only for new templates; a modify
				// passes null, so existing permissions are left as they are.
				AccessPermissionList permissions = getPermissionsFromJSON(
						(JSONArray) entryTemplateJson.get("templatePermissions"),
						ceConnection, request, false);
				String saveToFolderPID = (String) entryTemplateJson.get("saveToFolder");
				Logger.logDebug(this, methodName, request, "saveToFolder = "
						+ saveToFolderPID);
				// Stays FALSE when the key is absent; when present, the cast requires a JSON
				// boolean.
				Boolean saveToFolderInheritParentSecurity = Boolean.FALSE;
				String mimeType = (String) entryTemplateJson.get("mimeType");
				Logger.logDebug(this, methodName, request, "mimetype = "
						+ mimeType);
				
				if (entryTemplateJson.containsKey("saveToFolderInheritParentSecurity")) {
					saveToFolderInheritParentSecurity = (Boolean) entryTemplateJson.get("saveToFolderInheritParentSecurity");
				}
				Logger.logDebug(this, methodName, request, "saveToFolderInheritParentSecurity = "
						+ saveToFolderInheritParentSecurity);

				// get the object store from the connection
				ObjectStore objectStore = connection.getObjectStore();

				// retrieves the requested class description from
				// the cache - use the RecordsTemplate class if the
				// mime type is declare record entry template and
				// the EntryTemplate class if it isn't
				String className = "EntryTemplate";
				// Only the declare-record MIME type selects RecordsTemplate; any other value or
				// null selects EntryTemplate.
				if (mimeType != null && mimeType.equals("application/x-icn-declarerecordentrytemplate")) {
					className = "RecordsTemplate";
				}

				ClassDescription classDescription = P8Util.getCachedCD(objectStore, className);
				// adds the class description to the mediator
				mediator.addClassDescription(classDescription);

				// get the document or create one
				Document document = null;
				// check if we are modifying the template
				if ((modifyEntryTemplate != null) && (modifyEntryTemplate.equalsIgnoreCase("true"))) {
					// Modify path: check out the existing template and write the new properties
					// and content onto its reservation. It is not filed again in a folder.
					Logger.logDebug(this, methodName, request, "Modifying existing entry template");
					// Get the document
					document = P8Util.getDocument(request, connection, id);
					// Checkout the document
					document.checkout(ReservationType.OBJECT_STORE_DEFAULT, null, null, null);
					// Save the document
					try {
						// A failure here is not reported; the reservation is read next regardless.
						document.save(RefreshMode.NO_REFRESH);
					} catch (Exception e) {
						// errors saving the checkout are ignored
					}
					// get the checked out document (reservation)
					Document reservationDocument = (Document) document.get_Reservation();
					// save the updated document
					try {
						document = saveAs(request, connection, objectStore, classDescription,
								reservationDocument, name, description, type,
								osName, workflowName, mimeType, null, entryTemplateJson);
					} catch (Exception e) {
						// release the checkout before reporting the error
						try {
							Document cancelled = (Document) document.cancelCheckout();
							cancelled.save(RefreshMode.NO_REFRESH);
						} catch (Exception ce) {
							Logger.logError(this, methodName, request, ce);
						}
						throw e;
					}

				} else {				
					// New path: create a document of the chosen class, apply the requested
					// permissions and optionally file it.
					Logger.logDebug(this, methodName, request, "Adding new entry template");
					// get the class ID
					Id classId = classDescription.get_Id();
					// creates a new document using the requested class
					document = Factory.Document.createInstance(objectStore, classId.toString());
					// save the document with the new properties
					document = saveAs(request, connection, objectStore, classDescription,
							document, name, description, type, osName, workflowName, mimeType, permissions, entryTemplateJson);
					// file the document if requested
					if (saveToFolderPID!=null && saveToFolderPID.length() > 0) {
						Folder folder = P8Util.getFolder(request, connection, saveToFolderPID);
						// AUTO_UNIQUE gives the template a unique name if the folder already holds
						// that name; the folder's security is inherited only when the flag is
						// true.
						ReferentialContainmentRelationship rcr = folder.file(document, AutoUniqueName.AUTO_UNIQUE, null, saveToFolderInheritParentSecurity ? DefineSecurityParentage.DEFINE_SECURITY_PARENTAGE : DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
						rcr.save(RefreshMode.NO_REFRESH);
					}
				}
				// Check if the entry template should be checked out
				if ((checkoutEntryTemplate != null) && (checkoutEntryTemplate.equalsIgnoreCase("true"))) {
					// Checkout the entry template
					Logger.logDebug(this, methodName, request, "Checking out entry template");
					// The checkout happens after the save so that the checked-in version is the
					// one reserved; REFRESH brings the returned document up to date.
					document.checkout(ReservationType.OBJECT_STORE_DEFAULT, null, null, null);
					document.save(RefreshMode.REFRESH);
				}
				
				// set search result bean
				P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(request);
				// The response always carries exactly one hit, the saved template.
				ArrayList<Document> hits = new ArrayList<Document>(1);
				hits.add(document);
				searchResultsBean.setHits(hits);
				mediator.setSearchResultsBean(searchResultsBean);

				// The message key follows the same flag that chose the modify or add path.
				if ((modifyEntryTemplate != null) && (modifyEntryTemplate.equalsIgnoreCase("true"))) {
					mediator.addMessage("entryTemplate.updated");
				} else {
					mediator.addMessage("entryTemplate.added");
				}
			} catch (Exception e) {

				// log the error
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);

				// add the error
				mediator.addError("error.exception.general", e.getMessage());
			}
		}

		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Give the document an entry template mime type and set the properties Save the document
	 * @param request
	 * @param connection
	 * @param objectStore
	 * @param classDescription
	 * @param document
	 * @param templateName entry template name
	 * @param description entry template description
	 * @param type entry template type (folder or document)
	 * @param osName target object store name
	 * @param workflow entry template target workflow name
	 * @param mimeType entry template mime type
	 * @param permissions entry template permissions
	 * @param entryTemplateJson entry template content in JSON
	 * @return the saved document
	 * @throws Exception
	 */
	private Document saveAs(HttpServletRequest request, P8Connection connection, ObjectStore objectStore,
			ClassDescription classDescription, Document document, String templateName,
			String description, String type, String osName, String workflow,
			String mimeType, AccessPermissionList permissions, JSONObject entryTemplateJson) throws Exception {

		String methodName = "saveAs";
		Logger.logEntry(this, methodName, request);

		// Defaults to the connection's object store; it is replaced only when osName names a
		// different store.
		ObjectStore templateTargetObjectStore = objectStore;
		// set the mime type if passed in, otherwise assign based on type
		if (mimeType == null) {
			// A type of "folder" in any case gives the folder template MIME type; any other value,
			// including null, gives the document one.
			mimeType = type!=null && type.equalsIgnoreCase("folder") ? "application/x-icn-folderentrytemplate" : "application/x-icn-documententrytemplate";
		}
		document.set_MimeType(mimeType);
		// Set the document properties
		Properties documentProperties = document.getProperties();
		
		// Entry Template properties
		documentProperties.putValue("DocumentTitle", templateName);
		documentProperties.putValue("EntryTemplateDescription", description);
		// lookup the selectedObjectStore and set the properties
		if (osName.equalsIgnoreCase(objectStore.get_SymbolicName())) {
			// osName is dereferenced, so the JSON must supply objectStore; the comparison ignores
			// case.
			documentProperties.putValue("TargetObjectStoreName", objectStore
					.get_SymbolicName());
		} else {
			// check if valid object store
			templateTargetObjectStore = P8Util.getObjectStore(connection,
					osName);
			if (templateTargetObjectStore != null) {
				documentProperties.putValue("TargetObjectStoreName",
						templateTargetObjectStore.get_SymbolicName());
			} else {
				// An unknown store name falls back to the connection's store.
				documentProperties.putValue("TargetObjectStoreName",
						objectStore.get_SymbolicName());
			}
		}
		// Stored in lower case, e.g. "Document" becomes "document".
		documentProperties.putValue("TargetObjectType", type.toLowerCase());
		// Target class description for Target class name of entry template
		if (templateTargetObjectStore == null) {
			// Makes sure the class lookup below has a store even when the named store was not
			// found.
			templateTargetObjectStore = objectStore;
		}
		// addClassName is resolved in the target store, and the class properties are set only when
		// a description comes back.
		ClassDescription theClassDescription = Factory.ClassDescription.fetchInstance(templateTargetObjectStore, 
				(String) entryTemplateJson.get("addClassName"), null);
		if (theClassDescription != null) {
			documentProperties.putValue("TargetObjectClassId", theClassDescription.get_Id());
			documentProperties.putValue("IcnClassName", theClassDescription.get_Name());
		}
		// Set the workflow properties
		documentProperties.putValue("IcnWorkflowName", workflow);		
		
	    // Content elements
		document.set_ContentElements(createContentElements(entryTemplateJson));
		// Check in the document
		document.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);

		// set permissions, if any
		if (permissions != null) {
			// The final list is the class's default instance permissions, minus UNKNOWN grantees
			// and authenticated users, with creator-owner swapped for the current user, followed
			// by the requested permissions.
			AccessPermissionList permissionAPL = Factory.AccessPermission.createList();
			
			// Start from the default instance permissions of the class
			AccessPermissionList defaultInstancePermissionsList = classDescription.get_DefaultInstancePermissions();
			// These are the defaults of the template class, EntryTemplate or RecordsTemplate, not
			// of the target class.
			Iterator it_apl = defaultInstancePermissionsList.iterator();
			while (it_apl.hasNext()) {
				AccessPermission ap = (AccessPermission) it_apl.next();
				// ignore unknown
				if (ap.get_GranteeType() == SecurityPrincipalType.UNKNOWN) {
					continue;
				}
				// Check if creator owner
				if (ap.get_GranteeName().equalsIgnoreCase(SpecialPrincipal.CREATOR_OWNER.getValue())) {
					// Create a new access permission for the current owner
					AccessPermission newAp = Factory.AccessPermission.createInstance();
					// Set the permissions
					newAp.set_AccessMask(ap.get_AccessMask());
					newAp.set_AccessType(ap.get_AccessType());
					newAp.set_InheritableDepth(ap.get_InheritableDepth());
					// Get the current user and set the grantName to
					// the owner
					User currentUser = Factory.User.fetchCurrent(connection.getCEConnection(), null);
					newAp.set_GranteeName(currentUser.get_ShortName());
					// The replacement keeps the mask, access type and inheritable depth and
					// changes only the grantee.
					ap = newAp;
				}	
				// Check if authenticated users
				if (ap.get_GranteeName().equalsIgnoreCase(SpecialPrincipal.AUTHENTICATED_USERS.getValue())) {
					// authenticated users permissions are not copied
				} else {					
					// Authenticated-users entries never reach this line, so only the requested
					// permissions can grant them access.
					permissionAPL.add(ap);
				}
			}
			// modify defaults with requested permissions
			if (permissions != null) {
				// Requested entries are appended, not merged, so a grantee that is in both lists
				// appears twice.
				permissionAPL.addAll(permissions);
			}
			// set permissions on document
			document.set_Permissions(permissionAPL);
		}
		
		// save the doc and refresh it
		document.save(RefreshMode.REFRESH);

		Logger.logExit(this, methodName, request);

		return document;
	}
	
	/**
	 * Create content element with JSON content
	 * @param entryTemplateJson JSON content for entry template
	 * @return entry template content element
	 * @throws Exception
	 */
	protected ContentElementList createContentElements(JSONObject entryTemplateJson) throws Exception {
		
		// The template is stored as a single content element.
		ContentElementList contentElementList = Factory.ContentElement.createList();
		// Create a new content transfer in the list
		ContentTransfer contentTransfer = Factory.ContentTransfer.createInstance();
		contentTransfer.set_ContentType(MIMETYPE_JSON);
		// The content is the whole request JSON, including fields already copied into properties,
		// e.g. name and description.
		byte[] templateBytes = entryTemplateJson.toString().getBytes(UTF8);
		ByteArrayInputStream userStream = new ByteArrayInputStream(templateBytes);
		contentTransfer.setCaptureSource(userStream);
		contentElementList.add(contentTransfer);
		
		return contentElementList;
	}

	/**
	 * Validates required parameters and fields. If a required value is missing
	 * or null, then a validation error is logged in the mediator.
	 * 
	 * @param request
	 *            - The HTTP request that is being processed.
	 * @param response
	 *            - The HTTP response that is the result of the action.
	 * @return true if there are no validation errors. False otherwise.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {

		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		// get the request mediator
		BaseMediator baseMediator = getMediator(request);
		// get the repository Id
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: repositoryId = " + serverName);
		// check for a null or blank
		if ((serverName == null) || (serverName.trim().length() < 1)) {
			// A blank value such as "  " counts as missing.
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		// no error
		return !getRequestHasErrors(request);
	}

	/**
	 * Creates a mediator for saving results in this request. This mediator is
	 * used when executing the request to log messages and errors and later to
	 * build the JSON response.
	 * 
	 * @param request
	 *            The HTTP request that is being processed.
	 * @return The mediator.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {

		// get the P8 connection
		P8Connection connection = getConnection(request);
		// Unlike the OD mediator, this one is given the P8 connection when it is built.
		BaseMediator baseMediator = new P8SearchResultsMediator(request,
				getResources(request), request.getLocale(), connection);
		// saves the mediator as a request attribute
		request.setAttribute("mediator", baseMediator);

		return baseMediator;
	}

	/**
	 * Log the required parameters and fields associated with the HTTP request.
	 * 
	 * @param request
	 *            The HTTP request that is being processed.
	 * @param response
	 *            The HTTP response that is the result of the action.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		// Only repositoryId is logged for failure data.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "serverName = " + serverName);
	}

}
