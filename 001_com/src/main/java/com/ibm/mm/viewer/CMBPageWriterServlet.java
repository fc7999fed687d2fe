package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A CMBPageWriterServlet is a helper-servlet used to write the
 * contents or resources of a page to a stream.
 */
public class CMBPageWriterServlet extends HttpServlet 
{
    private static final String copyright = 
        "Licensed Materials - Property of Example Corp\n" +
        "\ufffd Copyright Example Corp.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
        "Contract with Example Corporation\n";
    
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    /**
     * The page, an optional resourceId and an optional resourceUrl arrive as request attributes
     * set by the forwarding component. Nothing is read from request parameters.
     */
    private void processRequest(HttpServletRequest request,
                                HttpServletResponse response)
        throws ServletException, IOException
    {
    	String methodName="processRequest";
        OutputStream outStream = null;
        try
        {
            // The stream is obtained first so the error path can report into it.
            outStream = response.getOutputStream();
                
            // The request should contain the page that we are being asked to
            // write plus an optional resourceId
            CMBPage page = (CMBPage)request.getAttribute("cmbPage");
            if (page == null)
            {
                throw new Exception(PViewerUtilities.getMessage("WriterServlets.noCMBPage"));
            }
            String resourceId = (String)request.getAttribute("resourceId");
            
            // If the requester specified a resource ID, then they want to get
            // one of the resources of this page, otherwise we assume that
            // they want the base page contents
            if (resourceId == null)
            {
                String mimeType = page.getWriteMimeType();
                // Set before writing because the content type must precede the body. A null type
                // here makes write throw.
                response.setContentType(mimeType);
                
                // Is the page retrieving resources through a URL?  If so, write
                // the page contents to the OutputStream using a different API
                String resourceUrl = (String)request.getAttribute("resourceUrl");
                if (resourceUrl != null)
                {
                    // The resource URL becomes the prefix used for resource references in the
                    // written page.
                    page.write(outStream, resourceUrl);
                }
                else
                {
                    page.write(outStream);
                }
            }
            else
            {
                response.setContentType(page.getResourceMimeType(resourceId));
                page.writeResource(outStream, resourceId);
            }
            // Closed only on success. The error path closes it through the PrintStream.
            outStream.close();
        }
        catch (Throwable e)
        {
        	ViewerLogger.logError(this,methodName,e);
            // If we already obtained the OutputStream, write an error
            // message to that stream.
            if (outStream != null)
            {
                outStream = response.getOutputStream();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("text/plain");
                PrintStream ps = new PrintStream(outStream);
                // getBytes uses the platform default charset.
                outStream.write((PViewerUtilities.getMessage("WriterServlets.errorOccured")+"\r\n").getBytes());
                ps.flush();
                ps.close();
            }
        }
    }
}
