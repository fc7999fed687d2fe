package com.ibm.ecm.struts.actions.viewer;

import com.ibm.ecm.beans.viewer.DocServicesSessionBean;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.viewer.DocumentConversionMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class GetConvertedDocumentResourceAction extends BaseAction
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
    * Constructor for the GetConvertedDocumentResourceAction object
    */
   public GetConvertedDocumentResourceAction()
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
      return true;
   }

   /**
    * Encodes a document url as Base64, written as hex digits after the prefix "00aa"
    * 
    * @param request
    * @param docUrl The document url to encode
    * 
    * @return The encoded document url as a String
    */
   public static String obfuscateDocUrl(HttpServletRequest request, String docUrl)
   {
      final String methodName = "obfuscateDocUrl";
      
      Logger.logEntry(GetConvertedDocumentResourceAction.class, methodName, request);
      
      // If encoding fails, the url is returned unencoded.
      String obfuscated = docUrl;
      try {
        // Example: "a" is UTF-8 byte 0x61 and Base64 "YQ==", whose bytes 59 51 3d 3d give
        // "00aa59513d3d".
        byte[] bytes = Base64.encodeBase64(obfuscated.getBytes("UTF8"));
        StringBuffer sb = new StringBuffer("00aa");
        for (int n = 0; n < bytes.length; n++) {
          String byteS = Integer.toHexString(bytes[n]&0xff);
          if (byteS.length()==1) {
            sb.append("0").append(byteS);
          } else {
            sb.append(byteS);
          }
        }
        obfuscated = sb.toString();
      } catch (UnsupportedEncodingException uee) {
         Logger.logError(GetConvertedDocumentResourceAction.class, methodName, request, uee);
      } 
      
      Logger.logExit(GetConvertedDocumentResourceAction.class, methodName, request);
      return obfuscated;
   }

   /**
    * Decodes a document url encoded by obfuscateDocUrl
    * 
    * @param request request containing the docUrl parameter.
    * 
    * @return The embedded document url as a String
    */
   private String deobfuscateDocUrl(HttpServletRequest request)
   {
      final String methodName = "deobfuscateDocUrl";
      
      String docUrl = request.getParameter("docUrl");
      // Values without the "00aa" prefix are returned as given, and a missing parameter returns
      // null.
      if (docUrl!=null && docUrl.startsWith("00aa")) {
        // bytes eligible for Base64... just decode them
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Two hex digits are read per byte after the prefix. A trailing odd digit is ignored, and
        // a non-hex pair throws NumberFormatException out of this method.
        for (int n = 4; (n+1)<docUrl.length(); n+=2) {
          final String byteS = docUrl.substring(n,n+2);
          byte value = (byte)(0xFF & Integer.valueOf(byteS, 16));
          baos.write(value);
        }
        try {
           docUrl = new String(Base64.decodeBase64(baos.toByteArray()),"UTF8");
        } catch (UnsupportedEncodingException uee) {
           Logger.logError(GetConvertedDocumentResourceAction.class, methodName, request, uee);
        }
      }
      
      Logger.logExit(GetConvertedDocumentResourceAction.class, methodName, request);
      return docUrl;
   }
   
   /**
    * Validate the security token
    * 
    * @param request The request containing the security token.
    * @return true if the security token is valid, false otherwise.
    */
   @Override
   protected boolean validateSecurityToken(HttpServletRequest request){
	   final String methodName = "validateSecurityToken";
	   boolean valid = false;
       String token = null;	   
       // The token comes from the security_token query parameter inside the decoded docUrl, not
       // from a request parameter. No docUrl or no token means the token is invalid.
       String docUrl = deobfuscateDocUrl(request);
       if(docUrl!=null){       	   
    	   Map docURLMap = Util.getParameterMap(docUrl);
    	   token = (String)docURLMap.get("security_token");
    	   if(token!=null){
    		   SecurityTokenManager securityTokenManager = new SecurityTokenManager();
    		   valid = securityTokenManager.validateToken(request, token);
    	   }
       }
       // the token value itself is never written to the log
       Logger.logDebug(this, methodName, request, "token: " + (token != null ? "[hidden]" : null) + " valid: " + valid);
       return valid;
	   
   }

   /**
    * Processes the incoming request.
    * Request parameters :
    * @param docUrl The encoded url of a document
    * @param resourceId The id of the converted document resource
    * @param response The HTTP Response
    */
   public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      final String methodName = "executeAction";
      
      Logger.logEntry(this, methodName, request);
      String appName = request.getParameter("application");
      ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
      if (appName == null 
          || appName.length() == 0) {
          appName = "navigator";
      }
      String desktopName = request.getParameter("desktop");
      
   
      if (desktopName == null
          || desktopName.length() == 0)
      {
          // A blank desktop falls back to the configured default desktop, which names the
          // monitoring counter.
          desktopName = configInterface.getDefaultDesktopName(request);
      }
      HashMap servers = null;
      request.getSession(false);
      getResources(request);
      DocumentConversionMediator documentConversionMediator = (DocumentConversionMediator) getMediator(request);
      String docUrl = deobfuscateDocUrl(request);
      
      // The repository type is the path segment before the last slash; for example,
      // "/navigator/jaxrs/p8/getDocument" gives "p8".
      int end = docUrl != null ? docUrl.lastIndexOf("/") : -1; 
      int start = end < 0 ? -1 : docUrl.substring(0,end).lastIndexOf("/");
      String repositoryType = end < 0 ? "" : docUrl.substring(start+1,end);
      
      MonitoringCounter counter = new PchUserMonitoringCounter(PCHCounters.DESKTOP_PREFIX + desktopName, PCHCounters.GETCONVERTEDDOCUMENT_ACTIONS, repositoryType);
      counter.start();
      String resourceId = request.getParameter("resourceId");
      Logger.logDebug(this, methodName, request, "Request Parameters: docUrl = " + (docUrl != null ? docUrl.replaceAll("security_token=[^&]*", "security_token=[hidden]") : null) + " resourceId = " + resourceId);
      boolean jsonRequest = false;
      if (docUrl == null || docUrl.trim().length() < 1)
      {
         documentConversionMediator.addError("error.parm.null", "docUrl");
      }
      if (documentConversionMediator.getErrors().isEmpty())  // no errors
      {         
         try
         {
            request.setAttribute("pageImageCacheId","convert");   
            DocServicesSessionBean docServicesSessionBean;
            // Only the bean that ConvertDocumentAction stores under "docServicesSessionBean" is
            // used; the PDF passthrough bean is never consulted. Without an earlier
            // non-passthrough conversion in this session, the request fails here.
            docServicesSessionBean = (DocServicesSessionBean) request.getSession().getAttribute("docServicesSessionBean");
            if (docServicesSessionBean == null)
            {
               // should not happen.. there should be a docServices bean in session
               throw new Exception("No Document Services bean in session scope");
            }
            if (jsonRequest)
            {
               response.setContentType("text/json");
               OutputStream os = response.getOutputStream();
               os.write(documentConversionMediator.toJSONString().getBytes("UTF8"));
               os.close();
            }
            else
            {
               // build cookie header
               Cookie cookies[] = request.getCookies();
               // Same cookie format as in ConvertDocumentAction, e.g. "a=1,b=2,".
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
               docServicesSessionBean.writeConvertedDocumentResource(cookieProperty.toString(), new URL(request.getRequestURL().toString()),
                     docUrl, resourceId, request, response);
            }
         }
         catch (Exception e)
         {
            logFDC(request, response, null, methodName);
            Logger.logError(this, methodName, request, e);
            documentConversionMediator.addError("error.exception.general", e.getMessage());
            if (!jsonRequest)
            {
               documentConversionMediator.sendErrorResponse(response);
            }
         }
      }
      Logger.logExit(this, methodName, request);
      
      // This also runs after a caught conversion error, because the catch does not leave the
      // method.
      counter.stop();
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
      // The docUrl parameter is logged as sent, still encoded.
      String docUrl = request.getParameter("docUrl");
      String resourceId = request.getParameter("resourceId");
      Logger.logDebug(this, method, request, "Request Parameters: docUrl = " + docUrl + " resourceId = " + resourceId);
   }
}
