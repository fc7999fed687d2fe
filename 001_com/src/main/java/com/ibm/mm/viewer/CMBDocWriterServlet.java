package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet which writes a document in its write mime type to the response.
 * Note that a CMBDocument must be present in the request attributes so we know which to write.
 */
public class CMBDocWriterServlet extends HttpServlet
{
	private static final String copyright = "Licensed Materials - Property of IBM\n"
									+ "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\n"
									+ "US Government Users Restricted Rights -\n"
									+ "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
									+ "Contract with IBM Corporation\n";

  /**
   * Initializes the servlet.
   */
  public void init(ServletConfig theConfig) throws ServletException
  {
    super.init(theConfig);
  }

  /**
   * Destroys the servlet.
   */
  public void destroy()
  {
    super.destroy();
  }

  /**
   * Services the HttpServlet GET request.
   *
   * @param req HttpServletRequest
   * @param resp HttpServletResponse
   * @throws ServletException
   * @throws IOException
   */
  public void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    // GET and POST are served identically.
    processRequest(req, resp);
  }

  /**
   * Services the HttpServlet POST request.
   *
   * @param req HttpServletRequest
   * @param resp HttpServletResponse
   * @throws ServletException
   * @throws IOException
   */
  public void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    processRequest(req, resp);
  }

  /**
   * This is the actual work of the servlet.
   */
  private void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    final String methodName = "processRequest";
    OutputStream outStream = null;
    try
    {
      // The document must be placed in the "cmbDocument" request attribute before this servlet
      // runs. A missing one goes to the catch block and produces the plain-text error reply.
      CMBDocument document = (CMBDocument)request.getAttribute("cmbDocument");
      if ( document == null )
        throw new Exception( PViewerUtilities.getMessage("WriterServlets.noCMBDocument") );

      // get current mimeType
      String mimeType = document.getWriteMimeType();
      // Set before any bytes are written, because headers can't change once the response is
      // committed.
      response.setContentType( mimeType );
			response.setHeader("Content-Disposition", "inline");
			outStream = response.getOutputStream();
      
      document.write(outStream);
 
			outStream.close();
    }
    catch (Throwable e)
    {
      ViewerLogger.logError(this, methodName, e);
      // The stream is obtained here only when the failure came before it was obtained above;
      // otherwise the same stream is reused.
      if (outStream == null)
        outStream = response.getOutputStream();
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      response.setContentType("text/plain");
			response.setHeader("Content-Disposition", "inline; filename=message.txt");
			PrintStream ps = new PrintStream(outStream);
      // The message bytes use the platform default charset. The stack trace goes only to the log;
      // the PrintStream wraps the same stream, and closing that PrintStream closes the stream too.
      outStream.write( (PViewerUtilities.getMessage("WriterServlets.errorOccured")+"\r\n").getBytes() );
      ps.flush();
      ps.close();
    }
  }

}
