/*
 * Returns the repository's saved verify panels as a JSON string. readPanels is shared with
 * GetLatestPanelPluginService, so both services see the same list. It always yields a panelArray,
 * empty when the repository has no panel folder.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapPanelUtil;
import com.ibm.ecm.extension.PluginServiceCallbacks;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the verify panels saved for the repository as {"panelArray":[...]}.
 */
public class GetPanelListPluginService extends AbstractDatacapService {

	public String getId() {
		return "DatacapWebPluginService_getPanelList";
	}

	@Override
	public String onExecute(PluginServiceCallbacks callbacks, HttpServletRequest request,
			HttpServletResponse response) throws DatacapException {
		final String methodName = "onExecute";
		logEntry(methodName);
		String panelsString = readPanels(request, getRepositoryId());
		logExit(methodName);
		return panelsString;
	}

	/**
	 * Reads the panels of the repository from dcpanels/{repositoryId} under the web application
	 * root; no panel folder gives an empty panel list.
	 */
	static String readPanels(HttpServletRequest request, String repositoryId) throws DatacapException {
		// This is only <root>/dcpanels; DatacapPanelUtil.readPanelsFromFile adds the repository id
		// as the subfolder.
		String path = request.getSession().getServletContext().getRealPath("/")
				+ File.separator
				+ "dcpanels";
		String panelsString = null;
		try {
			panelsString = DatacapPanelUtil.readPanelsFromFile(path, repositoryId);
		} catch (Exception e) {
			DCMessage msg = DCMessage.getDCMessage("DC_READ_STR_FROM_FILE_ERROR", DCMessage.MessageType.ERROR, request.getLocale());
			msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
			msg.formatExplanation(new Object[]{path + File.separator + repositoryId});
			throw new DatacapException(msg, e);
		}
		// readPanelsFromFile returns null when the repository folder is missing. Substituting an
		// empty array keeps the {"panelArray":...} shape callers parse.
		if (panelsString == null) {
			panelsString = "{\"panelArray\":[]}";
		}
		return panelsString;
	}
}
