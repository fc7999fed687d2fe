/*
 * Picks one panel from the repository's saved panel list. The list comes from
 * GetPanelListPluginService.readPanels as {"panelArray":[...]}. Each panel must match the
 * workflow_ind, page_type and fpId request parameters. Among the matches, the highest panel_ind
 * wins.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the panel saved last (the highest panel_ind) among the panels of the repository that
 * match the workflow_ind, page_type and fpId request parameters given; {} when none matches.
 */
public class GetLatestPanelPluginService extends AbstractDatacapService {

	public String getId() {
		return "DatacapWebPluginService_getLatestPanel";
	}

	@SuppressWarnings("unchecked")
	@Override
	public String onExecute(PluginServiceCallbacks callbacks, HttpServletRequest request,
			HttpServletResponse response) throws DatacapException {
		final String methodName = "onExecute";
		logEntry(methodName);
		String workflowId = request.getParameter("workflow_ind");
		String pageType = request.getParameter("page_type");
		String fpId = request.getParameter("fpId");

		String panelsString = GetPanelListPluginService.readPanels(request, getRepositoryId());
		JSONArray panelList = null;
		try {
			// A JSON parse failure is reported as DC_JSON_BUILD_ERROR, with this class and method
			// named in the explanation.
			panelList = (JSONArray) JSONObject.parse(panelsString).get("panelArray");
		} catch (IOException e) {
			DCMessage msg = DCMessage.getDCMessage("DC_JSON_BUILD_ERROR", DCMessage.MessageType.ERROR, request.getLocale());
			msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
			msg.formatExplanation(new Object[]{this.getClass().getSimpleName() + "::onExecute()"});
			throw new DatacapException(msg, e);
		}

		JSONObject latest = null;
		// Starting at Integer.MIN_VALUE lets any panel_ind, even a negative one, become the first
		// match.
		int latestId = Integer.MIN_VALUE;
		for (Object entry : panelList) {
			JSONObject panel = (JSONObject) entry;
			if (!matches(workflowId, panel.get("workflow_ind")) || !matches(pageType, panel.get("page_type"))
					|| !matches(fpId, panel.get("fp_id"))) {
				continue;
			}
			// panel_ind is read through toString, so a JSON number or a numeric string both work.
			// A non-integer value throws NumberFormatException. Example: matching panels with
			// panel_ind 3, 7 and 5 yield 7.
			int id = Integer.parseInt(panel.get("panel_ind").toString());
			// The comparison is strict, so on equal panel_ind values the first one in the list is
			// kept.
			if (id > latestId) {
				latestId = id;
				latest = panel;
			}
		}
		if (isDebugEnabled()) {
			logDebug(methodName, "workflow_ind = " + workflowId + ", page_type = " + pageType + ", fpId = " + fpId + ", panel_ind = " + (latest == null ? null : latest.get("panel_ind")));
		}
		logExit(methodName);
		return latest == null ? new JSONObject().toString() : latest.toString();
	}

	/**
	 * A parameter that is not given matches every panel.
	 */
	private static boolean matches(String parameter, Object value) {
		// Values are compared as strings, so a stored number 2 matches the parameter "2". A panel
		// lacking the field matches only a missing or empty parameter.
		return parameter == null || parameter.length() == 0 || (value != null && parameter.equals(value.toString()));
	}
}
