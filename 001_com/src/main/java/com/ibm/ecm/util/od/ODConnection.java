package com.ibm.ecm.util.od;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.DesktopAccessUtil;
import com.ibm.edms.od.ODServer;
import com.ibm.edms.od.ODUser;
import com.ibm.json.java.JSONObject;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * Wrapper class for the ODServer object and other connection-specific objects
 */
public class ODConnection extends Connection
{
	
	private ODServer odServer = null;
	private boolean sso = false;
	
	/**
	 * Constructor
	 */
	public ODConnection()
	{
		this.odServer = null;
		// Every constructor sets type to "od".
		this.type = "od";
	}

	/**
	 * Constructor
	 * @param odServer
	 */
	public ODConnection( ODServer odServer )
	{
		this.odServer = odServer;
		this.type = "od";
	}

	/**
	 * Constructor
	 * @param odServer
	 * @param sso
	 */
	public ODConnection( ODServer odServer, boolean sso )
	{
		this.odServer = odServer;
		this.sso = sso;
		this.type = "od";		
	}
	
	/**
	 * Set the ODServer object
	 * @param odServer the ODServer object
	 */
	public void setODServer( ODServer odServer )
	{
		this.odServer = odServer;
	}
	
	/**
	 * Returns null when no ODServer is set.
	 */
	public String getUserId()
	{
		String userID = null;
		
		if (this.odServer != null) {
			userID = this.odServer.getUserId();
		}
		
		return userID;
	}

	/**
	 * Get the ODServer object
	 * @return the ODServer object
	 */
	public ODServer getODServer()
	{
		return odServer;
	}
	
	/**
	 * Indicates whether the connection, and by inference the ODServer, is in a connected state (i.e., not null and initialized)
	 * @return true if the connection is established; false if null or not initialized
	 */
	public boolean isConnected()
	{
		boolean flag = false;
		
		// True only when an ODServer is set and that server reports itself initialized.
		if (this.odServer != null) {
			if (odServer.isInitialized()) {
				flag = true;
			}
		}
		
		return flag;
		
	}

	/**
	 * Set the specific permissions set by this connection into "json"
	 * @return void
	 */
	public void addPermissionsToJSON(JSONObject json, HttpServletRequest request, String repId)
	{
		// Adding documents and search templates are always reported as allowed. Only the hold
		// privilege depends on the server.
		json.put("priv_addDoc", true);
		
		boolean privCreateHold = ODUtil.hasHoldPriv(request, odServer);		
		json.put("privCreateHold", privCreateHold);
		
		json.put("searchTemplateSupported", true);

	}
	
	public boolean isSso()
	{
		return sso;
	}

	// Check for access to the current desktop by looking at the access control property
	public boolean hasAccessToDesktop(HttpServletRequest request) {

        String methodName = "hasAccessToDesktop";

        DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
        boolean hasAccess = false;

        // When access control is off, access is granted without asking the server. When it is on
        // and no ODServer is set, access is denied.
        if (!desktopConfig.isAccessControlEnabled())
            hasAccess = true; // always allow access if the feature is turned off
        else if (this.odServer != null) {

            // Taken before the group lookup, so the perf log covers both the group lookup and the
            // access check.
            Date startTime = new Date();
            String[] groups = null;
            
            // If the group lookup throws, groups stays null and the access check runs with the
            // user id alone.
            try {               
                ODUser odUser = this.odServer.getUser();
                groups = odUser.getGroupNames();
            } catch (Exception e) {
                Logger.logError(this, methodName, request, e);
            }

            String desktopDisplayName = desktopConfig.getName();
            String userid = this.odServer.getUserId();
            
            // Any exception from the check leaves hasAccess false, so an error denies access.
            try {
                hasAccess = DesktopAccessUtil.hasAccessToDesktop(request, userid, groups);   
            } 
            catch (Exception e) {}
            
            Logger.logPerf(this, methodName, request, startTime, "Desktop \"" + desktopDisplayName +
                    "\" access control check completed for \"" + userid + "\"");
            
            if (hasAccess)
                Logger.logDebug(this, methodName, request, "Access to the \"" + desktopDisplayName +
                        "\" desktop is granted for user \"" + userid + "\"");
            else
                Logger.logDebug(this, methodName, request, "Access to the \"" + desktopDisplayName +
                        "\" desktop is denied for user \"" + userid + "\"");

        }
        
        return hasAccess;
	}

}
