package com.ibm.ecm.actions.box.workflow;

import com.box.sdk.BoxItem;
import com.ibm.ecm.actions.box.BoxBaseAction;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediators.box.BoxSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BoxGetStepAttachmentItemsAction extends BoxBaseAction {

	// Accepts the following request parameters:
	//
	// repositoryId			- id of the repository to get
	// step_parameter		- name of the attachment step parameter (logged only)
	// step_attachment_name	- name of the attachment step (logged only)
	//
	// The step attachments are extracted from the JSON post data payload.
	//
	// Returns the following JSON data:
	//
	// items[]				- collection of retrieved BoxItem objects

	/**
	 * Retrieves associated BoxItem objects declared as step attachments
	 *
	 * @param request
	 *            the request associated with the action.
	 * @param response
	 *            the response associated with the action.
	 * @throws Exception
	 *             if something goes wrong while executing the action.
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#executeAction(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// make sure to set the encoding
		request.setCharacterEncoding("UTF-8");

		// handle parameter values
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);

		// attachment step json array data from data payload
		JSONArray attachmentsJsonArray = (JSONArray) request.getAttribute("json_post");

		if (attachmentsJsonArray != null) {
			Logger.logDebug(this, methodName, request, "Attachments item array length: " + attachmentsJsonArray.size());

			String stepParameterName = request.getParameter("step_parameter");
			Logger.logDebug(this, methodName, request, "stepParameterName = " + stepParameterName);

			String stepAttachmentName = request.getParameter("step_attachment_name");
			Logger.logDebug(this, methodName, request, "stepAttachmentName = " + stepAttachmentName);

			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);

			// setup the search results mediator
			BoxSearchResultsMediator mediator = (BoxSearchResultsMediator) getMediator(request);
			// set the repository id
			mediator.setServerName(repositoryId);

			try {

				// get Box connection
				BoxConnection connection = getConnection(request);

				ArrayList<BoxItem.Info> list = new ArrayList<BoxItem.Info>();

				// iterate through json representation of selected items
				for(int i = 0; i < attachmentsJsonArray.size(); i++) {

					JSONObject attachment = (JSONObject)attachmentsJsonArray.get(i);

					String id = null;

					Object attachmentId = attachment.get("attachment_id");
					if (attachmentId != null) {
						id = attachmentId.toString();
					} else {

						Object versionId = attachment.get("attachment_version");
						if (versionId != null) {
							id = versionId.toString();
						}

					}

					Logger.logDebug(this, methodName, request, "Attachment id: " + id);
					if (id == null) {
						continue;
					}

					// derive type and identity
					String type, identity;
					if (id.equals("/")) {
						// special case: "/" denotes the root folder
						identity = id;
						type = BoxClass.folder.toString();
					} else {
						type = BoxUtil.getObjectType(id);
						identity = BoxUtil.getObjectIdentity(id);
					}

					// retrieve Box item (may throw object not found exception which is being caught
					// and ignored)
					try {
						BoxItem.Info boxItemInfo = BoxUtil.getItemInfo(repositoryConfig, connection.getConnection(), identity, type);
						list.add(boxItemInfo);
					}
					catch (Exception ex) {
						Logger.logDebug(this, methodName, request,
								"Current attachment item could not be retrieved (object not found).");
						// just ignore
					}

				}

				// add retrieved item list to mediator
				mediator.setItems(list);

			} catch (Exception ex) {
				Logger.logError(this, methodName, request, ex);
				mediator.addError("error.exception.general", ex.getMessage());
				writeJSONMediator(request, response);
				return;
			}

			// write the JSON structure to the response
			writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);

		}

	}

	@Override
    public void readJSONRequest(HttpServletRequest request) throws IOException {

        // read the JSON data from the request
        String strJsonFormData = readJSON(request);

        if (strJsonFormData != null) {
        	// parse the JSON data to create a JSONArray
        	JSONArray jsonArray = JSONArray.parse(strJsonFormData);
            // save the JSONArray for further processing in the action
            request.setAttribute("json_post", jsonArray);
        }

    }

	/**
	 * Overrides creating the Box mediator
	 *
	 * @param request
	 *            the request associated with the action.
	 * @return Box search results mediator
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		BoxConnection con = getConnection(request);
		BoxSearchResultsMediator mediator = new BoxSearchResultsMediator(request, getResources(request), request.getLocale(), con);
		return mediator;
	}

	/**
	 * Overrides request validation
	 *
	 * @param request
	 *            the request associated with the action.
	 * @param response
	 *            the response associated with the action.
	 * @return always true.
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	/**
	 * Overrides FDC handling
	 *
	 * @param request
	 *            the related request.
	 * @param response
	 *            the related response.
	 * @param params
	 *            the related parameters.
	 * @param methodName
	 *            the associated method name.
	 * @see com.ibm.ecm.actions.box.BoxBaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      java.lang.String)
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		// no specific FDC handling for this action.
	}

}
