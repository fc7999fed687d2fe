/*
 * Answers a request for the folders that directly contain a document, given by the docid
 * parameter. executeAction asks the navigation service for the document's parents, turns each one
 * into a Folder keyed by id, and records two things per folder: the document's path segment inside
 * it, and the folder's own full path built by getFullPath. getFullPath builds that path by walking
 * further parents recursively. The folders are sorted by name and handed, with both name maps, to
 * the search-results mediator. The mediator is written as JSON in every case, also after an error.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectParentData;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;

public class CMISGetObjectParentsAction extends CMISBaseAction
{
   /**
    * Logs the two request parameters this action depends on; in this class it is called from the
    * error path before the exception itself is logged.
    */
   protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
   {
      String serverName = request.getParameter("repositoryId");
      String pid = request.getParameter("docid");
      
      Logger.logInfo(this, methodName, request, "Request Parameter: serverName = "+ serverName);
      Logger.logInfo(this, methodName, request, "Request Parameter: documentID = "+ pid);     
   }

   protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
	   String methodName = "executeAction";
       Logger.logEntry(this, methodName, request);
       
       // Defaults to UTF-8 only when no encoding is set yet, and does so before any parameter is
       // read below, since the servlet API ignores a later change once parameters have been
       // parsed.
       if(request.getCharacterEncoding() == null )
           request.setCharacterEncoding("UTF-8");
	   
	   CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator)getMediator(request);
	   Logger.logDebug(this, methodName, request, "about to try");
	   try
	   {
		   searchResultsMediator.setServer(connection);
		   String docId = request.getParameter("docid");
		   
		   // Both maps are keyed by parent folder id: containmentNames holds the document's
		   // segment name inside that folder, relativePathNames the folder's own full path.
		   Map<String,String> containmentNames = new HashMap<String, String>(); 
		   Map<String,String> relativePathNames = new HashMap<String, String>(); 
		   List<ObjectParentData> objectParentsData = cmisSession.getBinding().getNavigationService().getObjectParents(
				cmisSession.getRepositoryInfo().getId(), docId, null, true, IncludeRelationships.NONE, null, true, null);
		   
		   // Keying by id means a folder reported twice collapses to one entry, the later one
		   // winning.
		   Map<String,Folder> folderMap = new HashMap<String, Folder>(objectParentsData.size());
		   for(ObjectParentData parentData : objectParentsData)
		   {
			    
		    	ObjectData objectData = parentData.getObject();
		    	String folderId = objectData.getId();
		    	Folder folder = (Folder) cmisSession.getObjectFactory().convertObject(objectData, cmisSession.getDefaultContext());
		    	folderMap.put(folderId, folder);
		    	containmentNames.put(folderId,parentData.getRelativePathSegment());
		    	// paths starts as a single empty string; getFullPath prepends to it so that index
		    	// 0 ends up holding the complete path of this parent folder.
		    	ArrayList<String> paths = new ArrayList<String>();
		    	paths.add("");
		    	getFullPath(parentData, paths);
		    	relativePathNames.put(folderId, paths.get(0));
		    
		   }
		   List<CmisObject> sortedFolderList = new ArrayList<CmisObject>(folderMap.values());
		
		   // Comparison is by Folder name with String.compareTo, so the order is case-sensitive,
		   // e.g. "Zeta" sorts before "alpha".
		   Collections.sort(sortedFolderList, new Comparator<Object>() {
		            public int compare(Object f1, Object f2) {
		                    return ((Folder)f1).getName().compareTo(((Folder)f2).getName());
		            }
		    });
           searchResultsMediator.setSearchResults(sortedFolderList);
		   searchResultsMediator.setPageSize(pageSize);
		   searchResultsMediator.setSortIndex(-1);	   
		   searchResultsMediator.setContainmentNames(containmentNames);
		   searchResultsMediator.setFullPathNames(relativePathNames);
	       searchResultsMediator.setListFoldersFiledInd(true);
	 	}
		catch(Exception e)
		{
	        // Failures are reported through the mediator and the request error flag; the finally
	        // block still writes the mediator, so the client gets a JSON reply either way.
	        logFDC(request, response, null, methodName);
	        Logger.logError(this, methodName, request, e);
	        searchResultsMediator.addError("error.exception.general", e.getMessage()); 
	        setRequestHasErrors(request,true);
		}
		finally
		{
			writeJSONMediator(request, response);
		}
        Logger.logExit(this, methodName, request);
   }

   protected BaseMediator createMediator(HttpServletRequest request)
   {
      CMISSearchResultsMediator searchResultsMediator = new CMISSearchResultsMediator(request, getResources(request), request.getLocale());
      return searchResultsMediator;
   }		
   
   /**
    * Builds a folder's path bottom-up: each level inserts its name plus the current paths.get(0)
    * at index 0, then recurses into its single parent, stopping when a folder has no parents. For
    * folder B whose only parent A has no parents, paths goes from [""] to ["/B", ""] and then
    * ["/A/B", "/B", ""], so the caller reads "/A/B".
    */
   protected void getFullPath(ObjectParentData objectData, ArrayList<String> paths) {
	    
	   ObjectData objectDataFolder = objectData.getObject();
	   Folder folder = (Folder) cmisSession.getObjectFactory().convertObject(objectDataFolder, cmisSession.getDefaultContext());
	   // prefix a separator unless the name already starts with '/'
	   if(folder.getName().getBytes()[0] != 47) { 
		   paths.add(0, "/" + folder.getName() + paths.get(0)); 
	   } else {
	       paths.add(0, folder.getName() + paths.get(0)); 
	   }
	   String folderId = folder.getId();
	   if (folderId != null && folderId != "") {
			   List<ObjectParentData> objectParentsData = cmisSession.getBinding().getNavigationService().getObjectParents(
					cmisSession.getRepositoryInfo().getId(), folderId, null, true, IncludeRelationships.NONE, null, true, null);
			   // with several parents the full path is ambiguous, so it is left empty
			   if(objectParentsData.size() > 1) {
				   paths.add(0,""); 
				   return;
			   }
			   // With exactly one parent this loop runs once; with none it does not run and the
			   // recursion ends.
			   for(ObjectParentData parentData : objectParentsData)
			   {
				    
		    		   getFullPath(parentData, paths);
			   }
	   }
	  
	} 
   
   
   /**
    * The request is valid only when both repositoryId and docid pass validateParam.
    */
   @Override
   protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
	    
	    String serverName = request.getParameter("repositoryId");
	    String pid = request.getParameter("docid");
	    
	   boolean valid =   
	        validateParam(serverName) &&
	        validateParam(pid);
	   return valid;
	}

	/**
	 * Rejects null, blank and the literal text "null": for example " " and "null" both fail, while
	 * "abc" passes.
	 */
	protected boolean validateParam(String value) {
        return (value != null && value.trim().length() > 0 && !value.equals("null"));
	}
}
