/*
 * Launches a workflow from request parameters and reports the result as JSON through a step
 * mediator. executeAction picks the workflow object store, falling back to the repository's
 * configured one. Holding the connection's lock, it opens a workflow session, settles on a work
 * class name or a fetched workflow version, and builds an optional attachment. It then creates and
 * dispatches the launch step, and for an attachment of type 3 it saves a workflow number on the
 * item. Any failure becomes a mediator error rather than propagating.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8CompleteStepMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8EntryTemplateWorkflow;
import com.ibm.ecm.util.p8.P8Exception;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Launches the specified P8 workflow for a document/folder
 */
public class P8LaunchWorkflowAction extends P8BaseAction
{
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// get parameters
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		String objectStoreName = request.getParameter("objectStoreName");
		Logger.logDebug(this, methodName, request, "objectStoreName = " + objectStoreName);
		String objectId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "objectId = " + objectId);
		String subject = request.getParameter("subject");
		Logger.logDebug(this, methodName, request, "subject = " + subject);
		String attachmentId = request.getParameter("attachmentId");
		Logger.logDebug(this, methodName, request, "attachmentId = " + attachmentId);
		String workflowObjectStoreName = request.getParameter("workflowObjectStoreName");
		// When the parameter is absent, the store comes from the desktop's repository
		// configuration; it can still be null if the repository is not configured.
		if (workflowObjectStoreName == null) {
			workflowObjectStoreName = getObjectStoreName(request, repositoryId);
		}
		Logger.logDebug(this, methodName, request, "workflowObjectStoreName = " + workflowObjectStoreName);
		String workflowId = request.getParameter("workflowId");
		Logger.logDebug(this, methodName, request, "workflowId = " + workflowId);
		String workflowVsId = request.getParameter("workflowVsId");
		Logger.logDebug(this, methodName, request, "workflowVsId = " + workflowVsId);
		String workflowStyle = request.getParameter("workflowStyle");
		Logger.logDebug(this, methodName, request, "workflowStyle = " + workflowStyle);

		// construct the mediator
		P8CompleteStepMediator completeStepMediator = (P8CompleteStepMediator) getMediator(request);

		try {
			//
			// get the connection
			//
			P8Connection connection = getConnection(request);
			// Every workflow call below runs while this thread holds the connection's monitor, so
			// requests sharing one connection cannot use it at the same time.
			synchronized (connection) {
				VWSession vwSession = P8Workflow.getVWSession(connection, request);

				String vwVersion = null;
				// Get the Work Class Name from the request parameter
				String workClassName = request.getParameter("workClassName");
				// if no workClassName was found, go look for version
				if (workClassName == null || workClassName.length() == 0) {
					// A version is fetched only when no work class name is supplied; with a work
					// class name, vwVersion stays null and createWorkflow gets the name instead.
					vwVersion = P8Workflow.fetchWorkflowVersion(request, connection, workflowObjectStoreName, workflowId, workflowVsId);
				}
				// At least one of the two must be present. For example, workClassName "" with no
				// fetched version fails here, while workClassName "X" passes with a null version.
				if (vwVersion == null && (workClassName == null || workClassName.length() <= 0)) {
					throw new P8Exception("process.error.exception.invalidversion");
				}

				VWAttachment attachment = null;
				if (attachmentId != null && attachmentId.length() > 0) {
					// the attachment id arrives URL-encoded
					attachment = P8Workflow.createAttachment(request, URLDecoder.decode(attachmentId, "UTF-8"));
				}

				VWStepElement stepElement = P8EntryTemplateWorkflow.createWorkflow(request, vwSession, vwVersion, subject, attachment, workClassName);
				// A null step element dispatches nothing and adds neither a success message nor an
				// error, so the JSON carries no status.
				if (stepElement != null) {
					// dispatch
					stepElement.doDispatch();

					// store the launched workflow number as a property on the
					// attached item if the attachment is of type 3
					if (attachment != null) {
						// Only attachments whose type is 3 get a workflow number saved; other
						// types skip this block after dispatch.
						if (attachment.getType() == 3) {
							String workflowNumber = null;

							// get the workflow number based on the workflow
							// style
							if (workflowStyle != null) {
								// "Designer" stores the style text itself, while "Approval" or
								// "Sequence" store the dispatched step's workflow number. Any
								// other style leaves workflowNumber null, so nothing is saved.
								if (workflowStyle.equalsIgnoreCase("Designer")) {
									// work item was launched based off of the designer
									workflowNumber = workflowStyle;
								} else if (workflowStyle.equalsIgnoreCase("Approval") || workflowStyle.equalsIgnoreCase("Sequence")) {
									workflowNumber = stepElement.getWorkflowNumber();
								}

								if (workflowNumber != null) {
									// The number is written to objectId in objectStoreName, the
									// item's store, which can differ from the workflow object
									// store.
									P8EntryTemplateWorkflow.saveWorkflowNumber(request, connection, objectStoreName, objectId, null, workflowNumber);
								}
							}

						}
					}

					completeStepMediator.addMessage("process.step.launched.successful");
				}
			}
		} catch (P8Exception p8e) {
			// P8Exception is caught first so its own message key and parameters reach the client;
			// other exceptions become the general error carrying their message.
			logFDC(request, response, null, methodName);
			Logger.logError(P8LaunchWorkflowAction.class, methodName, request, p8e);
			completeStepMediator.addError(p8e.getMessageKey(), p8e.getMessageParameters());
		} catch (Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(P8LaunchWorkflowAction.class, methodName, request, e);
			completeStepMediator.addError("error.exception.general", e.getMessage());
		}

		// Runs after both the success and the error paths, so every request gets a JSON response.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Get the object store name for specified repository
	 * 
	 * @param request
	 * @param repositoryId
	 * @return the object store display name, or <code>null</code> if the repository is not configured
	 */
	private String getObjectStoreName(HttpServletRequest request, String repositoryId)
	{
		String objectStoreName = null;
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
		RepositoryConfig repositoryConfig = desktopConfig.getRepository(repositoryId);
		// A repository missing from the desktop configuration yields null rather than an
		// exception.
		if (repositoryConfig != null) {
			objectStoreName = repositoryConfig.getObjectStoreDisplayName();
		}
		return objectStoreName;
	}

	protected BaseMediator createMediator(HttpServletRequest request)
	{
		P8CompleteStepMediator completeStepMediator = new P8CompleteStepMediator(request, getResources(request), request.getLocale());
		// The mediator is also kept as the request attribute "mediator".
		request.setAttribute("mediator", completeStepMediator);
		return completeStepMediator;
	}

	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
	{
		// no-op
	}

	/**
	 * Every request is accepted.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// no-op
		return true;
	}
}
