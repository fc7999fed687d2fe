/*
 * Returns the raw bytes of a file for the WOPI GetFile request. executeAction reads the optional
 * X-WOPI-MaxExpectedSize header and dispatches to P8Specific for "p8" repositories and to
 * CMSpecific for all others. Each branch copies its content stream to the servlet output stream in
 * chunks of up to 2048 bytes, and the P8 branch first rejects content over the limit with 412.
 * Errors become a status plus an X-WOPI-ServerError header.
 */
package com.ibm.ecm.actions.office;

import com.filenet.api.core.Document;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.office.CMOfficeOnlineUtil;
import com.ibm.ecm.util.office.OfficeOnlineException;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreExtICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OfficeOnlineGetFile streams the underlying bytes of the file in the
 * response body.
 */
public class OfficeOnlineGetFile extends OfficeOnlineAction {
	
	/**
	 * Loads the CM item by document id while holding the datastore's monitor, then copies its base
	 * content part to the response. The input is closed in finally, and the output is closed only
	 * after a complete copy.
	 */
	private void CMSpecific(HttpServletRequest request, HttpServletResponse response, int maxFileSize)
			throws Exception {

		CMConnection connection = this.getCMConnection(request, response, resources, fileId);
		DKDatastoreICM ds = CMOfficeOnlineUtil.setDatatStore(request, connection);

		synchronized (ds) {

			DKDatastoreExtICM dsExt = (DKDatastoreExtICM) ds.getExtension("DATASTORE_EXTENSION");

			DKDDO ddo = ds.createDDOFromPID(fileId.getDocumentId());
			DKRetrieveOptionsICM dkRetrieveOptions = CMOfficeOnlineUtil.createRetriveOptions(ds);

			ddo.retrieve(dkRetrieveOptions.dkNVPair());

			CMItem item = new CMItem(request, connection, ddo, null);
			int actualPartNum = item.getBaseContentPartNumber();
			CMObject baseContent = item.getContent(actualPartNum);
			ServletOutputStream output = response.getOutputStream();
			InputStream input = baseContent.getDataStream();
			try {
				byte[] buffer = new byte[2048];
				int bytesRead;
				// read returns the number of bytes actually filled, which can be fewer than 2048,
				// so only that many are written; -1 ends the loop.
				while ((bytesRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}
			} finally {
				input.close();
			}
			output.close();
		}
	}
	
	/**
	 * Resolves the document by version series and sets the version header. The size is checked
	 * before any byte is written, so a 412 can still be sent.
	 */
	private void P8Specific(HttpServletRequest request, HttpServletResponse response, int maxFileSize) throws Exception {
    	P8Connection p8Connection = getP8Connection(request, response, resources, fileId);
    	Document document = P8Util.getDocumentByVersionSeries(request, p8Connection, fileId.getDocumentId());
    	
    	setVersionNumberHeader(response, document, 0L);
    	    	
    	PluginDocumentContent documentContent = P8ContentUtil.retrieveContent(p8Connection, document, 0);
    	Long contentSize = documentContent.getContentSize();
    	// A null size skips the check. With a header value of 1048576 and content of 2000000
    	// bytes, the request fails with 412 before streaming starts.
    	if(contentSize != null && contentSize > maxFileSize) {
    		throw new OfficeOnlineException(HttpServletResponse.SC_PRECONDITION_FAILED, "File size exceeds maximum allowed");
    	}
        ServletOutputStream output = response.getOutputStream();
        InputStream input = documentContent.getInputStream();
        try {
            byte[] buffer = new byte[2048];
            int bytesRead;
            while(( bytesRead = input.read(buffer)) != -1) 
            {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            input.close();
        }
        output.close();
	}
	
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
    	// Without the header, the limit is Integer.MAX_VALUE, so only content larger than that
    	// many bytes fails the P8 check.
    	int maxFileSize = Integer.MAX_VALUE;
    	String maxFileSizeString = request.getHeader("X-WOPI-MaxExpectedSize");
    	if(maxFileSizeString != null) {
    		maxFileSize = Integer.parseInt(maxFileSizeString);
    	}
    	
    	try 
    	{
    		if (fileId.getRepositoryType().compareTo("p8") == 0) {
    			P8Specific(request, response, maxFileSize);
    		} else {
    			CMSpecific(request, response, maxFileSize);
    		}
			// This is reached only if the branch returns without throwing; otherwise the catches
			// below choose the status.
			response.setStatus(HttpServletResponse.SC_OK);
        }
        catch (OfficeOnlineException ooex)
        {
        	response.setStatus(ooex.getStatusCode());
        	response.setHeader("X-WOPI-ServerError", ooex.getLocalizedMessage());
			Logger.logError(this, "executeAction", request, ooex);
        }
    	catch (Exception ex) 
    	{
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		response.setHeader("X-WOPI-ServerError", ex.getLocalizedMessage());
    		Logger.logError(this, "executeAction", request, ex);
    	}
	}
}
