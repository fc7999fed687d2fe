package com.ibm.ecm.actions.box;

import com.box.sdk.BoxAPIException;
import com.ibm.ecm.jaxrs.actionsconfig.ActionMappings;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.BaseAction;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BoxBaseAction extends BaseAction {

  protected int pageSize = 100;

  protected BoxActionHandler actionHandler = null;

  public BoxBaseAction() {
    // The handler class comes from the action mappings under "box". Any other class name is
    // created reflectively. A load failure, or a class that is not a BoxActionHandler
    // (ClassCastException), falls back to BoxBaseActionHandler.
    String ahFullyQualifiedClassName = ActionMappings.getInstance(getServletContext()).getBaseActionHandler(
        "box");

    try {
      if (ahFullyQualifiedClassName != null
          && !ahFullyQualifiedClassName.equals("com.ibm.ecm.actions.box.BoxBaseActionHandler"))
        actionHandler = (BoxActionHandler) Class.forName(ahFullyQualifiedClassName).newInstance();
      else
        actionHandler = new BoxBaseActionHandler();
    } catch (Exception e) {
      actionHandler = new BoxBaseActionHandler();
    }
  }

  @Override
  public void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    String methodName = "executeBaseAction";
    Logger.logEntry(this, methodName, request);
	
    BaseMediator mediator = getMediator(request);
    
    try {
    	
      preUserExit(request);
 
      // These paths run without requiring a Box connection.
      if (!getActionPath().endsWith("/logon") && !getActionPath().endsWith("/changePassword")
          && !getActionPath().endsWith("/logoff") && !getActionPath().endsWith("/getProfile")
          && !getActionPath().endsWith("/getShareStatus") && !getActionPath().endsWith("/deleteShare")
          && !getActionPath().endsWith("/reShare")
          ) {
    	  
	        // A default of 100 is put on the request before Util.getPageSize is called.
	        request.setAttribute("pageSize", new Integer(100));
	        pageSize = Util.getPageSize(request);
	
	        BoxConnection connection = getConnection(request);
	
	        if (connection == null) {
		          Logger.logError(this, methodName, request,
		        		  "The connection object was not found!");
		          mediator.addError("error.repository.connection.expired");
		
		          if (getActionPath().endsWith("/getDocument")) {
			            String altOutput = request.getParameter("alt_output");
			            // getDocument returns an HTML error unless alt_output is JSON or
			            // ErrorsAsJSON, in any case; every other action gets a JSON error.
			            if (altOutput == null || (!altOutput.equalsIgnoreCase("JSON") && !altOutput.equalsIgnoreCase("ErrorsAsJSON"))) {
			              // return error as html if alt_output is not set to JSON, or ErrorsAsJSON
			              mediator.sendErrorResponse(response);
			              return;
			            }
		          }		
		          request.setAttribute("mediator", mediator);
		          writeJSONMediator(request, response);
		          return;
            }
      }
      executeAction(request, response);

      postUserExit(request);
    } catch (Exception e) {
      // A connection-lost exception is turned into a JSON error response. Any other exception is
      // logged and rethrown, which skips postUserExit and logExit.
      if (!BoxUtil.isConnectionLost(e, mediator)) {
        Logger.logError(this, methodName, request, e);
        throw e;
      }

      writeJSONMediator(request, response);
    }
    Logger.logExit(this, methodName, request);
  }

  protected abstract void executeAction(HttpServletRequest request, HttpServletResponse response)
      throws Exception;

  /**
   * Called before executing the action.
   * 
   * @param request
   *          The request object.
   */
  protected void preUserExit(HttpServletRequest request) {
    // default implementation does nothing
  }

  /**
   * Called after executing the action.
   * 
   * @param request
   *          The request object.
   */
  protected void postUserExit(HttpServletRequest request) {
    // default implementation does nothing
  }

  /**
   * Gets the page size.
   * 
   * @return The page size.
   */
  public int getPageSize() {
    return pageSize;
  }

  /**
   * Sets the page size.
   * 
   * @param pageSize
   *          The page size.
   */
  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  /**
   * Gets the connection used for the active repository.
   * 
   * @param request
   *          the {@link HttpServletRequest} object.
   * @return the {@link BoxConnection} object for the specified repository Id.
   */
  protected BoxConnection getConnection(HttpServletRequest request) {
    // The repositoryId parameter is used as the server name.
    return getConnection(request, request.getParameter("repositoryId"));
  }

  /**
   * Gets the connection used for the repository.
   * 
   * @param request
   *          The request object.
   * @param serverName
   *          The server name.
   * @return The connection object.
   */
  protected BoxConnection getConnection(HttpServletRequest request, String serverName) {
    return actionHandler.getConnection(request, serverName);
  }

  /**
   * Gets the server connection list.
   * 
   * @param request
   *          The request object.
   * @return the Hashtable containing the server connection list.
   */
  public Hashtable getServerList(HttpServletRequest request) {
    return actionHandler.getServerList(request);

  }

  /**
   * Removes the server connection list from the HTTP session
   * 
   * @param request
   *          The request object.
   */
  public void removeServerList(HttpServletRequest request) {
    actionHandler.removeServerList(request);
  }

  /**
   * Stores a server connection list in the HTTP session.
   * 
   * @param request
   *          The request object.
   * @param connectionList
   *          The server connection list.
   */
  public void setServerList(HttpServletRequest request, Hashtable connectionList) {
    actionHandler.setServerList(request, connectionList);
  }

  /**
   * Stores a new Box connection in the HTTP session.
   * 
   * @param request
   *          The request object.
   * @param connection
   *          The Box connection.
   * 
   * @param repositoryId
   *          The repository id.
   */
  protected void storeNewConnection(HttpServletRequest request, BoxConnection connection,
      String repositoryId) {
    actionHandler.setConnection(request, connection, repositoryId);
  }

  /**
   * Checks if an string is null or not.
   * 
   * @param value
   *          The value to check.
   * @return true, if the value is not null, not the String "null", and not a
   *         String that has a length of 0 when leading and trailing spaces are
   *         removed.
   */
  protected boolean validateParam(String value) {
    // The "null" check is exact and untrimmed. For example, "null" and "  " are rejected, but "
    // null " and "NULL" pass.
    return (value != null) && !(value.trim().isEmpty()) && !(value.equals("null"));
  }

  /* (PCH) start - common function for logging failed actions */
  public static JSONObject getErrorJSON(HttpServletRequest request, String methodName,
		  BoxAPIException be) {
    JSONObject error = null;
    JSONObject context_info = null;
    JSONArray errors = null;
	
    // Returns the first entry of context_info.errors, or null when the body is not JSON, has no
    // code, no context_info, or an empty errors list; every exception is swallowed.
    try {
      String errorResponse = be.getResponse();
      Logger.logError(BoxBaseAction.class, methodName, request, "errorResponse: " + errorResponse);
      JSONObject jsonObj = (JSONObject) JSON.parse(errorResponse);
      String code = (String) jsonObj.get("code");
      if (code != null) {
        context_info = (JSONObject) jsonObj.get("context_info");
      }
      if (context_info != null) {
        errors = (JSONArray) context_info.get("errors");
      }
      error = (JSONObject) errors.get(0);

    } catch (Exception e) {
    }

    return error;
  }

  /*(PCH) end - common function for logging failed actions  */
}
