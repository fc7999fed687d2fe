package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.UnifiedSearchCriteriaMediator;
import com.ibm.ecm.search.p8.P8UnifiedSearchDocument;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.p8.P8TeamspaceService;
import com.ibm.ecm.util.UnifiedSearch;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The action to open a saved unified search.
 * 
 */
public class P8OpenUnifiedSearchAction extends P8BaseAction {
	
	/**
	 * Calls the unified search document to get the search template and updates
	 * the mediator based on the participants in the unified search template.
	 * 
	 * All parms are read from the HttpServletRequest.
	 * 
	 */
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String METHOD_NAME = "executeAction";
		Logger.logEntry(this, METHOD_NAME, request);
		// Set the encoding before any getParameter call, since the servlet container applies it
		// only if the parameters have not been parsed yet.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		
		//read the parameters from the request
        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, METHOD_NAME, request, "repositoryId = " + repositoryId);
        String unifiedSearchId = request.getParameter("template_name");
        Logger.logDebug(this, METHOD_NAME, request, "templateId = " + unifiedSearchId);
        String workspaceId = request.getParameter("workspaceId"); 
        Logger.logDebug(this, METHOD_NAME, request, "teamspaceId = " + workspaceId);
        String autoResolveString = request.getParameter("autoResolve");
        Logger.logDebug(this, METHOD_NAME, request, "autoResolve = " + autoResolveString);
        // Boolean.valueOf gives true only for "true" in any letter case. A missing parameter gives
        // false.
        boolean autoResolve = Boolean.valueOf(autoResolveString).booleanValue(); 
        String vsId = request.getParameter("vsId");
        Logger.logDebug(this, METHOD_NAME, request, "versionId = " + vsId);
        String version = request.getParameter("version");
        Logger.logDebug(this, METHOD_NAME, request, "version = " + version);
        P8Connection p8Connection = getConnection(request);
        Connection connection = p8Connection.getCEConnection();
        Object temp = new Object();
		UnifiedSearchCriteriaMediator mediator = (UnifiedSearchCriteriaMediator)getMediator(request);

		try{
	        connection = getConnection(request).getCEConnection();
	        temp = (p8Connection != null) ? p8Connection : new Object();
    		
	        
			// Requests that share this P8Connection instance open unified searches one at a time.
			synchronized(temp)
			{
				P8UnifiedSearchDocument fd = new P8UnifiedSearchDocument(request, p8Connection, unifiedSearchId, vsId, workspaceId);
				UnifiedSearch template = (UnifiedSearch)fd.getSearchTemplate(null, true, false, version);
		        
				Teamspace teamspace = null;
				// A teamspace is retrieved only when workspaceId is non-empty. Otherwise validate
				// receives null.
				if (workspaceId != null && workspaceId.length() > 0) {
					P8TeamspaceService service = new P8TeamspaceService(p8Connection.getCEConnection(),
				    		p8Connection.getDomain(), p8Connection.getObjectStore(), p8Connection, request);
					teamspace = service.retrieveTeamspace(workspaceId, "searches", "instance", false);
				}
				
				// The template is stored in the mediator before validate runs, so it is already
				// there if validate throws. Validate reports its findings through the mediator.
				mediator.setUnifiedSearch(template);
				template.validate(request, autoResolve, mediator, teamspace, getResources(request));
			}
		} catch (Exception ex) {    		
        	String errorMsgKey = "error.exception.general";
        	// Only object-not-found gets its own key here. Every other engine exception code uses
        	// the general key.
        	if (ex instanceof EngineRuntimeException) {
        		EngineRuntimeException ere = (EngineRuntimeException) ex;
        		if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
        			errorMsgKey = "error.exception.opensearchnotfound";
        		}
        	}
        	else if (ex instanceof RuntimeException) {
        		String message = ex.getMessage();
        		if (message != null && message.startsWith("search.exception.")) {
        			errorMsgKey = message;

        			// Use the template name instead of its id in the error message
    				Document doc = P8Util.getDocument(request, p8Connection, unifiedSearchId);
        			// The template is fetched by its id so that its name, not the id, appears in
        			// the message.
        			unifiedSearchId = doc.get_Name();
        		}
        	}
			logFDC(request, response, null, METHOD_NAME);
			Logger.logError(this, METHOD_NAME, request, ex);
			// The argument is the request's template_name, or the document name when the message
			// key came from the exception.
			mediator.addError(errorMsgKey, unifiedSearchId);
        }
        //send the mediator over ajax to be interpreted by javascript
        writeJSONMediator(request, response);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		return new UnifiedSearchCriteriaMediator(request, getResources(request), request.getLocale());
	}
	
	/**
	 * Validates the request and adds errors to the mediator if the parameter requirements are not met.
	 * 
	 * @param request The HTTP request
	 * @param response The HTTP response
	 * 
	 * @return Whether the request is valid
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String METHOD_NAME = "validateRequest";
		Logger.logEntry(this, METHOD_NAME, request);
		BaseMediator mediator = getMediator(request);
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, METHOD_NAME, request, "repositoryId = " + repositoryId);
		// Each parameter is checked separately, so a request missing both reports both errors.
		if (repositoryId == null || repositoryId.trim().length() < 1) 
        {
        	mediator.addError("error.parm.null", "repositoryId");
        	setRequestHasErrors(request, true);
        }
		
		String templateId = request.getParameter("template_name");
		Logger.logDebug(this, METHOD_NAME, request, "unified search id = " + templateId);
		if (templateId == null || templateId.trim().length() < 1) 
        {
        	mediator.addError("error.parm.null", "template_name");
        	setRequestHasErrors(request, true);
        }
		Logger.logExit(this, METHOD_NAME, request);
		// Returns false whenever errors are flagged on the request.
		return !getRequestHasErrors(request);
	}
	
	/**
	 * Performs FDC logging for this action
	 * 
	 * @param request The HTTP request
	 * @param response The HTTP response
	 * @param params The parameter value
	 * @param methodName The method name to use in the log
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
		String repositoryId = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
        String unifiedSearchId = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "unified search id = " + unifiedSearchId);
	}
}
