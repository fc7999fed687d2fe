/*
 * Serves a request for the notes attached to one document. It checks the repositoryId,
 * template_name and docid parameters, opens the named folder on the server connection, rebuilds
 * that document's hit from its ID and loads the hit's notes into the annotations mediator. When
 * the document has notes, it also builds a search-results mediator over that single hit so the
 * response can show the matching result. Server work runs while locked on the server object, so
 * requests sharing one connection take turns. The reply is plain UTF-8 text from the mediator's
 * stream form when alt_output is STREAM; otherwise the mediator is written as JSON in the finally
 * block, which also closes the folder.
 */
package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODAnnotationsMediator;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.od.ODSearchResultsBean;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;

import java.io.OutputStream;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ODRetrieveAnnotationsAction extends ODBaseAction{
	
	private static final String COPYRIGHT =  "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
													throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		request.getSession(false);
		getResources(request);
		ODFolder folder = null;
		// Stays true unless the STREAM output finishes writing; while true, the finally block
		// writes the mediator as JSON, which covers both the error path and the non-stream path.
		boolean closeFailurePath = true;
				
		ODServer server = null;
		// Starts as a lock private to this call and is replaced by the server once a connection
		// exists, so every request using the same ODServer serializes through one monitor.
		Object synchObject = new Object();
		
		ODAnnotationsMediator mediator = (ODAnnotationsMediator) getMediator(request);
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		String folderName = request.getParameter("template_name");  // folder name
		Logger.logDebug(this, methodName, request, "Request Parameter: folderName = " + folderName);
		String documentID = request.getParameter("docid");  // document ID
		Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + documentID);
		String altOutput = request.getParameter("alt_output");  // alternate output format
		Logger.logDebug(this, methodName, request, "Request Parameter: altOutput = " + altOutput);
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "desktopName = " + desktopName);

		// These checks only record errors for the reply; only a null repositoryId skips the server
		// work below, while a blank value still goes ahead.
		if(repositoryId == null || repositoryId.trim().length() < 1)
			mediator.addError("error.parm.null","repositoryId");
		
		if(folderName == null || folderName.trim().length() < 1)
			mediator.addError("error.parm.null","template_name");
		
		if(documentID == null || documentID.trim().length() < 1)
			mediator.addError("error.parm.null","docid");
		try {
			if (repositoryId != null) {
			
				server = getConnection(request);
				synchObject = (server == null) ? synchObject : (Object)server;				
				
				// Defaults used when no repository config is found: a page size of 50 and no
				// document location. A config raises the page size to 200 and supplies the
				// location flag.
				boolean showDocLocationBoolean = false;
				int pageSizeInt = 50;			
				
				RepositoryConfig repConfig = null;
				repConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
				if(repConfig!=null){					
					pageSizeInt = 200;
					Logger.logDebug(this, methodName, request, "pageSize = " + pageSizeInt);
					showDocLocationBoolean = repConfig.isShowDocLocation();
					Logger.logDebug(this, methodName, request, "showDocLocation = " + showDocLocationBoolean);
				}

				synchronized(synchObject) {
					Logger.logDebug(this, methodName, request, "Entering code area...");
					folder = openFolder(request, server, folderName);
					Logger.logDebug(this, methodName, request, "Opened folder: " + folderName);
					// recreate the hit for the passed in document ID
					ODHit hit = folder.recreateHit(documentID);
					Logger.logDebug(this, methodName, request, "Recreated hit. " + folderName);
					// the search results bean takes a Vector of hits
					Vector vectorHits = new Vector(1);
					vectorHits.add(hit);
	
					// get the notes on the document 
					Vector notes = hit.getNotes();
					Logger.logDebug(this, methodName, request, "Got Notes [" + notes.size() + "]. " + folderName);
					
					// setup the mediator
					mediator.setFolderName(folderName);
					mediator.setDocumentId(documentID);
					// Vector.clone gives the mediator its own shallow copy of the list, so later
					// changes to the hit's vector do not change it.
					mediator.setNotes((Vector)notes.clone());
					mediator.setUserGroupNames(server.getUser().getGroupNames());
					mediator.addMessage("annotations.retrieveAnnotation.successful");
				
					//build the values needed to show the matching results
					if(notes.size() >0) {
						ODSearchResultsBean searchResultsBean = new ODSearchResultsBean(request, (Vector)vectorHits.clone());
						ODSearchResultsMediator searchResultsMediator = new ODSearchResultsMediator(request, getResources(request), request.getLocale());
						searchResultsMediator.setFolder(folder);
						searchResultsMediator.setSearchMessage(folder.getSearchMessage());					
						searchResultsMediator.setSearchResultsBean(searchResultsBean);					
						searchResultsMediator.setAnnotationsByDefault(true);
						searchResultsMediator.setShowDocLocation(showDocLocationBoolean);
						searchResultsMediator.setPageSize(pageSizeInt);
						mediator.setSearchResultsMediator(searchResultsMediator);								
					}
					Logger.logInfo(this,
							methodName,
							request,
							"User Group Names =" + server.getUser().getGroupNames());
					
					// get the stream of the values
					if (altOutput != null && altOutput.equalsIgnoreCase("STREAM"))
					{	
						response.setContentType("text/plain");
						
						// The length is counted in UTF-8 bytes rather than characters, because a
						// character such as "é" takes two bytes. toSTREAMString is called again
						// for the write, so both calls must yield the same text for the declared
						// length to match the body.
						int length = mediator.toSTREAMString().getBytes("UTF8").length;
						response.setContentLength(length);
						Util.checkDisableMimeTypeSniffing( request, response, "text/plain", length);
						
						OutputStream os = null;
						try {
							os = response.getOutputStream();
							os.write(mediator.toSTREAMString().getBytes("UTF8"));
						} finally {
							if (os != null) {
								os.close();
							}
						}
						// Set only after a successful write; if the write throws, the flag stays
						// true and the finally block sends the JSON error instead.
						closeFailurePath = false;
					}
				
				}		
			}
			else 
			{
				// Only logs the parameters; the missing-repositoryId error was already added
				// above.
				logFDC(request, response, null, methodName);  // log FFDC
			}
		}
		catch (ODException ode) {
			logFDC(request, response, null, methodName);  // log FFDC
			Logger.logError(this, methodName, request, ode);
			// Masking with 0xFFFF keeps the low 16 bits of the error ID; for example, 0x0001002A
			// becomes 42.
			mediator.addError(
				"error.exception.ondemand",
				ode.getErrorMsg(),
				new Integer(ode.getErrorId() & 0xFFFF));   // add the error to the mediator
		}
		catch (Exception e) {
			logFDC(request, response, null, methodName);  // log FFDC
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());   // add the error to the mediator
		}
		finally {			
			// Takes the same lock as the main block, so the JSON write and the folder close do not
			// overlap other work on this server.
			synchronized(synchObject) {
				if (closeFailurePath){
					writeJSONMediator(request, response);						
				}
				if(folder != null){
					folder.close();
				}		
			}
		}
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Accepts every request; parameter checks are done inside executeAction and reported through
	 * the mediator.
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	/**
	 * Builds the annotations mediator with this action's message resources and the request locale,
	 * and stores it under the request attribute "mediator".
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		// create the mediator
		ODAnnotationsMediator mediator = new ODAnnotationsMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", mediator);			
		return mediator;
	}	
	
	/**
	 * Logs each request parameter at info level so a failure can be diagnosed from the log; the
	 * param argument plays no part.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName) {
		String repositoryId = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
		String folderName = request.getParameter("template_name");  // folder name
		Logger.logInfo(this, methodName, request, "Request Parameter: folderName = " + folderName);
		String documentID = request.getParameter("docid");  // document ID
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + documentID);
		String altOutput = request.getParameter("alt_output");  // alternate output format
		Logger.logInfo(this, methodName, request, "Request Parameter: altOutput = " + altOutput);
		String desktopName = request.getParameter("desktop");
		Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);
	}

}
