/*
 * Creates a new workflow without launching it and returns its launch step to the client. The
 * launch version or, failing that, the work class name is decoded and resolved through a
 * VWSession, and createWorkflow builds the step element. P8Workflow stores that step element under
 * its work object number. If the step names a main attachment parameter in F_MAINATTACHMENT and an
 * attachmentId is given, the document becomes the main attachment, and an optional propertyMap
 * copies its property values into data fields. The workflow's comment maximum length and any
 * errors are placed on the P8StepElementMediator, which is always written as JSON.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.filenet.api.collection.BooleanList;
import com.filenet.api.collection.DateTimeList;
import com.filenet.api.collection.Float64List;
import com.filenet.api.collection.Integer32List;
import com.filenet.api.collection.StringList;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.property.Properties;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8StepElementMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Exception;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWException;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWWorkflowDefinition;
import filenet.vw.api.VWWorkflowSignature;

import java.net.URLDecoder;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8GetLaunchParametersAction extends P8BaseAction {

	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// This must run before the first getParameter call so that the parameters are read as
		// UTF-8.
		request.setCharacterEncoding("UTF-8");

		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		String docId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "docId = " + docId);
		boolean requireLabelDecoding = false;
		String launchVersion = request.getParameter("launch_version");
		Logger.logDebug(this, methodName, request, "launchVersion = " + launchVersion);
		String decodedLaunchVersion = null;
		if (launchVersion != null && launchVersion.length() > 0) {
			String encodedTab = EncodingUtil.encodeLabel("\t");
			// A launch version that contains a label-encoded tab marks the request as
			// label-encoded. The same flag later chooses how attachmentId and propertyMap are
			// decoded, while workClassName is always URL-decoded.
			if (launchVersion.contains(encodedTab)) {
				requireLabelDecoding = true;
			}
			decodedLaunchVersion = decodeParameter(launchVersion, requireLabelDecoding);
		}
		String workClassName = request.getParameter("workClassName");
		Logger.logDebug(this, methodName, request, "workClassName = " + workClassName);
		String decodedWorkClassName = null;
		if (workClassName != null && workClassName.length() > 0) {
			decodedWorkClassName = decodeParameter(workClassName, false);
		}
		String attachmentId = request.getParameter("attachmentId");
		Logger.logDebug(this, methodName, request, "attachmentId = " + attachmentId);
		String propertyMap = request.getParameter("propertyMap");
		Logger.logDebug(this, methodName, request, "propertyMap = " + propertyMap);
		String mode = request.getParameter("mode");
		Logger.logDebug(this, methodName, request, "mode = " + mode);

		P8StepElementMediator launchParametersMediator = (P8StepElementMediator)getMediator(request);
		try {
			// Get a connection to the P8 server
			P8Connection connection = getConnection(request);
			synchronized(connection) {
				VWSession vwSession = P8Workflow.getVWSession(connection, request);				
				// Validate the workflow-version
				boolean validIdentifier = true;
				// A launch version wins over a work class name. When only the class name is given,
				// the authored name from its signature becomes the identifier and is not passed
				// through checkWorkflowIdentifier.
				if (decodedLaunchVersion != null) {
					validIdentifier = vwSession.checkWorkflowIdentifier(decodedLaunchVersion);
				} else if (decodedWorkClassName != null) {
					VWWorkflowSignature workflowSignature = vwSession.fetchWorkflowSignature(decodedWorkClassName);
					String authoredName = workflowSignature.getName();
					decodedLaunchVersion = authoredName;
				}
				// This is false only when checkWorkflowIdentifier rejected a supplied launch
				// version.
				if (!validIdentifier) {
					throw new P8Exception("process.error.exception.invalidversion");
				}
				// Create the workflow, not launching ("sending") it yet
				VWStepElement stepElement = vwSession.createWorkflow(decodedLaunchVersion); 
				// Store the step element under its work object number
				if (stepElement != null) { 
					// The step element is registered with P8Workflow, keyed by its work object
					// number.
					P8Workflow.setStepElement(request, stepElement, stepElement.getWorkObjectNumber());
				}
				launchParametersMediator.setStepElement(stepElement);
				launchParametersMediator.setRepositoryId(repositoryId);
				launchParametersMediator.setMode(mode);
				VWWorkflowDefinition workflowDefinition = null;
				// The definition is fetched here only in "et" mode, where the mediator needs it.
				// In other modes it is fetched further down, just for the comment length.
				if (mode != null && mode.equals("et")) {
					workflowDefinition = vwSession.fetchWorkflowDefinition(-1, decodedLaunchVersion, false);
					launchParametersMediator.setWorkflowDefinition(workflowDefinition);
				}
				String mainAttachmentParameterName = null;
				try {
					// F_MAINATTACHMENT holds the name of the parameter that carries the main
					// attachment. Any exception here is taken to mean there is no such attachment,
					// and the name stays null.
					mainAttachmentParameterName = (String)stepElement.getParameterValue("F_MAINATTACHMENT");
				} catch (Exception e) {
					Logger.logDebug(this, methodName, request, "No initiating attachment found on the launch step.");					
				}
				if (mainAttachmentParameterName != null) {
					Logger.logDebug(this, methodName, request, "F_MAINATTACHMENT = " + mainAttachmentParameterName);	
					// Attachment handling needs both a main attachment parameter name and a
					// non-empty attachmentId. The propertyMap is applied only inside this branch,
					// because its values are read from the attachment's object.
					if (attachmentId != null && attachmentId.length() > 0) {
						String decodedAttachmentId = decodeParameter(attachmentId, requireLabelDecoding);
						Logger.logDebug(this, methodName, request, "decodedAttachmentId = " + decodedAttachmentId);
						VWAttachment mainAttachment = P8Workflow.createAttachment(request, decodedAttachmentId);
						VWParameter mainAttachmentParameter = stepElement.getParameter(mainAttachmentParameterName);
						// If the named parameter is missing, no attachment is added, but the
						// propertyMap below is still processed.
						if (mainAttachmentParameter != null) {
							P8Workflow.addMainAttachment(request, stepElement, mainAttachmentParameter, mainAttachment, mainAttachmentParameterName);
						}
						if (propertyMap != null) {
							String decodedPropertyMap = decodeParameter(propertyMap, requireLabelDecoding);
							IndependentlyPersistableObject item = P8Workflow.getPersistableObject(request,connection,mainAttachment);						
							processPropertyMap(request,stepElement,decodedPropertyMap,item);
						}
					}
				}
				// Find the comment max length of the workflow
				if (workflowDefinition == null) {
					// This reuses the definition already fetched in "et" mode instead of fetching
					// it a second time.
					workflowDefinition = vwSession.fetchWorkflowDefinition(-1, decodedLaunchVersion, false);					
				}
				int commentMaxLength = P8Workflow.getCommentMaxLength(vwSession, workflowDefinition);
				Logger.logDebug(this, methodName, request, "commentMaxLength = " + commentMaxLength);
				launchParametersMediator.setCommentMaxLength(commentMaxLength);
			}
		}
		catch (VWException vwexc) {
			// The specific catches must stay ahead of the Exception catch, or they would never be
			// reached. A VWException is reported as a general error carrying its own message.
			Logger.logError(P8GetLaunchParametersAction.class, methodName, request, vwexc);
			launchParametersMediator.addError("error.exception.general", vwexc.getMessage());				
		}	
		catch (P8Exception p8e) {
			logFDC(request,response,null,methodName);
			Logger.logError(P8GetLaunchParametersAction.class, methodName, request, p8e);
			// A P8Exception supplies its own message key and parameters, such as the invalid
			// version key thrown above.
			launchParametersMediator.addError(p8e.getMessageKey(),p8e.getMessageParameters());				
		}
		catch (Exception e) {
			logFDC(request,response,null,methodName);
			Logger.logError(P8GetLaunchParametersAction.class, methodName, request, e);
			launchParametersMediator.addError("error.exception.general", e.getMessage());				
		}
		// Runs after both success and caught errors, so the client always gets the mediator as
		// JSON.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// No parameters are validated here. Absent values are handled by the null checks in
		// executeAction.
		return true;
	}

	/**
	 * Chooses EncodingUtil label decoding or UTF-8 URL decoding. For example, URL decoding turns
	 * "a%20b+c" into "a b c", because '+' becomes a space.
	 */
	private String decodeParameter(String parameter, boolean requireLabelDecoding) throws Exception {
		String decodedParameter = null;
		if (requireLabelDecoding) {
			decodedParameter = EncodingUtil.decodeLabel(parameter);
		} else {
			decodedParameter = URLDecoder.decode(parameter,"UTF-8");
		}
		return decodedParameter;
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
		P8StepElementMediator launchParametersMediator = new P8StepElementMediator(request, this.getResources(request), request.getLocale());
		request.setAttribute("mediator", launchParametersMediator);
		return launchParametersMediator;
	}

	/**
	 * Empty override, so the logFDC calls in the catch blocks do nothing here.
	 */
	protected void logFDC(HttpServletRequest request,HttpServletResponse response, Object params, String methodName) {}

	/**
	 * Sets any CE document properties to Workflow data fields.
	 * 
	 * Takes a comma separated string of pairs, each of which is a dataFieldName and evaluated CE document property name, separated by an equals.
	 * 
	 * @param request the HttpServletRequest
	 * @param stepElement the step element whose data fields are set
	 * @param properties the comma separated list of properties as above
	 * @param item the object whose property values are read
	 * @throws Exception
	 */
	private void processPropertyMap(HttpServletRequest request, VWStepElement stepElement, String properties, IndependentlyPersistableObject item) throws Exception {
		final String methodName = "processPropertyMap";
		Logger.logEntry(this, methodName, request);
		Properties itemProperties = item.getProperties();
		// The input is a list of pairs such as "Title=DocumentTitle,Due=DateDue". Each
		// comma-separated token is one pair, so neither name can contain a comma.
		StringTokenizer pt = new StringTokenizer(properties,",");
		while (pt.hasMoreTokens()) {
			String itemMap = pt.nextToken();
			// The token is split at its first '=', so a property name may contain further '='
			// characters. A token with no '=' makes indexOf return -1, and substring throws, which
			// ends the whole request with a general error.
			String dataFieldName = itemMap.substring(0,itemMap.indexOf('='));
			String propertyName = itemMap.substring(itemMap.indexOf('=') + 1,itemMap.length());
			Logger.logDebug(this, methodName, request, "Property map: " + dataFieldName + " = " + propertyName);
			try {
				// The value's type picks the branch. Single values are passed as they are, and
				// list types are turned into arrays with toArray. A null value, or any type not
				// listed, is skipped without setting the field.
				Object value = itemProperties.getObjectValue(propertyName);
				if (value instanceof String) {
					stepElement.setParameterValue(dataFieldName, value, true);
				} else if (value instanceof StringList) {
					stepElement.setParameterValue(dataFieldName, ((StringList)value).toArray(), true);
				} else if (value instanceof Integer) {
					stepElement.setParameterValue(dataFieldName, value, true);
				} else if (value instanceof Integer32List) {
					stepElement.setParameterValue(dataFieldName, ((Integer32List)value).toArray(), true);
				} else if (value instanceof Double) {
					stepElement.setParameterValue(dataFieldName, value, true);
				} else if (value instanceof Float64List) {
					stepElement.setParameterValue(dataFieldName, ((Float64List)value).toArray(), true);
				} else if (value instanceof Boolean) {
					stepElement.setParameterValue(dataFieldName, value, true);
				} else if (value instanceof BooleanList) {
					stepElement.setParameterValue(dataFieldName, ((BooleanList)value).toArray(), true);
				} else if (value instanceof Date) {
					stepElement.setParameterValue(dataFieldName, value, true);
				} else if (value instanceof DateTimeList) {
					stepElement.setParameterValue(dataFieldName, ((DateTimeList)value).toArray(), true);
				}  
			} catch (VWException vwex) {
				// Only a missing data field is turned into a P8Exception, with the field name
				// passed twice as message parameters. Other VWExceptions are rethrown unchanged.
				if (vwex.getKey().equals("vw.api.SEParameterNotFound")) {
					throw new P8Exception("process.error.exception.parameternotfound", new Object[]{dataFieldName,dataFieldName});
				} else {
					throw vwex;
				}
			}

		}
		// Reached only when every pair was processed, because the first failing pair throws and
		// stops the loop.
		Logger.logExit(this, methodName, request);		
	}

}
