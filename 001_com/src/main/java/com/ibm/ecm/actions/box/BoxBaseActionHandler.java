package com.ibm.ecm.actions.box;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.box.BoxUtil;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Default handler that keeps Box connections in the HTTP session through BoxContentUtil and
 * BoxUtil.
 */
public class BoxBaseActionHandler implements BoxActionHandler {

  /**
   * Gets the connection used for the repository.
   * 
   * @param request
   *          The request object.
   * @param serverName
   *          The server name.
   * @return The connection object.
   */
  @Override
  public BoxConnection getConnection(HttpServletRequest request, String serverName) {
    return BoxContentUtil.getRecoverBoxConnection(request, serverName);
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
  @Override
  public void setConnection(HttpServletRequest request, BoxConnection connection, String repositoryId) {
    BoxUtil.storeNewConnection(request, connection, repositoryId);
  }

  /**
   * Stores a Box connection list in the HTTP session.
   * 
   * @param request
   *          The request object.
   * @param connectionList
   *          The Box connection list.
   */
  @Override
  public void setServerList(HttpServletRequest request, Hashtable connectionList) {
    String methodName = "setServerList";
    // getSession(false) never creates a session; without one, nothing is stored.
    HttpSession session = request.getSession(false);

    if (session != null) {
      // remove old connections ( if any )
      session.removeAttribute("box_servers");
      if (connectionList != null) {
        // store each connection from the list
        Logger.logDebug(this, methodName, request,
            "   add Box connections from session: " + connectionList);
        // Keys are copied to an array before the loop and must be Strings, because of the casts
        // below.
        Object[] keys = connectionList.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
          Logger.logDebug(this, methodName, request, "   add Box connection: " + (String) keys[i]);
          BoxConnection connection = (BoxConnection) connectionList.get((String) keys[i]);
          this.setConnection(request, connection, (String) keys[i]);
        }
      }
    }
  }

  /**
   * Gets the Box connection list.
   * 
   * @param request
   *          The request object.
   * @return the Hashtable containing the Box connection list.
   */
  @Override
  public Hashtable getServerList(HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    // Returns null when there is no session or no stored list.
    return session != null ? (Hashtable) session.getAttribute("box_servers") : null;
  }

  /**
   * Removes the server connection list from the HTTP session
   * 
   * @param request
   *          The request object.
   */
  @Override
  public void removeServerList(HttpServletRequest request) {
    String methodName = "removeServerList";
    HttpSession session = request.getSession(false);
    if (session != null) {
      Hashtable box_server_List = getServerList(request);
      Logger.logDebug(this, methodName, request, "   current Box connection list: "
    		  + box_server_List);
      if (box_server_List != null) {
        Logger.logInfo(this, methodName, request, "current Box connection list size: "
            + box_server_List.size());
        // Only the list attribute is removed; the session itself stays.
        session.removeAttribute("box_servers");
        Logger.logDebug(this, methodName, request, "   removed all Box connections from session: "
            + box_server_List);
      }
    }
  }

}
