package com.ibm.ecm.struts.actions.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.od.ODNamedQueriesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODServer;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action handles retrieving a list of all of the predefined Named Queries of
 * an On Demand Folder.
 * 
 */
public class ODListNamedQueriesAction extends ODBaseAction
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
   * Get a list of Named Queries of an On Demand Folder. <br>
   * 
   * @param request
   *          The HTTPServletRequest object.
   * @param response
   *          The HTTPServletResponse Object.
   * @exception Exception
   */
  public void executeAction(HttpServletRequest request,
      HttpServletResponse response) throws Exception
  {
    String method = "executeAction";
    Logger.logEntry(this, method, request);
    // Must run before the first getParameter call, because the servlet container fixes the
    // parameter encoding on the first read. The same charset is then used to decode the folder
    // name.
    if (null == request.getCharacterEncoding())
      request.setCharacterEncoding("UTF-8");
    request.getSession(false);
    this.getResources(request);
    ODServer server = null;
    // Starts as a fresh lock so the synchronized block in finally never sees null, even when no
    // server connection was obtained.
    Object synchObject = new Object();
    ODFolder folder = null;
    ODNamedQueriesMediator namedQueriesMediator = (ODNamedQueriesMediator) this
        .getMediator(request);

    // get the repository ID from the request
    String repositoryId = request.getParameter("repositoryId");
    Logger.logDebug(this, method, request, "repositoryId"
        + " = " + repositoryId);

    String folderName = request.getParameter("template_name");
    Logger.logDebug(this, method, request, "folderName"
        + " = " + folderName);
    // ensure the minimum parameters are gathered and set in the mediator
    if (null != repositoryId && repositoryId.trim().length() < 1)
      namedQueriesMediator.addError("error.parm.null",
          "repositoryId");
    if (null == folderName || folderName.trim().length() < 1)
      namedQueriesMediator
          .addError("error.parm.null", "template_name");
    else
    {
      // decode the folder name
      folderName = URLDecoder.decode(folderName, request.getCharacterEncoding());
    }

    try
    {
      // Only a null repository ID skips the lookup. The errors added for blank parameters above do
      // not stop the code below from running.
      if (null != repositoryId)
      {
        // Get the server connection
        server = this.getConnection(request);
        // Locking on the connection itself makes concurrent requests that share one server object
        // take turns. Otherwise each request locks its own private object.
        synchObject = (server != null) ? (Object) server : new Object();
        // check that a server connection was found
        if (server == null)
          // Log the errors and set in the result obj
          namedQueriesMediator.addError("error.server.notfound", repositoryId);
        else
        {
          // synchronize all OD interaction with the server
          synchronized (synchObject)
          {
            // set the folder name in the mediator
            namedQueriesMediator.setFolderName(folderName);
            Logger.logDebug(this, method, request, "Invoking Open Folder for "
                + folderName);
            // open the folder using On Demand Open Folder.
            folder = openFolder(request, server, folderName);
            Logger.logDebug(this, method, request,
                "Finished invoking Open Folder");
            // first check access to the folder
            namedQueriesMediator.setAccessView((folder.getPermissions() & 0x80) != 0);
            namedQueriesMediator.setAccessPrivate((folder.getPermissions() & 0x40) != 0);
            namedQueriesMediator.setAccessPublic((folder.getPermissions() & 0x20) != 0);
            // Without view access the mediator still gets an enumeration, an empty one, and no
            // list message is added.
            if(namedQueriesMediator.hasAccessView()) {
              // An Enumeration cannot be sorted in place, so it is copied into a list first and
              // wrapped again after sorting.
              Enumeration enumSavedSearches = folder.getNamedQueryNames();
              
              // get list in order to sort
              List keyList = Collections.list(enumSavedSearches);
              
              // sort case-insensitive
              Collections.sort(keyList, new Comparator() {
                // Names must be Strings. Ordering ignores case, so "alpha", "Beta", "gamma" stay
                // in that order instead of "Beta" sorting first.
                public int compare(Object o1, Object o2) {
                  return ((String) o1).compareToIgnoreCase((String) o2);
                }
              });
              
              // get sorted list
              Enumeration sortedEnum = Collections.enumeration(keyList);
              
              namedQueriesMediator.setQueryNames(sortedEnum);
              namedQueriesMediator.addMessage("folder.query.list");
            } else{
              namedQueriesMediator.setQueryNames(new Vector(0).elements());
            }
            
          } // End synchronize
        } // End else server found
      } // End repository validation
      else
        namedQueriesMediator
            .addError("error.parm.null", "repositoryId");
    } // End try
    catch (ODException e1)
    {
      logFDC(request, response, null, method);
      // The folder name is escaped with & first, so the ampersands of the entities added next are
      // not escaped again: "A<B&C" becomes "A&lt;B&amp;C". Error IDs 2152 and 2113 report that
      // escaped name; any other ID reports the exception text.
      Logger.logError(this, method, request, e1);
      // escape HTML-sensitive characters in the folder name
      String folderErrParm = (null == folderName) ? "" : folderName.replaceAll("&", "&amp;").replaceAll(
          "<", "&lt;").replaceAll(">", "&gt;");
      // check for bad folder ID and display a unique message for it
      if (e1.getErrorId() == 2152
          || e1.getErrorId() == 2113)
        namedQueriesMediator.addError("error.exception.opensearchnotfound",
            folderErrParm);
      else
        namedQueriesMediator.addError("error.exception.general",
            e1.getMessage());
    } // End On Demand Exception catch
    catch (Exception e2)
    {
      logFDC(request, response, null, method);
      Logger.logError(this, method, request, e2);
      // Log the errors and set in the result obj
      namedQueriesMediator.addError("error.exception.general", e2.getMessage());
    } // Catch generic exception
    finally
    {
      // Write the result to the response writer
      synchronized (synchObject)
      {
        // Runs on every path, so a JSON result is written even after an error. The folder is
        // closed only after writing, under the same lock as the other server interaction. folder
        // stays null if opening failed, and then nothing is closed.
        this.writeJSONMediator(request, response);
        // Close the folder
        if (null != folder)
        {
          // close the open folder handle
          folder.close();
        }
      }
    }
    Logger.logExit(this, method, request);
  } // End execute

  protected boolean validateRequest(HttpServletRequest request,
      HttpServletResponse response)
  {
    return true;
  }

  protected BaseMediator createMediator(HttpServletRequest request)
  {
    // Also stored as request attribute "mediator" so it can be reached through the request.
    ODNamedQueriesMediator mediator = new ODNamedQueriesMediator(request,
        getResources(request), request.getLocale());
    request.setAttribute("mediator", mediator);
    return mediator;
  }

  /**
   * Log the incoming parameters for Ondemand list named queries action
   * 
   * @param request
   *          the HttpServletRequest object
   * @param response
   *          the HttpServletResponse object
   * @param ex
   *          the Exception Object
   * @param method
   *          the name of caller method
   */
  protected void logFDC(HttpServletRequest request,
      HttpServletResponse response, Object ex, String method)
  {
    // get the repository ID from the request
    String repositoryId = request.getParameter("repositoryId");
    // The ex argument is ignored. The raw, undecoded request parameters are logged.
    Logger.logInfo(this, method, request, "repositoryId"
        + " = " + repositoryId);
    String folderName = request.getParameter("template_name");
    Logger.logInfo(this, method, request, "folderName"
        + " = " + folderName);
  }
}
