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
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKMimeTypeDefICM;
import com.ibm.mm.sdk.common.DKMimeTypeMgmtICM;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;
import com.ibm.mm.viewer.annotation.CMBViewOneAnnotationUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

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

	        	int annotationPosition = 1400;
	        	String annotationPositionString = request.getParameter("annotation_position");
	        	if (annotationPositionString != null) {

	        		Logger.logDebug(this, methodName, request, "annotation_position = " + annotationPositionString);
	        		
	        		try {
	        			annotationPosition = Integer.parseInt(annotationPositionString);
	        	
	        			String apiVersion = dsICM.getAPIVersion();
	        			Logger.logDebug(this, methodName, request, "CM API Version: " + apiVersion);
	        			if (apiVersion.startsWith("8.3") && apiVersion.compareTo("8.3.0.950") < 0){
	        				annotationPosition = annotationPosition & 0x00FFFFFF;
	        			} else if (apiVersion.startsWith("8.4.0")){
	        				annotationPosition = annotationPosition & 0x00FFFFFF;
	        			} else if (apiVersion.startsWith("8.4.1") && apiVersion.compareTo("8.4.1.100") < 0){
	        				annotationPosition = annotationPosition & 0x00FFFFFF;
	        			}
	        			Logger.logDebug(this, methodName, request, "adjusted annotation position: " + annotationPosition);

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
		    	DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM.createInstance( connection.getDatastore() );
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.partsList(true);
	            dkRetrieveOptions.partsAttributes(true);
				CMItem item = connection.retrieveItem(pid, request, dkRetrieveOptions);

				
				String altInput = request.getParameter("alt_input");
				if (altInput != null && altInput.equalsIgnoreCase("V1")){

					// convert from v1
					Logger.logInfo(this, methodName, request, "convert from v1");
					StringBuilder sb = new StringBuilder();
					int numdata = new Integer(request.getParameter("numdata"));
					String s;

					for (int i=1; i<=numdata; ++i)
					{
						s = request.getParameter("data0" + i);
						sb.append(s);
					}		            					
					
					annotationsMediator = new CMAnnotationsMediator(request, getResources(request), request.getLocale() );
					CMObject document = item.getContent(0);					
					annotationsMediator.setDocument(document);
					String mimeType = document.getMimeType();
					annotationsMediator.setDocMimetype(mimeType);
					

					if( isViewoneAnnotationJsonMimetypeAvailable( request ) ){
						Logger.logInfo(this, methodName, request, "Save as ViewONE JSON");
						JSONObject annotationSet = CMBViewOneAnnotationUtil.getInboundAnnotationJSON( request );
						annotationsMediator.saveAsViewOneJSON( annotationSet.toString().getBytes("UTF-8"), annotationPosition );
					}else{
						Logger.logInfo(this, methodName, request, "Save as MODCAP");
						annotationsMediator.fromViewOneObject(sb.toString().getBytes("UTF-8"), annotationPosition);
					}
					
					
				}else{
					// Read the InputStream from the HTTPServletRequest
					Logger.logDebug(this, methodName, request, "Reading anotation data from request");
					byte[] buf = null;
					int numRead = 0;
					int totalBytesRead = 0;
	
					InputStream requestInputStream = request.getInputStream();		
					ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream( INTERNAL_BUFFER_SIZE );
					buf = new byte[INTERNAL_BUFFER_SIZE];
	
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
					Locale.setDefault( request.getLocale() );
					String jsonAnnotationString = new String( byteOutputStream.toByteArray(), "UTF-8" );
					JSONObject jsonAnnotationObject = (JSONObject) JSONObject.parse( jsonAnnotationString );
					
					
					annotationsMediator = new CMAnnotationsMediator(request, getResources(request), request.getLocale() );
					annotationsMediator.fromJSONObject( jsonAnnotationObject, annotationPosition );
	
				} // end not v1
            	
            	request.setAttribute("mediator", annotationsMediator);

            	CMObject newAnnotation = annotationsMediator.getAnnotation();
            	boolean newVersion = annotationsMediator.isNewVersion();

            	int partNum = 0;
            	
            	//lock item
    			boolean bLocked = item.isLocked(); 
    			if ( !bLocked ){
    				item.lock();
    			}else{            		
    				DKDatastoreExtICM dsExt = this.getDataStoreExt(request);
    				DKDDO icmddo = dsICM.createDDOFromPID(pid);						
    				String checkedOutUserid = dsExt.checkedOutUserid(icmddo);
					String loggedOnUserid = dsExt.getDatastore().userName();   
					
					if (!checkedOutUserid.equalsIgnoreCase(loggedOnUserid)) {
						Logger.logDebug(this, methodName, request, "checked out by =" + checkedOutUserid);
						Logger.logDebug(this, methodName, request, "user name currently logged on=" + loggedOnUserid);
						annotationsMediator.addError("error.lock.lockedByOtherUser");
						
						return;
					}
    				
            	}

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
	            			CMObject emptyAnnotation = new CMObject( new byte[0], "application/vnd.ibm.modcap" );	            			    
	            			item.addAnnotation(emptyAnnotation); 
	            			item.updateAnnotation(partNum, newAnnotation, true);
	            		}else{						    				
						    item.addAnnotation(newAnnotation);
	            		}

	            	}
            	}
				
				if( !bLocked ){
					DKDatastoreExtICM dsExt = this.getDataStoreExt(request);
					dsExt.checkIn(item.getDDO());
				}
				
				
				

			} catch (IOException ex) {
			    logFDC(request, response, null, methodName);
			    Logger.logError(this, methodName, request, ex);
			    if (annotationsMediator != null) {
			    	annotationsMediator.addError( "error.exception.general", ex.getMessage() );
			    } 
    			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);  //  status code = 400			    

			} catch (Exception ex) {
				logFDC(request, response, null, methodName);
				Logger.logError(this, methodName, request, ex);
				if( annotationsMediator != null ) {
					annotationsMediator.addError( "error.exception.general", ex.getMessage() );
				}
    			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);  //  status code = 500
			}
	        
	        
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

	private boolean isViewoneAnnotationJsonMimetypeAvailable( HttpServletRequest request ) throws DKException, Exception {

		String mimeType = "application/vnd.ibm.v1json";
		DKMimeTypeDefICM mimeTypeDef = null;		
		DKDatastoreICM ds = this.getDataStore( request );
		DKMimeTypeMgmtICM mimeTypeMgmt = com.ibm.ecm.util.cm.CMUtil.getMimeTypeMgmt( ds );
		if( mimeType != null && mimeType.length() > 0 ){
			mimeTypeDef = mimeTypeMgmt.retrieveMimeType( mimeType.toLowerCase() );
		}		
		return mimeTypeDef != null;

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
		Logger.logInfo(this, methodName, request, "Request Parameter: serverName = " + serverName);
		String pid = request.getParameter("docid");
		Logger.logInfo(this, methodName, request, "Request Parameter: documentID = " + pid);

	}
}
