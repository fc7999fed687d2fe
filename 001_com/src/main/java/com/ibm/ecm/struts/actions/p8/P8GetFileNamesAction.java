/*
 * Returns, as a JSON map from document id to file name, a name with extension for each docid in
 * the request, taken from the document's first content element. validateRequest checks that
 * repositoryId and the first docid are non-blank, recording an error and the request-error flag
 * for each that is not. executeAction wraps the work in a monitoring counter started first and
 * stopped last, and holds a lock on the connection for the lookups and the JSON write. A failure
 * reading one document's content only drops that id from the map. A resolved object that is not a
 * Document aborts the whole request with a general error and no file names set.
 */
package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.Connection;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.p8.P8FileNamesMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8Util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8GetFileNamesAction extends P8BaseAction
{
    
    private static final String COPYRIGHT =
            "Licensed Materials - Property of Example Corp " +
            "Example Corp DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
            "Example Corp DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
            "Example Corp DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
            "(c) Copyright Example Corp. 2004, 2006.  All Rights Reserved. " +
            "US Government Users Restricted Rights " +
            "Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corporation";
    	    
    /**
     * Returns the file names of the requested documents.
     * 
     * @throws Exception
     */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
            String methodName = "executeAction";
            Logger.logEntry(this, methodName, request);
            String serverName = request.getParameter("repositoryId");
            // The counter is keyed by repositoryId and the GET_FILE_NAMES counter type, so timings
            // are grouped per repository.
            MonitoringCounter aMonitor = new PchUserMonitoringCounter( serverName, PCHCounters.GET_FILE_NAMES );
            aMonitor.start();

            P8FileNamesMediator mediator = (P8FileNamesMediator) getMediator(request);
            P8Connection cmConn = getConnection(request);
        	Connection connection = cmConn.getCEConnection();
    		// Every Content Engine call and the response write happen while holding the
    		// connection's monitor, so concurrent requests sharing this connection run one at a
    		// time.
    		synchronized (cmConn)
    		{
    			try
    			{
                Logger.logDebug(this, methodName, request, "serverName = " + serverName);
                // All docid values are read here, whereas validateRequest and logFDC see only the
                // first one.
                String[] docIds = request.getParameterValues("docid");
                for(int i=0;i<docIds.length;i++){
                	Logger.logDebug(this, methodName, request, "docid param values=" + docIds[i]);
                }
                
                String usePartFileNameStr = request.getParameter("userPartFileName");
                boolean usePartFileName = true;
				try {
					// new Boolean(String) yields true only for "true" in any letter case, and
					// false for null or any other text, so the initial true is replaced even when
					// the parameter is absent.
					usePartFileName = new Boolean(usePartFileNameStr);
				} catch (Exception e) {}
				
                cmConn.getObjectStore();

                Map<String,String> fileNames = new HashMap<String,String>();
                Logger.logDebug(this, methodName, request, " number of docids:"+docIds.length);

            	// With a null connection the loop is skipped and an empty map is still set on the
            	// mediator.
            	if (connection != null)
        		{

                    for(int i=0;i<docIds.length;i++){
    	        		IndependentlyPersistableObject item = P8Util.getPersistableObject(request, cmConn, docIds[i]);
    	            	
    	        		// This throw is outside the per-document try, so it goes to the outer
    	        		// catch. Remaining ids are not processed and setFileNames is never called.
    	        		if(!(item instanceof Document)){
    	            		throw new Exception("Unsupported type of object");
    	            	}
    	            	Document currVerDoc = (Document)item;
                    
	                    String filename=null;
	                    // Failures reading content are confined to this document: they are logged,
	                    // and its id simply has no entry in the map.
	                    try{ 
	                    	ContentElementList contents = currVerDoc.get_ContentElements();
	                        //get the first ContentElement
		                	if(contents.size()>0){
		                        // Only the first element is used. A document with no elements, or
		                        // whose first element is not a ContentTransfer, gets no entry.
		                        ContentElement contentElement = (ContentElement)contents.get(0);
		                        if (contentElement instanceof ContentTransfer) 
		                        {
		                            // The name is built from the element's retrieval name, its
		                            // content type and the document's own name, with the content
		                            // type supplying the extension.
		                            ContentTransfer contentTransfer = (ContentTransfer)contentElement;
		                            // filename and extension
		                            filename = Util.getValidFileNameWithExtension(contentTransfer.get_RetrievalName(), contentTransfer.get_ContentType(), currVerDoc.get_Name());
		                            fileNames.put(docIds[i], filename);
		                            
		    	                    Logger.logDebug(this, methodName, request, "Document: " + currVerDoc.get_Name() + " with id " +  docIds[i] + " get filename:  " + filename);
		                        }
		                	}
	                    }catch(Exception e){
	                    	Logger.logError(this, methodName, request, e);
	                    }
                    }
        		}
                // Keys are the raw docid strings, so a repeated docid yields a single entry.
                mediator.setFileNames(fileNames);
    			}
    			catch (Exception e)
    			{
    				logFDC(request, response, null, methodName);
    				Logger.logError(this, methodName, request, e);
    				mediator.addError("error.exception.general", e.getMessage());
    			}
    			Logger.logExit(this, methodName, request);
    			// The response is written in both the success and error cases, still inside the
    			// lock, and the counter is stopped only after the write returns.
    			writeJSONMediator(request, response);
    			aMonitor.stop();
    		}
    	}
	
	/**
	 * Both parameters are checked before returning, so a request missing both gets two errors in
	 * the mediator rather than one.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		getResources(request);
		BaseMediator mediator = getMediator(request);
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: server = " + serverName);
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: docid = " + pid);
		if (serverName == null || serverName.trim().length() < 1)
		{
			mediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		if (pid == null || pid.trim().length() < 1)
		{
			mediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, methodName, request);
		// The result comes from the request-error flag, so errors flagged earlier in the same
		// request also make validation fail.
		return !getRequestHasErrors(request);
	}
	
	/**
	 * Create the appropriate mediator object for your action and return it.
	 * 
	 * @param request The incoming servlet request.
	 * @return The mediator object for this action.
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		getConnection(request); 
		P8FileNamesMediator mediator = 
			new P8FileNamesMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);
		return mediator;
	}
	/**
	 * Logs repositoryId, the first docid and template_name for first-failure data capture; the
	 * param argument is ignored.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
	    String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: server = " + serverName);
		String pid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: docid = " + pid);
		String entityName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "entityName = " + entityName);
    }
}
