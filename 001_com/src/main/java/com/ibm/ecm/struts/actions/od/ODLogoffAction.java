package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.LogoffMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODServer;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Action to log off an active On Demand server connection. If the server
 * connection is found disconnect the current On Demand server connection and
 * remove from the session list. If no On Demand server connection is found in
 * the session then assume it was already logged off.
 *
 */
public class ODLogoffAction extends ODBaseAction
{
  private static final String COPYRIGHT = 		   
  "Licensed Materials - Property of ExampleCo "
    + "ExampleCo DB2 Content Manager OnDemand for Multiplatforms V8.3 "
    + "(program number 5724-J33) "
    + "ExampleCo DB2 Content Manager OnDemand for z/OS and OS/390 V7 "
    + "(program number 5655-H39) "
    + "ExampleCo DB2 Content Manager OnDemand for iSeries V5 "
    + "(program number 5722-RD1) "
    + "(c) Copyright ExampleCo Corp. 2004, 2006.  All Rights Reserved. "
    + "US Government Users Restricted Rights Use, duplication or disclosure "
    + "restricted by GSA ADP Schedule Contract with ExampleCo Corporation";

  /**
   * Execute method called by the Struts controller.
   *
   * @param request the HttpServletRequest object
   * @param response the HttpServletResponse object
   * @exception Exception
   */
  public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    String method = "executeAction";
    Hashtable servers = null;
    // Passing false keeps this from creating a new session. A null session counts as already
    // logged off.
    HttpSession session = request.getSession(false);
    Logger.logEntry(this, method, request);
    // get the repository ID from the request
    String repositoryId = request.getParameter("repositoryId");
    Logger.logDebug(this, method, request, "repositoryId" + " = " + repositoryId);
    String desktopName = request.getParameter("desktop");
    Logger.logDebug(this, method, request, "desktopName = " + desktopName);
    ODServer server = null;
    String displayName = "";
    Object synchObject = new Object();
    LogoffMediator logoffMediator = (LogoffMediator)getMediator(request);

    try
    {
      // If the session, the repository ID or the server table is missing, the logoff is still
      // reported as successful.
      if (session != null && repositoryId != null &&
          session.getAttribute("od_servers") != null)
      {
        RepositoryConfig repositoryConfig = GlobalConfigHelper
            .getConfigInterface(request).getRepositoryConfig(request);
        // displayName stays empty when no repository configuration is found, so the message then
        // carries an empty name.
        if (repositoryConfig != null)
          displayName = repositoryConfig.getName();
        // If the session is still valid get the server list and find
        // the desired server connection object
        servers = (Hashtable)session.getAttribute("od_servers");
        server = getConnection(request);
        // check to ensure the server is still in the session
        synchObject = (server != null) ? (Object)server : new Object();
        // A missing connection adds only a warning. The success message below is still added.
        if (server == null)
          // Log the errors and set in the result obj
          logoffMediator.addWarning("error.server.notfound", repositoryId);
        else
        {
          synchronized (synchObject)
          {
            // Disconnect this server instance
            try
            {
              // The cleanup in finally runs whether or not logoff throws, so the connection is
              // dropped from the session table either way.
              server.logoff();
            }
            catch (RuntimeException e1)
            {
              // Rethrown after the finally block has run. It then reaches the general handler
              // below and is reported as an error.
              Logger.logError(this, method, request, e1);
              // rethrow the exception
              throw e1;
            }
            finally
            {
              // Terminate the server and remove it
              // from the servers list
              if (server != null && server.isInitialized())
              {
                // Only an initialized server is terminated.
                server.terminate();
              }
              // Clearing the local reference does not affect other holders of the server. Removing
              // the key drops the session's entry, and a key that is not present leaves the table
              // unchanged.
              server = null;
              // remove if found
              servers.remove(repositoryId);
            }
          }
        }
        logoffMediator.addMessage("logoff.successful", displayName);
        Logger.logDebug(this, method, request, "No action errors returned.");
        Logger.logDebug(this, method, request, "The server object is disconnected");
      }
      else
      {
        logoffMediator.addMessage("logoff.successful", displayName);
        Logger.logDebug(this, method, request, "The session was expired or No connection was found in the sever!");
      }
    }
    catch (ODException e1)
    {
      logFDC(request, response, null, method);
      Logger.logError(this, method, request, e1);
      // Only the low 16 bits of the error ID are shown. For example, 0x10898 & 0xffff = 0x898,
      // reported as 2200.
      logoffMediator.addError("error.exception.ondemand", e1.getErrorMsg(), new Integer(e1.getErrorId() & 0xffff));
    }
    catch (Exception e2)
    {
      logFDC(request, response, null, method);
      Logger.logError(this, method, request, e2);
      logoffMediator.addError("error.exception.general", e2.getMessage());
    }

    // Exit is logged before the response is written. The JSON result is written on every handled
    // path, but an exception from writing is not caught here.
    Logger.logExit(this, method, request);
    writeJSONMediator(request, response);
  }

  protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
  {
    return true;
  }

  protected BaseMediator createMediator(HttpServletRequest request)
  {
    LogoffMediator mediator = new LogoffMediator(request, getResources(request), request.getLocale());
    request.setAttribute("mediator", mediator);
    return mediator;
  }

  /**
   *  log the incomming parameters for Ondemand Logoff action
   * @param request The Http request object
   * @param response The Http response object
   * @param ex The Exception object
   * @param method the caller method name
   */
  protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object ex, String method)
  {
    // get the repository ID from the request
    String repositoryId = request.getParameter("repositoryId");
    // The ex argument is ignored. Only the repository ID is logged.
    Logger.logInfo(this, method, request, "repositoryId" + " = " + repositoryId);
  }
}
