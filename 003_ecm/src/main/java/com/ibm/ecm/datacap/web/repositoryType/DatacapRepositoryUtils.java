package com.ibm.ecm.datacap.web.repositoryType;

import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.json.JSONMessage;
import com.ibm.ecm.json.JSONResponse;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Helpers shared by the Datacap repository actions and plugin services.
 */
public class DatacapRepositoryUtils {

	private DatacapRepositoryUtils() {
	}

	/**
	 * Writes the message to the response as a JSON response with one entry in its "errors" array,
	 * the form the client shows as an error dialog.
	 */
	public static void writeErrorInfo(HttpServletResponse response, DCMessage msg) {
		JSONResponse jsonResponse = new JSONResponse();
		jsonResponse.addErrorMessage(new JSONMessage(msg.getId(), msg.getText(), msg.getExplanation(),
				msg.getUserResponse(), msg.getAdminResponse(), msg.getMoreInformation()));
		try {
			PrintWriter writer = response.getWriter();
			writer.print(jsonResponse.serialize());
			writer.flush();
		} catch (IOException e) {
			PluginLogger logger = DCLoggerManager.getLogger();
			if (logger != null) {
				logger.logError(DatacapRepositoryUtils.class, "writeErrorInfo", "Fail to write the error " + msg, e);
			}
		}
	}
}
