package com.ibm.ecm.protocol.icn;

import com.filenet.api.core.Document;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.protocol.icn.util.MockHttpServletRequest;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8AnnotationUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * The handling for saveAnnotations transactions.
 * 
 * Unlike a get request, a post request contains data in addition to just the url 
 * string and the set of headers.  So, this class provides the getOutputStream method.
 * It returns a buffer that collects the data written; the request runs on the first call
 * that needs its result (getInputStream and the other getters), after the data was written.
 * 
 * The request body is the annotation XML, which is imported into the document.
 *
 */

public class IcnSaveAnnotationsConnection extends IcnConnection {
    /**
     * Defaults to true. If a caller sets it to false, processRequest skips the save and answers
     * 500.
     */
    private boolean doOutput = true;
    
    /**
     * The stream which receives the http request body sent via this connection.
     */
    private final ByteArrayOutputStream requestOutputStream = new ByteArrayOutputStream();
    /**
     * The http response.
     */
    private byte[] responseBytes = null;

    
    protected IcnSaveAnnotationsConnection(URL url, Map<String, Serializable> sessionAttributeMap) {
        super(url, sessionAttributeMap);
    }

    @Override
    protected void processRequest() {
        // The exchange runs at most once. After connected is set, every later getter reuses the
        // stored responseCode and responseBytes.
        if (!connected) {

            if (isSupportedRequest()) {
                // all request data needs to have been set by now.
                if (!doOutput) {
                	Logger.logError(this, "processRequest", Handler.loggingContext, "DoOutput must be true for save annotation requests.");
                	responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                } else {
	                // Collect the parameters for CM access
	                HttpServletRequest request = new MockHttpServletRequest(requestParameters, sessionAttributes);      	                	                
	                String repositoryId = request.getParameter("repositoryId"); 
	                String documentId = request.getParameter("docid");
	                String vsId = request.getParameter("vsId");
	                String version = request.getParameter("version");
				
	                // A null connection is answered with 403, and no attempt is made to load the
	                // document.
	                P8Connection connection = P8Util.getConnection(request);
                	if (connection != null) {
		                // If the document does not exist, return not found.
		                Document document = null;               		                
            			try {
							document = P8ContentUtil.retrieveDocument(request, repositoryId, documentId, vsId, version);
						} catch (EngineRuntimeException ere) {
							// Only a missing object maps to 404. Any other engine failure is
							// logged and answered with 500. In both cases document stays null, so
							// nothing is imported.
							ExceptionCode code = ere.getExceptionCode();
							if (code == ExceptionCode.E_OBJECT_NOT_FOUND) {
								responseCode = HttpServletResponse.SC_NOT_FOUND;
							} else {
								Logger.logError(this, "processRequest", Handler.loggingContext, ere);
								responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
							}
						}
            			if (document != null) {
	                		// The import runs under the connection's subject, as the other P8 calls do.
	                		UserContext.get().pushSubject(connection.getSubject());
	                		try {
	                			// Read the annotation XML from the request body and import it.
                                // The body is always decoded as UTF-8, whatever charset the sender
                                // used.
                                String xml = requestOutputStream.toString("UTF-8");
	                			Properties newAnnotations = P8AnnotationUtil.importAnnotationsXml(
	                					xml, request, connection, document, repositoryId);
	                                
		                		String responseText = P8AnnotationUtil.getResponseText(newAnnotations);
		                	 
		                        // Only a successful import sets responseBytes, with 200. Every error path
		                        // leaves it null, and the getters then throw.
		                        responseCode = HttpServletResponse.SC_OK;
		                        responseBytes = responseText.getBytes("UTF-8");
	                		}
	                		catch (Exception e) {
	                			Logger.logError(this, "processRequest", Handler.loggingContext, e);
	    						// Some other kind of error.
	    						responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;                			
	                		}
	                		finally {
	                			UserContext.get().popSubject();
	                		}
            			}
	                } else {                	
	        			responseCode = HttpServletResponse.SC_FORBIDDEN;
	            	}
                }
            } 
            else {
                // redirect
            	responseCode = HttpServletResponse.SC_FOUND;
            }
            // The message is derived from the final responseCode, so it is set after every branch
            // has chosen a code.
            setResponseMessage();
            connected = true;
        }
    }
    
    /**
     * Supports POST as the request method.
     */
    static Set<String> requestMethods = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        new String[] {"POST"})));
    
    /**
     * Sets the request method.  Can only be POST.
     * @param method
     */
    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // The check ignores case, so "post" is accepted, but the method is stored exactly as
        // given.
        if (method == null || !requestMethods.contains(method.toUpperCase())) {
            throw new ProtocolException("Method is not supported.");
        }
        this.method = RequestMethod.valueOf(method.toUpperCase());
    }

    /**
     * Processes the request and returns its response.
     * @return the InputStream containing the response to this request.
     * @throws IOException never: the response is held in memory.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        processRequest();
        // Null here means the request ended in an error code instead of a response body.
        if (responseBytes == null) {
            throw new RuntimeException("Response is not yet available.");
        }
        return new ByteArrayInputStream(responseBytes);
    }

    /**
     * This stream is where the POST data is sent, before the request is processed.
     * 
     * @return ouputStream so that writer can access it to send the POST data that
     *         was sent via this connection.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return requestOutputStream;
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        doOutput = dooutput;
    }

    @Override
    protected String getCharset() {
        processRequest();
        // This matches the UTF-8 encoding used to build responseBytes.
        return "utf-8"; // this is a save annotation call.
    }

    @Override
    public int getContentLength() {
        processRequest();
        if (responseBytes == null) {
            throw new RuntimeException("Response is not yet available.");
        }
        // The length counts encoded bytes, not characters. For example, a response of "é" counts
        // as 2.
        return responseBytes.length;
    }

    @Override
    public String getContentType() {
        processRequest();
        return "text/plain";
    }
}
