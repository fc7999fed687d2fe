/*
 * Opens one named cabinet on a content server connection and reports its folders to the client as
 * JSON. The repositoryId and cabinet_name parameters are read first, then a connection is
 * obtained, and while holding that connection's monitor the server's cabinets are scanned for the
 * first whose name equals cabinet_name exactly. That cabinet is opened, and each of its folder
 * names is added to the folders mediator with its description. Errors and result messages collect
 * on the mediator, which is written as JSON at the end even when an exception was caught.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODFoldersMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODCabinet;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODOpenCabinetAction extends ODBaseAction {
    /**
    *  This method is used to execute the Open Cabinet Action
    *  
    *  @param request
    *  @param response
    *  
    */
    public void executeAction(HttpServletRequest request,
   		  							HttpServletResponse response) throws Exception {
        
        // Passed to every Logger and logFDC call so log entries name this method.
        final String methodName = "executeAction";	
        // Retrieve resources
        request.getSession(false);
        getResources(request);			
        
        Logger.logEntry(this, methodName, request);
		ODServer server = null;
		Object synchObject = new Object();
		
	    Enumeration cabinets = null;
	    
        // Mediator class				
        ODFoldersMediator foldersMediator = (ODFoldersMediator) getMediator(request);
        
        String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);
        
        String cabinetName = request.getParameter("cabinet_name");
        Logger.logDebug(this, methodName, request, "cabinetName = " + cabinetName);        
        
        try {
		    if (repositoryId != null) {
				server = getConnection(request);
				// Locking on the connection object makes concurrent requests that share a
				// connection take turns; with no connection, a fresh private object is locked, so
				// nothing is shared.
				synchObject = server == null ? new Object() : server;
				synchronized(synchObject) {			
					// check for empty string

					if ( cabinetName == null || cabinetName.trim().length() < 1) {
						// Only an error is recorded here and the scan still runs; a null name
						// matches no cabinet, so the not-found message is added as well.
						foldersMediator.addError("error.parm.null","cabinet_name");
					}
					if (server == null) {
						foldersMediator.addError("error.repository.connection.expired");
					} else {
					cabinets = server.getCabinets();
					int foldersCount = 0;
					ODCabinet cabinet = null;			
					boolean found = false;
					// The scan stops at the first exact, case-sensitive name match.
					while (cabinets.hasMoreElements() && found == false) {
						cabinet = (ODCabinet) cabinets.nextElement();			
						if (cabinet.getName().equals(cabinetName)) {
							found = true;
							cabinet.open();
							foldersCount = cabinet.getNumFolders();
							String[] folderNames = cabinet.getFolderNames();

							// Assumes getFolderNames returns at least getNumFolders entries.
							for (int i=0;i<foldersCount;i++){
								String folderDesc = server.getFolderDescription(folderNames[i]);
								foldersMediator.addFolder(folderNames[i], folderDesc);
							}
						}
					}
					// foldersCount stays 0 both when no cabinet matched and when the matched
					// cabinet has no folders, so the two cases give the same message.
					if (foldersCount == 0)
						foldersMediator.addMessage("cabinet.folders.notfound");
					else foldersMediator.addMessage("folders.search.successful",Integer.valueOf(foldersCount));
					}
				}	
		    } else {
				foldersMediator.addError("error.parm.null");
		    }
        } catch (ODException ode) {
	       logFDC(request, response, null, methodName);
		   Logger.logError(this, methodName, request, ode);	
		   // The mask keeps only the low 16 bits of the error id, so 0x00012345 is reported as
		   // 0x2345.
		   foldersMediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0x0000ffff));
        } catch(Exception e) {
		   logFDC(request, response, null, methodName);
		   Logger.logError(this, methodName, request, e);
		   foldersMediator.addError("error.exception.general", e.getMessage());
        }
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);        
	}


	/**
	*  This method is used to validate the request
	*  
	*  @param request
	*  @param response
	*  
	*  @return true - the request is always accepted
	*  
	*/
	protected boolean validateRequest(HttpServletRequest request,
	   		  										HttpServletResponse response) {
        // No checks are made here; missing or blank parameters are reported as mediator errors by
        // executeAction.
        return true;							   		  										
	}


 	/**
 	*  This method is used to create the Mediator class for this
 	*  Action class.
 	*
 	*  @param request
 	*  
 	*  @return mediator - Mediator for this action  
 	*  
 	*/
	protected BaseMediator createMediator(HttpServletRequest request) {
		BaseMediator mediator = new ODFoldersMediator(request, getResources(request), request.getLocale());
		// Storing the mediator under the "mediator" request attribute lets later processing of the
		// same request find it.
		request.setAttribute("mediator", mediator);
		return mediator;
	}						
    /**
    *  This method is used to log information for first data capture  
    *  
    *  @param request
    *  
    */    
    protected void logFDC(HttpServletRequest request,
   		  						HttpServletResponse response,
   		  						Object object,
   		  						String methodName) {     	  						
   	  	// Reads the parameters again from the request, so catch blocks can call this without
   	  	// passing any state.
   	  	String repositoryId = request.getParameter("repositoryId");
   	  	Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
   	  	String cabinetName = request.getParameter("cabinet_name");
   	  	Logger.logInfo(this, methodName, request, "cabinetName = " + cabinetName);
   	  
    }
	
}
