/*
 * Serves document content from a URL, opening one connection lazily on the first call to any
 * content accessor and reading stream, type, size and ETag from it. If opening fails, the error is
 * logged and accessors return null, or zero for size; close disconnects HTTP connections before
 * the parent cleanup.
 */
package com.ibm.ecm.util.viewone;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DocumentContent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ViewoneDocumentContent extends DocumentContent {

	URL url;
	URLConnection connection;
	boolean initialized = false;
	Logger.LoggingContext loggingContext;
	int elementCount = 1;
	
    public ViewoneDocumentContent(final URL url, final int elementCount, final Logger.LoggingContext loggingContext) {
    	this.url = url;
    	this.connection = null;// loading of this is deferred until first use
    	this.loggingContext = loggingContext;
    	this.elementCount = elementCount;
    }
    
    private void initializeConnection() {
    	if(!initialized) {
    		// The flag is set before the attempt, so a failed open is never retried and later
    		// calls see a null connection.
    		initialized = true;
	    	try
	    	{
	    		connection = url.openConnection();
	    	} catch(IOException e) {
	    		Logger.logError(this, "initializeConnection", loggingContext, e);
	    	}
    	}
    }
    
    @Override
    public InputStream getInputStream() throws Exception {
    	initializeConnection();
        return (connection != null) ? (connection.getInputStream()) : null;
    }
	
    @Override
    public String getContentType() {
    	initializeConnection();
    	return (connection != null) ? (connection.getContentType()) : null;
    }
    
    @Override
    public Long getContentSize() {
    	initializeConnection();
    	// An unknown length comes back from the connection as -1 and is passed on unchanged.
    	return (connection != null) ? (connection.getContentLength()) : 0L;
    }
    
    @Override
    public String getETag() {
    	initializeConnection();
    	return (connection != null) ? (connection.getHeaderField("ETag")) : null;
    }
    
    @Override
    public int getContentPartCount() {
    	// The count comes from the constructor, so this needs no connection.
    	return elementCount;
    }
    
    @Override
    public void close() {
    	if(connection != null && connection instanceof HttpURLConnection) {
    		((HttpURLConnection)connection).disconnect();
    	}
    	super.close();
    }	
}
