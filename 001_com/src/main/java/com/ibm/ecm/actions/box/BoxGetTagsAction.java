/*
 * Returns the tags of a Box file or folder as tag social data in a SocialDataMediator, serialized
 * to JSON. The template_name parameter chooses the branch: when it equals the string of
 * BoxClass.file, file information is read, and any other value reads folder information. Each tag
 * becomes a datum through createTagObj, and a count message is added. validateRequest requires
 * repositoryId, itemId and template_name. createMediator starts the mediator with an empty tag
 * list.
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

/**
 * 
 * BoxGetTagsAction.class
 * 
 * Get Tags from Box Content
 * 
 */
public class BoxGetTagsAction extends BoxBaseSocialDataAction
{
	@SuppressWarnings({ "nls", "unused" })
	private static final String COPYRIGHT=
	"Licensed Materials - Property of IBM " +
	"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
	"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
	"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
	"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
	"US Government Users Restricted Rights " +
	"Use, duplication or disclosure restricted by GSA " +
	"ADP Schedule Contract with IBM Corporation";

	/**
	 * Process the action
	 * 
	 * @param request
	 *            HttpServletRequest The HTTP request
	 * @param response
	 *            HttpServletResponse The HTTP response
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void executeAction(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception
	{
		final String methodName = "executeAction";

		Logger.logEntry(this, methodName, request);
		// serverName is only logged; the Box connection comes from getConnection(request) and the
		// repository config from GlobalConfigHelper.
		final String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
		String itemId = request.getParameter("itemId");
		Logger.logDebug(this, methodName, request, "Request Parameter: item ID = " + itemId);

		final String className = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "Request Parameter: template = " + className);
		final SocialDataMediator<Tag> mediator = (SocialDataMediator<Tag>) getMediator(request);
		// Resolved before the try, so a failure here is not turned into a mediator error by this
		// method's catch.
		final RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);

		try
		{
			// itemId is passed through BoxUtil.getObjectIdentity, and the result is the id sent to
			// Box.
			itemId = BoxUtil.getObjectIdentity(itemId);
			final BoxConnection conn = getConnection(request);
			int numTags = 0;
			if (className.equals(BoxClass.file.toString())) {
		    	BoxFile.Info info = BoxUtil.getFileInfo(repositoryConfig, conn.getConnection(), itemId);
				List<String> list = info.getTags();
				// A null tag list leaves numTags at 0 and adds no data, so the result is the same
				// as an item with no tags.
				if (list != null) {
					numTags = list.size();
					for (String item : list){
						mediator.addSocialDatum(createTagObj(conn, info, item));
					}
				}
			} else {
			    BoxFolder.Info info = BoxUtil.getFolderInfo(repositoryConfig, conn.getConnection(), itemId);
				List<String> list = info.getTags();
				if (list != null) {
					numTags = list.size();
					for (String item : list){
						mediator.addSocialDatum(createTagObj(conn, info, item));
					}
				}
			}

			// Exactly one tag uses the singular message key. Any other count, including 0, uses
			// the counted key; for example, 3 tags gives "tag.retrieve.successful" with "3".
			if (numTags == 1){
				mediator.addMessage("tag.retrieve.successful.one");
			}	else {
			    mediator.addMessage("tag.retrieve.successful", String.valueOf(numTags));
			}

		}
		catch (Exception e)
		{
			// do not add any error if connection lost, since error already added to the mediator
			if (!BoxUtil.isConnectionLost(e, mediator)) {
                // When isConnectionLost reports a lost connection, nothing more is added here.
                // Otherwise a BoxAPIException is first passed to getErrorJSON, then the general
                // error is added.
                if (e instanceof BoxAPIException) {
                    this.getErrorJSON(request, methodName, (BoxAPIException)e);
                }
				mediator.addError("error.exception.general", e.getMessage());
			}
		}

		// Written on success and on error alike. Tags added before a failure stay in the
		// mediator's list.
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Validate parameters:
	 * 
	 * @param request
	 *            HttpServletRequest The HTTP request
	 * @param response
	 *            HttpServletResponse The HTTP response
	 * @return boolean True if there were no errors; false otherwise
	 */
	@Override
	protected boolean validateRequest(final HttpServletRequest request, final HttpServletResponse response)
	{
		final BaseMediator baseMediator = getMediator(request);

		final String serverName = request.getParameter("repositoryId");
		final String itemId = request.getParameter("itemId");
		final String className = request.getParameter("template_name");

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: serverName = " + serverName);
		// Each missing parameter adds its own error, so all three can be reported together.
		if (!validateParam(serverName))
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: item Id = " + itemId);
		if (!validateParam(itemId))
		{
			baseMediator.addError("error.parm.null", "itemId");
			setRequestHasErrors(request, true);
		}

		Logger.logDebug(this, "validateRequest", request, "Request Parameter: template = " + className);
		if (!validateParam(className))
		{
			baseMediator.addError("error.parm.null", "template_name");
			setRequestHasErrors(request, true);
		}

		return !getRequestHasErrors(request);
	}

	/**
	 * Create an instance of the mediator class.
	 * 
	 * @param request
	 *            HttpServletRequest
	 * 
	 * @return The mediator
	 */
	@Override
	protected BaseMediator createMediator(final HttpServletRequest request)
	{
		// create a social data mediator for tags
		final SocialDataMediator<Tag> mediator = new SocialDataMediator<Tag>(request, getResources(request), request.getLocale(), SocialDatum.Type.tag);
		// The mediator starts with an empty ArrayList of tags, which addSocialDatum then fills in
		// executeAction.
		mediator.setSocialData(new ArrayList<Tag>());
		return mediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) 
	{
		// The repository id and item id are logged at info level, but the template is logged only
		// at debug level.
		final String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		final String itemId = request.getParameter("itemId");
		Logger.logInfo(this, methodName, request, "Request Parameter: item ID = " + itemId);
		final String className = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "Request Parameter: template = " + className);
	}


}
