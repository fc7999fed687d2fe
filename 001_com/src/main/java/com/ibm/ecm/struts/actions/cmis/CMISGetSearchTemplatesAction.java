/*
 * Lists saved search templates, meaning documents whose names end with cmisSearchTemplate.
 * executeAction runs a fixed CMIS query while holding the connection's monitor and takes only the
 * first page of hits through a ForwardPager. It converts those hits to CMIS objects and fills the
 * search-results mediator with the hits, their type definitions, the document type definition and
 * a result-count message. The mediator is written as JSON after the lock is released, whether the
 * query succeeded or not.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.IteratorWrapper;
import com.ibm.ecm.util.cmis.CMISQueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.impl.jaxb.EnumBaseObjectTypeIds;

public class CMISGetSearchTemplatesAction extends CMISBaseAction 
{
    private static final String COPYRIGHT = 
      "Licensed Materials - Property of IBM " +
      "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
      "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
      "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
      "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
      "US Government Users Restricted Rights " +
      "Use, duplication or disclosure restricted by GSA ADP Schedule " +
      "Contract with IBM Corporation";
      
      public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception 
      {
	  		String methodName = "executeAction";
	  		Logger.logEntry(this, methodName, request);
  
	  		boolean teamspaceMode = false;
  
	  		CMISSearchResultsMediator mediator = (CMISSearchResultsMediator)getMediator(request);
  
	  		// Requests that share the same connection object run this block one at a time,
	  		// including the page-size change on the operation context taken from it.
	  		synchronized(connection) 
	  		{
			    try 
			    {
			    	String repositoryId = request.getParameter("repositoryId");
			    	Logger.logDebug(this, methodName, request, "serverName = "+repositoryId);
			    	String teamspaceId = request.getParameter("workspaceId");		    	
			    	Logger.logDebug(this, methodName, request, "workspaceId = "+teamspaceId);
  
			    	
			    	if (repositoryId != null)
			    	{
			    		// getConfigInfo runs only when a repositoryId was sent; validateRequest
			    		// already requires one.
			    		getConfigInfo(request);
			    	}
			    	
			    	ObjectType typeDef = cmisSession.getTypeDefinition(EnumBaseObjectTypeIds.CMIS_DOCUMENT.value());
			    	Logger.logDebug(this, methodName, request, " typeDefinition.ID = "+typeDef.getId());
			    	mediator.addTypeDefinition(typeDef);
			    	
			    	// In CMIS LIKE, '%' matches any run of characters and '_' exactly one, so
			    	// names need at least one character before cmisSearchTemplate, e.g.
			    	// "a_cmisSearchTemplate" or "xcmisSearchTemplate"; hits come back sorted by
			    	// name.
			    	String query = "SELECT t.cmis:name, t.cmis:lastModifiedBy, t.cmis:lastModificationDate," +
								  " t.cmis:contentStreamLength, t.cmis:objectTypeId, t.cmis:isLatestVersion, t.cmis:isVersionSeriesCheckedOut, t.cmis:versionSeriesId," +
								  " t.cmis:contentStreamMimeType, t.cmis:versionLabel, t.cmis:objectId FROM cmis:document t" +
								  " WHERE ((t.cmis:name LIKE '%_cmisSearchTemplate'))" +
								  " ORDER BY t.cmis:name ASC";
					Logger.logDebug(this, methodName, request, "saved search query = "+query);
	    		
			    	OperationContext opCtx = connection.getOperationContext();
			    	// The same pageSize is used for the server page size, the mediator and the
			    	// ForwardPager below.
			    	opCtx.setMaxItemsPerPage(pageSize);
			    	
			    	mediator.setPageSize(pageSize);  
					List<Iterator<QueryResult>> allIterators = new ArrayList<Iterator<QueryResult>>();
    						
					ItemIterable<QueryResult> resultsObjectSet = cmisSession.query(query, true, opCtx);
					
					// The single query iterator is put in a list because IteratorWrapper takes a
					// list of iterators.
					allIterators.add(resultsObjectSet.iterator());		
					IteratorWrapper<QueryResult> wrapperIterator = new IteratorWrapper<QueryResult>(allIterators);				
		
					ForwardPager<QueryResult> pager = new ForwardPager<QueryResult>(wrapperIterator, pageSize);
			    	
					// Only the first page is loaded; no later page is requested in this method.
					List<QueryResult> hitsResults = pager.loadNextPage();
					List<CmisObject> hits = CMISQueryUtil.convertQueryResults(hitsResults, cmisSession, opCtx);
			    	
			    	
			    	Collection<TypeDefinition> cds = findUniqueTypeDefinitions(hits);
			    	mediator.setClassDescriptions(cds);
			    	mediator.setSearchResults(hits);
			    	// Example: a count of 1 selects search.results.returnedOne, while 0 or 7
			    	// select search.results.returned; the count is also passed as the message
			    	// argument.
			    	mediator.addMessage((pager.getNumberOfItemsRetrieved() == 1)?"search.results.returnedOne":"search.results.returned", Integer.valueOf(pager.getNumberOfItemsRetrieved()));
				    
			    	Logger.logDebug(this, methodName, request, " after adding search results to session.");
			    }
			    catch(Exception e) 
			    {
			    	// A failure adds a general error to the mediator but does not set the request
			    	// error flag.
			    	logFDC(request, response, null, methodName);
				    Logger.logError(this, methodName, request, e);
				    mediator.addError("error.exception.general", e.getMessage());
			    }
	  		}
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
    }
 

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        String methodName = "validateRequest";
        Logger.logEntry(this,methodName,request);
        
        BaseMediator mediator = getMediator(request);
        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "repositoryId = "+repositoryId);
        // A missing or whitespace-only repositoryId adds an error and flags the request, which
        // makes this method return false.
        if(repositoryId == null || repositoryId.trim().length() < 1) {
                mediator.addError("error.parm.null", "repositoryId");
                setRequestHasErrors(request,true);
        }
        
        Logger.logExit(this,methodName,request);
        return !getRequestHasErrors(request);
	}

	protected BaseMediator createMediator(HttpServletRequest request) {
        CMISSearchResultsMediator baseMediator = new CMISSearchResultsMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", baseMediator);
        return baseMediator;	
    }

	/**
	 * Logs only repositoryId, the one parameter this action validates.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, methodName, request, "serverName = "+serverName);		
	}

}
