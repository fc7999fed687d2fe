/*
 * Converts one or more repository documents, named by docUrl parameters, to a target content type
 * and sends the result or an error back to the client. executeBaseAction checks the docUrl values
 * against allowed getDocument URL patterns, then the serverType value, then the session's
 * repository connection. It collects each failure in a DocumentConversionMediator created by
 * createMediator. When no errors are recorded and the request has not been cancelled, a
 * DocServicesSessionBean held in the HTTP session performs the conversion. A user monitoring
 * counter times PDF-download and HTML-preview requests and is stopped on both the early-return
 * path and the normal path.
 */
package com.ibm.ecm.struts.actions.viewer;

import com.ibm.ecm.beans.viewer.DocServicesSessionBean;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.viewer.DocumentConversionMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.ViewerUtil;

import java.net.URL;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ConvertDocumentAction extends BaseAction
{
   private static final String COPYRIGHT = 
      "Licensed Materials - Property of IBM "+
      "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) "+
      "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) "+
      "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " + 
      "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. "+
      "US Government Users Restricted Rights "+
      "Use, duplication or disclosure restricted "+
      "by GSA ADP Schedule Contract with IBM Corporation";

   /**
    * Constructor for the ConvertDocumentAction object
    */
   public ConvertDocumentAction()
   {
      super();
   }

   /**
    * Validate whether the request can be executed or not
    * 
    * @param request
    *          the request
    * @param response
    *          the response
    * 
    * @return true if it can be executed, false otherwise
    */
   protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
   {
      // Accepts every request; the parameter checks happen inside executeBaseAction.
      return true;
   }

   /**
    * Processes the incoming request.
    * Request parameters :
    * @param docUrl The url of a document
    * @param contentType The content type of the document..
    * @param serverType The type of source repository..
    * @param targetContentType The desired content 
    *                          type of the converted document..
    * @param response The HTTP Response
    * @param altOutput Allowable value is JSON. Call results returned in JSON format.
    */
   public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      final String methodName = "executeAction";
      
      Logger.logEntry(this, methodName, request);
      // The cancel listener is checked before conversion starts and again just before the bean is
      // called.
      BaseCancelListener bcl = BaseCancelListener.get(request);      
      String serverName = request.getParameter("repositoryId");
      String docUrl = request.getParameter("docUrl");
      // Without a repositoryId parameter, the repository id is derived from docUrl.
      if(serverName==null) {
    	  serverName = ViewerUtil.getRepositoryIdFromDocUrl(docUrl);
      }
      String targetContentType = request.getParameter("targetContentType");
      MonitoringCounter counter = null;
      String counterType = null;
      // A counter is kept only for a non-empty repository id and a PDF or HTML target, compared
      // case-insensitively. For example, APPLICATION/PDF selects DOWNLOAD_PDF, while image/png
      // leaves counterType null and no counter runs.
      if( (serverName!=null) && !serverName.isEmpty()) {
          if ("application/pdf".equalsIgnoreCase(targetContentType)) {
              counterType = PCHCounters.DOWNLOAD_PDF;              
          }
          else if ("text/html".equalsIgnoreCase(targetContentType)) {
              counterType = PCHCounters.PREVIEW;
          }
      }
          
      if(counterType!=null) {
          counter = new PchUserMonitoringCounter(serverName, counterType);
          counter.start();
      }
      
      HttpSession session = request.getSession(false);
      getResources(request);
      DocumentConversionMediator documentConversionMediator = (DocumentConversionMediator) getMediator(request);
      final String contentType = request.getParameter("contentType");
      String serverType = request.getParameter("serverType");
      String partNumber = request.getParameter("part_number");
      String altOutput = request.getParameter("alt_output");      
      // A missing part_number is treated as part 0.
      if(partNumber==null) partNumber="0";
      // JSON output is selected only when alt_output equals json, in any case; the value
      // ErrorsAsJSON is handled separately below.
      boolean jsonRequest = altOutput==null?false:(altOutput.equalsIgnoreCase("json"));   
      
      //Validate docUrl
      String urlPattern1 =  request.getContextPath() + "/jaxrs/(p8|cm|cmis|od|box)/getDocument.*"; 
      String urlPattern2 = "[.]"+ "/jaxrs/(p8|cm|cmis|od|box)/getDocument.*";
      if(!Util.validateURLWithPatterns(request.getParameterValues("docUrl"), request, response, documentConversionMediator, 
    		  new String[]{urlPattern1,urlPattern2}, jsonRequest)) {
    	// Stops the counter that was started above, so it is also ended on this early return.
    	if(counter!=null) {
    	    counter.stop();
    	}
    	return;  
      }
    
      Logger.logDebug(this, methodName, request, "Request Parameters: docUrl = " + docUrl + ", contentType = " + contentType + ", serverType = " + serverType + ", targetContentType = " + targetContentType + ", jsonRequest = " + jsonRequest);
      // we always want to pass through certain kinds of PDF...
      boolean pdfPassthrough = 
        ("application/pdf".equals(targetContentType)) &&
        (!partNumber.equalsIgnoreCase("all"));
      
      // A missing or blank docUrl records an error and a 400 status but does not return; the
      // recorded error blocks the conversion step further down.
      if (docUrl == null || docUrl.trim().length() < 1)
      {
         documentConversionMediator.addError("error.parm.null", "docUrl");
         response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }
      if (serverType != null) {
    	  serverType = serverType.trim();
      }
      // Accepted serverType values are empty, ci, od, cm, p8, cmis and box; any other value
      // records an error and a 400 status.
      if(serverType!=null && !serverType.equals("") && !serverType.equals("ci") && !serverType.equals("od")
    		  && !serverType.equals("cm") && !serverType.equals("p8") && !serverType.equals("cmis")){
           if(!serverType.equals("box")) {
              documentConversionMediator.addError("error.parm.null", "serverType");
              response.setStatus(HttpServletResponse.SC_BAD_REQUEST); 
           }
    	  
      }
      if (serverType != null) {
    	// The session connection is checked only for od, cm, p8, cmis and box; ci and an empty
    	// value skip this check.
    	if (serverType.equals("od") || serverType.equals("cm") || serverType.equals("p8") || serverType.equals("cmis") || serverType.equals("box")) {
    	    Object connection = Util.getConnection(session, serverType, serverName);
    	    // The check fails when no connection is stored, or when the stored object is a
    	    // Connection that reports it is not connected; any other non-null object passes.
    	    if(connection==null || (connection instanceof Connection && !((Connection)connection).isConnected())){
    	    	Logger.logDebug(this, methodName, request, "The session does not have a valid connection to the server " + serverName);
    	    	documentConversionMediator.addError("error.repository.connection.expired");
    	    	// The expired-connection error is written in the form the client asked for:
    	    	// mediator JSON, a JSON error body for ErrorsAsJSON, or the default error
    	    	// response.
    	    	if(jsonRequest){
    	    		request.setAttribute("mediator", documentConversionMediator);
    	    		writeJSONMediator(request, response);
    	    	} else if(altOutput!=null && altOutput.equals("ErrorsAsJSON")) {
    	    		documentConversionMediator.sendJsonErrorResponse(response);
    	    	} else { 
    	    	    documentConversionMediator.sendErrorResponse(response);
    	    	    }
    	    }
    	  }
      }
      
      // Any error recorded above, including an expired connection, or a cancellation skips the
      // conversion entirely.
      if (documentConversionMediator.getErrors().isEmpty() && !bcl.isCancelled())  // no errors
      {         
         try
         {
           if (targetContentType != null && 
               targetContentType.equalsIgnoreCase("text/html")) {
               // HTML conversions mark the request with the convert page-image cache id.
               request.setAttribute("pageImageCacheId","convert");              
           }
            DocServicesSessionBean docServicesSessionBean;
            // The synchronized block serializes the look-up-and-create step for requests sharing
            // this session object. PDF passthrough applies when the target is exactly
            // application/pdf (case-sensitive) and part_number is not all, and it uses a separate
            // bean under its own key. For example, part_number 0 with application/pdf uses
            // noPdfDocServicesSessionBean, while part_number ALL uses docServicesSessionBean.
            synchronized(request.getSession()){
            // if passing through pdf, use a different doc services bean...
            String docServicesSessionBeanKey=
               (pdfPassthrough)?"noPdfDocServicesSessionBean":"docServicesSessionBean";
            
            docServicesSessionBean = (DocServicesSessionBean) request.getSession().getAttribute(docServicesSessionBeanKey);
            if (docServicesSessionBean == null)
            {
               // create a new Document Services bean and save it in the session
               docServicesSessionBean = new DocServicesSessionBean(request.getSession(),
                                                                   pdfPassthrough);
               request.getSession().setAttribute(docServicesSessionBeanKey, docServicesSessionBean);
            }
            }
            // build cookie header
            Cookie cookies[] = request.getCookies();
            // Cookies are joined as name=value, each followed by a comma. For example, cookies a=1
            // and b=2 give a=1,b=2, which is passed to the bean.
            StringBuffer cookieProperty = new StringBuffer();
            if (cookies != null)
            {
               for (int j = 0; j < cookies.length; j++)
               {
                  cookieProperty.append(cookies[j].getName());
                  cookieProperty.append("=");
                  cookieProperty.append(cookies[j].getValue());
                  cookieProperty.append(",");
               }
            }
            // docURLs is non-null here because docUrl has already passed the non-blank check.
            String[] docURLs = request.getParameterValues("docUrl");
            if (!bcl.isCancelled())
            {
               // A single docUrl uses convertDocument with the compression flag. Several use
               // convertDocuments with the matching contentType and serverType arrays, which take
               // no compression flag.
               if (docURLs.length == 1)
               {
                  docServicesSessionBean.convertDocument(cookieProperty.toString(), 
                        new URL(request.getRequestURL().toString()), docUrl, contentType, serverType, targetContentType, 
					    		                      documentConversionMediator, jsonRequest,request, response, allowCompression(request));				          
               }
               else
               {
                  String contentTypes[] = request.getParameterValues("contentType");
                  String serverTypes[] = request.getParameterValues("serverType");
                  docServicesSessionBean.convertDocuments(cookieProperty.toString(), 
                        new URL(request.getRequestURL().toString()), docURLs, contentTypes, serverTypes, 
					    		                      targetContentType, documentConversionMediator, jsonRequest, request, response);
               }
               // In JSON mode the mediator response is always written; otherwise an error response
               // is sent only when the conversion recorded errors.
               if (jsonRequest)
               {
                  documentConversionMediator.writeJSONResponse(request, response);                  
               }
               else if (documentConversionMediator.getErrors().size() > 0)
               {
                  documentConversionMediator.sendErrorResponse(response);
               }
            }
         }
         catch (Exception e)
         {
            // Logs the request parameters at info level before logging the error itself.
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);
            documentConversionMediator.addError("viewingServices.convertDocError", e.getMessage());
            // In JSON mode the error is only added to the mediator, and nothing is written here.
            if (!jsonRequest)
            {
               documentConversionMediator.sendErrorResponse(response);
            }
         }         
      }
      // Stops the counter on every path that reaches the end, including requests that had errors
      // or were cancelled.
      if(counter!=null) {
          counter.stop();
      }
      Logger.logExit(this, methodName, request);
   }

   /**
    * create the mediator
    * 
    * @param request
    *          the request
    * 
    * @return the mediator
    */
   protected BaseMediator createMediator(HttpServletRequest request)
   {
      // getMediator in executeBaseAction casts its result to DocumentConversionMediator, which
      // depends on this factory.
      return new DocumentConversionMediator(request, getResources(request), request.getLocale());     
   }

   /**
    * Logs the request parameters
    * 
    * @param request
    *          the request
    * @param response
    *          the response
    * @param param
    *          unused
    * @param method
    *          name of the method
    */
   protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param, String method)
   {
      String docUrl = request.getParameter("docUrl");
      String contentType = request.getParameter("contentType");
      String serverType = request.getParameter("serverType");
      String targetContentType = request.getParameter("targetContentType");
      // The param argument is not used; only the four request parameters are logged.
      Logger.logInfo(this, method, request, "Request Parameters: docUrl = " + docUrl + " contentType = "
         + contentType + " serverType = " + serverType + " targetContentType = " + targetContentType);

   }
}
