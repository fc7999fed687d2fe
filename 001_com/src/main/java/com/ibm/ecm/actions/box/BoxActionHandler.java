/*
 * Declares request-scoped access to a BoxConnection per repository id and to a Hashtable server
 * list, with get, set and remove operations whose storage each implementation chooses.
 */
package com.ibm.ecm.actions.box;

import com.ibm.ecm.util.box.BoxConnection;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public interface BoxActionHandler {
    
	public BoxConnection getConnection(HttpServletRequest req, String repositoryId);
	
    public void setConnection(HttpServletRequest req, BoxConnection connection, String repositoryId);
    
    public void setServerList(HttpServletRequest req, Hashtable serverList);
    
    public Hashtable getServerList(HttpServletRequest req);
    
    public void removeServerList(HttpServletRequest req);
    
}
