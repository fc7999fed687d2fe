/*
 * Writes one annotation part to the item named by the "docid" pid while holding a lock on the
 * request's datastore object. The annotation position defaults to 1400 and can be overridden by
 * "annotation_position". The annotation is built either from ViewONE form data (alt_input "V1") or
 * from a UTF-8 JSON request body. The item is retrieved with its parts, locked if it was not
 * already locked, and annotation part 0 is replaced or added; the item is checked back in only if
 * this request took the lock. V1 callers always get a plain "OK" body, and all other callers get
 * the mediator as JSON. An IOException sets status 400 and any other exception sets status 500.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMAnnotationsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Saves the annotations sent in the request to the item with the specified pid, either from
 * ViewONE form data or from annotation JSON in the request body.
 */
public class CMUpdateAnnotationsAction extends CMBaseAction{

	static private final String COPYRIGHT = 
		"Licensed Materials - Property of IBM "
		+ "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "
		+ "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "
		+ "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " 
		+ "(c) Copyright IBM Corp. 2004, 2006. "
		+ " All Rights Reserved."
		+ " US Government Users Restricted Rights"
		+ " Use, duplication or disclosure restricted by GSA ADP Schedule"  
		+ " Contract with IBM Corporation";  


    /**
     * This size sets both the read buffer for the request body and the initial capacity of the
     * byte stream the body is copied into.
     */
    protected static final int INTERNAL_BUFFER_SIZE = 4096;


	@Override
	public void executeAction( HttpServletRequest request, HttpServletResponse response) throws Exception{

        final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);			

		this.getResources(request);

        CMAnnotationsMediator annotationsMediator = null;			

        DKDatastoreICM dsICM = this.getDataStore(request);
		synchronized(dsICM){
	        try{

	        	// 1400 is used when annotation_position is absent, and it is kept when parsing
	        	// fails: the NumberFormatException sets status 400 but processing continues.
	        	int annotationPosition = 1400;
	        	String annotationPositionString = request.getParameter("annotation_position");
	        	if (annotationPositionString != null) {

	        		Logger.logDebug(this, methodName, request, "annotation_position = " + annotationPositionString);
	        		
	        		try {
	        			annotationPosition = getAnnotationPosition(request, dsICM, annotationPositionString);

	        		} catch (NumberFormatException e) {
	        			Logger.logError(this, methodName, request, e);
	        			if (annotationsMediator != null) {
	        				annotationsMediator.addError( "error.exception.general", e.getMessage() );
	        			} 
	        			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);  //  status code = 400
	        			
	        		}
	        		
	        	}
	        	
				// retrieve the item
				String pid = request.getParameter("docid");          
		    	CMConnection connection = getConnection(request);
		    	// Base attributes, the parts list and part attributes are requested so the item's
		    	// content and annotation parts are loaded for getContent(0) and getAnnotationCount
		    	// below.
		    	DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance( connection.getDatastore() );
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.partsList(true);
	            dkRetrieveOptions.partsAttributes(true);
				CMItem item = connection.retrieveItem(pid, request, dkRetrieveOptions);

				
				String altInput = request.getParameter("alt_input");
				if (altInput != null && altInput.equalsIgnoreCase("V1")){

					// convert from v1
					Logger.logInfo(this, methodName, request, "convert from v1");
					annotationsMediator = new CMAnnotationsMediator(request, getResources(request), request.getLocale() );
					// The V1 path gives the mediator the first content part and its MIME type
					// before the ViewONE data is converted with the chosen position.
					CMObject document = item.getContent(0);					
					annotationsMediator.setDocument(document);
					String mimeType = document.getMimeType();
					annotationsMediator.setDocMimetype(mimeType);
					

					convertViewOneAnnotations(request, annotationsMediator, annotationPosition);
					
					
				}else{
					// Read the InputStream from the HTTPServletRequest
					Logger.logDebug(this, methodName, request, "Reading anotation data from request");
					byte[] buf = null;
					int numRead = 0;
					int totalBytesRead = 0;
	
					InputStream requestInputStream = request.getInputStream();		
					ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream( INTERNAL_BUFFER_SIZE );
					buf = new byte[INTERNAL_BUFFER_SIZE];
	
					// The body is copied in chunks of up to 4096 bytes until read returns -1;
					// totalBytesRead is used only for the log line.
					numRead = requestInputStream.read(buf);
					while( numRead != -1 ){
						totalBytesRead = (totalBytesRead + numRead );
						byteOutputStream.write(buf, 0, numRead);
						numRead = requestInputStream.read(buf);
					}
					requestInputStream.close();
					byteOutputStream.close();
	
					Logger.logDebug(this, methodName, request, "Total bytes read: " + totalBytesRead );
					
					Logger.logDebug(this, methodName, request, "Annotations in JSON format.  Converting to CM format." );
					// The whole body is decoded as UTF-8 and cast to a JSONObject; a body that is
					// not a JSON object fails here and takes the 500 path.
					String jsonAnnotationString = new String( byteOutputStream.toByteArray(), "UTF-8" );
					JSONObject jsonAnnotationObject = (JSONObject) JSONObject.parse( jsonAnnotationString );
					
					
					annotationsMediator = new CMAnnotationsMediator(request, getResources(request), request.getLocale() );
					annotationsMediator.fromJSONObject( jsonAnnotationObject, annotationPosition );
	
				} // end not v1
            	
            	// This replaces the mediator that createMediator stored under the same attribute,
            	// so the annotation mediator is the one used from here on.
            	request.setAttribute("mediator", annotationsMediator);

            	CMObject newAnnotation = annotationsMediator.getAnnotation();
            	boolean newVersion = annotationsMediator.isNewVersion();

            	// Only part 0 is ever written: for example, an item with 2 annotation parts has
            	// count 2 > 0, so part 0 is updated; an item with none has count 0, so a new part
            	// is added.
            	int partNum = 0;
            	
            	//lock item
    			boolean bLocked = item.isLocked(); 
    			// bLocked records whether the item was locked before this request; only a lock
    			// taken here is released in the finally block.
    			if ( !bLocked ){
    				item.lock();
    			}else{            		
    				DKDatastoreExtICM dsExt = this.getDataStoreExt(request);
    				DKDDO icmddo = dsICM.createDDOFromPID(pid);						
    				String checkedOutUserid = dsExt.checkedOutUserid(icmddo);
					String loggedOnUserid = dsExt.getDatastore().userName();   
					
					// An already locked item is updated only if the checkout user matches the
					// logged-on user, ignoring case; otherwise the error is sent as JSON and the
					// method returns at once, skipping the V1 "OK" reply and the exit log.
					if (!checkedOutUserid.equalsIgnoreCase(loggedOnUserid)) {
						Logger.logDebug(this, methodName, request, "checked out by =" + checkedOutUserid);
						Logger.logDebug(this, methodName, request, "user name currently logged on=" + loggedOnUserid);
						annotationsMediator.addError("error.lock.lockedByOtherUser");
						writeJSONMediator( request, response);
						return;
					}
    				
            	}

    			try {
    			int currentAnnotationCount = item.getAnnotationCount();
    			
                Logger.logDebug(this, methodName, request, "Current annotation part count: "+currentAnnotationCount+"; part being replaced=" + partNum);

                if ( currentAnnotationCount > partNum ){
                	
                	Logger.logDebug(this, methodName, request, "Updating existing annotation part: " + partNum + " newVersion: " + newVersion);
                	item.updateAnnotation(partNum, newAnnotation, newVersion);

                } else{
	            	if ( currentAnnotationCount <= partNum ){
	            		
	            		Logger.logDebug(this, methodName, request, "Adding new annotation part");

	            		// For a new version, add an empty annotation first,
	            		// then overwrite it by an update with new version true.

	            		if( newVersion){
	            			// With no existing part, a new version is created by adding an empty
	            			// placeholder and then updating part 0 with newVersion true.
	            			CMObject emptyAnnotation = new CMObject( new byte[0], "application/vnd.ibm.modcap" );	            			    
	            			item.addAnnotation(emptyAnnotation); 
	            			item.updateAnnotation(partNum, newAnnotation, true);
	            		}else{						    				
						    item.addAnnotation(newAnnotation);
	            		}

	            	}
            	}
				
    			} finally {
				// The check-in runs even when the update throws, but only when this request took
				// the lock, so a lock already held by the same user is kept.
				if( !bLocked ){
					DKDatastoreExtICM dsExt = this.getDataStoreExt(request);
					dsExt.checkIn(item.getDDO());
				}
    			}
				
				
				

			} catch (IOException ex) {
			    // An IOException, such as a failure reading the body, is reported as 400 on the
			    // annotation mediator if it has been built, and on the request's default mediator
			    // otherwise.
			    logFDC(request, response, null, methodName);
			    Logger.logError(this, methodName, request, ex);
			    (annotationsMediator != null ? annotationsMediator : getMediator(request)).addError( "error.exception.general", ex.getMessage() );
    			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);  //  status code = 400			    

			} catch (Exception ex) {
				// Any other failure is reported the same way but with status 500.
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, ex);
				(annotationsMediator != null ? annotationsMediator : getMediator(request)).addError( "error.exception.general", ex.getMessage() );
    			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);  //  status code = 500
			}
	        
	        
	        // V1 callers get "OK\n" with an explicit content length even after an error, in which
	        // case the status is 400 or 500.
	        String altInput = request.getParameter("alt_input");
			if (altInput != null && altInput.equalsIgnoreCase("V1")){
				String responseText = "OK\n";
				byte [] bytes = responseText.getBytes("UTF-8");
				response.setContentLength(bytes.length);
				OutputStream output = response.getOutputStream();
				output.write(bytes);
				output.close();

			} else {
			    // write back data
				writeJSONMediator( request, response);
			}

			
		} // end sync block
		Logger.logExit(this, methodName, request);

	}

	/**
	 * ValidateRequest - Typically where request parameters are validated
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response) {

        final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		/*
		 * Verify request parameters are valid.  Error and log all failures.
		 */

		this.getResources(request);
		BaseMediator baseMediator = getMediator(request);
		String serverName = request.getParameter("repositoryId");
		Logger.logDebug(this, methodName, request, "Request Parameter: serverName = " + serverName);
		String pid = request.getParameter("docid");
		Logger.logDebug(this, methodName, request, "Request Parameter: documentID = " + pid);
		

		// Each missing or blank parameter adds its own error, so both can be reported in one
		// response.
		if (serverName == null || serverName.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "repositoryId");
			this.setRequestHasErrors(request, true);
		}
		if (pid == null || pid.trim().length() < 1) {
			baseMediator.addError("error.parm.null", "docid");
			this.setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);

		return !this.getRequestHasErrors(request);

	}

	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
        // This default mediator is the one used by validateRequest and by the error paths that run
        // before annotationsMediator is built.
        BaseMediator baseMediator = new CMAnnotationsMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", baseMediator);
        return baseMediator;
	}

	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object param, String methodName) {
		/*
		 * Add parameters to FDC via Logger.
		 */
		
		String serverName = request.getParameter("repositoryId");
		// Only the repository and pid parameters are logged when an exception is caught; the param
		// argument is ignored.
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		String pid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);

	}
}
