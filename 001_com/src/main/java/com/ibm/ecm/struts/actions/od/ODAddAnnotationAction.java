package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODAnnotationMediator;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.od.ODSearchResultsBean;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODNote;
import com.ibm.edms.od.ODServer;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds one note to an OnDemand document and returns the refreshed hit, with its annotation data,
 * through the mediators as JSON.
 */
public class ODAddAnnotationAction extends ODBaseAction {
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
            + "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "+
    	       "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "+
    	       "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "+
    	       "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "+
    	       "US Government Users Restricted Rights Use, duplication or disclosure restricted by "+
    	       "GSA ADP Schedule Contract with IBM Corporation";

	// constructor
	// no args
	public ODAddAnnotationAction() {
		super();
	}

	/**
	 * 
	 * 
	 * <ol>
	 * <li>Connect to OnDemand API</li>
	 * <li>Obtain the folder and recreate the hit</li>
	 * <li>Add new note to document</li>
	 * <li>Close the folder</li>
	 * </ol>
	 * 
	 * <br>
	 * <h3>Request Parameters</h3>
	 * <ul>
	 * <li>repositoryId - String - Repository ID</li>
	 * <li>template_name - String - Folder name</li>
	 * <li>docid - String - Doc ID of search result</li>
	 * <li>groupName - String - Optional note group name</li>
	 * <li>text - String - Note text</li>
	 * <li>isOKToCopy - String - "true" if the note may be copied</li>
	 * <li>isPublic - String - "true" if the note is public</li>
	 * </ul>
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// method name
		String methodName = "executeAction";

		// entry logging
		Logger.logEntry(this, methodName, request);

		// default request encoding
		if (request.getCharacterEncoding() == null) 
		    request.setCharacterEncoding("UTF-8");

		request.getSession(false);

		// resource message info
		getResources(request);

		// local mediator, folder and server vars
		ODSearchResultsMediator searchResultsMediator =new ODSearchResultsMediator ( request,getResources(request),request.getLocale() );
	    ODFolder folder = null;
		ODServer server = null;
	    // A private lock to start with, so the finally block always has an object to synchronize
	    // on, even if no connection is ever made.
	    Object synchObject = new Object();

		// annotation mediator
		ODAnnotationMediator annotationMediator = (ODAnnotationMediator) this.getMediator(request);

		// request params
		String repositoryId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request,"Request Parameter: repositoryId = " + repositoryId);
		
		String folderName = request.getParameter("template_name");
		Logger.logDebug(this, methodName, request,"Request Parameter: folderName = " + folderName);
		
		String documentID = request.getParameter("docid");
		Logger.logDebug(this, methodName, request,"Request Parameter: documentID = " + documentID);
		
		String altOutput = request.getParameter("alt_output");
		Logger.logDebug(this, methodName, request,"Request Parameter: altOutput = " + altOutput);
		
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request,"desktopName = " + desktopName);

		// Reads the same "repositoryId" parameter as repositoryId above.
		String repoId = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request,"repoId = " + repoId);

		// parameters validation
		if ((repositoryId == null) || (repositoryId.trim().length() < 1)) {
			annotationMediator.addError("error.parm.null", "repositoryId");
		}
		if ((folderName == null) || (folderName.trim().length() < 1)) {
			annotationMediator.addError("error.parm.null", "template_name");
		}
		if ((documentID == null) || (documentID.trim().length() < 1)) {
			annotationMediator.addError("error.parm.null", "docid");
		}
		
		RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig("navigator", repoId);		
		
		// repositoryConfig is used only when repoId is non-null; with a null id the page size and
		// doc-location settings are left as they are.
		if (repoId != null) {
			searchResultsMediator.setPageSize(200);
			searchResultsMediator.setShowDocLocation(repositoryConfig.isShowDocLocation());
			Logger.logDebug(this, methodName, request,"showDocLocation = " + repositoryConfig.isShowDocLocation());
		}
		
		// note parameters
		String noteGroupName = request.getParameter("groupName");
		Logger.logInfo(this, methodName, request,"PARM note group name: " + noteGroupName);
		String noteText = request.getParameter("text");
		Logger.logInfo(this, methodName, request,"PARM note text: " + noteText);
		String strNoteIsOKToCopy = request.getParameter("isOKToCopy");
		Logger.logInfo(this, methodName, request,"PARM note isOKToCopy: " + strNoteIsOKToCopy);
		String strNoteIsPublic = request.getParameter("isPublic");
		Logger.logInfo(this, methodName, request,"PARM note isPublic: " + strNoteIsPublic);

		// convert necessary string bool values to Java bool values
		boolean noteIsOKToCopy = false;
		// Only the exact lowercase string "true" sets a flag; "TRUE" or "1" leave it false.
		if ( strNoteIsOKToCopy != null && strNoteIsOKToCopy.equals("true")) 
		   noteIsOKToCopy = true;
		boolean noteIsPublic = false;
		if (strNoteIsPublic != null && strNoteIsPublic.equals("true")) 
		   noteIsPublic = true;

	    // OD Note group name is optional
		if (noteGroupName != null) {
		   // A blank group name counts as absent, so no group is set on the note.
		   if (noteGroupName.trim().length() < 1) 
		      noteGroupName = null;
		}

		// OD Note Text is REQUIRED
		if ((noteText == null) || (noteText.trim().length() < 1)) {
		    annotationMediator.addError("error.parm.null", "text");
 		}
			
		try {
			// Any validation error above skips all OnDemand work; only the response is written.
			if ((annotationMediator.getErrors() != null) && (annotationMediator.getErrors().size() > 0)) {
				annotationMediator.addError("error.parm.null", "repositoryId");
			} else if (repositoryId != null) {
				// create connection
				server = this.getConnection(request);;
				// Locking on the server connection keeps requests that share it from interleaving
				// folder operations. With no connection, a new private lock is used, which orders
				// nothing.
				synchObject = (server == null) ? new Object() : server; 

				synchronized (synchObject)
				{				  			   	 
				   // Create a new ODNote entry
                   ODNote newNote = new ODNote();

	    	       // open folder
				   Logger.logDebug(this, methodName, request,"Entering code area...");
				   folder = this.openFolder(request, server, folderName);
		
				   // set folder into OD Mediator instance
				   searchResultsMediator.setFolder(folder);

				   Logger.logDebug(this, methodName, request,"Opened folder: " + folderName );
	
				   // recreate hit. 
				   ODHit hit = folder.recreateHit(documentID);

				   Logger.logDebug(this, methodName, request,"Recreated hit. " + folderName );

				   // insert new Note data
				   if (noteGroupName != null)
			 	  	  newNote.setGroupName(noteGroupName);
				   newNote.setText(noteText);
				   newNote.setOkToCopy(noteIsOKToCopy);
				   newNote.setPublic(noteIsPublic);

				   // get initial notes before adding
				   hit.getNotes();
				   
				   // add the actual note 
				   hit.addNote(newNote);

				   // The hit is recreated after the add, and the returned search results are built
				   // from that new hit rather than from the one the note was added to.
				   Logger.logDebug(this, methodName, request,"Added Note. " );

			       // create Vector for a single hit object
			       Vector vectorHits = new Vector(1);

			       // recreate hit based on same doc id
			       ODHit newHit = folder.recreateHit(documentID);

			       // add hit to vector (initial size = 1)
			       vectorHits.add(newHit);
			      
			       // create search results bean object using new hit vector
			       ODSearchResultsBean searchResultsBean = new ODSearchResultsBean(request, (Vector) vectorHits.clone());
			      
			       // debug info
				   Logger.logDebug(this, methodName, request," number of hits found -->  " + "[OD Vector = "+vectorHits.size()
				       + "] [SearchResults Bean = "+searchResultsBean.size()+"]");
								
			       // show the annotations by default
				   searchResultsMediator.setAnnotationsByDefault(true);
			
				   // set folder search msg 
				   searchResultsMediator.setSearchMessage(folder.getSearchMessage());
				   
				   // set mediator with bean
				   searchResultsMediator.setSearchResultsBean(searchResultsBean);
			
				   // set note data on the annotation mediator
				   annotationMediator.setFolderName(folderName);
				   annotationMediator.setDocumentId(documentID);
				   annotationMediator.setNote(newNote);
				   // Permission flags come from the hit the note was added to.
				   annotationMediator.setCanAddNotes(hit.hasPermToAddNotes());
				   annotationMediator.setCanPrintNotes(hit.hasPermToViewNotes());
				   
				   // hook the search results mediator onto the annotation mediator
				   annotationMediator.setSearchResultsMediator(searchResultsMediator);
				 										
				   // specific message
				   annotationMediator.addMessage("annotations.addNewAnnotation.successful");
				}
			}
		} catch (ODException ode) {
			// Logs the request parameters at info level before the error itself.
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, ode);
			// Only the low 16 bits of the OnDemand error id are reported; for example, 0x00010005
			// is shown as 5.
			annotationMediator.addError("error.exception.ondemand", ode.getErrorMsg(), new Integer(ode.getErrorId() & 0xffff));
		} catch (Exception e) {
			logFDC(request, response, null, methodName);
			Logger.logError(this, methodName, request, e);
			annotationMediator.addError("error.exception.general", e.getMessage());
		} finally {
			// close folder
			synchronized (synchObject)
			{
				// update web mediators
				this.writeJSONMediator(request, response);
				// The response is written and the folder closed under the same lock as the
				// OnDemand work. The folder is closed after the response is written, and only if
				// it was opened.
				if (folder != null)
					folder.close();
			}
		}

		// leave trace
		Logger.logExit(this, methodName, request);
	}

	/**
	 * No additional validation is done.
	 * 
	 * @param request
	 * @param response
	 * @return boolean - always true
	 * 
	 */
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// boolean variables
		boolean actionFlag = true;

		// return value
		return actionFlag;
	}

	/**
	 * The mediator is also stored under "mediator" on the request so that later steps in the same
	 * request can reach it.
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		ODAnnotationMediator annotationMediator = new ODAnnotationMediator(request, this.getResources(request), request.getLocale());
	    request.setAttribute("mediator", annotationMediator);		
		return annotationMediator;
	}

	/**
	 * Logs the main request parameters at info level to help diagnose a failure; param is ignored.
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
	    // request params
	    String repositoryId = request.getParameter("repositoryId");
	    Logger.logInfo(this, methodName, request, "Request Parameter: repositoryId = " + repositoryId);
	    
	    String folderName = request.getParameter("template_name");
	    Logger.logInfo(this, methodName, request, "Request Parameter: folderName = " + folderName);

	    String documentID = request.getParameter("docid");
	    Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + documentID);

	    String altOutput = request.getParameter("alt_output");
	    Logger.logInfo(this, methodName, request, "Request Parameter: altOutput = " + altOutput);

	    String desktopName = request.getParameter("desktop");
	    Logger.logInfo(this, methodName, request, "desktopName = " + desktopName);
	}
	
}
