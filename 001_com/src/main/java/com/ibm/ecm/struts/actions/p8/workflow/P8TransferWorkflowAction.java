/*
 * Transfers a workflow definition stored in a content document to the workflow system, then writes
 * the returned version back onto that document. executeAction reuses a collection definition
 * already kept for the document id, clearing it, or builds one from the document itself. It then
 * builds a canonical name from the object store's display name, the version series id and the
 * object id. After a successful transfer, the version goes into the document's "VWVersion"
 * property and is saved. Exceptions of any type are logged and added to the mediator as errors,
 * and the mediator is written out in every path.
 */
package com.ibm.ecm.struts.actions.p8.workflow;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.core.Versionable;
import com.filenet.api.property.Properties;
import com.filenet.api.util.Id;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.workflow.P8TransferedWorkflowsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Exception;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.util.p8.P8Workflow;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWTransferResult;
import filenet.vw.api.VWWorkflowCollectionDefinition;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8TransferWorkflowAction extends P8BaseAction
{
  /**
   * Executes the action.
   * 
   * Form properties expected:
   * <li>repositoryId
   * <li>docid 
   * <li>workclass_name
   * 
   * @param request selected repository, document 
   *        and current user's context
   * 
   * @param response
   */
  @Override
  protected void executeAction(HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
	final String methodName = "executeAction";

	Logger.logEntry(this, methodName, request);
	String repositoryId;	
	repositoryId = request.getParameter("repositoryId");
	Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
	
	String docId;	
	docId = request.getParameter("docid");
	Logger.logDebug(this, methodName, request, "docId = " + docId);
    String workClassName;
    workClassName = request.getParameter("workclass_name");
    // The decoded work class name is only logged and placed on the mediator. The transfer itself
    // does not use it.
    workClassName = URLDecoder.decode(workClassName, "UTF-8"); // Decode the content
    Logger.logDebug(this, methodName, request, "workClassName = " + workClassName);
	
	P8TransferedWorkflowsMediator transferedWorkflowsMediator;
    transferedWorkflowsMediator = (P8TransferedWorkflowsMediator) getMediator(request);
	
    try {
      P8Connection connection;
      connection = getConnection(request);
      // Session use, document lookup, transfer and save all run while holding the connection's
      // monitor.
      synchronized (connection)
      {
        VWSession vwSession;
        vwSession = P8Workflow.getVWSession(connection, request);
        Document workflowDocument;
        workflowDocument = P8Util.getDocument(request, connection, docId);
        		
        // Use the collection definition already kept for this document, if any
        VWWorkflowCollectionDefinition vwWorkflowCollectionDefinition;
        vwWorkflowCollectionDefinition = P8Workflow.getWorkflowCollectionDefinition(request, docId);
        if (vwWorkflowCollectionDefinition == null) {
           // Create VWWorkflowCollectionDefinition based on the workflow document
	       vwWorkflowCollectionDefinition = P8Workflow.getVWWorkflowCollectionDefinition(request, connection, workflowDocument);
        }
        else {
        	// Clear the kept collection definition for this document
        	P8Workflow.setWorkflowCollectionDefinition(request, (VWWorkflowCollectionDefinition)null, docId);
        }
        		
        String objectId;
        // Both the object id and the object store id are parsed out of the single docid parameter.
        objectId = P8Util.getObjectIdentity(docId);
        String objectStoreId;
        objectStoreId = P8Util.getObjectStoreIdentity(docId);
        ObjectStore os;
        os = P8Util.getObjectStore(connection, objectStoreId);
        String objectStoreDisplayName;
        objectStoreDisplayName = os.get_DisplayName();
        VersionSeries vs;
        vs = ((Versionable)workflowDocument).get_VersionSeries();
        // Get concatenated ID of Version Series and Object
        Id vsId;
        vsId = vs.get_Id();
        String verSerId;
        verSerId = vsId.toString();
        String canonicalName;
        // For store "MyStore", version series id <vs> and object id <obj>, this gives
        // "3:3:MyStore:<vs>:<obj>". The store's display name is used, not its id.
        canonicalName = "3:3:" + objectStoreDisplayName + ":" + verSerId + ":" + objectId;
        VWTransferResult vwTransferResult;
        vwTransferResult = vwSession.transferWFCollection(vwWorkflowCollectionDefinition, canonicalName, false, false);
        // A failed transfer becomes a P8Exception with this message key, which the first catch
        // block turns into a mediator error.
        if (!vwTransferResult.success()) {
        	throw new P8Exception("process.error.exception.transferfailed");
        }
        // Store the transferred workflow version on the document
        String workflowVersion;
        workflowVersion = vwTransferResult.getVersion();
        Properties props;
        props = workflowDocument.getProperties();
        // The property is set only after a successful transfer. NO_REFRESH saves it without
        // reloading the document's properties from the server.
        props.putValue("VWVersion", workflowVersion);
        workflowDocument.save(RefreshMode.NO_REFRESH);
        // The workflow name and success message reach the mediator only after the document save
        // succeeds.
        transferedWorkflowsMediator.setWorkflowName(workClassName);
        transferedWorkflowsMediator.addMessage("process.workflow.transfer.successful");
      }
    }
    catch (P8Exception p8e) {
  	  logFDC(request, response, null, methodName);
      Logger.logError(P8GetLaunchParametersAction.class, methodName, request, p8e);
      // The exception's message key and parameters go to the mediator unchanged.
      transferedWorkflowsMediator.addError(p8e.getMessageKey(), p8e.getMessageParameters());
    }
  	catch (Exception e) {
  	  logFDC(request, response, null, methodName);
  	  Logger.logError(P8GetWorkflowSubscriptionsAction.class, methodName, request, e);
  	  transferedWorkflowsMediator.addError("error.exception.general", e.getMessage());
  	}
    writeJSONMediator(request, response);
    Logger.logExit(this, methodName, request);
  }

  @Override
  protected BaseMediator createMediator(HttpServletRequest request)
  {
    P8TransferedWorkflowsMediator mediator = new P8TransferedWorkflowsMediator(request,
        getResources(request), request.getLocale());
    request.setAttribute("mediator", mediator);

    return mediator;
  }

  @Override
  protected boolean validateRequest(HttpServletRequest request,
      HttpServletResponse response)
  {
    // Accepts every request without checking parameters.
    return true;
  }
 
  /*
   * (non-Javadoc)
   * 
   * @see com.ibm.ecm.struts.actions.p8.P8BaseAction#logFDC(javax.servlet.http
   * .HttpServletRequest, javax.servlet.http.HttpServletResponse,
   * java.lang.Object, java.lang.String)
   */
  @Override
  protected void logFDC(HttpServletRequest request,
      HttpServletResponse response, Object params, String methodName)
  {
  }
}
