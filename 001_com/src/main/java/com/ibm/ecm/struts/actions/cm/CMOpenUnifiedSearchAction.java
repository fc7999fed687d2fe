/*
 * Opens a saved unified search for the client. It loads the template item named by template_name,
 * copies its name, description, auto-run and show-in-tree flags and its stored search JSON into a
 * UnifiedSearch, then puts that object on the request's UnifiedSearchCriteriaMediator and
 * validates it, against a teamspace when one is given. All repository work runs while holding the
 * request's datastore object. Failures become keyed errors on the mediator rather than HTTP
 * errors. validateRequest requires non-blank repositoryId and template_name, and createMediator
 * supplies the mediator type that executeAction casts to.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.UnifiedSearchCriteriaMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.ecm.teamspace.cm8.CM8TeamspaceService;
import com.ibm.ecm.util.UnifiedSearch;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDataObjectNotFound;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.util.MessageResources;

public class CMOpenUnifiedSearchAction extends CMBaseAction {
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Example DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corporation";
	
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
		String templateId = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "templateId = " + templateId);
		String teamspaceId = request.getParameter("workspaceId");
		Logger.logDebug(this, methodName, request, "teamspaceId = " + teamspaceId);
		String autoResolveParam = request.getParameter("autoResolve");
		Logger.logDebug(this, methodName, request, "autoResolve = " + autoResolveParam);

		// Boolean.valueOf is true only for the text "true" in any letter case, so a missing or
		// other autoResolve value means false and template read errors are rethrown unchanged.
		boolean autoResolve = Boolean.valueOf(autoResolveParam).booleanValue();

		MessageResources resources = getResources(request);
		UnifiedSearchCriteriaMediator mediator = (UnifiedSearchCriteriaMediator) getMediator(request);
		CMItem cmItem = null;
		DKDatastoreICM dsICM;
		dsICM = getDataStore(request);
		UnifiedSearch unifiedSearch = new UnifiedSearch();
		// Holding the datastore's monitor keeps other requests that synchronize on the same
		// datastore object waiting while the template is read and validated.
		synchronized (dsICM) {
			try {
				CMConnection connection = getConnection(request);
				//
				// Retrieve the search template
				//
				DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
				// 
				// Use default search template parts
				//
				dkRetrieveOptions.baseAttributes(true);
				// Child attributes and one level of the child list are needed because the
				// ICMSearchData child items read below hold the stored search JSON.
				dkRetrieveOptions.childAttributes(true);
				dkRetrieveOptions.childListOneLevel(true);

				cmItem = connection.retrieveItem(templateId, request, dkRetrieveOptions);


				// Validate the search template here. The following 
				// could throw a null 
				// pointer exception if the search template has been corrupted.
				try {
					unifiedSearch.setId(templateId);
					unifiedSearch.setDisplayName(cmItem.getName());
					unifiedSearch.setDescription((String) cmItem.getAttrValue("clbDescription"));					
					// Only the first ICMSearchData child is read; an empty array or a missing
					// clbSearchJSON value throws here and is handled by the catch below.
					CMItem[] children = cmItem.getAttrItems("ICMSearchData");
					
					Object value = children[0].getAttrValue("clbSearchJSON");
					JSONObject json = (JSONObject) JSON.parse(value.toString());
					
					value = cmItem.getAttrValue("clbAutoRun");
					
					// Only a value equal to Integer 1 sets the flag; null, 0, a Long 1 or the
					// string "1" all leave it false, and clbShowInTree below follows the same
					// rule.
					unifiedSearch.setAutoRun(value != null && value.equals(new Integer(1)));

					value = cmItem.getAttrValue("clbShowInTree");
					
					unifiedSearch.setShowInTree(value != null && value.equals(new Integer(1)));
					
					unifiedSearch.fromJSON(json);

				} catch (Exception e1) {
					// With autoResolve, every template read failure becomes one RuntimeException
					// carrying the key search.exception.propertyNotFound, which the outer handler
					// maps to an error naming the template; without it the original exception
					// propagates, so a NullPointerException whose message is null ends as
					// error.exception.general.
					if ( autoResolve ) {
						Logger.logInfo(this, methodName, request, "missing search template property: " + Logger.getStackTraceAsString(e1)); //$NON-NLS-1$
						throw new RuntimeException("search.exception.propertyNotFound"); //$NON-NLS-1$
						
					} else {
						throw e1;
					}
				}

				Teamspace teamspace = null;
				// The teamspace is looked up only when workspaceId is sent; otherwise validate
				// receives null.
				if ( teamspaceId != null ) {
					CM8TeamspaceService teamspaceService = new CM8TeamspaceService(request, connection, wcDateFormats);
					teamspace = teamspaceService.retrieveTeamspace(teamspaceId, "searches", "instance", false);
				}
				// The search is placed on the mediator before validation, so the mediator holds it
				// even if validate throws.
				mediator.setUnifiedSearch(unifiedSearch);
				unifiedSearch.validate(request, autoResolve, mediator, teamspace, getResources(request));

			} catch (RuntimeException e) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				// The message is treated as a resource key: keys starting with search.exception.
				// take the template's display name, or the raw template id if no item was
				// retrieved, as parameter; error.class.notfound is added with no parameter; any
				// other text becomes the parameter of error.exception.general.
				String message = e.getMessage();
				if ( message != null ) {
					if ( message.startsWith("search.exception.")) {
						Logger.logDebug(this, methodName, request, "add message: " + resources.getMessage(request.getLocale(), message)); //$NON-NLS-1$
						if ( cmItem != null ) {
							mediator.addError(message, cmItem.getName());
						} else {
							mediator.addError(message, templateId);
						}
					} else if ( message.equals("error.class.notfound")) {
						Logger.logDebug(this, methodName, request, "add message: " + resources.getMessage(request.getLocale(), message)); //$NON-NLS-1$
						mediator.addError("error.class.notfound");
					} else {
						mediator.addError("error.exception.general", message);
					}
				} else {
					mediator.addError("error.exception.general");
				}

			} catch (Exception e) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				// Checked exceptions land here; a DKDataObjectNotFound, as when template_name
				// names no stored item, yields error.exception.opensearchnotfound with the id.
				if ( e instanceof DKDataObjectNotFound) {
					mediator.addError("error.exception.opensearchnotfound", templateId);
				} else {
					mediator.addError("error.exception.general", e.getMessage());
				}

			}
		}

		// Runs after success and after either handled failure, so the client receives the
		// mediator's JSON with any errors added above.
		writeJSONMediator(request, response);
	}


	/**
	* Return a new mediator for this action.
	*/
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// executeAction casts getMediator's result to this type, so the two must stay in step.
		return new UnifiedSearchCriteriaMediator(request, getResources(request), request.getLocale());
	}
	/**
	 * Validates incoming request data.  This will give derived classes a chance to validate their data.
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		BaseMediator mediator = getMediator(request);
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);

		// A blank or whitespace-only value counts as missing; both parameters are checked, so both
		// errors can be reported in one response.
		if ( repositoryId == null || repositoryId.trim().length() < 1) {
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		
		String templateId = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request, "unified search id = " + templateId);

		if ( templateId == null || templateId.trim().length() < 1) {
			mediator.addError("error.parm.null", "template_name");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, methodName, request);
		// Returns false once the request's error flag is set, including by either check above.
		return !getRequestHasErrors(request);
	}

	
	/**
	 * Logs FFDC message with information from the action.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// The params argument is not used; only the repository and template ids are logged, at
		// info level.
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
		String templateId = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "unified search id = " + templateId);
	}


}
