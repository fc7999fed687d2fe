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
import java.net.URLDecoder;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds the posted text to a document's note log. The document is locked for the change, and the
 * result or error is returned as JSON through the notelog mediator.
 */
public class CMModifyNotelogAction extends CMBaseAction {

	/** Module identification */
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM "
        + "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
        + "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
        + "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) "
        + "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "
        + "US Government Users Restricted Rights "
        + "Use, duplication or disclosure restricted by GSA "
        + "ADP Schedule Contract with IBM Corporation";

	/**
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		getResources(request);
		BaseMediator baseMediator = getMediator(request);
		
		DKDatastoreICM dsICM = getDataStore(request);				
		// Requests that share this datastore connection run one at a time. The JSON is written
		// inside the lock on both the success and the error path.
		synchronized (dsICM) {
			try {
				modifyNotelog(request,response);
				
			} catch (Exception e) {
				// Any failure becomes a general mediator error instead of propagating, so the
				// client still gets a JSON reply.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, e);
				baseMediator.addError("error.exception.general", e.getMessage());
			}
			writeJSONMediator(request,response);
		}
		Logger.logExit(this, methodName, request);
	}

	
	private void modifyNotelog(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "addNotelog";
		Logger.logEntry(this, methodName, request);
		
		CMConnection connection = getConnection(request);
		CMNotelogMediator notelogMediator = (CMNotelogMediator) getMediator(request);

		// Holds only the note body that is sent to CM. The separator, date and user header goes
		// only to the mediator.
		StringBuffer newLog = new StringBuffer();
		final String newLine = "\r\n";
		final String separator = "*************************" + newLine;
		
		// prepare the header of a new log: separator, current date, user id, separator
		StringBuffer newLogTimeStamp = new StringBuffer();
		newLogTimeStamp.append(separator);
		// Date.toString uses the server's default time zone and locale-independent format.
		newLogTimeStamp.append(new Date().toString());
		newLogTimeStamp.append(newLine);
		newLogTimeStamp.append(connection.getUserId());
		newLogTimeStamp.append(newLine);
		newLogTimeStamp.append(separator);

		// save the timestamp to the mediator
		notelogMediator.setTimeStampString(newLogTimeStamp.toString());
		
		// get the text to add
		String text = request.getParameter("text");
		String utf8 = getUtils(request).getEncoding(request);
		// Decodes with the request encoding, so "+" becomes a space. A malformed %-sequence throws
		// IllegalArgumentException, which is reported by executeAction.
		text = URLDecoder.decode(text, utf8);
		if(text == null) text = "";
		// Text with only bare LF line breaks is rewritten with CRLF, one appended per line. For
		// example "a\nb\n" splits into ["a","b"] and becomes "a\r\nb\r\n". Text that contains any
		// CRLF, or no break at all, is kept unchanged.
		String[] ElememtsIncludeReturn = text.split("\\r\\n");
		String[] Elememts = text.split("\\n");
		if (ElememtsIncludeReturn.length == 1 && Elememts.length > 1){
			for(String line : Elememts){
				newLog.append(line);
				newLog.append(newLine);
			}
		} else {
			newLog.append(text);
		}
		
		// get the pid of the document to add the note to 
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);
		
		// the value of the pid passed as a string
		String decodedPid = pid;

		try {
			// The decoded value is used for retrieval below. If decoding fails, the raw value is
			// used instead.
			decodedPid = URLDecoder.decode(pid, utf8);
		} catch (UnsupportedEncodingException ue) {
			Logger.logError(this, methodName, request, ue.getLocalizedMessage());
		}
		
		Logger.logDebug(this, methodName, request, "Request Parameter: decodedPID = " + decodedPid);	
		
		// retrieve the document and its notelog
		DKRetrieveOptionsICM dkRetrieveOptions = 
			DKRetrieveOptionsICM.createInstance(connection.getDatastore());
		// Parts list and attributes are needed so the item's existing note log parts can be
		// counted and updated.
		dkRetrieveOptions.baseAttributes(true);
		dkRetrieveOptions.partsList(true);
		dkRetrieveOptions.partsAttributes(true);
		dkRetrieveOptions.functionVersionLatest(true);
		CMItem item = connection.retrieveItem(decodedPid, request, dkRetrieveOptions);

		// Lock the document in CM
		boolean bLocked = item.isLocked();
		// Only when this request takes the lock does it check the item back in. A lock held by the
		// logged-on user (user names compared case-insensitively) is reused and left in place.
		if (!bLocked) {
			item.lock();
		} else {
			DKDatastoreICM dsICM = getDataStore(request);	
			DKDatastoreExtICM dsExt = getDataStoreExt(request);
			DKDDO icmddo = dsICM.createDDOFromPID(pid);
			String checkedOutUserid = dsExt.checkedOutUserid(icmddo);
			String loggedOnUserid = dsExt.getDatastore().userName();
			if (!checkedOutUserid.equalsIgnoreCase(loggedOnUserid)) {
				Logger.logDebug(this, methodName, request,"checked out by ="+checkedOutUserid);
				Logger.logDebug(this, methodName, request,"user name currently logged on="+loggedOnUserid);
				notelogMediator.addError("error.lock.lockedByOtherUser");
				// Returns with only the mediator error. Nothing is written and no check-in is
				// done.
				return;
			}					
		}
		try {
			// prior to adding the note log, we need to check to see if the 
			// user needs to be prompted for a version or not.
			// 0 - version not allowed
			// 1 - Always version
			// 2 - user has a choice
			int versionCreate = connection.getEntity(
						item.getEntityName()).getPartTypeVersionPolicy("ICMNOTELOG");
			// Only policy 2 lets the user choose, so only then is the client asked to prompt.
			notelogMediator.setVersionPrompt(versionCreate == 2);

			// add the new log to the existing notelog
			// create an ICM note log object
			String d = newLog.toString();
			// Encoded with the same request encoding used to decode the text.
			byte[] data = d.getBytes(getUtils(request).getEncoding(request));
			// note log object requires mime be "text/plain"
			CMObject newNoteLog = new CMObject(data, "text/plain", "ICMNOTELOG");
					
			// A first note log is added without consulting the version policy.
			if(item.getNoteLogCount()==0){
				// if the item has no notelog, then add the note log
				item.addNoteLog(newNoteLog);
			} else {
				// if the item already has a notelog, then update the ressource in the notelog
				String createNewVersion = request.getParameter("parm_create_new_version");
				// Default used for policy 2 when the parameter is missing or empty, and for any
				// policy value other than 0, 1 or 2.
				boolean bCreatenewVersion = true;
				if(versionCreate == 2){ // create a version only if a version is requested from the user
					if(createNewVersion == null || createNewVersion.isEmpty())
						bCreatenewVersion = true;
					else 
						bCreatenewVersion= Boolean.valueOf(createNewVersion); 
				}else if( versionCreate == 1 ){ // always create a version
					bCreatenewVersion = true;
				}
				else if( versionCreate==0 ){ // no version
					bCreatenewVersion = false; 
				}
				
				item.updateNoteLogPart0(newNoteLog, bCreatenewVersion);
				
			}

			// update the mediator with the notelog
			notelogMediator.setNotes(d);
			// check the document back into CM
			if(!bLocked) {
				DKDatastoreExtICM dsExt = getDataStoreExt(request);
				dsExt.checkIn(item.getDDO());
			}
		} catch (Exception e) {
			// Releases the lock taken above before rethrowing the original exception. A failed
			// check-in here is logged, and the original exception is still thrown.
			try{
				if (!bLocked) {
					DKDatastoreExtICM dsExt = getDataStoreExt(request);
					dsExt.checkIn(item.getDDO());
				}
			} catch (Exception t) {
				Logger.logError(this, methodName, request, "Add item notelog failed");
				Logger.logError(this, methodName, request, t);
			}
			throw e;
		}
		Logger.logDebug(this, methodName, request, "Request Parameter: new notelog added = " + newLog);
		Logger.logExit(this, methodName, request);		
	}
	
	/**
	 * Returns false if a required request parameter is missing.
	 * 
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
		getResources(request);
		BaseMediator baseMediator = getMediator(request);
		
		String serverName = request.getParameter("repositoryId");		
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
		
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);
		
		String newNotelog = request.getParameter("text");
		Logger.logDebug(this, methodName, request, "Request Parameter: newNotelog = " + newNotelog);

		String createNewVersion = request.getParameter("parm_create_new_version");
		Logger.logDebug(this, methodName, request, "Request Parameter: createNewVersion = " + createNewVersion);
		
		if (serverName == null || serverName.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request,true);				
		}
		
		if (pid == null || pid.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request,true);				
		}
		
		// Empty text is accepted; only a missing parameter is rejected.
		if (newNotelog == null)
		{
			baseMediator.addError("error.parm.null", "text");
			setRequestHasErrors(request,true);				
		}
		
		Logger.logExit(this, methodName, request);
		
		return !getRequestHasErrors(request);
	}
	
	/**
	 * Create the mediator for this request, and store it in the HttpServletRequest.
	 */

	protected BaseMediator createMediator(HttpServletRequest request) {

		CMNotelogMediator notelogMediator = new CMNotelogMediator(request, getResources(request), request.getLocale());
		// Stored under "mediator", the attribute name the base action and view read it from.
		request.setAttribute("mediator", notelogMediator);

		return notelogMediator;
	}

	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		
		String serverName = request.getParameter("repositoryId");
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		
		String pid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);
		
		String newNotelog = request.getParameter("text");
		Logger.logInfo(this, methodName, request, "Request Parameter: newNotelog = " + newNotelog);
		
	}

}
