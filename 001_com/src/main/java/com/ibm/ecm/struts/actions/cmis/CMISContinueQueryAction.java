/*
 * Resumes a paged CMIS listing from the continuation token a previous response returned, and
 * writes the next page as JSON. The token's service field selects one of three paths: folder
 * browsing, a general query, or checked-out items. The client's "skip" parameter gives the start
 * offset and defaults to 0. Whenever the pager has not reached the end, the updated token is put
 * on the mediator for the next call. validateRequest only checks that continuationData and
 * repositoryId are present.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ForwardPager;
import com.ibm.ecm.util.cmis.CMISQueryContinuationData;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.commons.lang.StringUtils;

/**
 * Inherits continueCMISQuery and openFolder from CMISOpenFolderAction, and both are reused here.
 */
public class CMISContinueQueryAction extends CMISOpenFolderAction
{
	/**
	 * @see CMISOpenFolderAction#executeAction(HttpServletRequest,
	 *      HttpServletResponse)
	 */
	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		getConfigInfo(request);
		
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		CMISSearchResultsMediator mediator = (CMISSearchResultsMediator) getMediator(request);

		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		
		String continuationData = request.getParameter("continuationData"); //$NON-NLS-1$
		CMISQueryContinuationData queryData = new CMISQueryContinuationData(continuationData);

		// A non-numeric skip throws NumberFormatException. It is not caught here and reaches
		// executeBaseAction, which logs it and rethrows.
		String skipParameter = request.getParameter("skip"); //$NON-NLS-1$
		int skipCount;
		if (StringUtils.isNotEmpty(skipParameter))
		{
			skipCount = Integer.parseInt(skipParameter);
		}
		else
		{
			skipCount = 0;
		}

		// Folder continuation uses the saved SQL when either statement is non-empty. With both
		// empty it re-runs openFolder on the token's folderId.
		if (queryData.service.equals("openFolder")) { 
    		// if either document or folder SQLs are not empty then will use them, otherwise call into openFolder and return it
    		if (StringUtils.isNotEmpty(queryData.documentSQL) || StringUtils.isNotEmpty(queryData.folderSQL)) { 
    			
				String templateName = null;

				// The page size is set on the connection's operation context before the pager is
				// created.
				OperationContext opCtx = connection.getOperationContext();
				opCtx.setMaxItemsPerPage(pageSize);
				ForwardPager<CmisObject> pager = continueCMISQuery(request, queryData, skipCount, connection);
				
    			mediator.setPageSize(pageSize);
    			mediator.setServerName(serverName);
    			mediator.setServer(connection);
    			mediator.setContinuation(true);    

    			List<CmisObject> hits = pager.loadNextPage();

    			// Descending lists documents first, then folders. When the page comes back short,
    			// the document SQL is rewritten to folders and the remainder is fetched from
    			// offset 0. For example, with pageSize 200 and 150 documents returned, the folder
    			// query is capped at 50 and appended.
    			if (queryData.desc)
				{
					// looks like that we are in open folder and sequence is descending
					// start using folder sql if we didn't get the page completely
					if (pageSize > hits.size() && StringUtils.isNotEmpty(queryData.documentSQL))
					{
						// the search was not complete, change the SQL using folder
						queryData.folderSQL = queryData.documentSQL.replace("cmis:document", "cmis:folder");
						queryData.documentSQL = "";
						queryData.typeId = "cmis:folder";
						
						skipCount = 0;
						
						opCtx = connection.getOperationContext();
						opCtx.setMaxItemsPerPage(pageSize - hits.size());
						pager = continueCMISQuery(request, queryData, skipCount, connection);
						hits.addAll(pager.loadNextPage());
					}
				}
				else
				// ascending: continue with documents once the folders are exhausted
				{
					// Ascending mirrors the descending case: folders come first, and a short page
					// switches the SQL to documents for the remaining slots.
					if (pageSize > hits.size() && StringUtils.isNotEmpty(queryData.folderSQL))
					{
						// the search was not complete, change the SQL using document
						queryData.documentSQL = queryData.folderSQL.replace("cmis:folder", "cmis:document");
						queryData.folderSQL = "";
						queryData.typeId = "cmis:document";
						
						skipCount = 0;
						
						opCtx = connection.getOperationContext();
						opCtx.setMaxItemsPerPage(pageSize - hits.size());
						pager = continueCMISQuery(request, queryData, skipCount, connection);
						hits.addAll(pager.loadNextPage());
					}
				}

    			// After a switch this checks the second pager. The saved token then carries only
    			// the new SQL, so the next call continues directly with that object type.
    			if (!pager.isEndReached())
    			{
    				continuationData = queryData.saveToString();
    				mediator.setContinuationData(continuationData);
    			}
    			
    			
    			// Type definitions are deduplicated by id, so several hits of one type contribute
    			// a single entry.
    			Collection<TypeDefinition> classDescriptions = findUniqueTypeDefinitions(hits);
    			mediator.setClassDescriptions(classDescriptions);
    			mediator.setServerName(serverName);
    			mediator.setSearchResults(hits);		// mediator will detect the proper type of content
    			mediator.setParentDocID(queryData.folderId);// Save the parent doc id    			
				// check whether we reached the top max of search results
				mediator.setMaxResultsReached(pager.isMaxResultsReached());
				Logger.logDebug(this, methodName, request, " after adding search results to session."); //$NON-NLS-1$
				mediator.addMessage("search.results.returned", Integer.valueOf(pager.getNumberOfItemsRetrieved()));
    		} else {    		
		    		// Neither SQL was saved, so the folder listing is rebuilt through openFolder.
		    		openFolder(queryData.serverName, request, response, queryData.returnOnlyFolders, queryData.folderId, 
		    				pageSize, skipCount, mediator, cmisSession, connection);
    		}	
    	} 
    	else
    	if (queryData.service.equals("query"))
		{
			String templateName = null;

			// A general query follows the same paging steps as folder continuation, without any
			// folder-to-document switch.
			OperationContext opCtx = connection.getOperationContext();
			opCtx.setMaxItemsPerPage(pageSize);
			ForwardPager<CmisObject> pager = continueCMISQuery(request, queryData, skipCount, connection);
			
			mediator.setPageSize(pageSize);
			mediator.setServerName(serverName);
			mediator.setServer(connection);
			mediator.setContinuation(true);		

			List<CmisObject> hits = pager.loadNextPage();

			if (!pager.isEndReached())
			{
				continuationData = queryData.saveToString();
				mediator.setContinuationData(continuationData);
			}
			
			
			Collection<TypeDefinition> classDescriptions = findUniqueTypeDefinitions(hits);
			mediator.setClassDescriptions(classDescriptions);
			mediator.setServerName(serverName);
			mediator.setSearchResults(hits);		// mediator will detect the proper type of content
			mediator.setParentDocID(queryData.folderId);// Save the parent doc id    			
			// check whether we reached the top max of search results
			mediator.setMaxResultsReached(pager.isMaxResultsReached());
			Logger.logDebug(this, methodName, request, " after adding search results to session."); //$NON-NLS-1$
			mediator.addMessage("search.results.returned", Integer.valueOf(pager.getNumberOfItemsRetrieved()));
		} 
    	else
		if (queryData.service.equals("getCheckedOutItems"))
		{
			// need to parse out some things from SQL statement
			String sql = queryData.documentSQL;
			// The user id is the text between the first " '" and the first "' ". The order clause
			// is everything after "ORDER BY", including its leading space. For example, "... =
			// 'u1' ORDER BY cmis:name" yields u1 and " cmis:name".
			String userId = sql.substring(sql.indexOf(" '")+2, sql.indexOf("' "));
			String orderByClause = sql.substring(sql.indexOf("ORDER BY")+8);
			
			// Orders the checked-out list with the recovered clause and limits each server page to
			// pageSize.
			OperationContext context = cmisSession.createOperationContext(null, false, true, false, 
					IncludeRelationships.NONE, null,
					false, 
					orderByClause, 
					true, pageSize);
			
			// The server-side skip is the client skip plus the token's accumulated filterCount.
			// Further down, that count grows by the iterator's filterCount whenever more pages
			// remain.
			CMISGetCheckedOutItemsAction.DocumentIterator iterator = new CMISGetCheckedOutItemsAction.DocumentIterator(cmisSession.getCheckedOutDocs(context).skipTo(skipCount+queryData.filterCount).getPage().iterator(), userId);
			ForwardPager<Document> pager = new ForwardPager<Document>(iterator, pageSize);
			List<Document> hits = pager.loadNextPage();
			
			if (!pager.isEndReached())
			{
				queryData.filterCount += iterator.filterCount;
				mediator.setContinuationData(queryData.saveToString());
			}
			
			mediator.setServer(connection);
			mediator.setServerName(serverName);
			mediator.setClassDescriptions(findUniqueTypeDefinitions(hits));			
			mediator.setMaxResultsReached(pager.isMaxResultsReached());
			mediator.setSearchResults(hits);
			mediator.setPageSize(pageSize);
			mediator.setContinuation(true);		
			// Unlike the other paths, this message reports the size of the returned page.
			mediator.addMessage("checkedOutItems.returned",Integer.valueOf(hits.size()));
		}  
		
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * @see CMISOpenFolderAction#validateRequest(HttpServletRequest,
	 *      HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response)
	{
		// Only presence is checked, so empty strings pass. The token itself is parsed later, in
		// executeAction.
		String contData = request.getParameter("continuationData"); //$NON-NLS-1$
		String repository = request.getParameter("repositoryId"); //$NON-NLS-1$
		return (contData != null && repository != null);
	}

}
