/*
 * Rebuilds OnDemand search hits from a posted JSON array of workflow step attachments and returns
 * them as JSON through a search-results mediator. readJSONRequest parses the request body into the
 * "json_post" request attribute, and executeAction reads that attribute. When the array or
 * repositoryId is missing, only the empty mediator is written. Each attachment's id and folder
 * name are used to open its folder and recreate the hit. The last folder opened supplies the
 * folder details set on the mediator. Server work runs while holding the connection's lock.
 */
package com.ibm.ecm.struts.actions.od.workflow;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.od.ODBaseAction;
import com.ibm.ecm.util.od.ODSearchResultsBean;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODGetStepAttachmentItemsAction extends ODBaseAction
{

	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		request.setCharacterEncoding("UTF-8");
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		// Null when readJSONRequest found no body; the whole processing block is then skipped.
		JSONArray attachmentsJsonArray = (JSONArray)request.getAttribute("json_post");
		if (attachmentsJsonArray != null)
		{
			Logger.logDebug(this, methodName, request, "Attachments item array length: " + attachmentsJsonArray.size());
			String stepParameterName = request.getParameter("step_parameter");
			Logger.logDebug(this, methodName, request, "stepParameterName = " + stepParameterName);
			String stepAttachmentName = request.getParameter("step_attachment_name");
			Logger.logDebug(this, methodName, request, "stepAttachmentName = " + stepAttachmentName);
			ODServer server = null;
			ODFolder folder = null;
			// A fresh lock object guarantees the synchronized block never receives null, even
			// without a repositoryId.
			Object synchObject = new Object();
			ODSearchResultsMediator searchResultsMediator = (ODSearchResultsMediator)getMediator(request);
			if (repositoryId != null)
			{
				server = getConnection(request);
				// Locking on the server object serializes requests that share this connection; a
				// null connection falls back to a private lock that excludes no one.
				synchObject = server == null ? new Object() : server;
			}
			synchronized(synchObject)
			{
				try
				{
					if (repositoryId != null)
					{
						searchResultsMediator.setServer(server);
						// get repository config
						RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
						if (repositoryConfig != null)
						{
							// set page size and show document location
							searchResultsMediator.setPageSize(200);
							// The page size is fixed at 200 here rather than taken from the
							// repository configuration.
							searchResultsMediator.setShowDocLocation(repositoryConfig.isShowDocLocation());
							Logger.logDebug(this, methodName, request, "showDocLocation = " + repositoryConfig.isShowDocLocation());
						}
						//Iterate through attachment items and recreate OD hit objects
						String currentFolderName = null;
						// Sized for every attachment, but only attachments that have both an id
						// and a description and that recreate without an ODException add a hit.
						Vector<ODHit> vectorHits = new Vector<ODHit>(attachmentsJsonArray.size());
						for (int index = 0; index < attachmentsJsonArray.size(); index++)
						{
							JSONObject attachment = (JSONObject)attachmentsJsonArray.get(index);
							String folderName = null;
							String id = null;
							Object attachmentId = attachment.get("attachment_id");
							if (attachmentId != null)
							{
								id = attachmentId.toString();
								Object folderObject = attachment.get("attachment_description");
								if (folderObject == null)
								{
									Logger.logDebug(this, methodName, request, "Attachment description is not correct format, missing OD folder name.");
								}
								else
								{
									folderName = folderObject.toString();
								}
							}
							Logger.logDebug(this, methodName, request, "Attachment id: " + id);
							// The folder name is set only when an id exists, so this single check
							// skips attachments missing either value.
							if (folderName == null)
								continue;
							//Open the folder only when it differs from the current one
							if (currentFolderName == null)
							{
								// A folder is reopened only when the name changes between
								// consecutive attachments: folders A, A, B open A and then B, so
								// grouping attachments by folder saves opens.
								folder = openFolder(request, server, folderName);
								currentFolderName = folderName;
							}
							else if (!folderName.equals(currentFolderName))
							{
								folder = openFolder(request, server, folderName);
								currentFolderName = folderName;
							}
							Logger.logDebug(this, methodName, request, "Opened folder: " + currentFolderName);
							try
							{
								// An ODException here only drops this attachment; the loop
								// continues with the next one.
								ODHit hit = folder.recreateHit(id);
								vectorHits.add(hit);
							}
							catch (ODException ode)
							{
								Logger.logDebug(this, methodName, request, "Current attachment item could not be retrieved (object not found).");
							}
						}
						// The bean receives a shallow copy of the vector, so the bean and
						// vectorHits hold separate lists.
						ODSearchResultsBean searchResultsBean = new ODSearchResultsBean(request, (Vector)vectorHits.clone());
						Logger.logDebug(this, methodName, request, "Number of hits found --> [OD Vector = " + vectorHits.size() + "] [SearchResults Bean = " + searchResultsBean.size() + "]");
						// Holds the last folder opened, or null when every attachment was skipped.
						searchResultsMediator.setFolder(folder);
						if (folder != null)
						{
							searchResultsMediator.setFolderDescription(folder.getName());
							searchResultsMediator.setSearchMessage(folder.getSearchMessage());
						}
						searchResultsMediator.setSearchResultsBean(searchResultsBean);
					}
				}
				catch (ODException ode)
				{
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, ode);
					// Only the low 16 bits of the error id are reported: 0x00010005 becomes 5.
					searchResultsMediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0xffff));
					if (folder != null)
						folder.close();
				}
				catch (Exception e)
				{
					logFDC(request, response, null, methodName);
					Logger.logError(this, methodName, request, e);
					searchResultsMediator.addError("error.exception.general", e.getMessage());
					if (folder != null)
						folder.close();
				}
			}
		}
		// Runs on every path, so empty requests and caught errors still return the mediator's
		// messages.
		writeJSONMediator(request, response);
	}

	protected BaseMediator createMediator(HttpServletRequest request)
	{
		BaseMediator searchResultsMediator = new ODSearchResultsMediator(request, getResources(request), request.getLocale());
		// Stored under "mediator" so later steps of the request can retrieve the same instance.
		request.setAttribute("mediator", searchResultsMediator);
		return searchResultsMediator;
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// no required parameters and no required fields
		return true;
	}

	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
		//nothing to log
	}
	
    public void readJSONRequest(HttpServletRequest request) throws IOException
	{
	    String strJsonFormData = readJSON(request);
	    if (strJsonFormData != null)
	    {
		    // The body must be a JSON array; an object or malformed text makes parse throw instead
		    // of setting the attribute.
		    JSONArray jsonArray = JSONArray.parse(strJsonFormData);
		    request.setAttribute("json_post", jsonArray);
		}
	}

}
