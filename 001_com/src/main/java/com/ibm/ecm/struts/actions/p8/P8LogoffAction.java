/*
 * Handles a logoff from one repository named by the repositoryId parameter. If a session exists
 * and holds a "p8_servers" table, the entry for that id is removed from the table while holding a
 * lock on its connection. The outcome goes into a LogoffMediator: a success message, plus a
 * warning when no connection was found. The mediator is then written back as JSON. Exceptions are
 * logged and reported as a general error, and the response is still written afterwards.
 */
package com.ibm.ecm.struts.actions.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.authentication.LogoffMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Logs a user off of the web application and disconnects from the server.
 * 
 */
public class P8LogoffAction extends P8BaseAction {
  
  @Override
  public void executeAction(
      HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    final String methodName = "executeAction";
    
    P8Connection server = null;
    Hashtable servers = null;
    Object synchObject = new Object();
    // Passing false returns null instead of creating a session, so an expired session takes the
    // else branch and still reports a successful logoff.
    HttpSession session = request.getSession(false);
    
    getResources(request);
    Logger.logEntry(this, methodName, request);
    
    String serverName = request.getParameter("repositoryId");
    Logger.logDebug(this, methodName, request, "serverName = " + serverName);
    
    LogoffMediator logoffMediator = (LogoffMediator)getMediator(request);
    
    try {
      if (session != null && serverName != null && session.getAttribute("p8_servers") != null) {
        servers = (Hashtable)session.getAttribute("p8_servers");
        logoffMediator.setServerDisplayName(serverName);
        // The mediator gets the display name before the connection lookup, so the messages below
        // can name the repository even when no connection is found.
        server = (P8Connection)getConnection(request);

        // initialize synchronize object
        if ( servers != null ) {
          // Locking on the connection makes the removal wait for any request, such as a folder
          // move, that holds a lock on the same connection object.
          if ( server !=null )
            synchObject = server;
          else 
            synchObject = new Object();
        }
        
        if (server == null) {
          // A missing connection adds a warning, but execution still reaches the success message
          // below, so the client gets both.
          logoffMediator.addWarning("error.server.notfound", serverName);
        } else {
          // When the table is empty there is nothing to remove, so no lock is taken.
          if ( servers != null && servers.isEmpty()==false ) 
            synchronized (synchObject) {
              server = null;
              servers.remove(serverName);
            }
         }
        
        logoffMediator.addMessage("logoff.successful", serverName);
        Logger.logDebug(this, methodName, request, "The server object is disconnected");
      } else {
        logoffMediator.addMessage("logoff.successful", serverName);
        Logger.logDebug(this, methodName, request, "The session was expired or No connection was found in the sever!" );
      }
    } catch (Exception e) {
      logFDC(request, response, null, methodName);
      Logger.logError(this, methodName, request, e);
      
      logoffMediator.addError("error.exception.general", e.getMessage());
    }
    Logger.logExit(this, methodName, request);
    
    // Called outside the try block, so the client receives the mediator's messages on success and
    // on failure.
    writeJSONMediator(request, response);
  }
  
  @Override
  protected boolean validateRequest (
      HttpServletRequest request, HttpServletResponse response) {
    
    // Always accepts the request; a missing repositoryId is handled in executeAction by the null
    // check, which reports success without touching the session.
    return true;        
}
  
  @Override
  protected BaseMediator createMediator(HttpServletRequest request) {
    LogoffMediator logoffMediator = new LogoffMediator(
        request, getResources(request), request.getLocale());
    // The mediator is stored under "mediator" so that getMediator can return the same instance
    // later in the request.
    request.setAttribute("mediator", logoffMediator);
    return logoffMediator;
  }
  
  @Override
  protected void logFDC(
      HttpServletRequest request, HttpServletResponse response,
      Object param, String methodName) {
        
    String serverName = request.getParameter("repositoryId");
    Logger.logInfo(this, methodName, request, "serverName = " + serverName);
  }

}
