package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMNotelogMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Appends a stamped entry to an item's note log and returns the combined text and version-prompt
 * flag through the mediator.
 */
public class CMAddNotelogAction extends CMBaseAction
{
	private static final String COPYRIGHT = 
		"Licensed Materials - Property of IBM " +
		"IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
		"IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
		"IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
		"(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
		"US Government Users Restricted Rights Use, duplication or disclosure restricted by " +
		"GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * The whole update and the JSON write run while holding the datastore monitor. Any exception
	 * from addNotelog becomes a mediator error instead of propagating, so a response is always
	 * written.
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String methodName = "executeAction";
      Logger.logEntry(this, methodName, request);
      
      // setup mediator and connector objects
      getResources(request);
      BaseMediator baseMediator = getMediator(request);
    
      // Get a data store object
      DKDatastoreICM dsICM = getDataStore(request);
      
      // Synchronize on the Data store object due to multi threading
      synchronized (dsICM)
      {
         try
         {
            // Add the note log
         	addNotelog(request, response);
         }
         catch (Exception e)
         {
         	// The result argument is null because nothing was produced; only the request
         	// parameters get logged.
         	logFDC(request,response,null,methodName); 

         	Logger.logError(this, methodName, request, e);
            baseMediator.addError("error.exception.general", e.getMessage());
         }

         // write the results to the output stream
         writeJSONMediator(request, response);
      }
      
      Logger.logExit(this, methodName, request);
   }
   
   /**
    * Builds the new log text from three pieces: existing text, a separator/date/user header, and
    * the decoded "text" parameter. It then stores that text as note log part 0, locking the item
    * first when needed.
    */
   private void addNotelog(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String methodName = "addNotelog";
      
      Logger.logEntry(this, methodName, request);
      
      // setup mediator and connector objects
      CMConnection connection = getConnection(request);
      CMNotelogMediator notelogMediator = (CMNotelogMediator)getMediator(request);
      
      // get parameters from the request
      String pid = request.getParameter("docid");
      Logger.logDebug(this,methodName, request, "Request Parameter: documentID = " + pid);
      // If the encoding is unsupported, decodedPid keeps the raw parameter value.
      String decodedPid = pid;
      //Decode UTF-8 to pid format
      String utf8 = getUtils(request).getEncoding(request);
      try {
    		  decodedPid = java.net.URLDecoder.decode(pid, utf8);
      }
      catch (UnsupportedEncodingException ue){
    	  Logger.logError(this, methodName, request,ue.getLocalizedMessage());   
      }
      Logger.logDebug(this,methodName, request, "Request Parameter: decodedPID = " + decodedPid);
      
      
      // Retrieve the item
      DKRetrieveOptionsICM dkRetrieveOptions =  DKRetrieveOptionsICM.createInstance(connection.getDatastore());
      // Base attributes, the parts list and part attributes of the latest version are requested
      // before the note logs are read.
      dkRetrieveOptions.baseAttributes(true);
      dkRetrieveOptions.partsList(true);
      dkRetrieveOptions.partsAttributes(true);
      dkRetrieveOptions.functionVersionLatest(true);
      CMItem item = connection.retrieveItem(decodedPid, request, dkRetrieveOptions);
      
      //
      // If the document is already checked out, make sure that it
      // is checked out by the same user
      //
      boolean bLocked = item.isLocked();
      // An unlocked item is locked here and checked in again at the end. An already locked item is
      // only updated when the lock owner matches the logged-on user, ignoring case.
      if ( !bLocked )
         item.lock();
      else
      {
         DKDatastoreICM dsICM = getDataStore(request);
         DKDatastoreExtICM dsExt = getDataStoreExt(request);
         DKDDO icmddo = dsICM.createDDOFromPID(decodedPid);
         String checkedOutUserid = dsExt.checkedOutUserid(icmddo);
         String loggedOnUserid = dsExt.getDatastore().userName();
         //The user who checked out may not be the user currently 
         //logged on.
         
         if ( !checkedOutUserid.equalsIgnoreCase(loggedOnUserid) )
         {
            Logger.logDebug(this, methodName, request, "checked out by =" + checkedOutUserid);
            Logger.logDebug(this, methodName, request, "user name currently logged on=" + loggedOnUserid);
            // Returns before anything is changed, leaving the item and its lock as they were.
            notelogMediator.addError("error.lock.lockedByOtherUser");
            return;
         }      
      }
      
      StringBuffer newLog = new StringBuffer();
      // Get any existing notelogs for the item.
      CMObject[] logs = item.getNoteLogs();
      
      // Stays empty when there is no existing note log, so the result is just the header plus the
      // new text.
      String notelogTexts = "";
	  String separator ="*************************\r\n";
	  String newLine= "\r\n";
	// In OS locale, append a timestamp and user id into the notelog item
	  StringBuffer newLogTimeStamp = new StringBuffer();
	  newLogTimeStamp.append(separator);
	  newLogTimeStamp.append(new java.util.Date().toString());
	  newLogTimeStamp.append(newLine);
	  newLogTimeStamp.append(connection.getUserId());
	  newLogTimeStamp.append(newLine);
	  newLogTimeStamp.append(separator);
	 	      
	  // The header for the mediator is built separately from the one inside newLog, with its own
	  // Date instance.
	  notelogMediator.setTimeStampString(newLogTimeStamp.toString());
      
      // Only the first note log part is read; any others are ignored.
      if(null!=logs && logs.length>0){
  	
        // Only the first notelog part is used
        // Get the notelog text
        byte[] data = logs[0].getByteArrayData();
        // Removes at most one trailing NUL character, and only if other characters precede it. For
        // example, "abc\0" becomes "abc", while a lone "\0" is kept.
        if (null!=data && data.length> 0 ){
        	//convert from byte[] using the request encoding
        	notelogTexts=  new String(data, getUtils(request).getEncoding(request));
        	//check if notelogTexts ends with a null character
        	if ((0<notelogTexts.length())&&
        		(0==notelogTexts.charAt(notelogTexts.length()-1))&&
        		(1<notelogTexts.length()))
        		//strip trailing 0 from the null terminated string
        		notelogTexts=  notelogTexts.substring(0,notelogTexts.length()-1);
        }      
      }
   
	  // create a new text with a time stamp and user id to append to 
	  // the existing notelog.
	  if (notelogTexts.trim().length()>0){
		  // Non-blank existing text is kept unchanged and followed by two CRLFs, so the new
		  // separator starts after a blank line. For example, "old" becomes "old\r\n\r\n*****...".
		  newLog.append(notelogTexts);
		  newLog.append(newLine);
		  newLog.append(newLine);
	  }
	  else{
		  //remove the empty WhiteSpace characters
		  if (notelogTexts.length()>0)
			  notelogTexts = notelogTexts.trim();
	  }

	  // In OS locale, append the timestamp and useid to the new 
	  // string under the delimiter "*********************"
	  newLog.append(separator);
	  /* Returns format: Dow Mon dd hh:mm:ss zzz yyyy */
	  newLog.append(new java.util.Date().toString());
	  newLog.append(newLine);
	  newLog.append(connection.getUserId());
	  newLog.append(newLine);
	  // Same text as separator; it closes the header block.
	  newLog.append("*************************\r\n");	
	  
      try
      {
	  //parm=text appended notelogs.
	  String newAppendStr=request.getParameter("text");
	  
	  //Decode the text parameter using the request encoding
	  newAppendStr =java.net.URLDecoder.decode(newAppendStr, utf8);
	  // The user text goes directly after the header, with no trailing newline added.
	  newLog.append(newAppendStr);
	  
         // Get the version policy of the notelog part type
         int versionCreate=connection.getEntity(item.getEntityName()).getPartTypeVersionPolicy("ICMNOTELOG");
         
         // set if the version prompt is really needed
         notelogMediator.setVersionPrompt(versionCreate == 2);
         
         String logText = newLog.toString();
         // Encoded with the same request encoding used to read the existing text, so earlier
         // entries round-trip.
         byte[] data = (logText).getBytes(getUtils(request).getEncoding(request));
         CMObject newNoteLog = new CMObject(data, "text/plain","ICMNOTELOG");

         // Update part0 with the new note log - if there isn't one then
         // add it.  Based on the version policy of the notelog part type.
         if (item.getNoteLogCount() == 0)
            item.addNoteLog(newNoteLog);
         else
         {	 
        	// Used only under policy 2. A missing or empty value means true. Otherwise
        	// Boolean.valueOf yields true only for "true" in any case, so "yes" gives false.
        	// Policies other than 0, 1 and 2 keep true.
        	String createNewVersion = request.getParameter("parm_create_new_version");
        	//initialize bCreatenewVersion to true by default
        	boolean bCreatenewVersion = true;
        	
        	if (versionCreate==2){
	            if (createNewVersion==null||createNewVersion.isEmpty()){
	    	       //revert back to using default value - none parameter is passed
	    	       bCreatenewVersion = true;
	            }	
	            else{
	    	       //get user input from parameter
	    	       bCreatenewVersion = Boolean.valueOf(createNewVersion).booleanValue();
	            }	
        	}
        	else if (versionCreate==1) 
        		 bCreatenewVersion = true;
        	else if (versionCreate==0) 
        		 bCreatenewVersion = false;
        	item.updateNoteLogPart0(newNoteLog,bCreatenewVersion );	
         }
         
         // Send back the new note log text
         notelogMediator.setNotes(logText);
         
         // Checkin item before leaving - if necessary
         if ( !bLocked )
         {
            DKDatastoreExtICM dsExt =  getDataStoreExt(request);
            dsExt.checkIn(item.getDDO());
         }
      }
      catch (Exception e)
      {
         // Even after a failure, the lock taken here is released. A failed check-in is logged
         // together with the original exception.
         try
         {
            // Even if exception occurs, check in anyway if item was originally not locked.
            if ( !bLocked )
            {
               DKDatastoreExtICM dsExt =  getDataStoreExt(request);
               dsExt.checkIn(item.getDDO());
            }
         }
         catch (Exception eNotLogged)
         {
            Logger.logError(this, methodName, request, "Add item notelog failed");
            Logger.logError(this, methodName, request, e);
         }
         
         // Rethrown so executeAction turns it into a mediator error.
         throw e;
         
      }       
      
      Logger.logDebug(this, methodName, request, "Request Parameter: new notelog added = " + newLog);
      Logger.logExit(this, methodName, request);
   }
   
   /**
    * repositoryId, docid and text must be non-blank. Every missing parameter is reported, not just
    * the first. parm_create_new_version is optional and only logged.
    */
   protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
   {
      String methodName = "validateRequest";
      Logger.logEntry(this, methodName, request);
      
      getResources(request);
      BaseMediator baseMediator = getMediator(request);
      
      // get parameters from the request
      String serverName = request.getParameter("repositoryId");
      Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
      String pid = request.getParameter("docid");
      Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);
      String newNotelog = request.getParameter("text");
      Logger.logDebug(this, methodName, request, "Request Parameter: newNotelog = " + newNotelog);
      String createNewVersion = request.getParameter("parm_create_new_version");
      Logger.logDebug(this, methodName, request, "Request Parameter: createNewVersion = " + createNewVersion);
      
      // Make sure we have all the parameters we need
      if ( serverName == null || serverName.trim().length() < 1 )
      {
         baseMediator.addError("error.parm.null", "repositoryId");
         setRequestHasErrors(request,true);
      }
      if ( pid == null || pid.trim().length() < 1 )
      {
         baseMediator.addError("error.parm.null", "docid");
         setRequestHasErrors(request,true);
      }
      if ( newNotelog == null || newNotelog.trim().length() < 1 )
      {
         baseMediator.addError("error.parm.null", "text");
         setRequestHasErrors(request,true);
      }      
      Logger.logExit(this, methodName, request);
      
      return (!getRequestHasErrors(request));
   }
   
   protected BaseMediator createMediator(HttpServletRequest request)
   {
      CMNotelogMediator notelogMediator = new CMNotelogMediator(request, getResources(request), request.getLocale()); 

      // Stored under "mediator" as well as returned.
      request.setAttribute("mediator", notelogMediator);
      return notelogMediator;
   }
   
   /**
    * Logs the request parameters at info level when a failure occurs; nResult is not used.
    */
   protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object nResult, String methodName)
   {
       // Log the request parameters
       String serverName = request.getParameter("repositoryId");
       Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);

       String pid = request.getParameter("docid");
       Logger.logInfo(this,methodName, request, "Request Parameter: documentID = " + pid);

       String newNotelog = request.getParameter("text");
       Logger.logInfo(this,methodName, request, "Request Parameter: newNotelog = " + newNotelog);
   }  
   
}
