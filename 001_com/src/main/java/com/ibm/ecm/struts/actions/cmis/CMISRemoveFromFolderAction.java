/*
 * Removes each document listed in docid from the folder given by folderDocid, and reports the
 * outcome as a message or warning on a search-results mediator. executeAction takes a lock and
 * loads configuration, which sets cmisSession. It then gives the mediator the type definition
 * named by template_name and the connection, and removes each document in its own try. A failure
 * is counted, and the next document is still attempted. The failure count then chooses the reply:
 * success for one or many, all failed, partial with the failed ids, or a single-item warning.
 * validateRequest only requires repositoryId; createMediator also stores the mediator as a request
 * attribute. The JSON is written after the lock is released.
 */
package com.ibm.ecm.struts.actions.cmis;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cmis.CMISSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * An action that removes an item from a folder.
 * 
 */
public class CMISRemoveFromFolderAction extends CMISBaseAction {
  /**
   * These are instance fields, so their values persist between calls on the same action instance.
   * Inside executeAction local variables of the same names shadow both.
   */
  String folderId = "";
  String singleDocumentId = "";

	private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";
	
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String method = "executeAction";  //$NON-NLS-1$
        Logger.logEntry(this, method, request);
        getResources(request);

        // The cast relies on createMediator in this class returning a CMISSearchResultsMediator.
        CMISSearchResultsMediator searchResultsMediator = (CMISSearchResultsMediator)getMediator(request);

        // The lock is taken on the object cmisSession refers to when this line runs, before
        // getConfigInfo; the whole removal and the reply selection run while it is held.
        synchronized (cmisSession) {
            try {
             
            	//The getConfigInfo sets the cmisSession variable
            	getConfigInfo(request);

                {
        		  String serverName = request.getParameter("repositoryId");
        		  Logger.logDebug(this, method, request, "serverName = " + serverName);
                  // The server name is placed on the mediator so the JSON reply identifies the
                  // repository.
                  searchResultsMediator.setServerName(serverName);
        		  String[] documentIds = request.getParameterValues("docid"); //$NON-NLS-1$
        		  Logger.logDebug(this, method, request, "itemPIDs sent (count=" + documentIds.length + ")");
        		  // singleDocumentId only appears in the single-item messages; with several ids it
        		  // stays empty.
        		  String singleDocumentId = documentIds.length == 1 ? documentIds[0] : "";
        		  String folderId = (request.getParameter("folderDocid"));
        		  Logger.logDebug(this, method, request, "folderPID = " + folderId);
        		  String folderTypeId = (request.getParameter("template_name"));
        		  Logger.logDebug(this, method, request, "entityName = " + folderTypeId);

        		  // template_name is read as the folder's type id. An exception here reaches the
        		  // outer catch before any document is touched.
        		  searchResultsMediator.addTypeDefinition(cmisSession.getTypeDefinition(folderTypeId));
        		  searchResultsMediator.setServer(connection);
        		  
            	  //Counters for partial success
        		  
                  if (cmisSession != null){
      				// errorCount counts per-item failures, and errorItemNames keeps the failed ids
      				// in the order they were tried.
      				int errorCount = 0;
      				boolean itemsNotFound = false;
      				List<String> errorItemNames = new ArrayList<String>();
      				
      			    // Each item is removed independently. A CMIS exception or a failed cast counts as a
      			    // per-item failure; any other exception leaves the loop and reaches the outer
      			    // catch.
      			    for (String documentId : documentIds ) {
      			      
      			      try{
      			      
      			    	  org.apache.chemistry.opencmis.client.api.Document doc = 
      						(org.apache.chemistry.opencmis.client.api.Document) cmisSession.getObject(documentId);
      						
      					org.apache.chemistry.opencmis.client.api.Folder folder = (org.apache.chemistry.opencmis.client.api.Folder) cmisSession.getObject(folderId);
        			    // removeFromFolder unfiles the document from this one folder; the document
        			    // itself stays in the repository.
        			    doc.removeFromFolder(folder);
        			    
      			      }
      				  catch (CmisBaseException | ClassCastException e) {
      					// Logged and counted but not rethrown, so the loop moves on to the next
      					// id.
      					Logger.logError(this,method, request, e);
      					errorCount++;
      					errorItemNames.add(documentId);
      				  }

      				}//end loop
      			    
      				// With no failures, the reply is the multi-success message when several ids
      				// were sent, and otherwise the single-success message naming the folder and
      				// document.
      				if( errorCount == 0 ) {
      					if( itemsNotFound ) 
      					    searchResultsMediator.addWarning("removeFromFolder.notFound");
      					else if( documentIds.length > 1 )  //If multiple items were selected
      					    searchResultsMediator.addMessage( "removeFromFolder.multi.success" );
      					else
      					    searchResultsMediator.addMessage( "removeFromFolder.single.success",
      														folderId, singleDocumentId );
      				} else {//Not all items succeeded
      					// With several ids, the reply depends on how many failed. For example, 3
      					// ids with 3 failures gives removeFromFolder.none, while 3 ids with 1
      					// failure gives removeFromFolder.partial.
      					if( documentIds.length > 1 ) {
      					  if( errorCount == documentIds.length ) 
        					searchResultsMediator.addWarning( "removeFromFolder.none" );
      					  else {
      						// Joins the failed ids with <br/> between them, so failures "a" and
      						// "b" give "a<br/>b".
      						String docNames = "";
      						Integer errorItemCounter = 0;
      						while( errorItemCounter < errorItemNames.size() ) {
      						  if( errorItemCounter > 0 ) 
      							docNames += "<br/>";
              				  docNames += errorItemNames.get(errorItemCounter++); 
      						}
      					  // After the loop, errorItemCounter equals errorItemNames.size(), which
      					  // is errorCount, so it is passed as the failure count.
      					  searchResultsMediator.addWarning("removeFromFolder.partial",
      														errorItemCounter.toString(),
      														docNames );
      					  }
      					}//end multi
      					else//Else it was a single item select
      					  searchResultsMediator.addWarning("removeFromFolder.single.warning",
      														folderId,
                                                            singleDocumentId);
      				}//end else one or more failed to be removed.
      			}//end cmis session != null
                }//end everything else
            } //end outer try
            catch (Exception e) {
               	// Any exception not handled per item ends up here and becomes one general error;
               	// this includes exceptions from getConfigInfo and getTypeDefinition.
               	logFDC(request, response, null, method);
                Logger.logError(this, method, request, e);
            	searchResultsMediator.addError("error.exception.general", e.getMessage());
            }//end exception

        }//end sync
        // Runs outside the lock on both paths, so the client always gets the mediator JSON.
        writeJSONMediator(request, response); 
        Logger.logExit(this, method, request);
    }
    

    /**
     * Validates the request parameters.
     * 
     * @return true if valid; false otherwise
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        String methodName = "validateRequest";  //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);
        getResources(request);
        BaseMediator baseMediator = getMediator(request);

        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);
        // Only repositoryId is required here; docid, folderDocid and template_name are not
        // checked.
        if (serverName == null || serverName.trim().length() < 1) {
          baseMediator.addError("error.parm.null", "repositoryId");
          setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);
        // Returns false whenever the request's error flag is set.
        return (getRequestHasErrors(request) ? false : true);
    }
    
    /**
     * Creates a new CMISSearchResultsMediator and stores it as the request's mediator attribute.
     */
    protected BaseMediator createMediator( HttpServletRequest request ) {
       CMISSearchResultsMediator baseMediator = new CMISSearchResultsMediator(request, getResources(request), request.getLocale() );
       // Besides being returned, the mediator is stored under the request attribute "mediator".
       request.setAttribute("mediator", baseMediator);
       return baseMediator;
    }

    /**
     * Log FDC
     */
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String method) {
        String serverName = request.getParameter("repositoryId");
        Logger.logInfo(this, method, request, "serverName = " + serverName);
        String entityName = request.getParameter("template_name");
        Logger.logInfo(this, method, request, "entityName = " + entityName);
        String[] itemPIDs = request.getParameterValues("docid"); //$NON-NLS-1$
        // Absent parameters become empty arrays so the counts and lists can still be logged. Each
        // id goes on its own line, so "a" and "b" log as "a\nb\n".
        if (itemPIDs == null) itemPIDs = new String[0];
        Logger.logDebug(this, method, request, "itemPIDs sent (count=" + itemPIDs.length + ")");
    	String pidList = "";
    	for( int iPIDCounter=0; iPIDCounter < itemPIDs.length; iPIDCounter++ )
    		pidList += itemPIDs[iPIDCounter] + "\n";
        Logger.logDebug(this, method, request, pidList);        
        String[] folderPIDs = request.getParameterValues("folderDocid"); //$NON-NLS-1$
        if (folderPIDs == null) folderPIDs = new String[0];
        Logger.logDebug(this, method, request, "folderPIDs sent (count=" + folderPIDs.length + ")");
    	pidList = "";
    	for( int iPIDCounter=0; iPIDCounter < folderPIDs.length; iPIDCounter++ )
    		pidList += folderPIDs[iPIDCounter] + "\n";
        Logger.logDebug(this, method, request, pidList);        
    }
}
