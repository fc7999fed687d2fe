/*
 * Reads the first notelog attached to an item and returns it either as JSON or as a plain-text
 * download. executeAction builds a timestamp header from the current date and the connection's
 * user id. Then, under the session datastore lock, it retrieves the item named by docid with
 * attributes and parts, decodes the first notelog's bytes, and sets the text, document id and
 * version prompt on a CMNotelogMediator. When a downloadNotelog parameter is present and text was
 * obtained, the text is written as a .txt attachment named after the item; otherwise the mediator
 * goes out as JSON. validateRequest flags a blank repositoryId or docid.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMNotelogMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class gets all notelogs of an item
 *
 */
public class CMGetNotelogsAction extends CMBaseAction {
	
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		getResources(request);

		// get the mediator
		CMNotelogMediator notelogMediator = (CMNotelogMediator) getMediator(request);
		
		// get the rest of parameters
        String altOutput = request.getParameter("alt_output");

        // alt_output is only logged here and in logFDC.
        Logger.logDebug(this, methodName, request, "Request Parameter: altOutput = " + altOutput); 
		
        String notelogTexts = null;
		// Prefix of the download file name; the item's name is appended once the item is
		// retrieved.
		String notelogFileName = "notelog_";     
		CMConnection connection = getConnection(request);
		
		// collect notes info or headers and stamp
		String separator = "*************************\r\n";
		String newLine = "\r\n";

		// Get date and userid to timestamp notes.
		StringBuffer newLogTimeStamp = new StringBuffer();

		// Produces four CRLF-terminated lines: the separator, the current date, the user id and
		// the separator again, for example "*****...\r\n<date>\r\n<user id>\r\n*****...\r\n".
		newLogTimeStamp.append(separator);
		newLogTimeStamp.append(new Date().toString());
		newLogTimeStamp.append(newLine);
		newLogTimeStamp.append(connection.getUserId());
		newLogTimeStamp.append(newLine);
		newLogTimeStamp.append(separator);

		notelogMediator.setTimeStampString(newLogTimeStamp.toString());

		// required parameters, checked in validateRequest
		String pid = request.getParameter("docid");

        Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid); 

		// get the connection object associated with the session
		DKDatastoreICM dsICM = getDataStore(request);

		// ensure that only one thread at a time can be working
		// on this Connection object
		synchronized(dsICM) {

			try {

					// Asks for base attributes, the parts list and part attributes, so the item's
					// notelog parts can be read below.
					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.partsList(true);
					dkRetrieveOptions.partsAttributes(true);
					
					CMItem item = connection.retrieveItem(pid, request, dkRetrieveOptions);
    				
					// name the download file after the item
					String itemName = item.getName();
					// A null or empty item name leaves just "notelog_", so the download is named
					// notelog_.txt. Otherwise the name is passed through Util.getValidFileName and
					// then trimmed.
					notelogFileName = notelogFileName + (itemName == null || itemName.isEmpty()?"":Util.getValidFileName(itemName).trim());
										
					// prompt for versioning when the notelog part type's version policy is 2
					boolean versionPrompt = connection.getEntity(item.getEntityName()).getPartTypeVersionPolicy("ICMNOTELOG") == 2 ? true : false;
					
					notelogMediator.setVersionPrompt(versionPrompt);
					CMObject[] logs = item.getNoteLogs();

    			    // only the first notelog object is read
    	           
					if (logs != null && logs.length > 0) {
    						    				    
					    // The bytes are decoded further down with the encoding supplied by
					    // getUtils(request), not the platform default.
					    byte[] data = logs[0].getByteArrayData();
                        
                        if (data != null) {                        			                        
                        		// strip a trailing null char if found
                        		notelogTexts = new String(data, getUtils(request).getEncoding(request));
                        		// Removes a single trailing NUL character, but only when the text
                        		// has more than one character. For example, "abc\0" becomes "abc",
                        		// while a lone "\0" is kept and is then treated as non-empty
                        		// notes.
                        		if (notelogTexts.length() > 0 && notelogTexts.charAt(notelogTexts.length()-1) == 0) {
                        		    if (notelogTexts.length() > 1) {
                        		        notelogTexts = notelogTexts.substring(0, notelogTexts.length()-1);
                        		    }
                        		}
                        } else {
                            // A null byte array becomes empty text, which leads to the
                            // empty-notelog message below.
                            notelogTexts = "";
                        }
    	                
                        notelogMediator.setDocumentId(item.getPidString());
                        
                        Logger.logInfo(this, methodName, request,
                            "Retrieved notelogs from item and saved in a string array");
                        
    				} else {
    			        notelogTexts = "";
    			        Logger.logInfo(this, methodName, request, "Item has no notelogs, returning an empty string array");
    				}
					
                    // set the notes, or report that there are none
                    if (notelogTexts != null && !notelogTexts.isEmpty()) {
                        
                    	// Both the no-notelog case and the null-data case leave empty text, so
                    	// they reach the message.empty.notelog branch instead of setNotes.
                    	Logger.logDebug(this, methodName, request, "notelogs from request attribute=" + notelogTexts.toString());
                       
                        notelogMediator.setNotes(notelogTexts);         
                    } else{
                    	notelogMediator.addMessage("message.empty.notelog");
                    }
                    
			} catch (Exception e) {
				    
		        // If the failure happens before decoding, notelogTexts stays null. A download
		        // request then falls back to the JSON reply carrying this error.
		        Logger.logError(this, methodName, request, e);
				notelogMediator.addError("error.exception.general", e.getMessage());

            }
			                        
            // without the download parameter return notelogs as JSON object, else download notelogs 
            if (request.getParameter("downloadNotelog") == null) {   
                // The parameter's presence alone selects the download, whatever its value.
                writeJSONMediator(request, response);
            } else {
                Logger.logDebug (this, methodName, request, "notelogs=" + notelogTexts);
                
                if(notelogTexts != null) {
                    StringBuffer notelogBytes =  new StringBuffer();
                    notelogBytes.append(notelogTexts);
                
                    // return the notelogs as a text file
                    response.setContentType("text/plain");
                    // Length and body both use getBytes() with the platform default charset, so
                    // the Content-Length header matches the bytes actually written.
                    response.setContentLength(notelogBytes.toString().getBytes().length);
                    response.setHeader( "Content-Disposition", Util.getContentDispositionHeader(request, notelogFileName + ".txt"));
                    Util.checkDisableMimeTypeSniffing(request, response, "text/plain", notelogBytes.toString().getBytes().length);
                       
                    ServletOutputStream outputStream = response.getOutputStream();
                    outputStream.write(notelogBytes.toString().getBytes());
                    // Closing the stream completes the response body. No JSON follows in this
                    // branch.
                    outputStream.close(); 
                } else {
                    writeJSONMediator(request, response);
                }
            }
        }

		Logger.logExit(this, methodName, request);
	}

	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {
	    final String methodName = "validateRequest";
        Logger.logEntry(this, methodName, request);

        getResources(request);

        BaseMediator baseMediator = getMediator(request);
        // required parameters
        String serverName = request.getParameter("repositoryId");
        
        Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);    
        
        String pid = request.getParameter("docid");
        
        Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);
        
        if (serverName == null || serverName.trim().length() < 1 ) {
            baseMediator.addError("error.parm.null", "repositoryId");
            setRequestHasErrors(request, true);
        }
        
        if (pid == null || pid.trim().length() < 1 ) {
            baseMediator.addError("error.parm.null", "docid");
            setRequestHasErrors(request, true);
        }

        Logger.logExit(this, methodName, request);

        // Returns the negation of the request's error flag, so an error flagged earlier for this
        // request also fails validation, not just the two checks above.
        return !getRequestHasErrors(request);
	}

	/*
     * Creates the notelog mediator
     */
    protected BaseMediator createMediator(HttpServletRequest request) {
        CMNotelogMediator notelogMediator = new CMNotelogMediator(request, getResources(request), request.getLocale());
        // The mediator is also stored under the request attribute "mediator".
        request.setAttribute("mediator", notelogMediator);
        return notelogMediator;
    }
    
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object param, String methodName) {
        
        // Logs the same two parameters that executeAction reads, for tracing a failure.
        String altOutput = request.getParameter("alt_output");

        Logger.logInfo(this, methodName, request, "Request Parameter: altOutput = " + altOutput); 
        
        String pid = request.getParameter("docid");

        Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);
    }
    
}
