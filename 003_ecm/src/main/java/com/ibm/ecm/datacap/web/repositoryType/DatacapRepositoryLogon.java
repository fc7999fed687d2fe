/*
 * Logs a user on to a Datacap application through DatacapWTMWrapper and keeps the resulting
 * DatacapAppConnection in the HTTP session. performAction takes the user, password, station and
 * application from the request and calls logon. logon fills in missing values from the repository
 * configuration, calls the wrapper, and builds the connection from the returned user profile and
 * privileges, the stored modified date and the extra batch attributes. The connection is stored
 * under two keys: the repository name in the datacap_servers table through setConnection, and the
 * repository object ID in the plugin_repositories map in performAction. The fields wTMURI,
 * station, logonApp and customizedRes carry values from performAction into logon and then into the
 * connection.
 */
package com.ibm.ecm.datacap.web.repositoryType;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.repositoryType.model.DatacapAppConnection;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapRepositoryConfigParamUtil;
import com.ibm.ecm.datacap.web.util.DatacapResponse;
import com.ibm.ecm.datacap.web.util.DatacapUtil;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginRepositoryConnection;
import com.ibm.ecm.extension.PluginRepositoryLogonException;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.datacap.wtm.wrapper.DatacapWTMWrapper;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DatacapRepositoryLogon {

	/**
	 * wTM address for the logon. performAction resets it to null, so logon reads it from the
	 * repository configuration whenever it reads configuration at all.
	 */
	private String wTMURI = null;
	/**
	 * Station sent to the wTM logon. The request's defaultStation holds only when logon skips
	 * configuration. Otherwise a saved user station or the configured defaultStation replaces it.
	 */
	private String station = null;
	/**
	 * Application name. A non-null appName from the request wins over the configured appName,
	 * because logon reads the configuration only when this is null.
	 */
	private String logonApp = null;
	// customized resource used for the visible batch fields settings
	private String customizedRes = null;
	private PluginLogger logger = DCLoggerManager.getLogger();
	
	/**
	 * Answers the logon request. On success it writes a servers array and, when one is generated,
	 * a security token. A DatacapException is logged and written as error info instead. A
	 * PluginRepositoryLogonException from logon is not caught here and reaches the caller.
	 */
	public void performAction(PluginServiceCallbacks callbacks,
			RepositoryConfig repositoryConfig, HttpServletRequest request,
			HttpServletResponse response) throws PluginRepositoryLogonException {

		logger.logEntry(this, "performAction", request);
		String userid = request.getParameter("userid"); //$NON-NLS-1$
		// An absent or empty userid falls back to the user of the connection already stored under
		// the request's repositoryId.
		if (userid == null || userid.isEmpty()) { //$NON-NLS-1$
			DatacapAppConnection conn = getConnection(request);
			userid = conn.getUserId();
		}
		String password = request.getParameter("password"); //$NON-NLS-1$
		// Cleared so that a value left by an earlier call on this instance is not reused.
		wTMURI = null;
		station = request.getParameter("defaultStation"); //$NON-NLS-1$
		logonApp = request.getParameter("appName"); //$NON-NLS-1$
		//callbacks is PluginServiceCallbacks
		JSONResponse jsonResponse = new JSONResponse();
		try {
			DatacapAppConnection appConn = (DatacapAppConnection)logon(callbacks, request, userid, password, repositoryConfig, jsonResponse);
			// register the connection in the session and report the connected server
			if(appConn != null) {
				// The plugin_repositories map is created in the session on the first logon.
				// Entries are keyed by repository object ID, while setConnection inside logon keys
				// the same connection by repository name.
				Map<String,PluginRepositoryConnection> pluginRepositoryConnectionList = (Map<String, PluginRepositoryConnection>) request.getSession(true).getAttribute("plugin_repositories");
				if(pluginRepositoryConnectionList == null) {
					pluginRepositoryConnectionList = new HashMap<String, PluginRepositoryConnection>();
					request.getSession(true).setAttribute("plugin_repositories", pluginRepositoryConnectionList);
				}
				pluginRepositoryConnectionList.put(repositoryConfig.getObjectId(), appConn);
				
				JSONArray servers = new JSONArray();
				JSONObject server = new JSONObject();
				server.put("connected", true); //$NON-NLS-1$
				server.put("id",  repositoryConfig.getName()); //$NON-NLS-1$
				server.put("repositoryId", logonApp); //$NON-NLS-1$ 
				server.put("userId", userid); //$NON-NLS-1$
				// putAll runs after the fixed keys, so any key from getOnConnectedJSON with the
				// same name replaces connected, id, repositoryId or userId.
				server.putAll(appConn.getOnConnectedJSON());
				servers.add(server);
				jsonResponse.put("servers", servers);
	    		
	    		String token = new SecurityTokenManager().generateToken(request);
	    		if (token != null && jsonResponse != null) {
	    			jsonResponse.put("security_token", token); //$NON-NLS-1$
	    		}	    		
			}
			try
	        {
				// Write failures are wrapped as DatacapException so the outer catch turns them
				// into an error response.
				callbacks.writeJSONResponse(jsonResponse, response);
	        }
	        catch (IOException e)
	        {
	            DCMessage msg = DCMessage.getDCMessage("DC_IO_EXCEPTION_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
	            msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale())); //$NON-NLS-1$
	            throw new DatacapException(msg, e);        
	        }
	        catch(Exception e)
	        {
	            DCMessage msg = DCMessage.getDCMessage("DC_GENERAL_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
	            msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale())); //$NON-NLS-1$
	            throw new DatacapException(msg, e);
	        }
		} catch (DatacapException e) {
			logger.logError(this, "performAction", request, e); //$NON-NLS-1$
			DatacapRepositoryUtils.writeErrorInfo(response, e.getDCMessage());
		}

		logger.logExit(this, "performAction", request); //$NON-NLS-1$
	}
	   
	/**
	 * Performs the wTM logon and returns the filled connection, which it also stores through
	 * setConnection. It does not return null: a null wrapper response ends in a DC_LOGON_ERROR
	 * DatacapException. Configuration, parser, I/O and connection-building failures become
	 * DatacapExceptions. Failures raised by the wrapper call itself become
	 * PluginRepositoryLogonExceptions.
	 */
	public PluginRepositoryConnection logon(PluginServiceCallbacks callbacks, HttpServletRequest request, String userid, String password, RepositoryConfig repositoryConfig, JSONResponse jsonResponse) throws DatacapException, PluginRepositoryLogonException{
		PluginLogger logger = callbacks.getLogger();
		String methodName = "logon";
		logger.logEntry(this, methodName, request); //$NON-NLS-1$
		long startTime = System.currentTimeMillis();
		
		JSONArray visibleAttrsSetByAdmin = null; 
		// Configuration is read only when the custom properties string is longer than one
		// character. Otherwise the fields keep the values set by performAction, including the null
		// wTMURI.
		if (repositoryConfig != null && repositoryConfig.getCustomProperties() != null && repositoryConfig.getCustomProperties().length() > 1) {
			try
            {
            	if (wTMURI == null) {
            		wTMURI = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "wTMURI"); //$NON-NLS-1$
            	}
            	if (logonApp == null) {
            		logonApp = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "appName"); //$NON-NLS-1$
            	}
            	// the station from the user settings wins over the default station
            	request.getSession().setAttribute("session_userid", userid); //$NON-NLS-1$
            	// The saved-settings lookup keys on logonApp, so logonApp must be resolved above
            	// before this call.
            	String stnIdFromUserSetting = getStationIdFromUserSetting(callbacks, userid, repositoryConfig.getName(), logonApp);
            	if (stnIdFromUserSetting != null && !"".equals(stnIdFromUserSetting)) {
            		station = stnIdFromUserSetting;
            	} else {
            		// A null or empty saved station falls back to the configured defaultStation.
            		// This replaces any defaultStation that came with the request.
            		station = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "defaultStation"); //$NON-NLS-1$
            	}
            	
            	// visible batch fields settings
            	visibleAttrsSetByAdmin = (JSONArray) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "selectedAttrIds"); //$NON-NLS-1$
            	customizedRes = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "customizedRes"); //$NON-NLS-1$
            }
            catch(Exception e)
            {
            	// Any failure here aborts the logon, including an unparsable saved user
            	// configuration thrown from getStationIdFromUserSetting.
            	logger.logError(this, "onExecute", "Fail to get repository parameters", e); //$NON-NLS-1$
                DCMessage msg = DCMessage.getDCMessage("DC_GET_REP_PARA_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
                msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale())); //$NON-NLS-1$
                throw new  DatacapException(msg, e);
            }
		}
		DatacapResponse<?> response = null;
		try {
			// The elapsed time is logged only after a successful wrapper call.
			response = DatacapWTMWrapper.logon(wTMURI, request.getSession(), logonApp, userid, password, station, request.getLocale());
			logger.logPerf(this, "logon to wTM", new Date(System.currentTimeMillis() - startTime)); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {
			DCMessage msg = DCMessage.getDCMessage("DC_JSON_BUILD_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
            msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale())); //$NON-NLS-1$
            throw new DatacapException(msg, e);
        } catch (SAXException e) {
        	DCMessage msg = DCMessage.getDCMessage("DC_XML_BUILD_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
            msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale())); //$NON-NLS-1$
            throw new DatacapException(msg, e);
        } catch (IOException e) {
        	DCMessage msg = DCMessage.getDCMessage("DC_IO_EXCEPTION_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
            msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale())); //$NON-NLS-1$
            throw new DatacapException(msg, e);
        } catch (DatacapException e) {
        	// map the logon error to the matching logon exception type
        	if (e.getDCMessage().getId() == 6705) {
        		throw new PluginRepositoryLogonException(2);
        	} else if (e.getDCMessage().getId() == 6704) {
        		throw new PluginRepositoryLogonException(1);
        	} else if (e.getDCMessage().getId() == 6707) {
        		throw new PluginRepositoryLogonException(5);
        	} else {
        		// Any message ID other than 6705, 6704 or 6707 maps to the same code as 6704.
        		throw new PluginRepositoryLogonException(1);
        	}
		} catch (Exception e) {
			// Any other exception type from the wrapper maps to the same code as 6705.
			throw new PluginRepositoryLogonException(2);
		}
		if (response != null) {
			// The wTM ID is read from the session attribute named logonApp plus "_wTmId", e.g.
			// Claims_wTmId for application Claims. It is null if nothing is stored under that
			// name.
			String wTmId = (String) request.getSession().getAttribute(logonApp + "_wTmId"); //$NON-NLS-1$
			DatacapAppConnection appConnection = null;
			try
            {
				appConnection = new DatacapAppConnection(DatacapPluginRepositoryType.REPOSITORY_TYPE_ID,
                    userid, repositoryConfig);
                
            }
            catch(Exception e)
            {
            	DCMessage msg = DCMessage.getDCMessage("DC_CANT_CREATE_APPCONN_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
                msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale())); //$NON-NLS-1$
                throw new DatacapException(msg, e);
            }
			appConnection.setwTmId(wTmId);
			appConnection.setDcAppName(logonApp);
			appConnection.setwTmURI(wTMURI);
			appConnection.setDcStation(station);
			JSONObject logonResult = (JSONObject) response.getResponseData();
			appConnection.setUserProfile((JSONObject) logonResult.get("userProfile")); //$NON-NLS-1$
			//Set up user permission
			JSONArray privilegesList = (JSONArray) appConnection.getUserProfile().get("privileges"); //$NON-NLS-1$
			// Each privilege's ID and Allowed values are turned into strings. Boolean.valueOf
			// gives true only for "true" in any case, so an Allowed of "1" or "yes" is stored as
			// false.
			for (Object pri : privilegesList) {
				JSONObject privilege = (JSONObject) pri;
				String privName = privilege.get("ID").toString(); //$NON-NLS-1$
				String privValue = privilege.get("Allowed").toString(); //$NON-NLS-1$
				appConnection.setPrivilege(privName, Boolean.valueOf(privValue));
			}
			if (logger.isDebugLogged()) {
				logger.logDebug(this, "logon", request, "return application connection"); //$NON-NLS-1$
			}
        
			/* read when last modified */
			String key = DatacapUtil.MODIFIEDDATE + "_" + logonApp;  //$NON-NLS-1$
			String modifiedDate = null;
			// The setting key is DatacapUtil.MODIFIEDDATE, "_" and logonApp, so one value is kept
			// per application. A read failure aborts the logon as an I/O error.
			try {
				modifiedDate = DatacapUtil.readSetting(callbacks, key);
			} catch (Exception e) {
				DCMessage msg = DCMessage.getDCMessage("DC_IO_EXCEPTION_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
	            msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale())); //$NON-NLS-1$
	            throw new DatacapException(msg, e);
			}
			appConnection.setModifiedDate(modifiedDate);
			
			// get the available extra batch attributes through GetExtraTMBatchAttributes
			JSONObject res = DatacapWTMWrapper.getExtraTMBatchAttributes(wTMURI, request, logonApp, customizedRes);
			// The wrapper is called with customizedRes from configuration. The full attribute list
			// and the admin-selected IDs are both kept on the connection. visibleAttrsSetByAdmin
			// stays null when configuration was not read.
			JSONArray availableAttributes = (JSONArray) res.get("attributes");
			appConnection.setVisibleAttrsSetByAdmin(visibleAttrsSetByAdmin);
			appConnection.setAllAvailableAttrs(availableAttributes);
				
			logger.logPerf(this, methodName, new Date(System.currentTimeMillis() - startTime));
			// Stored in datacap_servers under the repository name, replacing any earlier
			// connection for that name.
			setConnection(request, appConnection, repositoryConfig.getName());
			logger.logExit(this, methodName);
			return appConnection;
		}

		// Reached only when the wrapper returned null without throwing.
		DCMessage dcmessage = DCMessage.getDCMessage("DC_LOGON_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
		logger.logPerf(this, methodName, new Date(System.currentTimeMillis() - startTime));
		logger.logExit(this, methodName);

		throw new DatacapException(dcmessage);
	}
	
	// reads the station of the repository from the stored user settings
	private String getStationIdFromUserSetting(PluginServiceCallbacks callbacks, String userid, String repositoryId, String applicationName) throws Exception {
		// user settings are stored under UserSettings_applicationName_userid
		String key = "UserSettings" +  "_" + applicationName + "_" + userid; //$NON-NLS-1$
		// Returns null when no configuration is saved or when the global or userStationSetting
		// objects are absent. Otherwise it returns the value under repositoryId plus "_station",
		// e.g. Main_station for repository Main, which may itself be null.
		String userSettings = callbacks.loadUserConfiguration(key);
		if (userSettings != null) {
			// A string that is not a JSON object makes parse throw or the cast fail; logon reports
			// either as a parameter error.
			JSONObject userSettingsObj = (JSONObject) JSONObject.parse(userSettings);
			//try to get UserStationSettings
			JSONObject globalSettingsObj = (JSONObject) userSettingsObj.get("global"); //$NON-NLS-1$
			if (globalSettingsObj != null) {
				JSONObject userStationSetting = (JSONObject) globalSettingsObj.get("userStationSetting"); //$NON-NLS-1$
				if (userStationSetting != null) {
					//get stationId
					String stationId = (String) userStationSetting.get(repositoryId + "_station"); //$NON-NLS-1$
					return stationId;
				}
			}
		}
		return null;
	}
    
	/**************************************************************************
	  * Methods to get or set connection for a repository ID
	 *************************************************************************/
    
	public DatacapAppConnection getConnection(HttpServletRequest request, String serverName)
	{
		return DatacapUtil.getConnection(request, serverName);
	}

	/**
	 * Looks up the connection for the request's repositoryId parameter. performAction uses it when
	 * no userid is supplied.
	 */
	protected DatacapAppConnection getConnection(HttpServletRequest request)
	{
		String methodName = "getConnection"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		DatacapAppConnection connection = null;

		String serverName = request.getParameter("repositoryId"); //$NON-NLS-1$
		connection = getConnection(request, serverName);
		Logger.logExit(this, methodName, request);
		return connection;
	}
	
    /**
     * Passing null makes setConnection key the entry by the request's repositoryId parameter.
     */
    protected static void setConnection(HttpServletRequest request, DatacapAppConnection connection) {
    	setConnection(request, connection, null);
    }
    
    /**
     * Puts the connection into the session's datacap_servers Hashtable, keyed by repositoryId or,
     * when that is null, by the request's repositoryId parameter. A later put with the same key
     * replaces the earlier connection. Hashtable rejects null keys and values, so a null key or
     * connection throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
	public static void setConnection(HttpServletRequest request, DatacapAppConnection connection, String repositoryId) {
        String methodName = "setConnection"; //$NON-NLS-1$
        Logger.logEntry(DatacapRepositoryLogon.class, methodName, request);
        Hashtable<String,DatacapAppConnection> connectionList = (Hashtable<String,DatacapAppConnection>) request.getSession(true).getAttribute("datacap_servers"); //$NON-NLS-1$
        Logger.logDebug(DatacapRepositoryLogon.class, methodName, request, " connectionList: " + connectionList); //$NON-NLS-1$
        // On first use the table is created and the method calls itself once. The second pass
        // finds the table and does the put.
        if (connectionList == null)
        {
            createConnectionList(request);
            setConnection(request, connection, repositoryId);
        }
        else
        {
            Logger.logDebug(DatacapRepositoryLogon.class, methodName, request, "repositoryId: " + repositoryId); //$NON-NLS-1$
            String serverName = repositoryId;
            if (repositoryId == null)
            	serverName = request.getParameter("repositoryId");

            if (Logger.isDebugLogged()) {
                // connection is dereferenced here only when debug logging is on.
                Logger.logDebug(DatacapRepositoryLogon.class, methodName, request, "application name: " + connection.getDcAppName()); //$NON-NLS-1$
            }
            Logger.logDebug(DatacapRepositoryLogon.class, methodName, request, "serverName: " + serverName); //$NON-NLS-1$
            connectionList.put(serverName, connection);
        }
        Logger.logExit(DatacapRepositoryLogon.class, methodName, request);
    }

    /**
     * Replaces the session attribute unconditionally; setConnection calls it only when the
     * attribute is absent.
     */
    private static void createConnectionList(HttpServletRequest request)
    {
        @SuppressWarnings("rawtypes")
		Hashtable connections = new Hashtable();
        request.getSession(true).setAttribute("datacap_servers", connections); //$NON-NLS-1$
    }
}
