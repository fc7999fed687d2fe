/*
 * Makes one edit-service template the default of its category. executeAction loads the category's
 * templates and checks that the docid matches one of them. If it does, IcnTemplateDefault is set
 * true on that template and false on every other template where it is currently true. These
 * changes are saved together in one UpdatingBatch. The outcome is added as a message or error to a
 * BaseMediator and written as JSON.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.UpdatingBatch;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8EditServiceUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8SetDefaultEditTemplateAction extends P8BaseAction {

	
	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{

		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		// extract parameters
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
		String categoryId = request.getParameter("categoryId");
		Logger.logDebug(this, methodName, request, " categoryId:"+categoryId);
		String docId = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, " docId:"+docId);
		
		BaseMediator mediator = getMediator(request);
		P8Connection connection = getConnection(request);
		 // Fetch the templates
		List<IndependentlyPersistableObject> templates = P8EditServiceUtil.getTemplates(request, connection, categoryId);
		boolean findTemplate = false;
		// This first pass only checks that the template exists, so a docid outside the category is
		// reported without changing anything.
		for (IndependentlyPersistableObject templateObject : templates) {
			Document templateDoc = (Document)templateObject;
			String templateDocId = templateDoc.get_Id().toString();
			// The docid only has to end with the template's id string, so a longer identifier that
			// ends with that id also matches.
			if(docId.endsWith(templateDocId)){ 
			  findTemplate = true;
			  break;
			}
	    }
		
		if(!findTemplate){
			mediator.addError("edit_service_template.notfound");
		}else{
			
			  try{
				
				 // Collecting the updates in one batch saves all template changes in a single
				 // call, with REFRESH reloading the saved objects.
				 UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(connection.getDomain(), RefreshMode.REFRESH);
				 for (IndependentlyPersistableObject templateObject : templates) {
					   Document templateDoc = (Document)templateObject;
					   String templateDocId = templateDoc.get_Id().toString();
					   if(docId.endsWith(templateDocId)){ 
						 templateDoc.getProperties().putValue("IcnTemplateDefault", true);
						 ub.add(templateDoc, null);
					   }else{
						   // A null IcnTemplateDefault counts as not default; only templates
						   // currently marked true are changed and added, so unchanged templates
						   // are not written.
						   if(templateDoc.getProperties().getBooleanValue("IcnTemplateDefault")!=null
								   && templateDoc.getProperties().getBooleanValue("IcnTemplateDefault")){
								templateDoc.getProperties().putValue("IcnTemplateDefault", false);
								ub.add(templateDoc, null);
						   }
					   }
				 }
				 // Any failure while building or saving the batch falls to the catch block below,
				 // which reports the set-default failure through the mediator.
				 ub.updateBatch();
				 mediator.addMessage("edit_service_template.setdefault.successful");
		      }catch(Exception e){
		        e.printStackTrace();
			    mediator.addError("edit_service_template.setdefault.failed");
		     } 
		}
		
		// send JSON response
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
	    
		BaseMediator mediator = new BaseMediator(request, getResources(request), request.getLocale());		
		// The mediator is also stored as the request attribute "mediator" before being returned.
		request.setAttribute("mediator", mediator);
		return mediator;
	}	
	
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String serverName = request.getParameter("repositoryId");
		String categoryId = request.getParameter("categoryId");
		String pid = request.getParameter("docid");
		
		// Only checks that the three parameters are present, so an empty string still passes.
		return (serverName != null && categoryId != null && pid != null);	
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName)
	{
		// Logs the same three parameters that validateRequest checks, all at info level.
		String serverName = request.getParameter("repositoryId");
		String categoryId = request.getParameter("categoryId");
		String pid = request.getParameter("docid");
		
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		Logger.logInfo(this, methodName, request, "Request Parameter: categoryId = " + categoryId);
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);
	}
}
