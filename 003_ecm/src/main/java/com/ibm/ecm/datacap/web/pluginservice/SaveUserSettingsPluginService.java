/*
 * Saves one user's Datacap web settings. The request body is read as a JSON object, and the
 * session's repository connections are searched for a Datacap connection whose appName equals the
 * application parameter. The body is merged into that user's stored configuration, replacing
 * either one module's entry or the whole document. Backslash runs in the scan directory are
 * collapsed before the result is saved. Only the first matching connection is updated, and the raw
 * body is returned as the service result.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.repositoryType.model.DatacapAppConnection;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCMessage.MessageType;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapRepositoryConfigParamUtil;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SaveUserSettingsPluginService extends AbstractDatacapService {

	/**
	 * One logger shared by all instances; used directly where the base-class log helpers are not.
	 */
	public static PluginLogger logger = DCLoggerManager.getLogger();

	public static JSONObject resultJSONObject;

	public SaveUserSettingsPluginService() {
		super();
	}

	public String getId() {
		return "DatacapWebPluginService_saveUserSettings";
	}

	/**
	 * Needs the application parameter plus a session map of connections under
	 * "plugin_repositories". If no connection matches, nothing is saved and the body is still
	 * returned.
	 */
	@Override
	protected String onExecute(PluginServiceCallbacks callbacks,
			HttpServletRequest request, HttpServletResponse response)
			throws DatacapException {
		String methodName = "onExecute";
		logEntry(methodName);
		if (isDebugEnabled()) {
			logDebug(getId() + " enter");
		}

		String application = request.getParameter("application");
		// When module is non-empty, the body replaces only that top-level key of the stored
		// settings; otherwise the body becomes the entire stored settings.
		String module = request.getParameter("module");

		JSONObject objOfModule = null;
		String userProfile = null;

		// serialize the json object
		try {
			InputStream is = request.getInputStream();
			byte[] buf = new byte[4096];
			int readLen = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads the whole body in 4096-byte chunks until read returns -1; toString then
			// decodes it as UTF-8.
			while ((readLen = is.read(buf)) != -1) {
				baos.write(buf, 0, readLen);
			}
			baos.flush();
			userProfile = baos.toString("UTF-8");
			
			logDebug(methodName, "from request userProfile = " + userProfile);
			// An empty body becomes an empty JSONObject, so every later step can assume an object
			// exists.
			if(userProfile != null && !userProfile.equals("")
					){
			objOfModule = JSONObject.parse(userProfile);}
			else{
				objOfModule = new JSONObject();
			}
		} catch (IOException e) {
			DCMessage msg = DCMessage
					.getDCMessage("DC_IO_EXCEPTION_ERROR",
							MessageType.ERROR, request.getLocale());
			msg.setText(DCResources
					.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION",
							request.getLocale()));
			throw new DatacapException(msg, e);
		}

		// value is only used for logging; the object itself is what gets merged.
		String value = objOfModule.toString();
		logDebug(methodName, "from request, after serialize,  objOfModule = "
				+ objOfModule);
		logDebug(methodName, "from request, after serialize,  value = " + value);

		HttpSession session = request.getSession();
		// Maps repository id to connection object. Entries of another class hit the
		// ClassCastException catch below, stay null and are skipped.
		HashMap connList = (HashMap) session
				.getAttribute("plugin_repositories");
		Iterator appItr = connList.keySet().iterator();
		String config = null;
		String oldUserSettings = null;

		while (appItr.hasNext()) {
			String repositoryId = (String) appItr.next();
			DatacapAppConnection appConnection = null;
			try {
				appConnection = (DatacapAppConnection) connList
						.get(repositoryId);
			} catch (ClassCastException ex) {
				logError(
						methodName,
						"Throw ClassCastException exception, did not save user settings.",
						ex);
			}

			// Only connections whose type equals "datacapRepoType", ignoring case, are considered.
			if (appConnection == null
					|| !appConnection
							.getType()
							.equalsIgnoreCase(
									"datacapRepoType"))
				continue;

			// get app name
			RepositoryConfig repositoryConfig = appConnection
					.getRepositoryConfig();

			String appName = null;
			try {
				appName = (String) DatacapRepositoryConfigParamUtil
						.getParameterValueByName(
								repositoryConfig,
								"appName");
			} catch (Exception e) {
				logger.logError(
						this,
						"onExecute",
						"RepositoryID: " + getRepositoryId()
								+ ", Fail to get repository parameters, cause:"
								+ e.getMessage());
				DCMessage msg = DCMessage.getDCMessage(
						"DC_GET_REP_PARA_ERROR", MessageType.ERROR,
						request.getLocale());
				msg.setText(DCResources
						.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION",
								request.getLocale()));
				throw new DatacapException(msg, e);
			}

			// Connections for other applications are skipped; the first one whose appName matches
			// is processed and ends the loop.
			if (!appName.equals(application))
				continue;

			// get the old user settings
			String userId = appConnection.getUserId();
			// Settings are stored per application and user, e.g. application "APT" and userId
			// "admin" give "UserSettings_APT_admin".
			String key = "UserSettings_" + application + "_" + userId;
			try {
				oldUserSettings = callbacks.loadUserConfiguration(key);
			} catch (Exception e) {
				DCMessage msg = DCMessage
						.getDCMessage("DC_LOAD_USER_CONFIG_ERROR",
								MessageType.ERROR, request.getLocale());
				msg.setText(DCResources
						.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION",
								request.getLocale()));
				throw new DatacapException(msg, e);
			}

			JSONObject obj = null;

			// Example: stored {"a":{..},"b":{..}} with module "b" keeps "a" and swaps in the new
			// "b". With no module, the stored settings are discarded and replaced by the body.
			if (oldUserSettings != null && !oldUserSettings.equals("")) {
				try {
					obj = JSONObject.parse(oldUserSettings);
				} catch (IOException e) {
					DCMessage msg = DCMessage
							.getDCMessage("DC_JSON_BUILD_ERROR",
									MessageType.ERROR, request.getLocale());
					msg.setText(DCResources
							.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION",
									request.getLocale()));
					throw new DatacapException(msg, e);
				}
				if (module != null && module.length() > 0)
					obj.put(module, objOfModule);
				else
					obj = objOfModule;
			} else {
				if (module != null && module.length() > 0) {
					obj = new JSONObject();
					obj.put(module, objOfModule);
				} else
					obj = objOfModule;
			}
			
			// collapse repeated backslashes in the scan directory
			try{
				// Only applies when the merged object has a top-level "datacapweb.client.Scan"
				// key, i.e. the module parameter was that name or the full body contained it. The
				// regex "\\+" matches one or more backslashes and each run becomes one, so
				// C:\\\\scan\\in becomes C:\scan\in.
				if(obj.containsKey("datacapweb.client.Scan")){
					JSONObject scanObj = (JSONObject) obj.get("datacapweb.client.Scan");
					if(scanObj != null){
						String scanDir = (String) scanObj.get("scanDir");
						if(scanDir != null){
							scanDir = scanDir.replaceAll("\\\\+","\\\\" );
							scanObj.put("scanDir", scanDir)	;
						}
					}
					}
				
				config = obj.serialize();
				
			} catch (IOException e) {
				DCMessage msg = DCMessage.getDCMessage("DC_JSON_SERILIZE_ERROR",
						MessageType.ERROR, request.getLocale());
				msg.setText(DCResources
						.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION",
								request.getLocale()));
				throw new DatacapException(msg, e);
			}

			// save the new settings
			try {
				// Saves the merged settings under the same key they were loaded from, so the next
				// load sees them.
				callbacks.saveUserConfiguration(key, config);
			} catch (Exception e) {
				DCMessage msg = DCMessage.getDCMessage(
						"DC_SAVE_PLUGIN_SETTING_ERROR", MessageType.ERROR,
						request.getLocale());

				msg.setText(DCResources
						.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION",
								request.getLocale()));
				throw new DatacapException(msg, e);
			}

			if (isDebugEnabled()) {
				logDebug(methodName,
						"called callbacks.saveUserConfiguration key = " + key
								+ ", config = " + config);
			}
			// Stops after the first matching connection, so a second connection with the same
			// appName is never updated.
			break;
		}

		// Returns the request body as received, not the merged configuration that was saved.
		return userProfile;
	}
}
