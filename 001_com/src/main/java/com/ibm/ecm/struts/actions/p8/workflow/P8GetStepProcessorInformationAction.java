/*
 * Works out where and how a workflow step processor should open, and returns that information as
 * JSON through the mediator. A step_type of "launch" finds a launch step processor, either from a
 * work class signature's name or from a workflow version fetched by document or version series id.
 * Any other step_type retrieves a work item by queue name and wob number, may lock it, caches it
 * and looks up its step processor by step_id. Both paths then build open-item information and copy
 * the URL template, location, base URL and size into the mediator. Workflow calls run while
 * holding the connection's monitor, and each caught failure becomes a mediator error before the
 * JSON is written.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8StepProcessorInformationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.OpenItemInfo;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Exception;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWStepProcessorInfo;
import filenet.vw.api.VWUserInfo;
import filenet.vw.api.VWWorkflowSignature;

import java.net.URLDecoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class P8GetStepProcessorInformationAction extends P8BaseAction {

	/**
	 *  Request parameters 
	 */
	public static final String STEP = "step";
	/**
	 * Only this exact value of step_type selects the launch path; any other value, or none, opens
	 * an existing work item.
	 */
	public static final String LAUNCH = "launch";

	protected void executeAction(
		HttpServletRequest request,
		HttpServletResponse response) throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		MessageResources resources = getResources(request);

		// Must run before the first getParameter call, since the servlet container ignores a new
		// request encoding once parameters have been parsed.
		request.setCharacterEncoding("UTF-8");
		String stepType = request.getParameter("step_type");
		Logger.logDebug(this, methodName, request, "step_type = " + stepType);

    	String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);

    	String useApplicationBaseUrl = request.getParameter("useApplicationBaseUrl");
		Logger.logDebug(this, methodName, request, "useApplicationBaseUrl = " + useApplicationBaseUrl);
		
		// The cast relies on getting the type that createMediator builds; it sits outside the try
		// block, so a ClassCastException here is not turned into a mediator error.
		P8StepProcessorInformationMediator stepProcessorInformationMediator = (P8StepProcessorInformationMediator) getMediator(request);
		
		try
		{
			P8Connection connection = getConnection(request);
    		// Serializes all workflow session calls made by concurrent requests that share this
    		// connection object.
    		synchronized (connection) {
                Logger.logDebug(this, methodName, request,"Connection  synchronized");
                VWSession vwSession = P8Workflow.getVWSession(connection, request);

    			VWStepProcessorInfo stepProcessorInfo = null;
    			String vwVersion = null;
    			String queueName = null;
    			String decodedQueueName = null;
    			String wobNum = null;
    			String stepId = null;
    			String stepName = null;
    			VWStepElement stepElement = null;
				// Only read on the work item path, where it is cleared unless step_lock_item asks
				// for locking.
				boolean lockItem = true;
				//  1 = step processor, 0 = launch step processor
				int processorType = 1;				
    			if (stepType != null && stepType.equals(LAUNCH))
    			{
    				// A value of 0 later selects the launch URL template and stores the workflow
    				// version instead of the queue and step fields.
    				processorType = 0;
    				String workClassName = request.getParameter("workClassName");
 					if (workClassName != null && workClassName.length() > 0) {
    					//  retrieve workflow version name from the work class signature

    					Logger.logDebug(this, methodName, request, "workClassName = " + workClassName);
    					// vwVersion stays null on this branch, so setVWVersion later receives
    					// null.
    					VWWorkflowSignature workflowSignature = vwSession.fetchWorkflowSignature(workClassName);
    					String name = workflowSignature.getName();
        			    stepProcessorInfo = vwSession.fetchLaunchStepProcessor(name);
        				Logger.logDebug(this, methodName, request, "stepId = " + stepProcessorInfo.getId());
    					stepProcessorInformationMediator.setWorkClassName(workClassName);
 					}
 					else {
    					String objectStoreName = request.getParameter("object_store");
    					Logger.logDebug(this, methodName, request, "objectStoreName = " + objectStoreName);
   						String docId = request.getParameter("docid");
    					Logger.logDebug(this, methodName, request, "docId = " + docId);
    					//  if docId is null then retrieve version series id
    					String vsId = null;
    					// vsId is read only when docid is absent; both may be null when passed to
    					// fetchWorkflowVersion.
    					if (docId == null)
    					{
    						vsId = request.getParameter("vsId");
        					Logger.logDebug(this, methodName, request, "vsId = " + vsId);
    					}
       					// A null version raises a P8Exception whose message key is handled by the
       					// P8Exception catch below.
       					vwVersion = P8Workflow.fetchWorkflowVersion(request, connection, objectStoreName, docId, vsId);
    					//  verify that a workflow version was found
       					if (vwVersion == null)
       						throw new P8Exception("process.error.exception.nottransferred");
        			    stepProcessorInfo = vwSession.fetchLaunchStepProcessor(vwVersion);
         				Logger.logDebug(this, methodName, request, "stepId = " + stepProcessorInfo.getId());
 					}
    			}
    			else
    			{
	    			wobNum = request.getParameter("wob_num");
					Logger.logDebug(this, methodName, request, "wobNum = " + wobNum);
					queueName = request.getParameter("queue_name");
					// A missing queue_name makes URLDecoder.decode throw NullPointerException,
					// which the general catch reports as error.exception.general; otherwise, for
					// example, "Inbox%281%29" becomes "Inbox(1)".
					decodedQueueName = URLDecoder.decode(queueName, "UTF-8");
					Logger.logDebug(this, methodName, request, "queueName = " + decodedQueueName);
					stepId = request.getParameter("step_id");
					Logger.logDebug(this, methodName, request, "stepId = " + stepId);
					stepName = request.getParameter("step_name");
					Logger.logDebug(this, methodName, request, "stepName = " + stepName);
					String instrSheetIdStr = request.getParameter("instr_sheet_id");
					Logger.logDebug(this, methodName, request, "instrSheetId = " + instrSheetIdStr);
					Integer instrSheetId = null;
					// An empty or missing value leaves the id null; a non-numeric value throws
					// NumberFormatException, which is reported through the general catch.
					if (instrSheetIdStr != null && instrSheetIdStr.length() > 0) 
						instrSheetId = Integer.valueOf(instrSheetIdStr);
					String workOrderIdStr = request.getParameter("work_order_id");
					Logger.logDebug(this, methodName, request, "workOrderId = " + workOrderIdStr);
					Integer workOrderId = null;
					if (workOrderIdStr != null && workOrderIdStr.length() > 0) 
						workOrderId = Integer.valueOf(workOrderIdStr);
					String stepLockItem = request.getParameter("step_lock_item");
					Logger.logDebug(this, methodName, request, "lockItem = " + stepLockItem);
					// The comparison is case-sensitive, so "true", "yes" and even "False" all
					// lock, while a missing value or exactly "false" does not.
					if (stepLockItem == null || stepLockItem.equals("false"))
						lockItem = false;
					stepElement = P8Workflow.retrieveStepElement(request, resources, vwSession, 
							decodedQueueName, wobNum, instrSheetId, workOrderId, lockItem);
					// When no element is returned, stepProcessorInfo stays null, so the block
					// below is skipped and no step data or success message is added.
					if (stepElement != null)
					{
						if (lockItem) 
						{
							//  attempt to lock item 
							P8Workflow.lockStepElement(request, resources, vwSession, stepElement, decodedQueueName, wobNum, instrSheetId, workOrderId);
							//  update mediator
							stepProcessorInformationMediator.setLocked(true);
							// The lock is reported as held by the current session user, or by an
							// empty name when no user info is returned.
							VWUserInfo currentUserInfo = vwSession.fetchCurrentUserInfo();
							String currentUserName = "";
							if (currentUserInfo != null)
								currentUserName = currentUserInfo.getName();
							stepProcessorInformationMediator.setLockedUser(currentUserName);
						}
						
						//  cache step element
						P8Workflow.cacheStepElement(request, stepElement, wobNum, instrSheetId, workOrderId);
	    				// The step processor is looked up from the step_id parameter, not from the
	    				// retrieved element.
	    				stepProcessorInfo = vwSession.fetchStepProcessorInfo(stepId);
					}
    			}
    			
    			if (stepProcessorInfo != null)
    			{    								
    				// Only the exact string "true" enables the application base URL.
    				boolean useAppBaseUrl = (useApplicationBaseUrl != null && useApplicationBaseUrl.equals("true"));

    				//  get open item information
    				OpenItemInfo itemInfo = OpenItemInfo.getOpenItemInfo(
    						request, vwSession, stepProcessorInfo, vwVersion, decodedQueueName, wobNum, stepId, stepName, processorType, useAppBaseUrl);
    				// A null result raises a P8Exception keyed to a task from another application.
    				if (itemInfo == null)
        				throw new P8Exception("process.error.exception.taskfromanotherapp");
    			
    				String stepProcTemplate = null;
    				if (processorType == 1)
    				{
    					stepProcessorInformationMediator.setQueueName(decodedQueueName);
    					stepProcessorInformationMediator.setWobNum(wobNum);
    					stepProcessorInformationMediator.setStepName(stepName);
    					stepProcessorInformationMediator.setStepId(stepId);
    					stepProcTemplate = itemInfo.getSpUrlTemplate();
    				}
    				else
    				{
    					stepProcessorInformationMediator.setVWVersion(vwVersion);
    					stepProcTemplate = itemInfo.getLspUrlTemplate();
    				}
    				// The location is picked for the web application id that the open-item
    				// information names.
    				String stepProcLocation = stepProcessorInfo.getLocation(itemInfo.getWebAppId());
    				String stepProcBaseUrl = itemInfo.getBaseURL();
    				stepProcessorInformationMediator.setStepTemplate(stepProcTemplate);
    				stepProcessorInformationMediator.setStepLocation(stepProcLocation);
    				stepProcessorInformationMediator.setStepBaseUrl(stepProcBaseUrl);
    				stepProcessorInformationMediator.setStepHeight(stepProcessorInfo.getHeight());
    				stepProcessorInformationMediator.setStepWidth(stepProcessorInfo.getWidth());
    				Logger.logDebug(this, methodName, request, "Finished initializing open item information.");  			
            		// Added only when every step above succeeded, since any exception skips it.
            		stepProcessorInformationMediator.addMessage("process.step.opened.successful");
    			}
    		}
		}
		catch (VWException vwexc)
		{
			// VWException is caught first, so workflow errors never reach the generic handler.
			Logger.logError(P8GetStepProcessorInformationAction.class, methodName, request, vwexc);
			stepProcessorInformationMediator.addError("error.exception.general", vwexc.getMessage());
		}
		catch (P8Exception p8e)
		{
			// get short message explanation
			Locale locale = new Locale("en", "US");
			// The explanation is resolved with a fixed en-US locale and used only for the debug
			// log; the mediator receives the key and parameters themselves.
			String message = resources.getMessage(locale, p8e.getMessageKey() + ".explanation", p8e.getMessageParameters());
			Logger.logDebug(P8GetStepProcessorInformationAction.class, methodName, request, message);
			stepProcessorInformationMediator.addError(p8e.getMessageKey(), p8e.getMessageParameters());
		}
		catch (Exception e)
		{
			Logger.logError(P8GetStepProcessorInformationAction.class, methodName, request, e);
			stepProcessorInformationMediator.addError("error.exception.general", e.getMessage());
		}

        // Runs after the try block and any catch, so the client gets JSON carrying either the step
        // data or the errors.
        writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Creates the mediator.
	 * 
	 * @param request The HttpServletRequest object.
	 * @return P8StepProcessorInformationMediator object
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is also stored as the request attribute "mediator".
		P8StepProcessorInformationMediator stepProcessorInformationMediator = 
			new P8StepProcessorInformationMediator(request, getResources(request), request.getLocale());	
    	request.setAttribute("mediator", stepProcessorInformationMediator);
		return stepProcessorInformationMediator;
	}


	/**
	 * Validates the request.
	 * 
	 * @param request The HttpServletRequest object.
	 * @param response The HttpServletResponse object.
	 * @return <code>true</code> if the request is valid.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// no need to validate the parameters here, if invalid call will throw
		// an exception.
		return true;
	}	

	/**
	 * No catch in executeAction calls this method.
	 */
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// FDC not required for this action.
	}

}
