/*
 * Produces a cover page for a document being printed. executeAction loads the document with a
 * property filter limited to its class description and the properties in defaultProperties. It
 * then asks PrintUtil to render those values either as an HTML file or as PDF content, and streams
 * the result to the response. Errors are logged and returned through a BaseMediator error
 * response, and the PDF stream and its content holder are closed in finally.
 */
package com.ibm.ecm.struts.actions.p8.print;

import com.filenet.api.core.Document;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.util.PrintUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8DocID;
import com.ibm.ecm.util.p8.P8Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8GetCoverPageAction   extends P8BaseAction
{
    /**
     * Properties fetched and shown on the cover page; the same array builds the filter and is
     * passed to PrintUtil.
     */
    private static final String[] defaultProperties = new String[]{"MajorVersionNumber", "MinorVersionNumber", "DateLastModified", "LastModifier"};

    protected void executeAction(HttpServletRequest pRequest, HttpServletResponse pResponse)
            throws Exception
    {
          String methodName = "executeAction";

          InputStream is = null;
          PluginDocumentContent pdc = null;

          try {
                String fileName = pRequest.getParameter("fileName");
                String repositoryId = pRequest.getParameter("repositoryId");
                String docId = pRequest.getParameter("docid");
                String vsId = pRequest.getParameter("vsId");
                String partNumber = pRequest.getParameter("part_number");
                String format =pRequest.getParameter("format");


                // If no connection is returned for the repository, nothing is written and the
                // response body stays empty.
                P8Connection connection = (P8Connection) P8Util.getConnection(pRequest, repositoryId);

                if(connection != null)
                {
                    PropertyFilter propFilter = new PropertyFilter();
                    // ClassDescription is included in the filter so get_ClassDescription below has
                    // its value fetched with the document.
                    propFilter.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, "ClassDescription", null));

                    String[] propNames = defaultProperties;
                    int propCount = propNames.length;
                    for(int i = 0; i < propCount; i++)
                    {
                        String propName = propNames[i];
                        propFilter.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, propName, null));
                    }

                    Document document = P8Util.getDocument(pRequest, connection, new P8DocID(docId), vsId, null, null, propFilter);
                    Properties properties = document.getProperties();
                    ClassDescription classDescription = document.get_ClassDescription();
                    
                    // PrintUtil is initialized with the servlet context before either rendering
                    // path runs.
                    PrintUtil.initialize(pRequest.getSession(false).getServletContext());
                    
                    boolean returnAsHTML = false;
                    
                    // Only format=html selects HTML output; any other value, or none, gives PDF.
                    if (format != null && format.equals("html"))
                    	returnAsHTML = true;
                    
                    // Last-Modified is set to the current time on every request.
                    pResponse.setDateHeader("Last-Modified", System.currentTimeMillis());
                    
                    if (returnAsHTML) {

                    	try {
							// In the HTML path the cover page is written to a file, which is then
							// copied to the response.
							File tempFile = PrintUtil.createCoverPageXML(pRequest,
									fileName, defaultProperties,
									classDescription, properties, partNumber);				
							FileInputStream inputStream = new FileInputStream(tempFile);
							OutputStream outputStream = pResponse.getOutputStream();
							Util.copyStream(inputStream, outputStream, true);
                    		
        					pResponse.setHeader("Content-Type", "text/html");
        					pResponse.setHeader("Content-Disposition", Util.getContentDispositionHeader(
        			                pRequest, "SeparatorPage.html"));   
							
						} catch (Exception e) {
							// Rethrown so the outer catch turns it into the error response.
							throw e;
						}

                    } else {
                        // In the PDF path the content comes back as a PluginDocumentContent, and
                        // its stream is kept in is so finally can close both.
                        pdc = PrintUtil.createCoverPageUsingHTML(pRequest, pResponse, fileName, defaultProperties, classDescription, properties, partNumber);
                        is = pdc.getInputStream();                  

    					pResponse.setHeader("Content-Type", "application/pdf");
    					pResponse.setHeader("Content-Disposition", Util.getContentDispositionHeader(
    			                pRequest, "SeparatorPage.pdf"));
                        
                        OutputStream outputStream = pResponse.getOutputStream();
                        Util.copyStream(is, outputStream, true);
                    }
                }
          } catch(Exception e) {
                // getMediator yields the plain BaseMediator from createMediator, and
                // sendErrorResponse writes the error to the response.
                BaseMediator mediator = getMediator(pRequest);
                
                Logger.logError(this, methodName, pRequest, e);
                mediator.addError("error.exception.general", e.getMessage());
                mediator.sendErrorResponse(pResponse);
          } finally {
                // The stream is closed before its content holder; each is closed only if it was
                // obtained.
                if(is != null)
                      is.close();
                if(pdc != null)
                      pdc.close();
          }
    }

    protected BaseMediator createMediator(HttpServletRequest pRequest)
    {
          return new BaseMediator(pRequest, getResources(pRequest), pRequest.getLocale());
    }

    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
          // Accepts every request, so missing parameters surface as exceptions in executeAction.
          return true;
    }

    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
    {
    }

}
