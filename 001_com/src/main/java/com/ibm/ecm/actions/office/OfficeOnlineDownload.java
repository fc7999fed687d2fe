/*
 * Streams a P8 document's primary content to the client as a download. The document is resolved
 * through its version series, and the version header, content type, length and Content-Disposition
 * are set from the retrieved content. The bytes are then copied to the response through NIO
 * channels. An OfficeOnlineException sets its own status and the X-WOPI-ServerError header, and
 * any other exception sets 500 with that header.
 */
package com.ibm.ecm.actions.office;

import com.filenet.api.core.Document;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.office.OfficeOnlineException;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OfficeOnlineDownload action.
 */
public class OfficeOnlineDownload extends OfficeOnlineAction {

	@Override
	protected void executeAction(HttpServletRequest request, HttpServletResponse response) throws IOException {

    	try {
            // Get the filenet document
    		P8Connection connection = getP8Connection(request, response, resources, fileId);
            Document document = P8Util.getDocumentByVersionSeries(request, connection, fileId.getDocumentId());
            setVersionNumberHeader(response, document, 0L);
            
            // We will need the appropriate document to get the primary content, the filename and the mimetype
            PluginDocumentContent documentContent = P8ContentUtil.retrieveContent(connection, document, 0);
            String mimetype = documentContent.getContentType();
            
            // Set the mimetype returned to the viewer
            response.setContentType(documentContent.getContentType()); 
    		Long contentLength = documentContent.getContentSize();
            
            // Get a valid filename with its proper extension
    		String fileName = Util.getValidFileNameWithExtension(
                    documentContent.getFileName(), 
                    mimetype, 
                    document.get_Name());

    		// We will be reading from the document content stream and writing to the response's output stream
            BufferedInputStream byteArrayContentStream = new BufferedInputStream(documentContent.getInputStream());
            // This try guarantees the buffered content stream is closed even if writing the
            // response fails.
            try {
            
        	// When the size is unknown (null), no Content-Length header is set and the sniffing
        	// check is skipped.
        	if (contentLength != null) {
        		Util.setResponseContentLength(response, contentLength);
        		
        		Util.checkDisableMimeTypeSniffing(request, response, mimetype, contentLength);
        	}
    		
        	// set the content display type
    		response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, fileName));

			// Communication channel setup
			OutputStream os = response.getOutputStream();
			ReadableByteChannel in = Channels.newChannel(byteArrayContentStream);
			WritableByteChannel out = Channels.newChannel(os);
			// Direct ByteBuffer uses "non-heap" Java memory
			ByteBuffer buffer = ByteBuffer.allocateDirect(32768);  
			// The loop runs while the input still yields bytes or the buffer still holds unwritten
			// ones. flip exposes the filled bytes for writing, and compact moves any unwritten
			// bytes to the front. For example, if a write sends only 10000 of 32768 buffered
			// bytes, compact keeps the other 22768 bytes for the next pass, and after end of input
			// the loop drains them before exiting.
			while ( in.read(buffer) != -1 || buffer.position() > 0 )
			{
				buffer.flip();
				out.write(buffer);
				buffer.compact();
			}
			// Closing the wrapping channel also closes the servlet output stream underneath it.
			out.close();
            response.setStatus(HttpServletResponse.SC_OK);
            } finally {
                byteArrayContentStream.close();
            }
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
