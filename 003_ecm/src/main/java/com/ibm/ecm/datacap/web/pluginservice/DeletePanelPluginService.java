/*
 * Deletes a saved panel definition for the current repository and reports success as JSON. It
 * first points the shared static panels root at dcpanels/<repository id> under the web
 * application's real path, so every later DatacapPanelUtil call uses that root. The named panel is
 * then deleted only if it exists.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.util.DatacapPanelUtil;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONObject;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeletePanelPluginService extends AbstractDatacapService{
	
	public String getId() {
		return "DatacapWebPluginService_deletePanel";
	}
	
	@Override
	public String onExecute(PluginServiceCallbacks callbacks, HttpServletRequest request,
			HttpServletResponse response) throws DatacapException {
		final String methodName = "onExecute";
		logEntry(methodName);
		DatacapPanelUtil.DC_PANELS_ROOT_PATH = request.getSession().getServletContext().getRealPath("/")
				+ File.separator + "dcpanels" + File.separator + getRepositoryId();
		String fileName = request.getParameter("panel_name");
		if (isDebugEnabled()) {
			logDebug(methodName, "panel_name will be deleted: "+fileName);
		}
		// A panel that does not exist is not treated as an error; the same success message is
		// returned.
		boolean isExisting = DatacapPanelUtil.isExistingFile(fileName, getRepositoryId());
		if (isExisting) {
			boolean flag = DatacapPanelUtil.deleteFile(fileName, getRepositoryId());
			if (!flag) {
				DCMessage msg = DCMessage.getDCMessage("DC_DELETE_FILE_ERROR", 
						DCMessage.MessageType.ERROR,
						request.getLocale());
				// The error explanation gives the full file path with the .json extension, for
				// example <root>/dcpanels/<repo>/myPanel.json.
				msg.formatExplanation(DatacapPanelUtil.DC_PANELS_ROOT_PATH + File.separator + fileName + ".json");
				throw new DatacapException(msg);
			}
		}
		JSONObject result = new JSONObject();
		result.put("msg", "delete success");
		logExit(methodName);
		return result.toString();
	}
	
	
}
