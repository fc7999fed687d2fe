/*
 * Prepares servlet requests for document add, delete, content and attribute operations. Each
 * method checks its required parameters and stores a BaseMediator with the error under "mediator"
 * when one is missing. It then returns normally without throwing, so the error travels on only
 * through that attribute. The add and delete methods also set fixed attributes that describe the
 * operation.
 */
package com.ibm.ecm.actions.api;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import javax.servlet.http.HttpServletRequest;

public class Document {
		
	@SuppressSecurityTrace
	public static void addDocumentPrepare(HttpServletRequest request) {
		String methodName = "addDocumentPrepare";
		Logger.logEntry(Document.class, methodName, request);
		
		request.setAttribute("parm_content_source_type", "Document" );
		request.setAttribute("docid", request.getParameter("parentFolderId") );
	
		String requiredParameters[] = { "repositoryId", "criterias", "template_name", "parm_part_filename"};
		String nullParameterName = Util.checkRequiredParameters( request, requiredParameters );
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}

		Logger.logExit(Document.class, methodName, request);
	}
	
	public static void deleteDocumentByIdPrepare(HttpServletRequest request) {
		String methodName = "deleteDocumentByIdPrepare";
		Logger.logEntry(Document.class, methodName, request);
		
		// Set unconditionally, before the repositoryId check, so every delete through this path
		// covers all versions.
		request.setAttribute("include_all_versions", "true");

		String requiredParameters[] = { "repositoryId"};
		String nullParameterName = Util.checkRequiredParameters( request, requiredParameters );
		if (nullParameterName != null) {
			BaseMediator mediator = new BaseMediator(request, MessageResources.getGlobalMessageResources(request), request.getLocale());
			mediator.addError("error.required.parameter.missing", nullParameterName);
			request.setAttribute("mediator", mediator);
		}

		Logger.logExit(Document.class, methodName, request);
	}
	
	/**
	 * Requires only repositoryId and sets no other attribute.
	 */
	public static void getDocumentContentPrepare(HttpServletRequest request) {
		String methodName = "getDocumentContentPrepare";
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
	
	/**
	 * Same single repositoryId check as the content method above.
	 */
	public static void getDocumentAttributesPrepare(HttpServletRequest request) {
		String methodName = "getDocumentContentPrepare";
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
}
