package com.ibm.ecm.mediator.authentication;

import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediates the container logon operation.
 */
public class ContainerLogonMediator extends LogonMediator {

	private static final long serialVersionUID = 1L;
	private String password = null;
	private String userid = null;
	private String fullUserId = null;
	private String userLoginName = null;
	private String desktop = null;
	private boolean connected = false;
	/**
	 * Hides LogonMediator.taskManagerRoles. The setter below writes only this field, so the
	 * inherited toJSONObject never sees it and this class writes taskSecurityRoles itself.
	 */
	protected JSONObject taskManagerRoles = null;
	/**
	 * The configuration of the desktop and the settings the logon was confirmed with.
	 */
	private DesktopConfig desktopConfig = null;
	private SettingsConfig settingsConfig = null;

	public DesktopConfig getDesktopConfig() {
		return desktopConfig;
	}

	public void setDesktopConfig(DesktopConfig desktopConfig) {
		this.desktopConfig = desktopConfig;
	}

	public SettingsConfig getSettingsConfig() {
		return settingsConfig;
	}

	public void setSettingsConfig(SettingsConfig settingsConfig) {
		this.settingsConfig = settingsConfig;
	}

	/**
	 * Returns the desktop
	 * 
	 * @return the desktop
	 */
	public String getDesktop() {
		return desktop;
	}

	/**
	 * Set the desktop
	 * 
	 * @param desktop
	 *            the desktop
	 */
	public void setDesktop(String desktop) {
		this.desktop = desktop;
	}

	/**
	 * Returns the password
	 * 
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set the password
	 * 
	 * @param password
	 *            the password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the userid
	 * 
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}

	/**
	 * Set the userid
	 * 
	 * @param userid
	 *            the userid
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}
	
	 /**
     * Returns the full user ID
     * @return the full user ID
     */
    public String getFullUserId() {
        return fullUserId;
    }

    /**
     * Set the fullUserId
     * @param fullUserId Full user name
     */
    public void setFullUserId(String fullUserId) {
        this.fullUserId = fullUserId;
    }
    

    /**
     * Returns the user login name, or the userid if no login name is set
     * @return the user login name
     */
    public String getUserLoginName() {
    	// An empty login name counts as unset. The fallback userid may itself be null.
    	if(userLoginName != null && !userLoginName.isEmpty()){
    		return userLoginName;
    	}
        return getUserid();
    }
    
    /**
     * Set the user login name
     * @param userLoginName
     */
    public void setUserLoginName(String userLoginName) {
		this.userLoginName = userLoginName;
	}

	/**
	 * Set if the desktop is connected
	 * @param connected
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	/**
	 * Set the task taskManagerRoles security roles.
	 * @param taskManagerRoles
	 */
	@Override
	public void setTaskManagerRoles(JSONObject taskManagerRoles) {
		this.taskManagerRoles = taskManagerRoles;		
	}
	
	/**
	 * Constructor
     * @param request The page request object
     * @param resources The message resources object
     * @param locale The session locale object
	 */
    public ContainerLogonMediator(HttpServletRequest request,
            MessageResources resources, Locale locale) {
        super(request, resources, locale);
    }

    /**
     * Returns the JSONObject representing this object.
     */
    @Override
    public JSONObject toJSONObject() {
    	final String methodName = "toJSONObject";
    	
        // The parent result may already hold servers and a security_token, which is why the logged
        // copy strips the token below.
        JSONObject json = super.toJSONObject();

        if (getErrors().isEmpty()) {
            json.put("userid", userid);
            // This assigns the field, so later calls and getUserDisplayName also return the userid
            // once the fallback has applied.
            if (userDisplayName == null || userDisplayName.length() == 0) {
            	userDisplayName = userid;
            }
            json.put("user_displayname", userDisplayName);
            // Uses the getter, so this holds the userid when no login name is set.
            json.put(USER_LOGIN_NAME, getUserLoginName());

            // Add the containers to JSON
            JSONObject containersJson = new JSONObject();
            
            containersJson.put(USER_ID, userid);
            containersJson.put("fullUserId", fullUserId);
            containersJson.put(USER_LOGIN_NAME, getUserLoginName());
            containersJson.put(DESKTOP, desktop);
            // The container entry repeats the user fields so the client can read them per
            // container.
            containersJson.put(CONNECTED, connected);
            
    		// Check if adminLayout needs to be added.
    		if (desktop != null && desktop.equals("admin")
    				 && Util.hasAdminUser(request, null, desktop, null)) {
    			// Only the "admin" desktop gets the layout, and only for an admin user.
    			json.put("adminLayout", getAdminLayoutJSONObject());
    		}
            
            json.put("containers", containersJson);

            if(taskManagerRoles != null) {
            	json.put("taskSecurityRoles", taskManagerRoles);
            }
        }

        // Keep the security token out of the log
        JSONObject logJson = new JSONObject();
        // The copy is shallow, so removing the token from it leaves the token in the returned
        // json.
        logJson.putAll(json);
        logJson.remove("security_token");
		Logger.logDebug(this, methodName, request,
				new StringBuffer("Returning JSON: ").append(logJson.toString()).toString());
        return json;
    }

}
