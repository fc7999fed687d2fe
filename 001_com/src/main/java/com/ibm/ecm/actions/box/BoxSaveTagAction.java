/*
 * Adds tags to a Box file or folder and returns the resulting tag list as JSON. validateRequest
 * requires repositoryId, itemId and template_name. executeAction uses template_name to choose
 * between file and folder, reads the item's current tags, merges in the requested ones and writes
 * the merged list back through BoxUtil. Each tag in Box's reply becomes a social datum on the tag
 * mediator from createMediator. A success message counts the requested tags, and the mediator is
 * written to the response on success and on failure.
 */
package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxItem;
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

/**
 * The save tag action.
 * <p>
 *Parameters:
 *<ul>
 *<li>{@code repositoryId}</li>
 *<li>{@code itemId}</li>
 *<li>{@code template_name}</li>
 *<li>{@code value}</li>
 *<li>{@code values}</li>
 *</ul>
 */
public class BoxSaveTagAction extends BoxBaseSocialDataAction {

	// Copyright
	private static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM " 
		+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
		+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
		+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
		+ "(c) Copyright IBM Corp. 2004, 2006. "
		+ " All Rights Reserved. "
		+ "US Government Users Restricted Rights Use, duplication or disclosure restricted "
		+ "by GSA ADP Schedule Contract with IBM Corporation";

	@SuppressWarnings("unchecked")
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
	
		// get the server name parameter
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
		
		// get the item id
		String itemId = request.getParameter("itemId");
		Logger.logDebug(this, methodName, request, "Request Parameter: item ID = " + itemId);
		
		// get the template
		String className = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "Request Parameter: template = " + className);
		
		// get the value
		String value = request.getParameter("value");
		Logger.logDebug(this, methodName, request, "Request Parameter: value = " + value);
		
		// get the values
		String[] values = request.getParameterValues("values");
		Logger.logDebug(this, methodName, request, "Request Parameter: values = " + values);
		
		SocialDataMediator<Tag> mediator = (SocialDataMediator<Tag>)getMediator(request);
		
		// get the repository configuration
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		
		try {
			itemId = BoxUtil.getObjectIdentity(itemId);
			// A multi-valued values parameter wins; only when it is absent is the single value
			// string split into tags by BoxUtil.getTagValues.
			String[] newTags = (values == null ?  BoxUtil.getTagValues(value) : values);
			
			BoxConnection connection = this.getConnection(request);
			BoxItem.Info info = null;
			// template_name must match the file or folder name of BoxClass exactly. Any other name
			// leaves info null, so nothing is saved and no message is added.
			if (className.equals(BoxClass.file.toString())) {
				info = BoxUtil.getFileInfo(repositoryConfig, connection.getConnection(), itemId);
			} else if (className.equals(BoxClass.folder.toString())) {
				info = BoxUtil.getFolderInfo(repositoryConfig, connection.getConnection(), itemId);
			}
			
			if (info != null && newTags != null) {
				// We must merge any existing tags with the new tag values entered.
				List<String> tags = info.getTags();
				// Existing tags are kept, and each new tag is appended only if it is not yet
				// present, which also drops repeats within the request: existing [a, b] plus new
				// [b, c, c] gives [a, b, c].
				for (int i = 0; i < newTags.length; i++) {
					String newTag = newTags[i];
					if (!tags.contains(newTag)) {
						tags.add(newTag);
					}
				}
				// The whole merged list, not just the new tags, is sent. The same className test
				// as above picks the file or folder update.
				BoxItem.Info updatedInfo = className.equals(BoxClass.file.toString()) ? BoxUtil.updateFileTags(repositoryConfig, connection.getConnection(), itemId, tags) : 
										BoxUtil.updateFolderTags(repositoryConfig, connection.getConnection(), itemId, tags);
				// The client sees the reply from Box, not the local list: each returned tag
				// becomes one social datum.
				List<String> updatedTags = updatedInfo.getTags();
				if (updatedTags != null) {
					for (String tag : updatedTags) {
						mediator.addSocialDatum(createTagObj(connection, updatedInfo, tag));
					}
				}
			} else {
				// An empty array lets the message step below run without a null check and add no
				// message.
				newTags = new String[0];
			}
			
			// The count is of the tags requested, including any already on the item: with [b, c]
			// sent to an item tagged [a, b], the message reports 2.
			if (newTags.length == 1) {
				mediator.addMessage("tag.save.successful.one");
			} else if (newTags.length > 1) {
				mediator.addMessage("tag.save.successful",
						String.valueOf(newTags.length));
			}
			
			writeJSONMediator(request, response);
			
		} catch (Exception e) {
			// When isConnectionLost returns true, no error is added here, yet the mediator is
			// still written below.
			if (!BoxUtil.isConnectionLost(e, mediator)) {
				if (e instanceof BoxAPIException)
					getErrorJSON(request, methodName, (BoxAPIException) e);
				
				mediator.addError("error.exception.general", e.getMessage());
			}
			
			writeJSONMediator(request, response);
		}

		Logger.logExit(this, methodName, request);
	}
	
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
		
		BaseMediator baseMediator = getMediator(request);
		
		String  serverName = request.getParameter("repositoryId");
		String itemId = request.getParameter("itemId");
		String className = request.getParameter("template_name");
		

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName); 
		// validate the parameters
		if (!validateParam(serverName)) {
			baseMediator.addError("error.parm.null", "repositoryId"); 
		setRequestHasErrors(request, true);
		}
		
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: item Id = " + itemId); 
		if (!validateParam(itemId)) {
			baseMediator.addError("error.parm.null", "itemId"); 
		setRequestHasErrors(request, true);
		}
		
		Logger.logDebug(this, "validateRequest", request, "Request Parameter: template = " + className); 
		// value and values are not checked, so a request with no tags passes; if newTags then
		// comes out null, executeAction ends with nothing saved.
		if (!validateParam(className)) {
			baseMediator.addError("error.parm.null", "template_name"); 
		setRequestHasErrors(request, true);
		}
		return !getRequestHasErrors(request);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) { 
		SocialDataMediator<Tag> mediator = new SocialDataMediator<Tag>(
			request, 
			getResources(request),
			request.getLocale(),
			SocialDatum.Type.tag
		);
		
		// The mediator starts with an empty social-data list; executeAction adds tags to it only
		// through addSocialDatum.
		mediator.setSocialData(new ArrayList<>());
		
		return mediator;
	}
	
	/**
	 * Repository and item id are logged at info level, template and value only at debug level; the
	 * values array is not logged.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
		HttpServletResponse response, Object param, String methodName) {
		
		// get repository
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = "
			+ serverName);
		
		// get item id
		String itemId = request.getParameter("itemId");
		Logger.logInfo(this, methodName, request, "Request Parameter: item ID = " + itemId);
		
		// get template
		String className = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "Request Parameter: template = " + className);
		
		// get value
		String value = request.getParameter("value");
		Logger.logDebug(this, methodName, request, "Request Parameter: value = " + value);
	}
}
