package com.ibm.ecm.datacap.web.repositoryType;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.json.JSONResponse;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

	/**
	 *  This class defines the Datacap repository type configuration and the repository connection logic. 
	 *  
	 *  The below methods are implemented to:
	 *   - define the path to the Datacap object model (getRepositoryModelClass)
	 *   - the logon method (logon)
	 *   - the logoff method (logoff)   
	 *   - the path to the general configuration page (getConfigurationDijitClass)
	 *   - the path to the connection parameters configuration page (getConnectedConfigurationDijitClass)
	 *   - support for the following repository actions: logon, logoff, getPrivileges, changePassword, openItem (performAction)
	 *  
	 *  In this class the connection between the repository action and the specialized repository action class is performed.
	 *
	 */

public class DatacapPluginRepositoryType extends PluginRepositoryType {

	/**
	 * The static REPOSITORY_TYPE_ID String defines the id of the Datacap repository type configuration.
	 */
	public static String REPOSITORY_TYPE_ID = "datacapRepoType";

	/*
	 * The datacapRepositoryActionMap Map maps the repository actions to the classes that should be executed when the repository action is called
	 */
	public static Map<String,String> datacapRepositoryActionMap = new HashMap<String,String>() {
		// HashMap is Serializable, so this anonymous subclass declares its own serialVersionUID.
		private static final long serialVersionUID = 7212659949366854547L;
		{
			// Keys are the repository action names that performAction accepts. Each value must
			// name a class with a public no-arg constructor and a public
			// performAction(PluginServiceCallbacks, RepositoryConfig, HttpServletRequest,
			// HttpServletResponse) method, because it is loaded and called by reflection.
			put("logon", "com.ibm.ecm.datacap.web.repositoryType.DatacapRepositoryLogon");
			put("logoff", "com.ibm.ecm.datacap.web.repositoryType.DatacapRepositoryLogoff");
			put("getPrivileges", "com.ibm.ecm.datacap.web.repositoryType.DatacapRepositoryGetPrivileges");
			put("changePassword", "com.ibm.ecm.datacap.web.repositoryType.DatacapRepositoryChangePassword");
			put("openItem", "com.ibm.ecm.datacap.web.repositoryType.DatacapRepositoryRetrieveFields");
		}
	};

	/**
	 *  This method looks for an specific repository action class in the datacapRepositoryActionMap and executes it.
	 *  @param callbacks Plugin service callbacks.
	 *  @param repositoryConfig Repository configuration.
	 *  @param action Action requested to be performed by the repository.
	 *  @param request HttpServletRequest containing the HTTP servlet request.
	 *  @param response HttpServletResponse containing the HTTP servlet response.
	 */
	public void performAction(PluginServiceCallbacks callbacks, RepositoryConfig repositoryConfig, String action, HttpServletRequest request, HttpServletResponse response) 
			throws Exception {
		// A null or unknown action gives false here, so it is only logged and nothing is written
		// to the response.
		if (datacapRepositoryActionMap.containsKey(action)) { 
			callbacks.getLogger().logDebug(this, "performAction", "Executing \"" + action + "\"...");
			// A new handler instance is created for every call, so handlers keep no state between
			// requests.
			Object obj = Class.forName(datacapRepositoryActionMap.get(action)).newInstance();
			// The lookup uses the exact four-parameter signature. Note that the action name is not
			// passed on, and the parameter order is not the same as this method's own.
			Method m = obj.getClass().getMethod("performAction", new Class[] { PluginServiceCallbacks.class, RepositoryConfig.class, HttpServletRequest.class, HttpServletResponse.class});
			// and execute the specialized repository action class
			m.invoke(obj, new Object[] { callbacks, repositoryConfig, request, response });    							
		} else { 
			// No exception is thrown for an unsupported action. The caller only gets an empty
			// response.
			callbacks.getLogger().logError(this, "performAction", "Plugin does not support the repository action \"" + action + "\".");
		}
	}


	/**
	 *  Defines the Datacap repository type configuration, which is an unique alphanumeric identifier for the repository type.
	 *  @return String containing the id of the Datacap repository 
	 */
	public String getId() {
		// This value must stay equal to the "datacapRepoType" literal that DatacapRepositoryLogoff
		// compares against. Otherwise logoff skips every Datacap connection.
		return REPOSITORY_TYPE_ID;
	}

	/**
	 *  Defines the Datacap repository type configuration name, which is language dependable.
	 *  @param locale
	 */
	public String getName(Locale locale) {
		// The key comes from the runtime class name, for example
		// "DatacapPluginRepositoryType.repositoryName". A subclass would therefore look up its own
		// key.
		return DCResources.getStringByKey(getClass().getSimpleName() + ".repositoryName", locale);
	}

	/**
	 *  Defines the path to the general configuration page, which is defined as a Dijit class.
	 *  @return String containing the path to the general configuration page within the Datacap plugin.
	 */
	public String getConfigurationDijitClass() {
		return "datacapweb.DatacapRepositoryGeneralConfigurationPane";
	}

	/**
	 *  Defines the path to the connection parameters configuration page, which is defined as a Dijit class.
	 *  @return String containing the path to the connection parameters configuration page within the Datacap plugin.
	 */
	public String getConnectedConfigurationDijitClass() {
		return "datacapweb.DatacapRepositoryConfigurationParametersPane";
	}

	/**
	 *  This method creates the logon repository action class and executes its logon method.
	 *  @param callbacks Plugin service callbacks.
	 *  @param request The HttpServletRequest containing the HTTP servlet request.
	 *  @param userid String containing the user id credential.
	 *  @param password String containing the password credential.
	 *  @param repositoryConfig Repository configuration.
	 *  @return PluginRepositoryConnection instance of Datacap specific class extending the PluginRepositoryConnection class.
	 */
	public PluginRepositoryConnection logon(PluginServiceCallbacks callbacks, HttpServletRequest request, String userid, String password, RepositoryConfig repositoryConfig)
			throws Exception {

		// A fresh JSONResponse is made for each logon. It is not read again after
		// DatacapRepositoryLogon.logon returns.
		JSONResponse jsonResponse = new JSONResponse();
		try {
			Object obj = DatacapRepositoryLogon.class.newInstance();
			// execute the logon repository action
			return ((DatacapRepositoryLogon)obj).logon(callbacks, request, userid, password, repositoryConfig, jsonResponse);    	
		} 
		catch (Exception e) {
			// The error is logged here and then rethrown unchanged, so the caller still sees the
			// logon failure.
			callbacks.getLogger().logError(this, "logon", e);
			throw e;
		}
	}

	/**
	 *  This method creates the logoff repository action class and executes its logoff method.
	 *  @param callbacks Plugin service callbacks.
	 *  @param session The HttpSession containing the HTTP session.
	 *  @param connection PluginRepositoryConnection instance of Datacap specific class extending the PluginRepositoryConnection class.
	 */
	public void logoff(PluginServiceCallbacks callbacks, HttpSession session, PluginRepositoryConnection connection)  throws Exception {

		// This path passes only the session, so DatacapRepositoryLogoff gets no request and calls
		// the WTM logoff with a null locale.
		Object obj = DatacapRepositoryLogoff.class.newInstance();
		// execute the logoff repository action
		((DatacapRepositoryLogoff)obj).logoff(callbacks, session, connection);    	
	}	    

	/**
	 *  Defines the Datacap repository object model
	 *  @return String containing the path to the Datacap repository object model within the Datacap plugin.
	 */
	public String getRepositoryModelClass() {
		return "datacapweb.model.DCRepository";
	} 

}
