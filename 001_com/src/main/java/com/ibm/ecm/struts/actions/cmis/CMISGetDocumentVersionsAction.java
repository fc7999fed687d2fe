/*
 * Answers a request for versions of one or more CMIS documents with a JSON list. Each docid is
 * fetched without the cache, and if its allowable actions include getting all versions,
 * requestedVersion picks the whole series, the latest version, the latest major version or the
 * private working copy. A document lacking that action is still listed when its type is not
 * versionable and all versions or the current one was requested. Results go to the search-results
 * mediator, written out in the finally block even after an error.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cmis.CMISObjectUtils;
import com.ibm.ecm.util.cmis.OperationContextFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.commons.enums.Action;

public class CMISGetDocumentVersionsAction extends CMISBaseAction {

    protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object subject, String actionName ) {
            String serverName = request.getParameter("repositoryId");
            String pid = request.getParameter("docid");
            String version = request.getParameter("requestedVersion");

            Logger.logInfo(this, actionName, request, "Request Parameter: serverName = " + serverName);
            Logger.logInfo(this, actionName, request, "Request Parameter: documentID = " + pid);
            Logger.logInfo(this, actionName, request, "Request Parameter: requestedVersion = " + version);
    
    }

    protected void executeAction(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
    	    	
        final String methodName = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);
        
        // The encoding must be set before any parameter is read for it to apply, so it comes
        // first; UTF-8 is used only when the client sent none.
        if ( request.getCharacterEncoding() == null )
			request.setCharacterEncoding("UTF-8");

		CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator) getMediator(request);
        Logger.logDebug( this, methodName, request, "about to try" );
		try 
		{
			String[] docIds =  request.getParameterValues("docid");
			
			String requestedTypeOfVersion = request.getParameter("requestedVersion");
		    
			searchResultsMediator.setServer(connection);

			List<CmisObject> hits = new ArrayList<CmisObject>();

			for (int i=0; i<docIds.length; i++) {
				Document doc = (Document)CMISObjectUtils.getNonCachedObject(cmisSession, docIds[i], true);
                boolean canGetVersions = false;
				// An absent or empty set of allowable actions counts as not allowed.
				if (doc.getAllowableActions() != null && doc.getAllowableActions().getAllowableActions().size()>0) {
                    canGetVersions = doc.getAllowableActions().getAllowableActions().contains(Action.CAN_GET_ALL_VERSIONS);
                }
				if (canGetVersions) {
					// The type definition of each listable document goes to the mediator along
					// with its versions.
					searchResultsMediator.addTypeDefinition(doc.getType());
					
					// Version lookups use an operation context with caching disabled.
					OperationContext opCtx = OperationContextFactory.getOperationContextCacheDisabled(cmisSession, true);
					if (ParamConstants.PARM_REQUESTED_VERSION_ALL_DOCS_IN_VERSION_SERIES.equals(requestedTypeOfVersion)) {
						List<Document> versions = doc.getAllVersions(opCtx);
						hits.addAll(versions);
					}
	
					else {
						// Stays null for an unrecognized requestedVersion or when no matching
						// version is found, and then that document adds nothing.
						Document docVersion = null;
						if (requestedTypeOfVersion.equals("current"))
						{
							docVersion = CMISObjectUtils.getLatestVersion(doc, cmisSession, opCtx);
						}
						else if (requestedTypeOfVersion.equals("released")) 			
						{
							docVersion = CMISObjectUtils.getLatestMajorVersion(doc, opCtx);
						}
						else if (requestedTypeOfVersion.equals("reservation"))
						{
					    	// Reservation asks for the private working copy.
					    	docVersion = CMISObjectUtils.getPwcNonCached(doc, cmisSession);
	
					    	// no PWC found although the series is checked out: use the latest version
					    	if (docVersion==null && doc.isVersionSeriesCheckedOut()!=null && doc.isVersionSeriesCheckedOut())
					    			docVersion = CMISObjectUtils.getLatestVersion(doc, cmisSession, opCtx);
						}
	
					    if (docVersion != null)
					    	hits.add(docVersion);
					}
				}
				
				// a non-versionable document is its own current version
				else if (!(((DocumentType)doc.getType()).isVersionable()) && (ParamConstants.PARM_REQUESTED_VERSION_ALL_DOCS_IN_VERSION_SERIES.equals(requestedTypeOfVersion) || requestedTypeOfVersion.equals("current")))
					hits.add(doc);
			} // end of for loop
			
			Logger.logDebug(this, methodName, request, " number of items found -->  [Vector = " + hits.size());
			
			searchResultsMediator.setListDocumentVersions(true);
			// Paging uses this action's pageSize field.
			searchResultsMediator.setPageSize(pageSize);
			searchResultsMediator.setSearchResults(hits);
			searchResultsMediator.setListDocumentVersions(true);

        } catch (Exception e) {
            logFDC( request, response, null, methodName );
            Logger.logError(this, methodName, request, e);
            searchResultsMediator.addError("error.exception.general", e.getMessage()); //$NON-NLS-1$
            // Turn on the error flag so front end knows to expect error response content
            setRequestHasErrors( request, true );
        } finally {
            // Stream out the response as a JSON object
            writeJSONMediator(request, response);
        }
        Logger.logExit(this, methodName, request);
    }

    protected BaseMediator createMediator(HttpServletRequest request) {

        CMISSearchResultsMediator searchResultsMediator = new CMISSearchResultsMediator( request, getResources(request), request.getLocale());
        return searchResultsMediator;

    }
    /**
     * Both repositoryId and docid must be present, non-blank and not the literal string 'null'.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        String serverName = request.getParameter("repositoryId");
        String pid = request.getParameter("docid");

        boolean valid = validateParam( serverName ) && validateParam( pid );

        return valid;
    }

    protected boolean validateParam( String value ) {
        // E.g. null, '', '  ' and 'null' fail, while 'NULL' passes because the comparison is
        // case-sensitive.
        return value != null && value.trim().length() > 0 && !value.equals("null");
    }

}
