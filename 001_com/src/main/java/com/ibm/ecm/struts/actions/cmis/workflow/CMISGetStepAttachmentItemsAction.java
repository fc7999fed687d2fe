/*
 * Resolves the attachments of a workflow step into repository objects and returns them as JSON.
 * readJSONRequest parses the posted body into a JSONArray and stores it as the "json_post" request
 * attribute. executeAction then reads that array and works out an object id for each entry from
 * attachment_id and attachment_version, then fetches the object through
 * CMISUtil.getPersistableObject. It picks the current, released or static version and wraps the
 * result in a CMISAttachment. Entries whose object cannot be found are logged and left out. The
 * resolved attachments, page size and default columns are then set on the mediator and written,
 * all while holding the lock on cmisSession.
 */
package com.ibm.ecm.struts.actions.cmis.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.workflow.CMISStepAttachmentItemsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cmis.CMISBaseAction;
import com.ibm.ecm.util.cmis.CMISAttachment;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class CMISGetStepAttachmentItemsAction extends CMISBaseAction {

	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		// Set before any parameter is read, so the step_parameter and step_attachment_name values
		// are decoded as UTF-8.
		request.setCharacterEncoding("UTF-8"); 
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		
		CMISStepAttachmentItemsMediator searchResultsMediator = (CMISStepAttachmentItemsMediator) getMediator(request);
		searchResultsMediator.setServer(connection);
		
		synchronized (cmisSession) {
			try {
				// Filled by readJSONRequest. When no body was posted the attribute is absent, no
				// attachments are set, and only the mediator's existing state is written.
				JSONArray attachmentsJsonArray = (JSONArray)request.getAttribute("json_post");
				
				if (attachmentsJsonArray != null) {
					Logger.logDebug(this, methodName, request, "Attachments item array length: " + attachmentsJsonArray.size());
					String stepParameterName = request.getParameter("step_parameter");
					Logger.logDebug(this, methodName, request, "stepParameterName = " + stepParameterName);
					String stepAttachmentName = request.getParameter("step_attachment_name");
					Logger.logDebug(this, methodName, request, "stepAttachmentName = " + stepAttachmentName);
					
					ArrayList<CmisObject> hits = new ArrayList<CmisObject>(attachmentsJsonArray.size());
					ArrayList<CMISAttachment> attachments = new ArrayList<CMISAttachment>(attachmentsJsonArray.size());
					for (int index = 0; index < attachmentsJsonArray.size(); index++)
					{
						// A missing key leaves the matching name, version or id as null, because
						// each value is converted with toString only when it is present.
						JSONObject attachment = (JSONObject)attachmentsJsonArray.get(index);
						Object attachment_name = attachment.get("attachment_name");
						String name = null;
						if (attachment_name != null) {
							name = attachment_name.toString();
						}
						Object attachment_version = attachment.get("attachment_version");
						String version = null;
						if (attachment_version != null) {
							version = attachment_version.toString();
						}
						Object attachment_id = attachment.get("attachment_id");
						String id = null;
						if (attachment_id != null) {
							id = attachment_id.toString();
						}
						
						/*
						 * An attachment item's id is:
						 * -The attachment id if it is a current version attachment item (i.e. null version)
						 * -The version value if it is a static version attachment
						 * -The attachment id if it is a released version attachment item (i.e. -1 version)
						 */
						String attachmentId = null;						
						// Example: attachment_id "A" with no version resolves to "A", with version
						// "-1" it also resolves to "A", and with version "V1" it resolves to "V1".
						if (version == null || version.length() == 0) {
							// Current version has version null
							attachmentId = id;
						} else {
							// Earlier versions:
							// 1) -1 means released version; use the attachment id
							// 2) Any other value means static version; use the version value
							if (version.equals("-1")) {
								attachmentId = id;
							} else {
								attachmentId = version;
							}											
						}
						Logger.logDebug(this, methodName, request, "Attachment id: " + attachmentId);
						
						// Get the id or latest version id from the object
						try
						{
							// A CmisObjectNotFoundException or CmisInvalidArgumentException here
							// is only logged, and the entry is skipped, so attachments can end up
							// shorter than the posted array.
							CmisObject cmisObject = CMISUtil.getPersistableObject(request, connection, attachmentId, false);
							if (cmisObject != null) {								
								if (cmisObject instanceof Document) {
									/*
									 * Handle current version item, static version and released version
									 * cases separately.
									 */
									if (version == null || version.length() == 0) {
										/*
										 * Current version case.
										 */
										Logger.logDebug(this, methodName, request, "Current version attachment.");
										try {
											Document cmisLatestVersionObject = null;
											// Only versionable document types are asked for a
											// later version. Non-versionable documents are used
											// exactly as fetched.
											boolean versioningOn = ((DocumentType) cmisObject.getType()).isVersionable();
											if (versioningOn) {
												// With false, OpenCMIS returns the latest version of
												// the series whether or not it is a major version.
												cmisLatestVersionObject = ((Document) cmisObject).getObjectOfLatestVersion(false);	
											}
											else {
												cmisLatestVersionObject = (Document)cmisObject;
											}
											attachments.add(new CMISAttachment(request, name, null, repositoryId, id, version, cmisLatestVersionObject));
										} catch (CmisInvalidArgumentException ciae) {
											//TODO Add message to display in activity map
											Logger.logDebug(this, methodName, request,
													"Retrieving current version failed, using original version");
											// If the repository rejects the latest-version
											// request, the object fetched by id is used instead,
											// so the attachment is still listed.
											attachments.add(new CMISAttachment(request, name, null, repositoryId, id, version, cmisObject));
										}
									} else {
										if (version.equals("-1")) {
											/*
											 * Released version case.
											 */
											Logger.logDebug(this, methodName, request, "Released version attachment.");
											try {
												Document cmisLatestVersionObject = null;
												boolean versioningOn = ((DocumentType) cmisObject.getType()).isVersionable();
												if (versioningOn) {
													// With true, OpenCMIS returns the latest major
													// version, which is what a released-version
													// attachment refers to.
													cmisLatestVersionObject = ((Document) cmisObject).getObjectOfLatestVersion(true);
												}
												else {
													cmisLatestVersionObject = (Document)cmisObject;
												}
												attachments.add(new CMISAttachment(request, name, null, repositoryId, id, version, cmisLatestVersionObject));
											} catch (CmisInvalidArgumentException ciae) {
												//TODO Add message to display in activity map...
												Logger.logDebug(this, methodName, request,
														"Retrieving released version failed, using original version");
												attachments.add(new CMISAttachment(request, name, null, repositoryId, id, version, cmisObject));
											}
										} else {
											/*
											 * Static version case.
											 */
											Logger.logDebug(this, methodName, request, "Static version attachment.");
											/*
											 * Use the object retrieved by the static version's id.
											 */
											attachments.add(new CMISAttachment(request, name, null, repositoryId, id, version, cmisObject));
										}
									}
								} else {
									// Non-document objects such as folders are wrapped as fetched,
									// with no version resolution.
									attachments.add(new CMISAttachment(request, name, null, repositoryId, id, version, cmisObject));
								}
							} else {
								//TODO Placeholder for actual error messaging into activity map
								Logger.logDebug(this, methodName, request, "Current attachment item could not be retrieved (object not found).");
							}
						} catch (CmisObjectNotFoundException confe) {
							//TODO Placeholder for actual error messaging into activity map
							Logger.logDebug(this, methodName, request, "Current attachment item could not be retrieved (object not found).");
						} catch (CmisInvalidArgumentException ciae) {
							//TODO Placeholder for actual error messaging into activity map
							Logger.logDebug(this, methodName, request, "Current attachment item could not be retrieved (invalid argument).");							
						}
					}
					
					searchResultsMediator.setPageSize(this.pageSize);
					searchResultsMediator.setSearchResults(hits);
					// The CMISAttachment list carries the resolved objects together with the name,
					// id and version taken from the request.
					searchResultsMediator.setSearchResultAttachments(attachments);
					
					// The column names are CMIS property ids: name, content size, last modifier,
					// last modification date and version label.
					String[] defaultColumns = {"cmis:name", "cmis:contentStreamLength", "cmis:lastModifiedBy", "cmis:lastModificationDate", "cmis:versionLabel"};
					searchResultsMediator.setDisplayColumns(defaultColumns);
				}
			} catch (Exception e) {
				// logFDC is empty in this class, so the error is recorded only by the log call and
				// the general error added to the mediator.
				logFDC(request, response, null, methodName);

				Logger.logError(CMISGetStepAttachmentItemsAction.class, methodName, request, e);
				searchResultsMediator.addError("error.exception.general", e.getMessage());
			}
			// Written on both the success and the error path, and while the session lock is still
			// held.
			writeJSONMediator(request, response);
		}
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		CMISStepAttachmentItemsMediator searchResultsMediator = new CMISStepAttachmentItemsMediator(
				request, this.getResources(request), request.getLocale());
		request.setAttribute("mediator", searchResultsMediator);
		return searchResultsMediator;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// Accepts every request. A missing or empty body is handled in executeAction by skipping
		// all processing.
		return true;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}
	
	@Override
	public void readJSONRequest(HttpServletRequest request) throws IOException {
		// The raw body is parsed only when readJSON returns text. Otherwise "json_post" stays
		// unset.
		String strJsonFormData = readJSON(request);
		if (strJsonFormData != null) {
			JSONArray jsonArray = JSONArray.parse(strJsonFormData);
			request.setAttribute("json_post", jsonArray);
		}
	}

}
