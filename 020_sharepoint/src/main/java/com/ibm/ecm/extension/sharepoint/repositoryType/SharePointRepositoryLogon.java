/*
 * Handles the logon repository action. It reads the user id, password and server URL from the
 * request, trims the URL back to its site root and builds a Connection. On success the connection
 * is stored in the session map "plugin_repositories" under the repository's object id, and a
 * "servers" entry marked connected is returned. Failures become JSON error entries from the
 * plugin's message bundle, chosen by HTTP status or exception type. The logon method is also
 * called directly by the repository type's own logon.
 */
package com.ibm.ecm.extension.sharepoint.repositoryType;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.sharepoint.repositoryType.model.Connection;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpStatus;

public class SharePointRepositoryLogon {
	/**
	 * Constructor.
	 */
	public SharePointRepositoryLogon() {
	}	

	/**
	 * Performs the logon repository action and writes the JSON response. See SharePointPluginRepositoryType.logon.
	 * 
	 * @param callbacks
	 * @param repositoryConfig
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	
	public void performAction(
			PluginServiceCallbacks callbacks,
			RepositoryConfig repositoryConfig, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "performAction"; //$NON-NLS-1$

		callbacks.getLogger().logEntry(this, methodName, request);
		// entryDate is handed to the closing logPerf call so the completion entry can be measured
		// against this start.
		Date entryDate = callbacks.getLogger().logPerf(this, methodName, request, "SharePointRepositoryLogon.performAction - start"); //$NON-NLS-1$

		SharePointRepositoryUtils spUtils = new SharePointRepositoryUtils();
		
		// get the userId/password, serverName...
		String userid = request.getParameter("userid"); //$NON-NLS-1$
		String password = request.getParameter("password"); //$NON-NLS-1$
		String url = request.getParameter("serverName"); //$NON-NLS-1$
		callbacks.getLogger().logDebug(this, methodName, "Url before stripping extraneous characters: " + url); //$NON-NLS-1$
		if (url != null) {
			int index = url.lastIndexOf("_layouts"); //$NON-NLS-1$
			if (index > 0) {
				url = url.substring(0, index);
			} else {
				index = url.lastIndexOf("SitePages"); //$NON-NLS-1$
				if (index > 0) {
					url = url.substring(0, index);
				}
			}
			repositoryConfig.setServerName(url);
		}
		callbacks.getLogger().logDebug(this, methodName, "Url after stripping extraneous characters: " + url); //$NON-NLS-1$
				
		// prepare response object
		JSONResponse jsonResponse = new JSONResponse();
		
		try {
			PluginRepositoryConnection connection = logon(request, userid, password, repositoryConfig);
			
			if (connection != null) {
				callbacks.getLogger().logDebug(this, methodName, "Adding connection to connection map."); //$NON-NLS-1$
				@SuppressWarnings("unchecked")
				Map<String, PluginRepositoryConnection> pluginRepositoryConnectionList = (Map<String, PluginRepositoryConnection> )request.getSession(true).getAttribute("plugin_repositories");
				// The map is created on the first logon of the session. Because it is keyed by
				// repository object id, a repeated logon to the same repository replaces the
				// earlier connection.
				if (pluginRepositoryConnectionList == null) {
					pluginRepositoryConnectionList= new HashMap<String, PluginRepositoryConnection>();
					request.getSession(true).setAttribute("plugin_repositories", pluginRepositoryConnectionList); //$NON-NLS-1$
				}
				pluginRepositoryConnectionList.put(repositoryConfig.getObjectId(), connection);
				
				JSONArray servers = new JSONArray();
				jsonResponse.put("servers", servers); //$NON-NLS-1$
				
				JSONObject server = new JSONObject();
				
				server.put("connected", true); //$NON-NLS-1$
				// The id returned is the repository's name, not the object id used as the session
				// key.
				server.put("id", repositoryConfig.getName()); //$NON-NLS-1$
				
				servers.add(server);
			}

		} catch (Exception e) {
			callbacks.getLogger().logError(this, methodName, e);
			
			ResourceBundle bundle = ResourceBundle.getBundle(
					"com.ibm.ecm.extension.sharepoint.nls.messages", // resource bundle name  //$NON-NLS-1$
				request.getLocale(), 
				getClass().getClassLoader());
			
			// Check for an Invalid credentials or mal-formed URL and handle
			// these cases.
			if (e instanceof SharePointException){
				int statusCode = ((SharePointException)e).getStatusCode();
				// A 401 means the user id or password was rejected. The error uses the dedicated
				// bad-credentials bundle keys instead of handleException, so it carries no
				// explanation text.
				if (statusCode == HttpStatus.SC_UNAUTHORIZED ){
					// password or userid incorrect
					callbacks.getLogger().logDebug(this, methodName, "Invalid credentials."); //$NON-NLS-1$

					// Return json indicating an invalid credentials
					JSONArray errors = new JSONArray(); 
					jsonResponse.put("errors", errors); //$NON-NLS-1$
					JSONObject error = new JSONObject();
					error.put("number", bundle.getString("error.bad.userid.password.id")); //$NON-NLS-1$ //$NON-NLS-2$
					error.put("userResponse", bundle.getString("error.bad.userid.password.userResponse")); //$NON-NLS-1$ //$NON-NLS-2$
					error.put("text", bundle.getString("error.bad.userid.password")); //$NON-NLS-1$ //$NON-NLS-2$
					
					errors.add(error);

				} else if (statusCode == HttpStatus.SC_NOT_FOUND){
					// An invalid URL generally results in SC_NOT_FOUND.
					callbacks.getLogger().logDebug(this, methodName, "URL not found."); //$NON-NLS-1$

					// A 404 is treated as a bad server URL and gives the same fatal invalid-URL
					// error as an unknown host.
					jsonResponse = spUtils.getInvalidUrlJSONResponse(bundle);
				} else {
					callbacks.getLogger().logDebug(this, methodName, "Exception, status code is: " + statusCode); //$NON-NLS-1$

					// Other status codes go to handleException, which uses the exception's own
					// message id and folds the SharePoint error body into the explanation.
					jsonResponse = spUtils.handleException (bundle, response, e);
				}
				
			} else if ((e instanceof UnknownHostException) ||
					(e instanceof MalformedURLException)) {
				callbacks.getLogger().logDebug(this, methodName, "Unknown host or malformed URL."); //$NON-NLS-1$

				jsonResponse = spUtils.getInvalidUrlJSONResponse(bundle);

			} else {
				callbacks.getLogger().logDebug(this, methodName, "Unknown exception occurred"); //$NON-NLS-1$
				jsonResponse = spUtils.handleException (bundle, response, e);
			}
		}
		
		
		// Reached after both the success path and the handled error paths, so the client receives
		// either servers or errors.
		callbacks.writeJSONResponse(jsonResponse, response);
		
		callbacks.getLogger().logPerf(this, methodName, request, entryDate, "SharePointRepositoryLogon.performAction - completed"); //$NON-NLS-1$

		callbacks.getLogger().logExit(this, methodName, request);
	}
	
	/**
	 * Only constructs the Connection, so any exception comes from that constructor. Callers map a
	 * SharePointException with status 401 to a credentials error.
	 */
	public PluginRepositoryConnection logon(HttpServletRequest request, String userid, String password,
			RepositoryConfig repositoryConfig) throws Exception {
		return new Connection(SharePointPluginRepositoryType.REPOSITORY_TYPE_ID, 
				userid, password, repositoryConfig, request);

	}	
}
