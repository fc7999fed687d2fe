/*
 * Opens a named folder on a content server connection and fills a criteria mediator with what a
 * form needs, which is then written to the client as JSON. form_type picks what is stored.
 * "search" stores criteria objects in query order plus a separate display-order list. "odImport"
 * stores the display-order list and the server connection. Any other value stores only the
 * display-order list. The folder description, form type and a saved-search flag are added in every
 * case. Script-like text in the folder name is rewritten before use, the name is HTML-escaped in
 * messages, and the finally block writes the JSON and closes the folder under the same lock as the
 * main work.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODCriteriasMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODOpenFolderAction extends ODBaseAction {

    /**
     * Logs the three request parameters at info level; the catch blocks and the
     * missing-repositoryId branch call it.
     */
    protected void logFDC(HttpServletRequest request,
			HttpServletResponse response,
			Object object,
			String methodName) {     	  						
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);
		String folderName = request.getParameter("template_name");
		Logger.logInfo(this, methodName, request, "folderName = " + folderName);
		String formType = request.getParameter("form_type");
		Logger.logInfo(this, methodName, request, "formType = " + formType);
    }

    /**
    *  This method is used to execute the Open Folder Action
    *  
    *  @param request
    *  @param response
    *  
    */
    public void executeAction(HttpServletRequest request,
   		  							  HttpServletResponse response) throws Exception {
   	    
        final String methodName = "executeAction";	

        Logger.logEntry(this, methodName, request);
        // Set the character encoding to be UTF-8.
        if(request.getCharacterEncoding() == null){
        	// This must happen before any parameter is read, because the servlet container decodes
        	// parameters with the encoding in effect at the first read.
        	request.setCharacterEncoding("UTF-8");
        }
        
        // Retrieve resources
        request.getSession(false);
		getResources(request);			

        // Mediator class    	
	    ODServer server = null;
	    Object synchObject = new Object();
	    ODFolder folder = null;
	   
	    ODCriteriasMediator criteriasMediator = (ODCriteriasMediator) getMediator(request);
	    
	    String repositoryId = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "repositoryId = " + repositoryId);        
        
        String folderName = request.getParameter("template_name");
        
        if ( folderName != null) {
            // look for a js script tag.
            Pattern p = Pattern.compile("alert[\\s]*\\(");   
            Matcher matcher = p.matcher(folderName);
            boolean alertFound = matcher.find();

            // Once any pattern is found, every "alert" in the name is bracketed, even ones without
            // a parenthesis. For example, "<script>alert(1)</script>" becomes
            // "[script][alert](1)[/script]".
            if ( folderName.indexOf("<script>")!=-1 ||
            	 folderName.indexOf("</script>") != -1 ||
            	 alertFound ) {
                folderName = folderName.replaceAll("<script>", "[script]");
                folderName = folderName.replaceAll("</script>", "[/script]");
                folderName = folderName.replaceAll("alert", "[alert]");
            	
                Logger.logDebug(this, methodName, request, " !!! sanitized folderName = " + folderName);
            }
        }
        Logger.logDebug(this, methodName, request, "folderName = " + folderName);
        
        String formType = request.getParameter("form_type");
        Logger.logDebug(this, methodName, request, "formType = " + formType);

		// These checks only record errors. Processing continues, so a blank but non-null
		// repositoryId still goes on to getConnection.
		if ( repositoryId == null || repositoryId.trim().length() <1) {
	        criteriasMediator.addError("error.parm.null","repositoryId");
        }

		if ( folderName == null || folderName.trim().length() <1) {
	        criteriasMediator.addError("error.parm.null","template_name");
	    }

        try {
	    	if (repositoryId != null) {
	    	   server = getConnection(request);				
	    	   // The lock is the connection itself when there is one, so requests sharing that
	    	   // connection run the folder work one at a time.
	    	   synchObject = server == null ? new Object() : server;
			   // Set outside the lock because it reads only this action's own setting.
			   criteriasMediator.setShowFieldHoverHelp(getShowFieldHoverHelp());
			   
			   synchronized(synchObject) {			    
				  criteriasMediator.setFolderName(folderName);
				  Logger.logDebug(this, methodName, request, "Invoking Open Folder for " + folderName);					
				  folder = this.openFolder(request, server, folderName);				  
				  Logger.logDebug(this, methodName, request, "Finished invoking Open Folder");					
					
				  if (formType != null && formType.equals("search")) {
					  String[] queryOrderNames = null;
					  Vector queryOrderFolders = null;
					  // Each name in the folder's query order is looked up with getCriteria, so
					  // the stored criteria keep that order.
					  queryOrderNames = folder.getQueryOrder();
					  queryOrderFolders = new Vector(queryOrderNames.length);
	
					  Logger.logDebug(this, methodName, request, "Building Criteria list using getQueryOrder");					
					  for (int iCounter=0;iCounter<queryOrderNames.length;iCounter++){
						 queryOrderFolders.add(folder.getCriteria(queryOrderNames[iCounter]));
					  }
				      Logger.logDebug(this, methodName, request, "Finished building search criteria list");					
	    
					  // Store the criterias
					  criteriasMediator.setCriterias(queryOrderFolders.elements());
					  // The display-order list is copied into a Vector because the mediator
					  // setters take an Enumeration.
					  ArrayList queryOrderNamesList = folder.getCriteriaDisplayOrder();				      
					  Vector queryOrderNamesFolders = new Vector(queryOrderNamesList.size());
					  Logger.logDebug(this, methodName, request, "Building Criteria list using getCriteriaDisplayOrder");					
					  for (int i=0;i<queryOrderNamesList.size();i++){
						 queryOrderNamesFolders.add(queryOrderNamesList.get(i));
					  }
					  Logger.logDebug(this, methodName, request, "Finished building display criteria list");
					  criteriasMediator.setDisplayCriterias(queryOrderNamesFolders.elements());
				  } else if (formType != null && formType.equals("odImport")) {
					  folder.getApplGroupNames();
					  ArrayList queryOrderNamesList = folder.getCriteriaDisplayOrder();
					  Vector queryOrderFolders = new Vector(queryOrderNamesList.size());
					  for (int i=0;i<queryOrderNamesList.size();i++){
						 queryOrderFolders.add(queryOrderNamesList.get(i));
					  }
				      Logger.logDebug(this, methodName, request, "Finished building display criteria list");					
					  criteriasMediator.setCriterias(queryOrderFolders.elements());
	    			
					  // Only the odImport path gives the mediator the server connection.
					  criteriasMediator.setServer(server);
				  } else {

					 ArrayList queryOrderNamesList = folder.getCriteriaDisplayOrder();				      
					 Vector queryOrderFolders = new Vector(queryOrderNamesList.size());
					 Logger.logDebug(this, methodName, request, "Building Criteria list using getCriteriaDisplayOrder");					
					 for (int i=0;i<queryOrderNamesList.size();i++){
						 queryOrderFolders.add(queryOrderNamesList.get(i));
					 }
				     Logger.logDebug(this, methodName, request, "Finished building display criteria list");					     				  
					 criteriasMediator.setCriterias(queryOrderFolders.elements());
				  }
	    
				  criteriasMediator.setFolderDescription(folder.getDescription());
				  criteriasMediator.setFormType(formType);
				  
				  // enable the saved search button if folder has permissions to save search and it has saved searches
				  boolean hasSavedSearches = false;
				  // The flag needs bit 0x80 of the folder permissions set and a non-null
				  // named-query list; an empty list still sets it.
				  if ( (folder.getPermissions() & 0x80 ) != 0) {
					  hasSavedSearches = folder.getNamedQueryNames() != null;
				  }
				  criteriasMediator.setHasSavedSearches(hasSavedSearches);
			   }

			   // escape HTML characters of the folder name for the message
			   String cleansedFolderName = folderName.replaceAll("&", "&amp;");
				  cleansedFolderName = cleansedFolderName.replaceAll("<", "&lt;");
				  cleansedFolderName = cleansedFolderName.replaceAll(">", "&gt;");
			   criteriasMediator.addMessage("folder.open.successful",cleansedFolderName);

		    } else {
		  	   // This is reached only when repositoryId is null; the error added at the top of the
		  	   // method is recorded again here.
		  	   logFDC(request, response, null, methodName);	
		       criteriasMediator.addError("error.parm.null","repositoryId");		       
		    }	    
	    } catch(ODException ode) {	
   	   logFDC(request, response, null, methodName);	 
      	   Logger.logError(this, methodName, request, ode);		   
	   String cleansedFolderName = (folderName == null ? "" : folderName).replaceAll("&", "&amp;");
		   cleansedFolderName = cleansedFolderName.replaceAll("<", "&lt;");
		   cleansedFolderName = cleansedFolderName.replaceAll(">", "&gt;");
			
      	   // These two error ids get the not-found message with the escaped folder name; all other
      	   // ids get the exception text.
      	   if (ode.getErrorId()==2152 || ode.getErrorId() == 2113){
			   criteriasMediator.addError("error.exception.opensearchnotfound", cleansedFolderName);
		   }
		   else {
		   	  criteriasMediator.addError("error.exception.general", ode.getMessage());
      	   }      	   
      } catch(Exception e) {
      	   logFDC(request, response, null, methodName);	
		   Logger.logError(this, methodName, request, e);	
		   String cleansedFolderName = (folderName == null ? "" : folderName).replaceAll("&", "&amp;");
		   cleansedFolderName = cleansedFolderName.replaceAll("<", "&lt;");
		   cleansedFolderName = cleansedFolderName.replaceAll(">", "&gt;");
		   criteriasMediator.addError("error.exception.general", e.getMessage());			   				   
      }finally{
         // This locks the same object as the main block, so the JSON write and the folder close
         // cannot overlap other work on a shared connection. folder is still null if opening
         // failed or was never attempted, and then only the JSON is written.
         synchronized(synchObject){
            writeJSONMediator(request, response);
            if(folder != null){
               folder.close();
            }
         }
      }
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
		// Always accepts; missing or blank parameters are reported as mediator errors by
		// executeAction instead.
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
		  // A new mediator is built for each call, using the request locale for its messages.
		  BaseMediator criteriasMediator = new ODCriteriasMediator(request, getResources(request), request.getLocale());
	      return criteriasMediator;		
	}				
       
}
