/*
 * Saves a document's bookmarks by reading the POST body as UTF-8 JSON, loading it into a
 * CMBookmarksMediator, and writing the bookmarks to annotation part 1 of the item named by docid.
 * The part is updated in place, added, or added after an empty padding part, depending on how many
 * annotation parts the item already has. All datastore work runs while holding a lock on the
 * user's datastore. The mediator is written as JSON to the response whether the update succeeds or
 * fails. validateRequest records an error for each missing or blank repositoryId or docid.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMBookmarksMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action for updating the bookmarks of a document. Use a post method. The request body
 * holds the bookmarks in JSON format. The request parameters include:
 * 
 * <pre>
 * 		docid = PID of the document.
 * 		repositoryId = Repository ID.
 * </pre>
 * 
 * The response body includes the Mediator Object encoded in JSON format.
 * 
 */
public class CMUpdateBookmarksAction extends CMBaseAction
{
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor. All Rights Reserved.";
	
	/**
	 * Size in bytes of each read chunk and the starting capacity of the output buffer; longer
	 * bodies are read in several chunks and the buffer grows.
	 */
	protected static final int INTERNAL_BUFFER_SIZE = 4096;
	
	public CMUpdateBookmarksAction()
	{
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);
		
		getResources(request);
		CMBookmarksMediator mediator = null;
		// The datastore object is the lock, so requests that share it run this block one at a
		// time.
		DKDatastoreICM dsICM = getDataStore(request);
		
		//Synchronize all CM work for a specific user.
		synchronized (dsICM)
		{
			try
			{
	   			Logger.logDebug(this, methodName, request, "Reading bookmark data from request");
	   			
	   			byte[] buf = null;
	   			int numRead = 0;
	   			int totalBytesRead = 0;
	   			InputStream requestInputStream = request.getInputStream();
	   			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream (INTERNAL_BUFFER_SIZE);
	   			
	   			buf = new byte[INTERNAL_BUFFER_SIZE];
	   			// Loops until read returns -1 and copies only numRead bytes per pass, since a
	   			// chunk can be shorter than the buffer; a 5000-byte body might arrive as 4096 then
	   			// 904, giving totalBytesRead 5000.
	   			for (numRead = requestInputStream.read(buf); numRead != -1; numRead = requestInputStream.read(buf))
	   			{
	   			    totalBytesRead += numRead;	   			    
	   			    byteOutputStream.write (buf, 0, numRead);
	   			}
	   			
	   			requestInputStream.close();
	   			byteOutputStream.close();
	   			
	   			Logger.logDebug(this, methodName, request, "Total bytes read: " + totalBytesRead);
				
				Logger.logDebug(this, methodName, request, "Converting bookmarks from JSON");
				
				// The bytes are decoded as UTF-8 whatever character encoding the request declares.
				String jsonBookmarksString = new String(byteOutputStream.toByteArray(), "UTF-8");
				
                // parse JSON and get the bookmark object
                JSONObject jsonBookmarksObject = JSONObject.parse(jsonBookmarksString);
                
                // This mediator replaces the one from createMediator. If reading or parsing fails
                // before this line, mediator is still null, so the catch blocks add the error to
                // the mediator the request already holds.
                mediator = new CMBookmarksMediator(request, getResources(request), request.getLocale());
                mediator.fromJSONObject(jsonBookmarksObject);
                
                // Stored under the same "mediator" attribute key that createMediator uses.
                request.setAttribute("mediator", mediator);
                
                CMObject newAnnotation = mediator.getBookmarks();
                String pid = request.getParameter("docid");
                CMConnection connection = getConnection(request);
                // Base attributes, the parts list and part attributes are requested, so the item
                // comes back with its parts listed.
                DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance(connection.getDatastore());
                dkRetrieveOptions.baseAttributes(true);
                dkRetrieveOptions.partsList(true);
                dkRetrieveOptions.partsAttributes(true);
                CMItem item = connection.retrieveItem(pid, request, dkRetrieveOptions);
                
                boolean newVersion = mediator.isNewVersion();
                
                // The bookmarks always target annotation part 1; the branches below pick how to
                // get them there from the current count: 0 gives an empty part then the bookmarks,
                // 1 adds the bookmarks, and 2 or more replaces part 1.
                int partNum = 1;
                int currentAnnotationCount = item.getAnnotationCount();
                Logger.logDebug(this, methodName, request, "Current annotation part count: " + currentAnnotationCount + "; part being replaced=" + partNum);
                if (currentAnnotationCount > partNum)
                {
                	Logger.logDebug(this, methodName, request, "Updating existing annotation part");
                	// The mediator's newVersion flag is passed through unchanged, so the
                	// replacement may or may not create a new version.
                	item.updateAnnotation(partNum, newAnnotation, newVersion);
                }
                else if (currentAnnotationCount == partNum)
                {
                	Logger.logDebug(this, methodName, request, "Adding new annotation part");
                	// With newVersion set, an empty part is added first and then overwritten as
                	// part 1 with versioning on, instead of adding the bookmarks directly.
                	if (newVersion)
                	{
                		CMObject emptyAnnotation = new CMObject(new byte[0], "application/vnd.ibm.modcap");
                		item.addAnnotation(emptyAnnotation);
                		item.updateAnnotation(partNum, newAnnotation, true);
                	}
                	else
                	{
                		item.addAnnotation(newAnnotation);
                	}
                }
                else if (currentAnnotationCount < partNum)
                {
                	Logger.logDebug(this, methodName, request, "Adding empty annotation part 0");
            		CMObject emptyAnnotation = new CMObject(new byte[0], "application/vnd.ibm.modcap");
            		item.addAnnotation(emptyAnnotation);
                	
            		Logger.logDebug(this, methodName, request, "Adding annotation part for bookmarks");
            		item.addAnnotation(newAnnotation);
	            }
			}
			catch (IOException e)
			{
				Logger.logError(this, methodName, request, e);
				(mediator != null ? mediator : getMediator(request)).addError("error.exception.general", e.getMessage());
				// An IOException anywhere in the block, such as while reading the body, yields
				// status 400; any other exception yields 500 below.
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			}
			catch (Exception e)
			{
				Logger.logError(this, methodName, request, e);
				(mediator != null ? mediator : getMediator(request)).addError("error.exception.general", e.getMessage());
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			
     		// Runs on both success and failure, and still inside the lock.
     		writeJSONMediator(request, response);
     	}
		
		Logger.logExit(this, methodName, request);
	}

	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
		getResources(request);
		BaseMediator baseMediator = getMediator(request);
		
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
		
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);
		
		// trim makes a value of only spaces count as missing; both checks always run, so both
		// parameter errors can be reported together.
		if (serverName == null || serverName.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "repositoryId");
			setRequestHasErrors(request, true);
		}
		if (pid == null || pid.trim().length() < 1)
		{
			baseMediator.addError("error.parm.null", "docid");
			setRequestHasErrors(request, true);
		}
		Logger.logExit(this, methodName, request);
		
		// Returns the negation of the request's error flag, which the checks above set through
		// setRequestHasErrors.
		return !getRequestHasErrors(request);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		// Builds the initial mediator that the catch blocks in executeAction fall back to while no
		// new mediator exists.
		BaseMediator baseMediator = new CMBookmarksMediator(request, getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		
		return baseMediator;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
	 */
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
	{
	}
}
