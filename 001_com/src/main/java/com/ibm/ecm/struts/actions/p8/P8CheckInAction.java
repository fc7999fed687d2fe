/*
 * Checks in a new version of a repository document from an HTTP request and reports the outcome as
 * a search results mediator. executeAction reads form parameters and the JSON criteria and ACL,
 * then finds the document's reservation, checking the document out first when content comes from
 * another repository. It applies class, properties, content, security policy and permissions to
 * the reservation, checks it in or only saves it, and returns the resulting document as a one-hit
 * result. readJSONRequest builds the single-item array whose "criterias" and "acl" entries
 * executeAction reads from getJSONRequest. validateRequest rejects a missing repositoryId or docid
 * or an oversize upload, and logFDC records key parameters when executeAction fails.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.security.User;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8SearchResultsMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.search.p8.P8SearchResultsBean;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.FileUploadActionForm;
import com.ibm.ecm.util.DocumentInfo;
import com.ibm.ecm.util.RepositoryDocumentCopyUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8CheckInAction extends P8BaseAction {
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
			+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
			+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
			+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
			+ "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users "
			+ "Restricted Rights Use, duplication or disclosure restricted by GSA ADP "
			+ "Schedule Contract with IBM Corporation";

	protected static final int INTERNAL_BUFFER_SIZE = 4096;

	/**
	 * Reads the "criterias" and "acl" request parameters as JSON and stores
	 * them in a single-item JSONArray under the request attribute
	 * "json_post".
	 * 
	 * @param request
	 * @throws IOException
	 * 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		// there is only one item
		JSONArray jsonArray = new JSONArray();
		// The item is added to the array before it is filled; the array holds the same object, so
		// the later puts still show up in the stored result.
		JSONObject jsonItem = new JSONObject();
		jsonArray.add(jsonItem);

		// get the different request parameters as string
		String criterias = request.getParameter("criterias");
		// The criteria must parse as a JSON array, because executeAction casts this entry to
		// JSONArray and passes it to P8Util.setProperties as the new property values.
		JSONArray criteriasJsonArray = JSONArray.parse(criterias);
		jsonItem.put("criterias", criteriasJsonArray);

		String permissionJSON = request.getParameter("acl");
		// The ACL is optional; without it no "acl" key is stored, executeAction reads null and
		// passes null to P8Permission.getPermissionsFromJSON.
		if (permissionJSON != null) {
			JSONArray permissionJSONArray = JSONArray.parse(permissionJSON);
			jsonItem.put("acl", permissionJSONArray);
		}

		request.setAttribute("json_post", jsonArray);
	}

	/**
	 * Executes the check in document action.
	 * 
	 * @param request
	 *            the HTTP servlet request
	 * @param response
	 *            the HTTP servlet response
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		String serverName = request.getParameter("repositoryId");
		// Each early return inside the try below calls counter.stop() itself, because those
		// returns skip the stop call at the end of the method.
		MonitoringCounter counter = new PchUserMonitoringCounter(serverName,
				PCHCounters.CHECKIN_DOCUMENT);
		counter.start();
		getResources(request);
		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);
		// obtain connection
		P8Connection connection = getConnection(request);
		Connection ceConnection = connection.getCEConnection();

		ClassDescription classDescription = null;

		// A multipart form with an uploaded file gets an HTML-wrapped response; requests with no
		// action form, or a form without a file, get plain JSON.
		if (getActionForm() != null) {
			searchResultsMediator
					.setResponseAsHtml(((FileUploadActionForm) getActionForm())
							.getUploadFile() != null);
		} else {
			searchResultsMediator.setResponseAsHtml(false);
		}

		InputStream is = null;

		// Check-ins that share one P8Connection run one after another; the lock covers the whole
		// body, including content transfer and the save.
		synchronized (connection) // only one check in per connection at a time
		{
			try {
				// gets config info
				getConfigInfo(request);

				// obtain current user
				User currentUser = Factory.User.fetchCurrent(ceConnection,
						null);

				// gets the parameters from the request
				String className = request.getParameter("template_name");
				String contentSourceType = request
						.getParameter("parm_content_source_type");
				String pid = request.getParameter("docid");
				String securityPolicyId = request
						.getParameter("securityPolicyId");
				boolean keepCheckedOut = getBooleanRequestParameter(request,
						"parm_keep_checked_out", false);
				// content taken from a repository document keeps the
				// document checked out
				if (contentSourceType
						.equalsIgnoreCase("RepositoryDocument")) {
					keepCheckedOut = true;
				}
				// Both flags default to false, giving no auto classification and a major version
				// when the parameters are absent.
				AutoClassify autoClassify = getBooleanRequestParameter(request,
						"autoClassify", false) ? AutoClassify.AUTO_CLASSIFY
						: AutoClassify.DO_NOT_AUTO_CLASSIFY;
				CheckinType checkinType = getBooleanRequestParameter(request,
						"asMinorVersion", false) ? CheckinType.MINOR_VERSION
						: CheckinType.MAJOR_VERSION;

				String sourceDocumentId = request
						.getParameter("contentSourceDocId");
				Logger.logDebug(this, methodName, request,
						"contentSourceDocId = " + sourceDocumentId);
				String sourceRepositoryId = request
						.getParameter("contentSourceRepositoryId");
				Logger.logDebug(this, methodName, request,
						"contentSourceRepositoryId = " + sourceRepositoryId);
				boolean sourceDelete = getBooleanRequestParameter(request,
						"contentSourceDelete", false);
				Logger.logDebug(this, methodName, request,
						"contentSourceDelete = " + sourceDelete);

				String sourceRepositoryType = null;

				// The source repository type is resolved only for a non-empty source id; otherwise
				// it stays null and the source delete near the end cannot match "box".
				if (sourceRepositoryId != null
						&& sourceRepositoryId.length() > 0) {
					RepositoryConfig sourceRepositoryConfig = Config
							.getRepositoryConfigUsingIdOrServerName(request,
									sourceRepositoryId);
					sourceRepositoryType = sourceRepositoryConfig.getType();
					Logger.logDebug(this, methodName, request,
							"contentSourceRepositoryType = "
									+ sourceRepositoryType);
				}

				// get the different request parameters as string
				JSONArray jsonArray = (JSONArray) getJSONRequest(request);
				// Only the first item of the JSON array is used; readJSONRequest always builds
				// exactly one.
				JSONObject jsonObj = (JSONObject) jsonArray.get(0);
				JSONArray criteriasJsonArray = (JSONArray) jsonObj
						.get("criterias");

				JSONArray permissionJsonArray = (JSONArray) jsonObj.get("acl");

				Logger.logDebug(this, methodName, request,
						"Request Parameter: serverName = "
								+ (serverName != null ? serverName : ""));
				Logger.logDebug(this, methodName, request,
						"Request Parameter: className = "
								+ (className != null ? className : ""));
				Logger.logDebug(this, methodName, request,
						"Request Parameter: documentID = "
								+ (pid != null ? pid : ""));
				Logger.logDebug(this, methodName, request,
						"Request Parameter: criterias = "
								+ (criteriasJsonArray != null ? criteriasJsonArray
										.toString() : ""));
				Logger.logDebug(this, methodName, request,
						"Request Parameter: permissions = "
								+ (permissionJsonArray != null ? permissionJsonArray
										.toString() : ""));
				Logger.logDebug(this, methodName, request,
						"Request Parameter: securityPolicy = "
								+ (securityPolicyId != null ? securityPolicyId
										: ""));
				Logger.logDebug(this, methodName, request,
						"Request Parameter: keepCheckedOut = " + keepCheckedOut);
				Logger.logDebug(this, methodName, request,
						"Request Parameter: autoClassify = "
								+ (autoClassify == AutoClassify.AUTO_CLASSIFY));
				Logger.logDebug(
						this,
						methodName,
						request,
						"Request Parameter: asMinorVersion = "
								+ (checkinType == CheckinType.MINOR_VERSION));

				// put the server name into the mediator so it can later be
				// retrieved
				searchResultsMediator.setServerName(serverName);

				// obtain object store
				ObjectStore objectStore = P8Util.getObjectStore(request,
						connection, null);

				// fetch class description
				classDescription = Factory.ClassDescription.fetchInstance(
						objectStore, className, null);
				Logger.logDebug(this, methodName, request,
						" classDescription.get_Id(); = "
								+ classDescription.get_Id());
				searchResultsMediator.addClassDescription(classDescription);
				SecurityPolicy securityPolicy = null;
				// An empty or absent securityPolicyId leaves the security policy null, so the
				// document's policy is not changed.
				if (securityPolicyId != null && securityPolicyId.length() > 0) {
					securityPolicy = Factory.SecurityPolicy.fetchInstance(
							objectStore, new Id(securityPolicyId), null);
				}

				Document doc = P8Util
						.getDocument(request, connection, pid);
				// The reservation is the checked-out object that receives the changes; it is null
				// when the document is not checked out.
				Document checkedOutDoc = (Document) doc.get_Reservation();

				currentUser.get_Name();

				if (contentSourceType
						.equalsIgnoreCase("RepositoryDocument")
						&& !doc.get_IsReserved()) {
					Logger.logDebug(this, methodName, request,
							"Checking out document");
					// The checkout is saved with refresh so the reservation property is populated
					// before it is read again on the next lines.
					doc.checkout(ReservationType.OBJECT_STORE_DEFAULT, null,
							null, null);
					doc.save(RefreshMode.REFRESH);
					checkedOutDoc = (Document) doc.get_Reservation();
					keepCheckedOut = false;
				}

				// With no reservation there is nothing to check in, so an error is returned
				// without touching the document.
				if (checkedOutDoc == null) {
					searchResultsMediator.addError(
							"checkin.error.notCheckedOut", (Object[]) null);
					writeJSONMediator(request, response);
					Logger.logExit(this, methodName, request);
					counter.stop();
					return;
				}

				Logger.logDebug(this, methodName, request,
						"Document checked out by "
								+ checkedOutDoc.get_Creator());

				if (!keepCheckedOut) {
					// The access mask is tested only when a check-in will really happen. A minor
					// check-in needs bit 0x40 set and a major check-in needs bit 4 set; for
					// example a mask of 0x44 passes both tests, while 0x04 passes only the major
					// one.
					int access = checkedOutDoc.getAccessAllowed();
					// CHECKSTYLE:OFF
					if (checkinType == CheckinType.MINOR_VERSION) {
						if ((access & 0x40) != 64) {
							searchResultsMediator
									.addError("checkin.error.noMinorVersionPermission",
											(Object[]) null);
							writeJSONMediator(request, response);
							Logger.logExit(this, methodName, request);
							counter.stop();
							return;
						}
					} else if ((access & 4) != 4) {
						searchResultsMediator.addError(
								"checkin.error.noMajorVersionPermission",
								(Object[]) null);
						writeJSONMediator(request, response);
						Logger.logExit(this, methodName, request);
						counter.stop();
						return;
					}
				}
				// CHECKSTYLE:ON

				// Document exclusively reserved by checkedOutBy user, verify
				// that the current user ID is same as checkedOutBy user
				if (checkedOutDoc.get_ReservationType() == ReservationType.EXCLUSIVE) {
					String checkedOutByUser = checkedOutDoc.get_Creator();
					if (!checkedOutByUser.equals(connection.getUserId())) {
						Logger.logDebug(
								this,
								methodName,
								request,
								"Check in not allowed: the current user Id "
										+ connection.getUserId()
										+ " does not match the checked out by user "
										+ checkedOutByUser + ".");
						searchResultsMediator.addError(
								"checkin.error.exclusiveDifferentUser",
								checkedOutByUser);
						writeJSONMediator(request, response);
						Logger.logExit(this, methodName, request);
						counter.stop();
						return;
					}
				}

				String docClass = checkedOutDoc.get_ClassDescription()
						.getProperties().getStringValue("SymbolicName");
				// The class changes only when its symbolic name differs from the requested
				// template name.
				if (!docClass.equals(className)) {
					checkedOutDoc.changeClass(className);
				}

				P8Util.setProperties(request, checkedOutDoc, criteriasJsonArray,
						classDescription, P8Util.ModifyType.CHECKIN);

				// Uploaded files and external URLs take content from the action form. Repository
				// content is fetched from the source repository, and its stream and size are
				// handed to setContent through request attributes, with a null form. The stream
				// setContent returns is the one closed in the finally block.
				if (contentSourceType
						.equalsIgnoreCase("Document")
						|| contentSourceType
								.equalsIgnoreCase("ExternalURL")) {
					is = setContent(request, checkedOutDoc, contentSourceType,
							getActionForm());
				} else if (contentSourceType
						.equalsIgnoreCase("RepositoryDocument")) {
					DocumentInfo docInfo = RepositoryDocumentCopyUtil
							.getDocument(request, sourceRepositoryType,
									sourceRepositoryId, sourceDocumentId);
					is = docInfo.getInputStream();
					request.setAttribute("contentSourceInputStream",
							is);
					request.setAttribute("contentSourceInputStreamSize",
							docInfo.getSize());

					is = setContent(request, checkedOutDoc, contentSourceType,
							null);
				}

				if (securityPolicy != null) {
					checkedOutDoc.set_SecurityPolicy(securityPolicy);
				}
				// When the permission JSON yields no list, the reservation keeps its existing
				// permissions.
				AccessPermissionList apl = P8Permission
						.getPermissionsFromJSON(permissionJsonArray,
								this.getConnection(request), true);
				if (apl != null) {
					checkedOutDoc.set_Permissions(apl);
				}

				// documents returned in the search results
				ArrayList<Document> hits = new ArrayList<Document>(1);

				try {
					// The save runs even when the document stays checked out, so property, content
					// and security changes persist on the reservation.
					if (!keepCheckedOut) {
						checkedOutDoc.checkin(autoClassify, checkinType);
					}

					checkedOutDoc.save(RefreshMode.REFRESH);

					// The newly checked-in version is returned when a check-in happened and it is
					// either major or the document has no major version yet. In that case the new
					// id is mapped to the old docid so the caller can replace the row. Otherwise,
					// for example a minor check-in on a document at major version 1, the original
					// document is refreshed and returned with its checkout state shown.
					if (!keepCheckedOut
							&& (checkinType != CheckinType.MINOR_VERSION || doc
									.get_MajorVersionNumber().intValue() <= 0)) {
						HashMap updatedDocIds = new HashMap<String, String>(1);
						updatedDocIds.put(
								P8Util.getDocId(checkedOutDoc.getObjectReference()),
								pid);
						searchResultsMediator.setUpdatedDocIds(updatedDocIds);
						hits.add(checkedOutDoc);
					} else {
						searchResultsMediator
								.setShowCheckoutIfReservation(true);
						doc.refresh();
						hits.add(doc);
					}

				} catch (EngineRuntimeException e) {
					// Display more user friendly message if it is required
					// value absent exception
					if (e.getExceptionCode() == ExceptionCode.E_REQUIRED_VALUE_ABSENT) {
						String message = e.getMessage();
						// Look for the last occurance of "property" and get the
						// index, add 9 characters to get take out the word
						// property.
						String propertyMessage = message.substring(message
								.lastIndexOf("property") + 9);

						if (propertyMessage != null) {
							String symbolicName = propertyMessage
									.substring(0, propertyMessage
											.indexOf(" "));

							PropertyDescription pd = P8Util
									.getPropertyDescription(classDescription,
											symbolicName);
							searchResultsMediator.addError(
									"additem.error.document.requiredattribute",
									pd.get_DisplayName());
						}
					}
					// Rethrowing sends control to the outer catch. Because an error is already
					// queued, the generic failure message is not added there.
					throw e;
				}

				P8SearchResultsBean searchResultsBean = new P8SearchResultsBean(
						request);
				searchResultsBean.setHits(hits);

				searchResultsMediator.setSearchResultsBean(searchResultsBean);

				// Box collaboration data is added for the returned hit only when the Box share
				// feature is enabled and supported for this connection.
				if (P8SocialCollaborationProxy.isBoxShareEnabledAndSupported(
						request, connection)) {
					searchResultsMediator
							.setBoxCollaborationProperties(P8SocialCollaborationProxy
									.retrieveBoxSummaryData(connection, hits));
				}

				searchResultsMediator.addMessage("checkinDocument.success");

				// if requested and the source repository is box, delete the
				// source document
				if (contentSourceType
						.equalsIgnoreCase("RepositoryDocument")
						&& sourceDelete
						&& "box".equalsIgnoreCase(sourceRepositoryType)) {
					// delete the document
					RepositoryDocumentCopyUtil.deleteDocument(request,
							sourceRepositoryType, sourceRepositoryId,
							sourceDocumentId);
				}
			} catch (Exception e) {
				// FDC: log first data capture
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				// Errors queued earlier, such as the required-value message, are kept; the generic
				// check-in failure is added only when none exist.
				if (searchResultsMediator.getErrors() == null
						|| searchResultsMediator.getErrors().isEmpty()) {
					searchResultsMediator.addError("checkin.error.failed");
				}
			} finally {
				// Finally blocks also run on the early returns above, so the content stream and
				// upload form are released on every path out of the try.
				if (is != null) {
					is.close();
				}
				if (this.getActionForm() != null) {
					this.cleanupForm(this.getActionForm());
				}
			}
		}

		// On the normal and exception paths the response is written after the lock is released;
		// the early-return paths write it while still holding the lock.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);

		counter.stop();
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		getResources(request);
		// A fresh mediator is built here, so validation errors and the server name collect in it
		// before any check-in work.
		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) createMediator(request);

		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: server = "
						+ (serverName != null ? serverName : ""));

		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request,
				"Request Parameter: docid = " + (pid != null ? pid : ""));

		// All three checks run without returning early, so one response can report several
		// problems at once.
		if (serverName == null || serverName.trim().length() < 1) {
			searchResultsMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		searchResultsMediator.setServerName(serverName);

		if (pid == null || pid.trim().length() < 1) {
			searchResultsMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}

		Boolean maxFileSizeExceeded = (Boolean) request
				.getAttribute("org.apache.struts.upload.MaxLengthExceeded");
		if (maxFileSizeExceeded != null && maxFileSizeExceeded.booleanValue()) {
			searchResultsMediator.addError("import.filesize.exceed.maxlength");
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);
		// Returns true only when no check flagged the request as having errors.
		return !getRequestHasErrors(request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		P8Connection connection = getConnection(request);
		// The mediator is tied to this request's resources, locale and repository connection, and
		// executeAction later casts it back to P8SearchResultsMediator.
		BaseMediator baseMediator = new P8SearchResultsMediator(request,
				this.getResources(request), request.getLocale(), connection);
		return baseMediator;
	}

	public void unlockAndUpdateSearchResults(HttpServletRequest request,
			HttpServletResponse response, String newDocId, String origDocId,
			String serverName, ClassDescription classDescription)
			throws Exception {

		final String methodName = "unlockAndUpdateSearchResults";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		P8SearchResultsMediator searchResultsMediator = (P8SearchResultsMediator) getMediator(request);

		Logger.logExit(this, methodName, request);

	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		// Only request parameters are logged, at info level, so the failing request can be
		// identified without the document itself.
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: server = "
						+ (serverName != null ? serverName : ""));

		String itemTypeName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: itemTypeName = "
						+ (itemTypeName != null ? itemTypeName : ""));

		String pid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request,
				"Request Parameter: docid = " + (pid != null ? pid : ""));

		String contentSourceType = request
				.getParameter("parm_content_source_type");
		Logger.logInfo(this, methodName, request,
				"contentSourceType = "
						+ (contentSourceType != null ? contentSourceType : ""));

		// The upload details (MIME type, length and file name) are logged only for uploaded-file
		// content; other source types have no such parameters here.
		if ("Document".equalsIgnoreCase(contentSourceType)) {
			String partMimeType = request.getParameter("mimetype");
			Logger.logInfo(this, methodName, request,
					"Request Parameter: partMimeType = "
							+ (partMimeType != null ? partMimeType : ""));

			String partLength = request.getParameter("parm_part_length");
			Logger.logInfo(this, methodName, request,
					"Request Parameter: partLength = "
							+ (partLength != null ? partLength : ""));

			String partFileName = request.getParameter("parm_part_filename");
			Logger.logInfo(this, methodName, request,
					"Request Parameter: partFileName = "
							+ (partFileName != null ? partFileName : ""));
		}
	}
}
