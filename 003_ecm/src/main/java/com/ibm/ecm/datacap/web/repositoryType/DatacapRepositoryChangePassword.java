package com.ibm.ecm.datacap.web.repositoryType;

import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.repositoryType.model.DatacapAppConnection;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapRepositoryConfigParamUtil;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.datacap.wtm.wrapper.DatacapWTMWrapper;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

	/**
	 *  This class defines the actions to be taken to change the password of the Datacap user when performing a changePassword repository action.
	 *
	 *  The performAction method is implemented to:
	 *  - read the user id, the old password (password) and the new password (new_password) from the request
	 *  - call the WTM change password method for the application of the repository
	 *  - write the WTM answer, or the error, to the response
	 */
public class DatacapRepositoryChangePassword {

	private PluginLogger logger = DCLoggerManager.getLogger();

	public void performAction(PluginServiceCallbacks callbacks, RepositoryConfig repositoryConfig, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		logger.logEntry(this, "performAction", request);
		String userid = request.getParameter("userid"); //$NON-NLS-1$
		if (userid == null || userid.isEmpty()) {
			// fall back to the user of the open connection
			DatacapAppConnection conn = (DatacapAppConnection) callbacks.getPluginRepositoryConnection(request.getParameter("repositoryId")); //$NON-NLS-1$
			if (conn != null) {
				userid = conn.getUserId();
			}
		}
		String oldPassword = request.getParameter("password"); //$NON-NLS-1$
		String newPassword = request.getParameter("new_password"); //$NON-NLS-1$
		try {
			String wTMURI = null;
			String appName = null;
			try {
				wTMURI = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "wTMURI"); //$NON-NLS-1$
				appName = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "appName"); //$NON-NLS-1$
			} catch (Exception e) {
				DCMessage msg = DCMessage.getDCMessage("DC_GET_REP_PARA_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
				msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale())); //$NON-NLS-1$
				throw new DatacapException(msg, e);
			}
			JSONObject result;
			try {
				result = DatacapWTMWrapper.changeUserPassword(wTMURI, request.getSession(), appName, userid, oldPassword, newPassword, request.getLocale());
			} catch (DatacapException e) {
				throw e;
			} catch (Exception e) {
				DCMessage msg = DCMessage.getDCMessage("DC_IO_EXCEPTION_ERROR", DCMessage.MessageType.ERROR, request.getLocale()); //$NON-NLS-1$
				msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale())); //$NON-NLS-1$
				throw new DatacapException(msg, e);
			}
			JSONResponse jsonResponse = new JSONResponse();
			jsonResponse.putAll(result);
			callbacks.writeJSONResponse(jsonResponse, response);
		} catch (DatacapException e) {
			logger.logError(this, "performAction", request, e); //$NON-NLS-1$
			DatacapRepositoryUtils.writeErrorInfo(response, e.getDCMessage());
		}
		logger.logExit(this, "performAction", request); //$NON-NLS-1$
	}
}
