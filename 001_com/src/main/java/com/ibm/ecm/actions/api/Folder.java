/*
 * Prepares servlet requests for folder add, attribute and delete operations. Each method checks
 * its required parameters and, when one is missing, puts a BaseMediator holding the error under
 * the "mediator" attribute, then returns normally.
 */
package com.ibm.ecm.actions.api;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import javax.servlet.http.HttpServletRequest;

public class Folder {
	
	@SuppressSecurityTrace
	public static void addFolderPrepare(HttpServletRequest request) {
		String methodName = "addFolderPrepare";
		Logger.logEntry(Folder.class, methodName, request);
	
		String requiredParameters[] = { "repositoryId", "template_name", "json_post"};
		String nullParameterName = Util.checkRequiredParameters( request, requiredParameters );
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}
		request.setAttribute("parm_content_source_type", "Folder" );			
		request.setAttribute("docid", request.getParameter("parentFolderId") );
		
		Logger.logExit(Folder.class, methodName, request);
	}

	/**
	 * Requires only repositoryId and sets no other attribute.
	 */
	public static void getFolderAttributesPrepare(HttpServletRequest request) {
		String methodName = "getFolderAttributesPrepare";
		Logger.logEntry(Document.class, methodName, request);
		
		String requiredParameters[] = { "repositoryId" };
		String nullParameterName = Util.checkRequiredParameters( request, requiredParameters );
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}

		Logger.logExit(Document.class, methodName, request);
	}
	
	/**
	 * Same repositoryId check as above. Unlike the document delete, it adds no fixed attribute
	 * such as include_all_versions.
	 */
	public static void deleteFolderByIdPrepare(HttpServletRequest request) {
		String methodName = "deleteFolderByIdPrepare";
		Logger.logEntry(Document.class, methodName, request);

		String requiredParameters[] = { "repositoryId"};
		String nullParameterName = Util.checkRequiredParameters( request, requiredParameters );
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}

		Logger.logExit(Document.class, methodName, request);
	}
}
