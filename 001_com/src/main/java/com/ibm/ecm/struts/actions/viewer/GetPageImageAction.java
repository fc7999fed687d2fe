/*
 * Serves one rendered page of a document, either as the image written straight to the response or,
 * when jsonRequest is true, as JSON filled into a PageImageMediator. executeBaseAction gathers
 * page and rendering parameters, records validation errors (setting HTTP 400 for bad or missing
 * ones) and checks the repository connection. Only on an error-free request are the strings
 * converted to numbers, with fixed defaults. The session-scoped DocServicesSessionBean then does
 * the rendering and receives the request cookies as one string. Failures are reported in the style
 * the client asked for, and a monitoring counter brackets the call.
 */
package com.ibm.ecm.struts.actions.viewer;

import com.ibm.ecm.beans.viewer.DocServicesSessionBean;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.viewer.PageImageMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.ViewerUtil;

import java.io.OutputStream;
import java.net.URL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>
 * Generates the requested page of a document and writes it out to the servlet layer.
 * </p>
 * <p>
 * With the jsonRequest parameter the page information is returned as a JSON object
 * instead of the image itself.
 * </p>
 * 
 */
public class GetPageImageAction extends BaseAction
{
	 private static final String COPYRIGHT =
	   "Licensed Materials - Property of IBM " +
	   "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
	   "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " +
	   "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " +
	   "(c) Copyright IBM Corp. 2004, 2006.  " +
	   "All Rights Reserved. " +
	   "US Government Users Restricted Rights " +
	   "Use, duplication or disclosure restricted by GSA " +
	   "ADP Schedule Contract with IBM Corporation";
	 
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) 
	{
		// VALIDATION IS DONE IN executeBaseAction METHOD
		return true;
	}        
  
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);     

    	// Started only when the docUrl yields a non-empty repository id. That id comes from the
    	// docUrl as sent, before any lastModified suffix is appended below.
    	MonitoringCounter counter = null;
	    // PCH monitoring related code to track count server side thumbnail requests
        String docUrl = request.getParameter("docUrl");
        String serverName = ViewerUtil.getRepositoryIdFromDocUrl(docUrl);
        if(serverName != null && serverName.length() > 0){
            counter = new PchUserMonitoringCounter(serverName, PCHCounters.THUMBNAIL);
            counter.start();
        }
		// get session
		HttpSession session = request.getSession(false);
		      
		// get resources
		getResources(request);
	    
        // get document page mediator
	    PageImageMediator pageImageMediator = (PageImageMediator)getMediator(request);
	      
	    String contentType = request.getParameter("contentType");

		// get server type
        String serverType = request.getParameter("serverType"); //$NON-NLS-1$
		
		// get page #
		String pageNoString = request.getParameter("pageNo");  //$NON-NLS-1$
		
		// get zoom document view value
		String scaleString = request.getParameter("scale");  //$NON-NLS-1$

		// get rotation
		String rotationString = request.getParameter("rotation");  //$NON-NLS-1$

		// get inverted
		String invertedString = request.getParameter("inverted");  //$NON-NLS-1$
		
		// get contrast
		String contrastString = request.getParameter("contrast");  //$NON-NLS-1$
		
		// get brightness
		String brightnessString = request.getParameter("brightness"); //$NON-NLS-1$

		// get cache identifier
	    request.getParameter("pageImageCacheId"); //$NON-NLS-1$
	    
	    // get using json request pattern or not
	    boolean jsonRequest = false;
	    // Boolean.parseBoolean returns true only for "true", ignoring case. Any other value,
	    // including a malformed one, leaves jsonRequest false and selects the raw image path.
	    String jsonRequestB = request.getParameter("jsonRequest"); //$NON-NLS-1$
	    if (jsonRequestB != null) {
	    	jsonRequest = Boolean.parseBoolean(jsonRequestB);
	    }
	    
	    // get displayable width
		String displayableWidthString = request.getParameter("displayableWidth");  //$NON-NLS-1$
	    
		// get displayable height
		String displayableHeightString = request.getParameter("displayableHeight");  //$NON-NLS-1$
		
		// get lastModified date
		String lastModified = request.getParameter("lastModified");
		Logger.logDebug(this, methodName, request, "Request Parameters: docUrl = " + docUrl + ", contentType = " + contentType + ", serverType = " + serverType + ", pageNo = " + pageNoString +
				 ", scale = " + scaleString + ", rotation = " + rotationString + ", inverted = " + invertedString + ", contrast = " + contrastString + ", brightness = " + brightnessString +
				 ", displayable width = " + displayableWidthString + ", displayable height = " + displayableHeightString + ", last modified = " + lastModified);
		// A non-empty lastModified is folded into the document URL, so "doc?id=1" with
		// lastModified 42 becomes "doc?id=1&lastModified=42". This changed URL is the one logged,
		// validated and handed to the bean, so each lastModified value gives a distinct URL.
		if ((docUrl != null) && (lastModified != null) && (lastModified.length() != 0)) {
			docUrl = docUrl + "&lastModified=" + lastModified;
			Logger.logDebug(this, methodName, request, "Modified image lookup document URL (last modified added): docUrl = " + docUrl);
		}

        // validate document url
        if (docUrl == null || docUrl.trim().length() < 1){            

            // Each failed check records an error and also sets status 400. The recorded error is
            // what keeps the rendering step from running.
            pageImageMediator.addError("error.parm.null", "docUrl");
            
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST); 
        }
        
        // validate page number
        if (pageNoString == null)
        {
        	// Only absence is checked here; whether the value is numeric is found out only when it
        	// is parsed below.
        	Logger.logError(this, methodName, request, "Missing pageNo parameter");
            pageImageMediator.addError("error.parm.null", "pageNo");

            response.setStatus(HttpServletResponse.SC_BAD_REQUEST); 
        } 

                
        // validate server type
        if (serverType != null)
        {
            serverType = serverType.trim();
            // A null serverType skips validation and the connection check. After trimming, the
            // empty string and "ci" pass without a connection check. Any other value outside the
            // list records an error and sets 400.
            if (!serverType.equals("")
                    && !serverType.equals("ci")
                    && !serverType.equals("od")
                    && !serverType.equals("cm")
                    && !serverType.equals("p8")
                    && !serverType.equals("cmis")
                    && !serverType.equals("box"))
            {
                pageImageMediator.addError("error.parm.null", "serverType");

                response.setStatus(HttpServletResponse.SC_BAD_REQUEST); 
            }
            
            if (serverType.equals("od") || serverType.equals("cm")
                    || serverType.equals("p8") || serverType.equals("cmis") || serverType.equals("box"))
            {

            	// A null connection, or a Connection whose isConnected() is false, is treated as
            	// expired. A non-null object of another type passes.
            	Object connection = Util.getConnection(session, serverType, serverName);
                if (connection == null || (connection instanceof Connection && !((Connection)connection).isConnected()))
                {
                    Logger.logDebug(this, methodName, request, "The session does not have a valid connection to the server " + serverName);
                    
                	// The expired-connection error is reported right away in the requested style.
                	// For JSON requests the mediator is stored under the "mediator" request
                	// attribute and written through writeJSONMediator. The recorded error also
                	// makes the rendering block below skip.
                	if (jsonRequest) {
	                    pageImageMediator.addError("error.repository.connection.expired");
	                    request.setAttribute("mediator", pageImageMediator); 
	                    writeJSONMediator(request, response);
                	} else {
                		// support optional diagnostics
                		pageImageMediator.addError("error.repository.connection.expired");
                		// For image requests, alt_output chooses the form. Exactly "ErrorsAsJSON"
                		// (case-sensitive) gives a JSON error response, and anything else,
                		// including no value, gives the mediator's plain error response.
                		String altOutput = request.getParameter("alt_output");
                		if ((altOutput != null) && (altOutput.equals("ErrorsAsJSON"))) {
                			pageImageMediator.sendJsonErrorResponse(response);
                		} else {
                        	pageImageMediator.sendErrorResponse(response);
                		}
                	}
                }
            }
        }

        // Parsing happens only after validation, and pageNoString is non-null here. A non-numeric
        // pageNo, scale, rotation, brightness, contrast, width or height throws
        // NumberFormatException outside the try below, so it leaves this method rather than
        // becoming a mediator error.
        if (pageImageMediator.getErrors().isEmpty())
		{
        	// get page number value
        	int pageNo = Integer.parseInt(pageNoString);
    		
    		// get scale value
    		if (scaleString == null)
    			scaleString = "1.0"; //$NON-NLS-1$

    		// Absent parameters fall back to fixed defaults: scale 1.0, rotation 0, brightness and
    		// contrast 0.5, and a displayable area of 760 by 500.
    		float scale = Float.parseFloat(scaleString);

    		// get rotation value
    		if (rotationString == null)
    			rotationString = "0"; //$NON-NLS-1$
    		
    		int rotation = Integer.parseInt(rotationString);
    		
    		// normalize the rotation to 0-3 quarter turns, also for negative values
    		rotation = rotation % 4;
			// Java's % keeps the sign of the dividend, so the second step is needed. For -5, -5 %
			// 4 is -1, then (-1 + 4) % 4 is 3. For 6, 6 % 4 is 2, and (2 + 4) % 4 is still 2.
			rotation = (rotation + 4) % 4;

    		// get inverted value
    		if (rotationString == null)
    			rotationString = "false"; //$NON-NLS-1$
    		
    		// Boolean.valueOf gives false for null or any value other than "true" (ignoring case),
    		// so an absent inverted parameter yields false.
    		boolean inverted = Boolean.valueOf(invertedString).booleanValue();
    		
    		// get brightness value
    		if (brightnessString == null)
    			brightnessString = "0.5"; //$NON-NLS-1$
    		
    		float brightness = Float.parseFloat(brightnessString);
    		
    		// get contrast value
    		if (contrastString == null)
    			contrastString = "0.5"; //$NON-NLS-1$
    		
    		float contrast = Float.parseFloat(contrastString);
    		
    		// get displayable width value
    		if (displayableWidthString == null)
    			displayableWidthString = "760"; //$NON-NLS-1$
    		
    		int displayableWidth = Integer.parseInt(displayableWidthString);
    		
    		// get displayable height value
    		if (displayableHeightString == null)
    			displayableHeightString = "500"; //$NON-NLS-1$

        	int displayableHeight = Integer.parseInt(displayableHeightString);

        	try
            {
	            // Get an synchronized instance of the document services session bean
	            DocServicesSessionBean docServicesSessionBean;
	            // The bean is looked up and lazily created under the session's monitor. Concurrent
	            // requests that lock the same session object then share one stored bean.
	            synchronized(request.getSession())
	            {
		            docServicesSessionBean = (DocServicesSessionBean)request.getSession().getAttribute("docServicesSessionBean");
		            if (docServicesSessionBean == null)
		            {
		            	docServicesSessionBean = new DocServicesSessionBean(request.getSession());
		            	request.getSession().setAttribute("docServicesSessionBean", docServicesSessionBean);
		            }
	            }
	            
	        	// Get the docservices cookies if there are any
	        	Cookie[] cookies = request.getCookies();
	        	// Cookies become name=value pairs, each followed by a comma: A=1 and B=2 give
	        	// "A=1,B=2,". The string is empty when there are no cookies.
	        	StringBuffer cookieProperty = new StringBuffer();
	        	if (cookies != null)
	        	{
		        	for(int j=0; j<cookies.length;j++)
		        	{
		        		cookieProperty.append(cookies[j].getName());
		        		cookieProperty.append("=");
		        		cookieProperty.append(cookies[j].getValue());
		        		cookieProperty.append(",");      	
		        	}
	        	}
	        
	        	// write page image out
	        	if (jsonRequest) {
	        		// In JSON mode the bean receives the mediator as its last argument. Afterwards
	        		// the mediator's JSON is written as UTF-8 through the stream from
	        		// Util.getOptimizedOutputStream, under content type text/json.
	        		docServicesSessionBean.getPageImage(cookieProperty.toString(),
	        											new URL(request.getRequestURL().toString()),
	        											docUrl,
	        											contentType,
	        											serverType,
	        											pageNo,
	        											scale,
	        											rotation,
	        											inverted,
	        											brightness,
	        											contrast,
	        											displayableWidth,
	        											displayableHeight,
	        											request,
	        											response, 
	        											pageImageMediator);
		            response.setContentType("text/json");
		            OutputStream os = Util.getOptimizedOutputStream(request, response);
		            os.write(pageImageMediator.toJSONString().getBytes("UTF8"));
		            os.close();
	        	} else {
	        		// In image mode the bean receives the response. This method writes nothing
	        		// further to the response on this path.
	        		docServicesSessionBean.writePage(cookieProperty.toString(),
							new URL(request.getRequestURL().toString()),
							docUrl,
							contentType,
							serverType,
							pageNo,
							scale,
							rotation,
							inverted,
							brightness,
							contrast,
							displayableWidth,
							displayableHeight,
							request,
							response);
	        	}
            }
            catch(Exception e)
            {
				// Errors from the URL parsing or the bean are logged with the raw parameters and
				// then reported in the client's chosen style. JSON requests get a writePageError
				// entry carrying the exception message, written through writeJSONMediator. Image
				// requests get the mediator's plain error response.
				logFDC(request, response, null, methodName);
                
                Logger.logError(this, methodName, request, e);

                // Handle JSON error response if requested
                if (jsonRequest) { 
	                pageImageMediator.addError("viewingServices.writePageError", e.getMessage());
	                request.setAttribute("mediator", pageImageMediator);
	                writeJSONMediator(request, response);
	            } else {
                    pageImageMediator.sendErrorResponse(response);
                }
            }
        }
        // Reached at the end of every path that returns normally, after the response has been
        // produced.
        if(counter != null){    		
			counter.stop();
		}
        Logger.logExit(this, methodName, request);
	}
	
    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // executeBaseAction casts getMediator's result to PageImageMediator, the type created here
        // from the request, its message resources and its locale.
        return new PageImageMediator(request, getResources(request), request.getLocale());
    }

    /* (non-Javadoc)
     * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String methodName)
    {
        // Re-reads the raw request parameters rather than the trimmed or defaulted values, and
        // logs them at info level when rendering fails.
        String docUrl = request.getParameter("docUrl");
        String contentType = request.getParameter("contentType");
        String serverType = request.getParameter("serverType"); //$NON-NLS-1$
        String pageNoString = request.getParameter("pageNo");  //$NON-NLS-1$
        String scaleString = request.getParameter("scale");  //$NON-NLS-1$
        String rotationString = request.getParameter("rotation");  //$NON-NLS-1$
        String invertedString = request.getParameter("inverted");  //$NON-NLS-1$
        String contrastString = request.getParameter("contrast");  //$NON-NLS-1$
        String brightnessString = request.getParameter("brightness"); //$NON-NLS-1$
        boolean jsonRequest = false;
        String displayableWidthString = request.getParameter("displayableWidth");  //$NON-NLS-1$
        String displayableHeightString = request.getParameter("displayableHeight");  //$NON-NLS-1$
        Logger.logInfo(this, methodName, request, "Request Parameters: docUrl = " + docUrl + " contentType = " + contentType + " serverType = " + serverType + " pageNo = " + pageNoString +
                 " scale = " + scaleString + " rotation = " + rotationString + " inverted = " + invertedString + " contrast = " + contrastString + " brightness = " + brightnessString +
                 " displayable width = " + displayableWidthString + " displayable height = " + displayableHeightString);
    }

}
