/*
 * Opens a saved P8 search template and copies its settings into a criteria mediator, which is then
 * written back as JSON. executeAction checks the repositoryId and template_name parameters itself,
 * which is why validateRequest simply returns true. It then loads the template through
 * P8SearchTemplateDocument while holding a lock on the session connection. The object store comes
 * from the template's first object store entry, and the property list is intersected across every
 * selected class. Caught exceptions are mapped to message keys and added to the mediator as
 * errors, and logFDC records the key request parameters before the JSON is written.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Connection;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8CriteriasMediator;
import com.ibm.ecm.search.p8.P8SearchDefinition;
import com.ibm.ecm.search.p8.P8SearchTemplate;
import com.ibm.ecm.search.p8.P8SearchTemplateDocument;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The action to open a saved search.
 * 
 */
public class P8OpenSearchTemplateAction extends P8BaseAction {
	
	/**
	 * Calls the search template document to get the search template and updates
	 * the mediator based on the participants in the search template.
	 * 
	 * All parms are read from the HttpServletRequest.
	 * 
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String METHOD_NAME = "executeAction";
		Logger.logEntry(this, METHOD_NAME, request);
		// The encoding must be set before the first getParameter call to take effect, so that
		// non-ASCII template names decode correctly.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		// The connection is dereferenced outside the try block, so a failure here propagates out
		// of the method instead of becoming a mediator error.
		P8Connection p8Connection = getConnection(request);
        Connection connection = p8Connection.getCEConnection();
        Object temp = new Object();
	  	P8CriteriasMediator mediator = (P8CriteriasMediator)getMediator(request);
		
		//read the parameters from the request
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, METHOD_NAME, request, "serverName = " + serverName);
        String className = request.getParameter("template_name");
        Logger.logDebug(this, METHOD_NAME, request, "className = " + className);
        String vsId = request.getParameter("vsId");
        Logger.logDebug(this, METHOD_NAME, request, "vsId = " + vsId);
        String formType = request.getParameter("form_type");
        Logger.logDebug(this, METHOD_NAME, request, "formType = " + formType);
        String workspaceId = request.getParameter("workspaceId");
        Logger.logDebug(this, METHOD_NAME, request, "teamspaceId = " + workspaceId);
        String autoResolveString = request.getParameter("autoResolve");
        Logger.logDebug(this, METHOD_NAME, request, "autoResolve = " + autoResolveString);
        // Only a case-insensitive "true" yields true; a missing parameter gives false.
        boolean autoResolve = Boolean.valueOf(autoResolveString).booleanValue();  
        String version = request.getParameter("version");
        Logger.logDebug(this, METHOD_NAME, request, "version = " + version);

        P8SearchTemplateDocument fd = null;
        P8SearchTemplate template = null;
        
		try{			
	        
			// The checks run in order and stop at the first failure, so if both parameters are
			// missing only repositoryId is reported, template stays null and the JSON holds just
			// that error.
			if (serverName == null || serverName.trim().length() < 1){
	        	mediator.addError("error.parm.null", "repositoryId");
	        } else if (className == null || className.trim().length() < 1){
	        	mediator.addError("error.parm.null", "template_name");
	        } else {
	        	//set the server id into the mediator
	        	mediator.setServerName(serverName);

	    	    connection = getConnection(request).getCEConnection();
	    	    // Locking on the session's P8Connection serializes template loading for concurrent
	    	    // requests that share the same connection object.
	    	    temp = (p8Connection != null) ? p8Connection : new Object();
	    		
	    	    mediator.setShowFieldHoverHelp(getShowFieldHoverHelp());
	    	    
	    	    synchronized(temp)
				{
	    	    	fd = new P8SearchTemplateDocument(request, p8Connection, className, vsId, workspaceId);
					// The version parameter is passed through as read, so it may be null when the
					// request omits it.
					template = (P8SearchTemplate)fd.getSearchTemplate(autoResolve, version);
					
					mediator.setId(template.getId());
					mediator.setName(template.getDisplayName());
					mediator.setDescrition(template.getDescription());
					mediator.setProductName(template.getProductName());
					mediator.setObjectStores(template.getObjectStores());
					mediator.setObjectType(template.getObjectType());
					mediator.setFolders(template.getFolders());
					mediator.setClasses(template.getClasses());
					mediator.setCriteria(template.getSearchCriteria());
					mediator.setAndSearch(template.isAndSearch());
					mediator.setVersionOption(template.getVersionOption());
					mediator.setTextSearchCriteria(template.getTextSearchCriteria());
					mediator.setTextSearchCriteriaLayout(template.getTextSearchCriteriaLayout());
					mediator.setTextSearchType(template.getTextSearchType());
					mediator.setResultsDisplay(template.getResultsDisplay());	
					mediator.setFormType(formType);	
					mediator.setHasSavedSearches(false);
					
					mediator.setOperatorHidden(template.isOperatorHidden());
					mediator.setCriteriaRelationshipHidden(template.isCriteriaRelationshipHidden());
					mediator.setAutoResolved(template.isAutoResolved());
					mediator.setInvalidRepository(template.isInvalidRepository());
					mediator.setInvalidClass(template.isInvalidClass());
					mediator.setInvalidFolder(template.isInvalidFolder());
					mediator.setInvalidFileType(template.isInvalidFileType());
					mediator.setInvalidProperty(template.isInvalidProperty());
					mediator.setInvalidTextSearch(template.isInvalidTextSearch());
					mediator.setPropertyTextAnded(template.isPropertyTextAnded());
					mediator.setMacros(template.getMacros());
					mediator.setIcnSearch(template.getSearchDefinition().isIcnGenerated());
					
					// Copy auto-run and tree settings only for Navigator templates (or templates without a product name)
					String productName = template.getProductName();
				    // The comparison is exact and case-sensitive, so a product name like
				    // "navigator" leaves auto-run and tree settings unset on the mediator.
				    if( productName == null || productName.equals("Navigator") )
				    {
				    	mediator.setAutoRun(template.isAutoRun());
				    	mediator.setShowInTree(template.isShowInTree());
				    }
				    
				    // get the ObjectStore for use in getting the ClassDescription and Property Descriptions
	    	    	P8SearchDefinition.SearchInObjectStore sos = (P8SearchDefinition.SearchInObjectStore) template.getObjectStores().get(0);
					// Only the first object store entry is used for class and property lookups; an
					// empty list throws here and is reported through the catch block.
					ObjectStore searchedOS = P8Util.getObjectStore(p8Connection, sos.getId());
	    	    	mediator.setObjectStore(searchedOS);
	    	    	
	    	    	ClassDescription cd = P8Util.getCachedCD(searchedOS, template.getFirstClassName());
	    	    	// Loads the properties of the template's first class, and its subclass flag is
	    	    	// reused below for every other selected class.
	    	    	List<PropertyDescription> propsDesc = P8Util.getPropertyDescriptions(cd, template.isFirstClassSearchSubclasses(), false, true, false, true, true, p8Connection);
	    	    	
					// If multiple classes were selected find common properties
	    	    	if( template.getClasses().size() > 1 )
	    	    	{
	    	    		// Index 0 is taken as the first class already loaded above; for classes A,
	    	    		// B, C the result is props(A) intersected with props(B), then with
	    	    		// props(C).
	    	    		for( int i = 1; i < template.getClasses().size(); i++  )
	    	    		{
	    	    			SearchTemplate.SearchClass  searchClass = (SearchTemplate.SearchClass)template.getClasses().get(i);
	    	    			
	    	    			cd = P8Util.getCachedCD(searchedOS, searchClass.getName());
	    	    	    	ArrayList<PropertyDescription> pdList = new ArrayList<PropertyDescription>(P8Util.getPropertyDescriptions(cd, template.isFirstClassSearchSubclasses(), false, true, false, true, true, p8Connection));

	    	    			propsDesc = mediator.intersectProperties(propsDesc, pdList, searchedOS);
	    	    		}
	    	    	}
	    	    	
				    // Set only after all intersections, so the mediator sees just the properties
				    // common to every selected class.
				    mediator.setPropertyDescriptionList(propsDesc);
					
		            //return success message
		            mediator.addMessage("folder.open.successful", template.getDisplayName());					
				}
	        }
		} catch (Exception ex) {   
			// Starts from the general key and narrows it; for example an EngineRuntimeException
			// with E_OBJECT_NOT_FOUND becomes error.exception.opensearchnotfound, while any other
			// engine code keeps the general key.
			String errorMsgKey = "error.exception.general";
        	if (ex instanceof EngineRuntimeException) {
				EngineRuntimeException ere = (EngineRuntimeException) ex;
				if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
					errorMsgKey = "error.exception.opensearchnotfound"; 
				}
    			else if (ere.getExceptionCode() == ExceptionCode.E_ACCESS_DENIED) {
    				errorMsgKey = "search.exception.accessDenied"; 
    			}
			}
        	else if (ex instanceof RuntimeException) {
        		// Exceptions matched by the EngineRuntimeException branch are never examined here,
        		// so only other runtime exceptions can supply their own message as the key.
        		String message = ex.getMessage();
        		if (message != null && message.startsWith("search.exception.")) {
        			errorMsgKey = message;
        			
        			// If we have search information available use the display name for the message
        			// otherwise use the passed in value
        			if (template != null) {
        				// When the failure happens after the template loaded, its display name
        				// replaces the raw template_name as the message argument.
        				className = template.getDisplayName();
	    			}
        		}
        	}
			// Logs the raw request parameters at info level to aid diagnosis of the failure.
			logFDC(request, response, null, METHOD_NAME);
			Logger.logError(this, METHOD_NAME, request, ex);
			// The error is added to the mediator rather than rethrown, so the client still
			// receives a JSON response.
			mediator.addError(errorMsgKey, className);
        }
        //send the mediator over ajax to be interpreted by javascript
        writeJSONMediator(request, response);
        Logger.logExit(this, METHOD_NAME, request);
	}

	/**
	 * @see com.ibm.ecm.struts.actions.p8.P8BaseAction#validateRequest(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {

		// Parameter checks are done inside executeAction, where failures are added as mediator
		// errors.
		return true;
	}

	/**
	 * @see com.ibm.ecm.struts.actions.p8.P8BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		// executeAction casts the mediator it gets back to P8CriteriasMediator, so this type must
		// stay in step with that cast.
		P8CriteriasMediator mediator = new P8CriteriasMediator(request,	getResources(request), request.getLocale());
		return mediator;
	}	

	/**
	 * @see com.ibm.ecm.struts.actions.p8.P8BaseAction#logFDC(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object,
	 *      java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String METHOD_NAME) {
		// Parameters are read again from the request because this hook receives no values from
		// executeAction.
		String repositoryId = request.getParameter("repositoryId");
        Logger.logInfo(this, METHOD_NAME, request, "serverName = " + repositoryId);
        String template_name = request.getParameter("template_name");
        Logger.logInfo(this, METHOD_NAME, request, "folderName = " + template_name);
        String form_type = request.getParameter("form_type");
        Logger.logInfo(this, METHOD_NAME, request, "formType = " + form_type);
	}
}
