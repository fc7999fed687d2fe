/*
 * Deletes one or more tags from a Box file or folder. It collects the tags to remove, reads the
 * item's current tags, removes the requested ones and writes the remaining list back through
 * BoxUtil. The remaining tags are returned as social data along with a message that depends on how
 * many tags were requested. The file path is taken when template_name equals BoxClass.file; any
 * other template is handled as a folder.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.SocialDataMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SocialDatum;
import com.ibm.ecm.util.Tag;
import com.ibm.ecm.util.box.BoxClass;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BoxDeleteTagAction extends BoxBaseSocialDataAction {

	/**
	 * Execute the action.
	 * @param request The HTTP servlet request.
	 * @param response The HTTP servlet response.
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final String method = "executeAction";
		Logger.logEntry(this, method, request);

		// serverName is only logged; the repository config is resolved from the request by the
		// config interface.
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, method, request, "Request Parameter: serverName" + " = " + serverName);
		String itemId = request.getParameter("itemId");
		Logger.logDebug(this, method, request, "Request Parameter: item ID" + " = " + itemId);
		String template = request.getParameter("template_name");		
		Logger.logDebug(this, method, request, "Request Parameter: template" + " = " + template);
		String value = request.getParameter("value");
		Logger.logDebug(this, method, request, "Request Parameter: value" + " = " + value);
		String[] values = request.getParameterValues("values");
		Logger.logDebug(this, method, request, "Request Parameter: values" + " = " + values);
		String tagValue = request.getParameter("tagValue");
		Logger.logDebug(this, method, request, "Request Parameter: tagValue" + " = " + tagValue);

		SocialDataMediator<Tag> mediator = (SocialDataMediator<Tag>) getMediator(request);
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);

		try {
			// Sanitize the box id
			itemId = BoxUtil.getObjectIdentity(itemId);
			// Precedence is values, then value, then tagValue. For example, values=["a","b"] with
			// value="c" deletes only a and b. When all three are absent, a single null is added,
			// so the list still has size 1.
			ArrayList<String> tagsToDelete = new ArrayList<String>();
			if (values != null && values.length > 0) {
				for (int i=0; i<values.length; i++){
					tagsToDelete.add(values[i]);
				}
			} else if (value != null) {
				tagsToDelete.add(value);
			} else {
				tagsToDelete.add(tagValue);
			}

			BoxConnection connection = getConnection(request);

			// template was required by validateRequest, so equals is not called on null here.
			if (template.equals(BoxClass.file.toString())) {
				BoxFile.Info info = BoxUtil.getFileInfo(repositoryConfig, connection.getConnection(), itemId);
				List<String> tags = info.getTags();
				// removeAll drops every occurrence of each requested tag using case-sensitive
				// String.equals; requested tags that are absent are ignored.
				tags.removeAll(tagsToDelete);
				// The mediator is filled from the local remaining list, with newInfo passed only
				// as the item context for createTagObj.
				BoxFile.Info newInfo = BoxUtil.updateFileTags(repositoryConfig, connection.getConnection(), itemId, tags);
				if (tags != null) {
					for (String tag : tags) {
						mediator.addSocialDatum(createTagObj(connection, newInfo, tag));
					}
				}
			} else {
				BoxFolder.Info info = BoxUtil.getFolderInfo(repositoryConfig, connection.getConnection(), itemId);
				List<String> tags = info.getTags();
				tags.removeAll(tagsToDelete);
				BoxFolder.Info newInfo = BoxUtil.updateFolderTags(repositoryConfig, connection.getConnection(), itemId, tags);
				if (tags != null) {
					for (String tag : tags) {
						mediator.addSocialDatum(createTagObj(connection, newInfo, tag));
					}
				}
			}
			
			// The count is the number of tags requested, not the number removed. Requesting a, b
			// and c when only a exists still yields the multi message with "3".
			if (tagsToDelete.size() == 1 ) {
				mediator.addMessage("tag.delete.successful");
			} else {
				mediator.addMessage("tag.delete.successful.multi", String.valueOf(tagsToDelete.size()));
			}

		} catch (Exception e) {
			// When isConnectionLost returns true, nothing more is added here. Otherwise, a
			// BoxAPIException is passed to getErrorJSON first and a general error is then added
			// for every exception type.
			if (!BoxUtil.isConnectionLost(e, mediator)) {
				if ( e instanceof BoxAPIException ) {
					getErrorJSON(request, method, (BoxAPIException)e);
				}
				mediator.addError("error.exception.general", e.getMessage());
			} 
		}

		// Written on success and failure alike, so the client always gets the mediator's tags,
		// messages and errors.
		writeJSONMediator(request, response);

		Logger.logExit(this, method, request);

	}

	/**
	 * Validate the request
	 * @param request    The HTTP servlet request.
	 * @param response    The HTTP servlet response.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {

		// Only repositoryId, itemId and template_name are required. The tag parameters are not
		// checked, which is why executeAction falls back to tagValue, even when it is null.
		BaseMediator baseMediator = getMediator(request);

		final String method = "validateRequest";

		String serverName = request.getParameter("repositoryId");
		String itemId = request.getParameter("itemId");
		String template = request.getParameter("template_name");

		Logger.logDebug(this, method, request, "Request Parameter: serverName" + " = " + serverName);
		if( !validateParam(serverName) ) {
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logDebug(this, method, request, "Request Parameter: item Id" + " = " + itemId);
		if( !validateParam(itemId) ) {
			baseMediator.addError("error.parm.null", "itemId");
			setRequestHasErrors(request, true);
		}
		
		Logger.logDebug(this, method, request, "Request Parameter: template" + " = " + template);
		if( !validateParam(template) ) {
			baseMediator.addError("error.parm.null", "template_name");
			setRequestHasErrors(request, true);
		}

		return !getRequestHasErrors(request);
	}

	/**
	 * Create the action specific mediator.
	 * @param request    The HTTP servlet request.
	 * @return    the action specific mediator, filled in with the appropriate properties.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		// Starts with an empty tag list, so a response with no remaining tags, or with an error,
		// still carries a list.
		SocialDataMediator<Tag> baseMediator = new SocialDataMediator<Tag>(request, getResources(request), request.getLocale(), SocialDatum.Type.tag);
		baseMediator.setSocialData(new ArrayList<Tag>());
		return baseMediator;
	}

	/**
	 * Log FDC information.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String method) {

		// template and value are logged at debug level, while serverName and itemId are logged at
		// info level.
		String serverName = request.getParameter("repositoryId");
		String itemId = request.getParameter("itemId");
		String template = request.getParameter("template_name");
		String value = request.getParameter("value");

		Logger.logInfo(this, method, request, "Request Parameter: serverName" + " = " + serverName);
		Logger.logInfo(this, method, request, "Request Parameter: item ID" + " = " + itemId);
		Logger.logDebug(this, method, request, "Request Parameter: template" + " = " + template);
		Logger.logDebug(this, method, request, "Request Parameter: value" + " = " + value);

	}
}
