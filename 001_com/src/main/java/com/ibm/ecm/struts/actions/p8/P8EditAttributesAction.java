/*
 * Applies a client's edits to one repository item and returns the updated item as JSON. The edits
 * are an optional class change, property values from submitted criteria and an optional permission
 * list. executeAction reads the request parameters and the JSON body, fetches the item by docid
 * and hands everything to updateItem. updateItem saves and re-reads the item and records failures
 * in the shared search-results mediator instead of throwing. executeAction then fills in the
 * results only when that mediator holds no errors. The work runs under a lock on the connection,
 * and a monitoring counter times the request until the response has been written.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Containable;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.Versionable;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.ibm.ecm.Constants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles the edit document attributes function.
 */
public class P8EditAttributesAction extends P8BaseAction implements Constants {

	/**
	 * Rows per page passed to the mediator when results are returned. It stays 0 until setPageSize
	 * is called.
	 */
	private int pageSize = 0;

	/**
	 * Read and written only through its accessors in this class.
	 */
	private int maxResults = 0;

	/**
	 * Held only for the date-format accessors below.
	 */
	private WCDateFormat wcDateFormats = null;

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor "
			+ "(c) Copyright Example Vendor.  All Rights Reserved.";

	/**
	 * Main worker method called from the struts base action class handles the
	 * edit document attributes action request.
	 * 
	 * @param request
	 *            The calling http request object.
	 * @param response
	 *            The calling http response object used to send output (JSON)
	 *            back to the client.
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		String serverName = request.getParameter("repositoryId");
		// Counts property modifications per repository. It is started here and stopped only after
		// the JSON response has been written.
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName, PCHCounters.MODIFY_PROPERTIES);
		counter.start();

		getResources(request);

		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator)getMediator(request);

		// Get the P8 connection.
 		P8Connection connection = (P8Connection) this.getConnection(request);
 		Connection ceConnection = connection.getCEConnection();

		synchronized (connection) {
			// updateItem adds one entry after a successful save and refresh. If either step fails,
			// the map stays empty.
			HashMap updatedDocIds = new HashMap(1);

			// Update the properties of the item.
			try {
				getConfigInfo(request);

				// Get request parms
				String className = request.getParameter("template_name");
				String newClassName = request.getParameter("new_template_name");
				String origDocId = request.getParameter("docid");
				String newDocId = origDocId;
				String clientSiteVersionControlSetting = request
						.getParameter("parm_version_control");

				String strJsonChildComponentValues = request
						.getParameter("childComponentValues");

				// The body must be a JSON array whose first element holds "criterias" (property
				// values) and may hold "acl". An empty array makes get(0) throw, and the catch
				// below reports that as editProperies.error.
				JSONArray jsonSubmittedDataArray = (JSONArray) getJSONRequest(request);
				JSONObject jsonObj = (JSONObject) jsonSubmittedDataArray.get(0);
				JSONArray criteriasJsonArray = (JSONArray) jsonObj
						.get("criterias");

				// When "acl" is absent this is null, and updateItem leaves the item's permissions
				// unchanged.
				JSONArray permissionJsonArray = (JSONArray) jsonObj.get("acl");

				Logger.logDebug(this, methodName, request,
						"Request Parameter: serverName = " + serverName);
				Logger.logDebug(this, methodName, request,
						"Request Parameter: className = " + className);
				Logger.logDebug(this, methodName, request,
						"Request Parameter: newClassName = " + newClassName);
				Logger.logDebug(this, methodName, request,
						"Request Parameter: documentID = " + origDocId);
				Logger.logDebug(this, methodName, request,
						"Request Parameter: versionControl = "
								+ clientSiteVersionControlSetting);
				Logger.logDebug(
						this,
						methodName,
						request,
						"Request Parameter: strJsonChildComponentValues = "
								+ strJsonChildComponentValues);

				searchResultsMediator.setServerName(serverName);

				// The item can be any persistable object named by docid. The class-change branch
				// in updateItem treats folders and versionable objects differently.
				IndependentlyPersistableObject item = P8Util
						.getPersistableObject(request, connection, origDocId);

				updateItem(connection, className, newClassName,
						criteriasJsonArray, permissionJsonArray,
						clientSiteVersionControlSetting, item, request,
						searchResultsMediator, updatedDocIds);

				// updateItem reports problems through the mediator rather than by throwing. If any
				// error was recorded, no hits or updated ids are set and the client receives only
				// the messages.
				if ((searchResultsMediator.getErrors() == null)
						|| (searchResultsMediator.getErrors().isEmpty())) {
					ArrayList hits = new ArrayList(1);
					hits.add(item);

					P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(
							request);
					// Set the hits into the results bean.
					searchResultsBean.setHits(hits);

					searchResultsMediator.setPageSize(getPageSize());

					// Set the updated documents PIDs to a Map.
					searchResultsMediator.setUpdatedDocIds(updatedDocIds);

					// Set the final results into the mediator.
					searchResultsMediator.setSearchResultsBean(searchResultsBean);
				}

			} catch (Exception e) {
				// Logs the raw request parameters for diagnosis before the error itself is logged.
				logFDC(request, response, null, methodName);

				Logger.logError(this, methodName, request, e);
				searchResultsMediator.addError("editProperies.error", e.getMessage());
			}

			// The response is written while the lock is still held. The finally block stops the
			// counter even if writing fails.
			try {
				writeJSONMediator(request, response);
			} finally {
				counter.stop();
			}
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Resolves the item's object store from docid and chooses the class description, changing the
	 * class first if a different one was requested. It then applies the criteria and any
	 * permissions, saves the item, refreshes it, maps its doc id to the id the client sent, and
	 * puts the re-read permissions in the mediator as JSON. Every failure becomes a mediator
	 * message or error. The same item that was passed in is always returned, and executeAction
	 * ignores that return value.
	 */
	private IndependentObject updateItem(P8Connection connection, String className, String newClassName,
			JSONArray criteriasJsonArray, JSONArray permissionsJsonArray,
			String clientSiteVersionControlSetting, IndependentlyPersistableObject item,
			HttpServletRequest request,
			P8SearchResultsMediator searchResultsMediator, HashMap updatedDocIds)
			throws Exception {

		final String methodName = "updateItem";
		Logger.logEntry(this, methodName, request);

		getResources(request);

		P8Connection connection2 = (P8Connection)getConnection(request);
		Connection ceConnection = connection2.getCEConnection();

		String origDocId = request.getParameter("docid");
		boolean createNewVersion = true;
		Logger.logDebug(this, methodName, request, "create new version? "
				+ createNewVersion);

		boolean isCheckedOut = false;
		try {
			// This records an error but does not return, so the steps below still run.
			if (ceConnection == null) {
				Logger.logDebug(this, methodName, request,
						"Problems during check out check. Either there is no connection to " +
						"cm (DKDatastoreICM) or check out is not supported.");
				isCheckedOut = false;
				searchResultsMediator.addError("editProperties.error.server");
			}

			String name = "";
			ClassDescription classDescription = null;

			ObjectStore objectStore = P8Util.getObjectStore(request, connection, origDocId);

			// if there's a new class, change class for folders and versionable objects
			if (newClassName != null && newClassName.length() > 0 && !newClassName.equalsIgnoreCase(className)) {
				if (item instanceof Folder) {
					((Folder) item).changeClass(newClassName);
				} else if (item instanceof Versionable) {
					((Versionable) item).changeClass(newClassName);		
				}
				// This description is both passed to setProperties below and added to the mediator
				// for the client.
				classDescription = Factory.ClassDescription.fetchInstance(objectStore, newClassName, null);
			} else {			
				classDescription = Factory.ClassDescription.fetchInstance(objectStore, className, null);
			}
			searchResultsMediator.addClassDescription(classDescription);

			P8Util.setProperties(request, item, criteriasJsonArray, classDescription, P8Util.ModifyType.EDIT);
			// The name is used only in the not-found message. Items that are not Containable get
			// an empty string.
			name = (item instanceof Containable) ? ((Containable)item).get_Name() : "";

			// Permissions are replaced only when "acl" was sent and the conversion yields a list.
			// The boolean tells the converter whether the item is a Document.
			if (permissionsJsonArray != null) {
				AccessPermissionList apl = P8Permission.getPermissionsFromJSON(permissionsJsonArray, connection, item instanceof Document);
				if (apl != null) {
					item.getProperties().putValue("Permissions", apl);
				}
			}

			// Save the item.
			item.save(RefreshMode.NO_REFRESH);

			// The save does not refresh, so the explicit refresh re-reads the stored state. A
			// not-found error here comes after the save succeeded and is shown as an informational
			// message, not an error.
			try {				
				// Re-fetch the item from the server.
				item.refresh();

				// Keyed by the item's doc id and mapped to the docid the client sent.
				updatedDocIds.put(P8Util.getDocId(item.getObjectReference()), origDocId);

				// Refresh the list of permissions to send it back to the client
				List<P8Permission> permissions = null;
				// Reading the permissions back is best-effort. If it fails, permissions stays null
				// and is still passed to permissionsToJSONObject below.
				try {
					AccessPermissionList currentApl = (AccessPermissionList)item.getProperties().getObjectValue("Permissions");
					permissions = P8Permission.getPermissions(connection, currentApl, true);
				} catch (Exception e) {
					Logger.logDebug(this, methodName, request, "Cannot read permissions.");
				}
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("acl", P8Permission.permissionsToJSONObject(permissions));
				searchResultsMediator.setACLJson(jsonObj);
			} catch (EngineRuntimeException ere) {
				ExceptionCode exceptionCode = ere.getExceptionCode();
				String exceptionMessage = ere.getLocalizedMessage();
				// A not-found error adds a message naming the item. Any other engine error adds
				// its localized text as an error.
				if (exceptionCode == ExceptionCode.E_OBJECT_NOT_FOUND) {		
					searchResultsMediator.addMessage("editattributes.message.itemnotfound", name);
				} else {
					searchResultsMediator.addError("editProperies.error", exceptionMessage);
				}				
			}
		} catch (Exception e) {
			// Any other failure lands here, including failures of the class change, property
			// setting or save. The item is still returned unchanged in the caller's hands.
			Logger.logError(this, methodName, request, e);
			searchResultsMediator.addError("editProperies.error", e.getMessage());
		}

		Logger.logExit(this, methodName, request);
		return item;
	}

	/**
	 * Accepts the request only when all four parameters are present. Because only null is checked,
	 * empty strings pass.
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		// Get the request parameters.
		String serverName = request.getParameter("repositoryId");
		String itemTypeName = request.getParameter("template_name");
		String pid = request.getParameter("docid");
		String strJsonFormData = request.getParameter("criterias");

		return ((serverName != null) && (itemTypeName != null)
				&& (pid != null) && (strJsonFormData != null));
	}

	/**
	 * Builds a new mediator for each call from the request's connection, resources and locale.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8Connection connection = this
				.getConnection(request);

		// Create new mediator.
		P8SearchResultsMediator mediator = new P8SearchResultsMediator(request,
				getResources(request), request.getLocale(), connection);

		return mediator;
	}

	public void setDateFormats(WCDateFormat wcDateFormats) {
		this.wcDateFormats = wcDateFormats;
	}

	public WCDateFormat getDateFormats() {
		return this.wcDateFormats;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int aValue) {
		this.maxResults = aValue;
	}

	/**
	 * Returned value feeds setPageSize on the mediator when results are sent.
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Method to set the number of rows to display per page
	 * 
	 * @param pageSize
	 *            number of rows
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Logs repository, class name, docid and the raw criterias parameter at info level.
	 * executeAction calls it after a failure.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {

		// Log the request objects: Server ID, Document Class Name...
		String serverName = request.getParameter("repositoryId");
		String itemTypeName = request.getParameter("template_name");
		String pid = request.getParameter("docid");
		String strJsonFormData = request.getParameter("criterias");

		Logger.logInfo(this, methodName, request,
				"Request Parameter: jsonFormData = " + strJsonFormData);
		Logger.logInfo(this, methodName, request,
				"Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request,
				"Request Parameter: itemTypeName = " + itemTypeName);
		Logger.logInfo(this, methodName, request,
				"Request Parameter: documentID = " + pid);

	}

	/**
	 * Reads the raw request body, parses it as a JSON array and stores it under the request
	 * attribute "json_post". A parse failure propagates to the caller.
	 */
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		String strJsonFormData = readJSON(request);
		JSONArray jsonSubmittedDataArray = JSONArray.parse(strJsonFormData);
		request.setAttribute("json_post", jsonSubmittedDataArray);
	}
}
