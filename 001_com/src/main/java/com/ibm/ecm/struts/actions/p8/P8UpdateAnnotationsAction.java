package com.ibm.ecm.struts.actions.p8;

import com.filenet.api.core.Document;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8AnnotationExporter;
import com.ibm.ecm.util.p8.P8AnnotationImporter;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.viewone.AnnotationUtil;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.util.MessageResources;

/*
 * P8UpdateAnnotationsAction.java
 */

/**
 * Update annotations.
 */
public class P8UpdateAnnotationsAction extends P8BaseAction {

    /**
     * Imports the annotation updates sent by the client into the document and
     * writes the resulting mappings as the response.
     */
    @Override
    protected void executeAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        final String sourceMethod = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, sourceMethod, request);
        
        try
        {
	        HttpSession session = request.getSession(false);
			P8Connection p8Conn = null;
			
	        // Get the mediator's message resources and locale
	        BaseMediator mediator = this.getMediator(request);
	        MessageResources messageResources = mediator.getMessageResources();
	        Locale locale = mediator.getLocale();

	        
	        // Initialize the annotation exporter
	       	P8AnnotationExporter.initialize(session.getServletContext() );
	       	
	        // Get Server name
	        String serverName = request.getParameter( "repositoryId" ); //$NON-NLS-1$
	        Logger.logDebug(this, sourceMethod, request, "Request Parameter: serverName = " + serverName); //$NON-NLS-1$

	        // Get document ID
	        String documentID = request.getParameter("docid"); //$NON-NLS-1$
	        Logger.logDebug(this, sourceMethod, request, "Request Parameter: documentID = " + documentID); //$NON-NLS-1$

	        // Get version series ID
	        String vsID = request.getParameter("vsId"); //$NON-NLS-1$
	        Logger.logDebug(this, sourceMethod, request, "Request Parameter: vsID = " + vsID); //$NON-NLS-1$
	        
	        // Get version number
	        String version = request.getParameter("version"); //$NON-NLS-1$
	        Logger.logDebug(this, sourceMethod, request, "Request Parameter: version = " + version); //$NON-NLS-1$

	        // Get connection
	        p8Conn = this.getConnection( request );
	        
	        // Only the repository id is checked here. Its message is thrown and ends up in the
	        // error response sent to the client.
	        if (serverName == null)
	        {
	            // Get a default error messages
	            String messageString = messageResources.getMessage(locale,
	                    "error.parm.null", new Object[] { "repositoryId" }); //$NON-NLS-1$ //$NON-NLS-2$
	            // Set the error exception and throw it
	            throw new Exception(messageString);
	        }

	        Logger.logDebug(this, sourceMethod, request, "Entering code area..."); //$NON-NLS-1$
	        
	        P8DocID docID = new P8DocID(documentID);
	        // Fetch document
	        Document document = P8Util.getDocument(request, p8Conn, docID, vsID, version, null, null);
	        Logger.logDebug(this, sourceMethod, request, "Fetched document"); //$NON-NLS-1$
	         
	        // Create annotation importer
	        P8AnnotationImporter annotationImporter = new P8AnnotationImporter(request, p8Conn, serverName, document);

	        // Get XML from untrusted client
	        String theXml = getAnnotationData(request);

			// Initialize useAnnotationClassSecurity to false
			// After we gather all the config properties, we will then properly set this
			Logger.logDebug(this, sourceMethod, request, "Initializing useAnnotationClassSecurity to false"); //$NON-NLS-1$
			// Annotation class security stays off unless the repository config says "default",
			// matched ignoring case. A missing config, a null config, or a null setting all leave
			// it off.
			boolean useAnnotationClassSecurity = false;
       		String annotationSecurity = null;
       		RepositoryConfig repoConfig = null;
       		boolean hasRepositoryConfig = false;
       		
       		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);     		
       		
       		// Get repository config to see if annotation class security is being used for this repository
       		hasRepositoryConfig = configInterface.hasRepositoryConfigUsingIdOrServerName(request, serverName);
       		Logger.logDebug(this, sourceMethod, request, "hasRepositoryConfigUsingIdOrServerName returned " + hasRepositoryConfig + " for server " + serverName); //$NON-NLS-1$ //$NON-NLS-2$
       		if (hasRepositoryConfig)
       		{
	       		// Get repository config
       			repoConfig = configInterface.getRepositoryConfigUsingIdOrServerName(request, serverName);
       			if (repoConfig != null)
       			{
	       			Logger.logDebug(this, sourceMethod, request, "Retrieved the repository configuration for server " + serverName); //$NON-NLS-1$
	
	       			annotationSecurity = repoConfig.getAnnotationSecurity();

	       			Logger.logDebug(this, sourceMethod, request, "repoConfig.getAnnotationSecurity() returned " + annotationSecurity); //$NON-NLS-1$

	       			// Has annotation class security been configured?
	       			useAnnotationClassSecurity = (annotationSecurity != null && annotationSecurity.equalsIgnoreCase("default"));
	       			
	       			Logger.logDebug(this, sourceMethod, request, "useAnnotationClassSecurity has now been set to " + useAnnotationClassSecurity); //$NON-NLS-1$
	       		}
	       		else
	       		{
	       			Logger.logDebug(this, sourceMethod, request, "Repository configuration for server " + serverName + " was null"); //$NON-NLS-1$ //$NON-NLS-2$
	       		}
       		}
	         
	        // Perform update
	        Logger.logDebug(this, sourceMethod, request, "Importing updates: " + theXml); //$NON-NLS-1$
	        Properties newAnnotations = annotationImporter.importUpdates(theXml, useAnnotationClassSecurity);
	
	        // Build response text
	        StringBuffer sb = new StringBuffer();
	        Set entries  = newAnnotations.entrySet();
	
	        // The response is plain text. It is "RESPONSE" followed by one key=value line per
	        // mapping, or just "OK" when the import returned no mappings.
	        if (entries.size() != 0)
	        {
	            sb.append("RESPONSE\n"); //$NON-NLS-1$
	            Iterator iterator = entries.iterator();
	            while (iterator.hasNext())
	            {
	                Map.Entry entry = (Map.Entry) iterator.next();
	                String key = (String) entry.getKey();
	                String value = (String) entry.getValue();
	                // mappings
	                sb.append(key + "=" + value + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
	            }
	        }
	        else
	        {
	            // no mappings
	            sb.append("OK\n"); //$NON-NLS-1$
	        }
	
	        String responseText = sb.toString();
	        // The content length must count UTF-8 bytes, not characters. For example, "é" is one
	        // character but two bytes.
	        byte[] responseBytes = responseText.getBytes("UTF-8");  //$NON-NLS-1$
	
			// Send the response 
	        response.setContentLength(responseBytes.length);
	        OutputStream os = response.getOutputStream();
	        os.write( responseBytes );
	        os.close();
        }
        catch (Exception e)
        {
            // Log the error
            Logger.logError(this, sourceMethod, request, e);

            // Every failure in the try block, including bad chunk parameters, is turned into an
            // error response. No exception propagates to the caller.
            AnnotationUtil.sendErrorResponse(request, response,
            	    e.getMessage());
         }
        
        Logger.logExit(this, sourceMethod, request);
    }

    /**
     * Assembles the annotations xml from the numbered chunk parameters
     * (FnAnnoData01, FnAnnoData02, ...) sent by the browser.
     *
     * @param request the request holding the chunks
     * @return the assembled annotations xml
     */
    private String getAnnotationData(HttpServletRequest request)
    {
    	String annoSizeStr = request.getParameter("FnAnnoSize"); //$NON-NLS-1$
    	// A missing FnAnnoSize makes parseDouble throw a NullPointerException, and non-numeric
    	// text throws a NumberFormatException. Either one is handled by the catch in
    	// executeAction.
    	double size = Double.parseDouble(annoSizeStr);
    	// the announced size can never exceed the body that carries the chunks
    	int capacity = (size > 0 && size <= request.getContentLength()) ? (int) size : 16;
    	
    	StringBuffer sb = new StringBuffer(capacity);
    	String fnNumOfFieldsStr = request.getParameter("FnNumOfFields"); //$NON-NLS-1$
    	int fnNumOfFields = Integer.parseInt(fnNumOfFieldsStr);
    	
    	for(int i=1; i<=fnNumOfFields; i++)
    	{
    		// Indexes below 10 get a leading zero: 1 becomes "01", 10 stays "10", and 100 becomes
    		// "100".
    		String si = (i >= 10) ? Integer.toString(i) : "0" + i; //$NON-NLS-1$ //$NON-NLS-2$
    		String key = "FnAnnoData" + si; //$NON-NLS-1$
    		String value = request.getParameter(key);
    		// Assembly stops at the first missing chunk, so FnNumOfFields is an upper bound.
    		// Chunks after a gap are ignored.
    		if (value == null)
    		{
    			break;
    		}
    		sb.append(value);
    	}
    	
    	String annotData = sb.toString();
    	return annotData;
   }

	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		return null;
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		// Nothing is validated here. The repository id is checked inside executeAction.
		return true;
	}
	
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String sourceMethod)
    {
        // Get Server name
        String serverName = request.getParameter( "repositoryId" ); //$NON-NLS-1$
        Logger.logInfo(this, sourceMethod, request, "Request Parameter: serverName = " + serverName); //$NON-NLS-1$
        		
        // Get Folder name
        String folderName = request.getParameter( "template_name" ); //$NON-NLS-1$
        Logger.logInfo(this, sourceMethod, request, "Request Parameter: folderName = " + folderName); //$NON-NLS-1$
        		
        // Get document ID
        String documentID = request.getParameter("docid"); //$NON-NLS-1$
        Logger.logInfo(this, sourceMethod, request, "Request Parameter: documentID = " + documentID); //$NON-NLS-1$
    
        // Get transform
        String transform = request.getParameter("transform"); //$NON-NLS-1$
        Logger.logInfo(this, sourceMethod, request, "Request Parameter: transform = " + transform); //$NON-NLS-1$
         
        // Get alt_output
        String altOutput = request.getParameter("alt_output"); //$NON-NLS-1$
        Logger.logInfo(this, sourceMethod, request, "Request Parameter: altOutput = " + altOutput); //$NON-NLS-1$
    }
}
