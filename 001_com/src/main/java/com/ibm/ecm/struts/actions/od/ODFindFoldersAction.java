/*
 * Finds OnDemand folder names that match a wildcard pattern from the request and returns them,
 * with their descriptions and a count, as JSON through a folders mediator. executeAction checks
 * repositoryId and gets a server connection. While holding that connection's monitor, it turns
 * user wildcards into SQL-style ones, uses getFolderSearchExpression to read the match mode from
 * the repository config, and adds each folder found to the mediator. OnDemand errors that mean no
 * match are reported as a warning, not an error. createMediator builds the mediator and also
 * stores it under the "mediator" request attribute.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODFoldersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ODFindFoldersAction
 * 
 * Action for finding OnDemand folders.
 * 
 */
public class ODFindFoldersAction extends ODBaseAction {
     
    /**
     * Execute the action.
     *  
     * @param request
     *            The request.
     * @param response
     *            The response.
     * @exception Exception
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response) throws java.lang.Exception {
        final String methodName = "executeAction";
        request.getSession(false);
        getResources(request);
        Logger.logEntry(this, methodName, request);
        ODServer server = null;
        Object synchObject = new Object();
        Enumeration folders = null;
        ODFoldersMediator foldersMediator = (ODFoldersMediator)getMediator(request);
        
        String desktopName = request.getParameter("desktop");
        Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);
        String repositoryId = request.getParameter("repositoryId");      
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
        String folderSearch = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "folderSearch = " + folderSearch);
        
        // A repositoryId made only of blanks adds an error here, but because it is not null the
        // code still goes on to the connection step below.
        if(repositoryId == null   || repositoryId.trim().length() < 1){
        	foldersMediator.addError("error.parm.null", "repositoryId");
        }
        try {

            if(repositoryId != null  ){
            	server = getConnection(request);
            	
            	// When no connection comes back, a private lock object is used so the synchronized
            	// block still has a monitor. With a server, searches on the same connection run
            	// one at a time.
            	synchObject = (server == null)? new Object():server;
            	synchronized (synchObject){

            		// An empty template_name is not searched and gives a success warning with a
            		// count of zero. A missing name, or the literal text "null", is instead
            		// searched with an empty pattern.
            		if(folderSearch != null && folderSearch.equals("")){
            			foldersMediator.addWarning("folders.search.successful", Integer.valueOf(0));
            		} else {
            			if(folderSearch == null || folderSearch.equalsIgnoreCase("null")) {
            				folderSearch = "";
            			}             			 
            			// User wildcards become SQL LIKE wildcards: "*" turns into "%" and "?"
            			// turns into "_", so "inv*?" becomes "inv%_".
            			folderSearch = folderSearch.replace('*', '%');
            			folderSearch = folderSearch.replace('?', '_');
            			String op = getFolderSearchExpression(request, desktopName,
            			repositoryId);

            			Logger.logDebug(this, methodName, request, "folderSearchExpression = " + op);

            			// The mode decides how the pattern is anchored. "prefix" appends "%"
            			// ("inv" becomes "inv%"), and "manual" passes the pattern as typed. Any
            			// other value, including the empty string returned when config lookup
            			// fails, wraps it for a contains match ("%inv%").
            			if (op.equalsIgnoreCase("prefix")) {
            				folders = server.getFolderNames(new StringBuffer(folderSearch).append(
            				"%").toString()); 
            			} else if (op.equalsIgnoreCase("manual")) {
         	    			folders = server.getFolderNames(folderSearch); 	    		   	    			
            			} else {
            				folders = server.getFolderNames(new StringBuffer("%").append(
            				folderSearch).append("%").toString());              		           				
            			}// END else - if (op.equalsIgnoreCase("prefix"))

            			String strFolderName = null;
            			int iFolderCounter = 0;
            			// Each name found triggers a separate getFolderDescription call on the
            			// server, made while the lock is still held.
            			while(folders.hasMoreElements()){
            				strFolderName = (String) folders.nextElement();
            				iFolderCounter++;
            				//adds the folder together with its description.
            				foldersMediator.addFolder( strFolderName, server.getFolderDescription( strFolderName ) );
            			}            			
            			int maxFoldersToDisplay = iFolderCounter;
            			
            			// The count drives the closing message: zero gives a "nothing found"
            			// message, and any positive count is passed into the success message.
            			if(iFolderCounter == 0){
            				//if search returned 0 values request informational warning to tell user nothing is found. 
            				foldersMediator.addMessage("folders.search.nothingfound");
            			} else if(iFolderCounter > 0){
            				//if search returned some values, report how many folders were found.
            				foldersMediator.addMessage("folders.search.successful", Integer.valueOf(iFolderCounter));
            			}
            		}
            	}
            }else{
            	foldersMediator.addError("error.parm.null");
            }
        }catch(ODException ode){
           	logFDC(request, response, null, methodName);  
           	Logger.logError(this, methodName, request, ode);
            //checking if the exception is 0x868 or 0x82B which just means nothing is found.
            if(ode != null && ( ((ode.getErrorId() & 0x0FFFF) == 2152) || ((ode.getErrorId() & 0x0FFFF ) == 2091)))
            {
            	folders = (new Vector(0)).elements();
            	foldersMediator.addWarning("folders.search.nothingfound");
            }
            else
            {
            	foldersMediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0xFFFF));            	
            }
        	
        }catch(Exception e){
           	// Any other exception, including runtime ones thrown inside the search block, is
           	// logged and reported as a general error carrying the exception message.
           	logFDC(request, response, null, methodName);  
           	Logger.logError(this, methodName, request, e);
        	foldersMediator.addError("error.exception.general", e.getMessage());
            
        }// end catch block

        Logger.logExit(this, methodName, request);
        // The mediator is written whether the search succeeded or failed, so every error, warning
        // and message added above reaches the client.
        writeJSONMediator(request, response);
    }
 
    /**
     *  Performs no additional validation; always returns true.
     * 
     * @param request The request.
     * @param response The response.
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

    /**
     * Creates a folders mediator instance.
     * 
     * @param request The request.
     * @return 
     */
    protected BaseMediator createMediator(HttpServletRequest request) {
        
        // The mediator is stored as a request attribute as well as returned, so code that reads
        // the "mediator" attribute sees the same instance.
        ODFoldersMediator foldersMediator = new ODFoldersMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator",foldersMediator);
    
        return foldersMediator;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.od.ODBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object param, String methodName) {
        // Logs at info level the request parameters that identify the failed search, for
        // first-failure diagnosis.
        String repositoryId = request.getParameter("repositoryId");      
        Logger.logInfo(this, methodName, request, 
                "repositoryId = " + repositoryId);
        String folderSearch = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, 
                "folderSearch = " + folderSearch);
    }
    
    /**
     * Returns the configured folder search mode, or an empty string when there is no repository
     * config or reading it throws. The exception is logged, not rethrown, so the caller falls back
     * to a contains match.
     */
    private String getFolderSearchExpression(HttpServletRequest request, String desktopName, String repositoryId){
        final String methodName = "getFolderSearchExpression";
        String operation = "";
       
        try {
            ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
            RepositoryConfig repositoryConfig = configInterface.getRepositoryConfig(request);
            if ( repositoryConfig != null) {
                operation = repositoryConfig.getFolderSearchExpression();
                Logger.logDebug(this, methodName, request, 
                        "folderSearchExpression = " + operation);
            }
        }catch(Exception e){
            Logger.logError(this, methodName, request, e);
        }
        
        return operation;
    }
    
}
