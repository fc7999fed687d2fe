package com.ibm.ecm.extension.sharepoint.repositoryType;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.PluginRepositoryLogonException;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpStatus;

public class SharePointPluginRepositoryType extends PluginRepositoryType {

	/**
	 * Identifier for this repository type.
	 */
	public static String REPOSITORY_TYPE_ID = "sharePointRepositoryType"; //$NON-NLS-1$
	
	/**
     * Map of all repository actions supported by the SharePoint file plugin.
     */
    private static final Map<String, String> sharePointRepositoryActionMap = new HashMap<String, String>()
    {
		private static final long serialVersionUID = 8312689949366854547L;
		{
            put("logon", "com.ibm.ecm.extension.sharepoint.repositoryType.SharePointRepositoryLogon"); //$NON-NLS-1$ //$NON-NLS-2$
            put("openFolder", "com.ibm.ecm.extension.sharepoint.repositoryType.SharePointOpenFolder"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    };
	
	/*------------------------------------------------------------
	 * Overridden Methods
	 *------------------------------------------------------------*/

	public void performAction(
			PluginServiceCallbacks callbacks,
			RepositoryConfig repositoryConfig, String action,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception {
		
		// Invoke the repository specific action
		if ( sharePointRepositoryActionMap.containsKey(action)){
			callbacks.getLogger().logDebug(this, "performAction", "Executing \"" + action + "\"...");  //$NON-NLS-1$ //$NON-NLS-2$
			
			// Dynamically load and instantiate the class for this action
			Object actionInstance =  Class.forName(sharePointRepositoryActionMap.get(action)).newInstance();
			if (actionInstance instanceof PluginService) {
				// A plug-in service (openFolder) runs through its execute method
				((PluginService) actionInstance).execute(callbacks, request, response);
				return;
			}
			Method m = actionInstance.getClass().getMethod("performAction",  //$NON-NLS-1$
					new Class[] {PluginServiceCallbacks.class, RepositoryConfig.class, HttpServletRequest.class, HttpServletResponse.class});
			m.invoke(actionInstance, new Object[] {callbacks, repositoryConfig, request, response});
			
		} else {
			callbacks.getLogger().logError(this, "performAction", "Plugin does not support the repository action \"" + action + "\"." ); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}


	public String getId() {
		return REPOSITORY_TYPE_ID;
	}

	public String getName(Locale locale) {
		ResourceBundle bundle = ResourceBundle.getBundle(
				"com.ibm.ecm.extension.sharepoint.nls.messages", // resource bundle name //$NON-NLS-1$
				locale, 
				getClass().getClassLoader());
		return bundle.getString("sharepoint.repositorytype.name");  //$NON-NLS-1$
	}

	public String getConfigurationDijitClass() {
		return "sharePointPluginDojo.SharePointRepositoryGeneralConfigurationPane"; //$NON-NLS-1$
	}
	
	public String getConnectedConfigurationDijitClass() {
		// No connected configuration dijit.
		return null;
	}
	
	public PluginRepositoryConnection logon(
			PluginServiceCallbacks callbacks,
			HttpServletRequest request, String userid, String password,
			RepositoryConfig repositoryConfig) throws Exception {
		
		// Get Repository Logon class
		// Just pass the call to SharePointRepositoryLogon
		String methodName = "logon";
		callbacks.getLogger().logEntry(this, methodName, request);
		
		try {
			PluginRepositoryConnection returnValue = SharePointRepositoryLogon.class.newInstance().logon(request, userid, password, repositoryConfig);
			callbacks.getLogger().logExit(this, methodName, request);
			return returnValue;
		} catch (Exception e) {
			// Check for invalid credentials and throw an expected
			// exception for that case.
			if (e instanceof SharePointException){
				int statusCode = ((SharePointException)e).getStatusCode();
				if (statusCode == HttpStatus.SC_UNAUTHORIZED ){
					// password or userid incorrect
					callbacks.getLogger().logDebug(this, methodName, "Invalid credentials."); //$NON-NLS-1$
					throw new PluginRepositoryLogonException(2);
				}
			} 

			callbacks.getLogger().logError(this, "logon", request, e); //$NON-NLS-1$
			throw new PluginRepositoryLogonException(1); 
		}
	}
	
	/**
     * Performs a logoff of a Plugin repository connection. 
     *
     * @param callbacks the Plugin services
     * @param session the HTTP session containing the connection
     * @param connection the connection
     * @throws Exception if an error occurs
     */
	public void logoff(
			PluginServiceCallbacks callbacks,
			HttpSession session, PluginRepositoryConnection connection) throws Exception{
		SharePointRepositoryLogoff.class.newInstance().logoff(callbacks, session, connection);
    }

	public String getRepositoryModelClass() {
	    return "sharePointPluginDojo.model.SharePointRepository";  //$NON-NLS-1$
	}
}
