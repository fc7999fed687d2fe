/*
 * Saves one panel sent from the browser and returns the repository's current panel list as a JSON
 * array string. onExecute reads the stored panels through DatacapPanelUtil and parses their
 * panelArray. When the request edits an existing panel, it deletes the original panel file first.
 * It then builds a panel object from request parameters, gives it an id one above the highest
 * stored id, and hands it to DatacapPanelUtil for saving. Finally it rereads the stored panels to
 * build the reply, and every failure is wrapped in a DatacapException with a localized message.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapPanelUtil;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class to save a panel into a file
 * 
 */
public class SavePanelListPluginService extends AbstractDatacapService {

	/**
	 * Get the dispatch name of the service
	 */
	public String getId() {
		return "DatacapWebPluginService_savePanelList";
	}

	/**
	 * 
	 * Save the panel into a file and return the panel list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String onExecute(PluginServiceCallbacks callbacks,
			HttpServletRequest request, HttpServletResponse response) throws DatacapException {
		
		String methodName="onExecute";
		
		logEntry(methodName);
		
		
		// The configuration is loaded only so it can be logged. With debug logging off this block
		// is skipped, so a configuration load failure aborts the save only in debug mode.
		if (isDebugEnabled()) {
			String config = "";
			try {
				config = callbacks.loadConfiguration();
			} catch (Exception e) {
				DCMessage msg = DCMessage.getDCMessage("DC_SAVE_PANEL_ERROR", DCMessage.MessageType.ERROR, request.getLocale());
				DCMessage moreInfoMsg = DCMessage.getDCMessage("DC_LOAD_USER_CONFIG_ERROR", DCMessage.MessageType.ERROR, request.getLocale());
				//Set the visible message
				msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
				msg.formatExplanation(new Object[]{moreInfoMsg.getExplanation()});				
				throw new DatacapException(msg, e);
			}
			
			logDebug(methodName, "configuration string before update panle is :" + config);
		}

		/*1.Load panels from json file*/
		DatacapPanelUtil.DC_PANELS_ROOT_PATH = request.getSession().getServletContext().getRealPath("/")
				+ File.separator
				+ "dcpanels"
				+ File.separator
				+ getRepositoryId();		
		// DC_PANELS_ROOT_PATH, a static field assigned just above on every request, is the panels
		// folder plus the repository id, while path stops at the panels folder.
		// isInsidePanelsFolder and the error explanations read the static root, so it must be set
		// before either runs.
		String path = request.getSession().getServletContext().getRealPath("/")
				+ File.separator
				+ "dcpanels";		
		
		String panelsString = null;
		try {
			panelsString = DatacapPanelUtil.readPanelsFromFile(path, getRepositoryId());
		} catch (Exception e) {
			DCMessage msg = DCMessage.getDCMessage("DC_SAVE_PANEL_ERROR", DCMessage.MessageType.ERROR, request.getLocale());
			DCMessage moreInfoMsg = DCMessage.getDCMessage("DC_READ_STR_FROM_FILE_ERROR", DCMessage.MessageType.ERROR, request.getLocale());
			
			msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
			moreInfoMsg.formatExplanation(new Object[]{DatacapPanelUtil.DC_PANELS_ROOT_PATH});
			msg.formatExplanation(new Object[]{moreInfoMsg.getExplanation()});	
			
			throw new DatacapException(msg, e);
		}
		// When nothing is read, an empty panelArray stands in, so parsing still succeeds and the
		// first panel saved gets id 1.
		if (panelsString == null) {			
			panelsString = "{\"panelArray\":[]}";
		}
		
		JSONObject jsonPanel;
		
		/*2.Covert JSONArray string to JSONArray object*/
		JSONArray panelList = null;
		try {
			// Only an IOException from parsing becomes a localized error. The casts assume the
			// top-level value is an object whose panelArray member is an array.
			panelList = (JSONArray) ((JSONObject) JSONObject.parse(panelsString)).get("panelArray");
		} catch (IOException e) {
			DCMessage msg = DCMessage.getDCMessage("DC_SAVE_PANEL_ERROR", DCMessage.MessageType.ERROR, request.getLocale());			
			DCMessage moreInfoMsg = DCMessage.getDCMessage("DC_JSON_BUILD_ERROR", DCMessage.MessageType.ERROR, request.getLocale());

			msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
			moreInfoMsg.formatExplanation(new Object[]{this.getClass().getSimpleName() + "::onExecute()"});
			msg.formatExplanation(new Object[]{moreInfoMsg.getExplanation()});	
			
			throw new DatacapException(msg, e);
		}		

		// A missing panel_ind or the value -2 marks a new panel; any other value means an existing
		// panel is being edited.
		String id = request.getParameter("panel_ind");// Is new panel?
		if ((id != null) && !id.equals("-2")) {// if updating an existing panel, then delete the original one
			String originalPanelName = request.getParameter("originalPanelName");
			// originalPanelName must resolve under the repository panels folder before its file is
			// deleted. A null name passes this check.
			if (!isInsidePanelsFolder(originalPanelName)) {
				DCMessage msg = DCMessage.getDCMessage("DC_SAVE_PANEL_ERROR", DCMessage.MessageType.ERROR, request.getLocale());
				DCMessage moreInfoMsg = DCMessage.getDCMessage("DC_SAVE_FILE_ERROR", DCMessage.MessageType.ERROR, request.getLocale());

				msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
				moreInfoMsg.formatExplanation(new Object[]{DatacapPanelUtil.DC_PANELS_ROOT_PATH});
				msg.formatExplanation(new Object[]{moreInfoMsg.getExplanation()});
				throw new DatacapException(msg, new IOException("Invalid panel name"));
			}
			DatacapPanelUtil.deleteFile(originalPanelName, getRepositoryId());
		}

		String htmlMarkup = request.getParameter("html_markup");		
		String panelName = request.getParameter("panel_name");
		String workflowId = request.getParameter("workflow_ind");
		String pageType = request.getParameter("page_type");
		String markupResources = request.getParameter("markup_resources");
		String fpId = request.getParameter("fpId");
				
		// Parameters are stored exactly as received, so any that are absent become null values in
		// the panel object.
		jsonPanel = new JSONObject();
		jsonPanel.put("workflow_ind",workflowId);
		jsonPanel.put("page_type", pageType);
		jsonPanel.put("html_markup", htmlMarkup);
		jsonPanel.put("panel_name", panelName);
		jsonPanel.put("markup_resources", markupResources);
		jsonPanel.put("fp_id", fpId );
		
		/*3.Generate id for new panel*/
		id = String.valueOf(generateIdForNewPanel(panelList));
		jsonPanel.put("panel_ind", id);

		/*4.Save panel to file*/
		try {
			// The save receives the full repository folder path and only the single new panel
			// object.
			DatacapPanelUtil.savePanelsToFile(path + File.separator + getRepositoryId(),
					jsonPanel, getRepositoryId());
		} catch (Exception e) {

			DCMessage msg = DCMessage.getDCMessage("DC_SAVE_PANEL_ERROR", DCMessage.MessageType.ERROR, request.getLocale());			
			DCMessage moreInfoMsg = DCMessage.getDCMessage("DC_SAVE_FILE_ERROR", DCMessage.MessageType.ERROR, request.getLocale());
			
			msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
			moreInfoMsg.formatExplanation(new Object[]{DatacapPanelUtil.DC_PANELS_ROOT_PATH});
			msg.formatExplanation(new Object[]{moreInfoMsg.getExplanation()});				
			throw new DatacapException(msg, e);			
		}
		String panelListJson;
		try {
			// The panels are read again after saving so the reply shows what is stored. Only the
			// panelArray value is returned, as JSON text.
			panelListJson = ((JSONObject) JSONObject.parse(DatacapPanelUtil.readPanelsFromFile(path, getRepositoryId()))).get("panelArray").toString();
		} catch (Exception e) {
			DCMessage msg = DCMessage.getDCMessage("DC_SAVE_PANEL_ERROR", DCMessage.MessageType.ERROR, request.getLocale());
			DCMessage moreInfoMsg = DCMessage.getDCMessage("DC_READ_STR_FROM_FILE_ERROR", DCMessage.MessageType.ERROR, request.getLocale());

			msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
			moreInfoMsg.formatExplanation(new Object[]{DatacapPanelUtil.DC_PANELS_ROOT_PATH});
			msg.formatExplanation(new Object[]{moreInfoMsg.getExplanation()});

			throw new DatacapException(msg, e);
		}
		
		logExit(methodName);
		
		return panelListJson;
	}

	/**
	 * Check that the given file name resolves to a location inside the panels folder
	 */
	private static boolean isInsidePanelsFolder(String fileName) {
		// A null name means no original file was named, and it is accepted.
		if (fileName == null) {
			return true;
		}
		try {
			// Both paths are made canonical so '..' segments and links resolve before comparing.
			// For example, 'a.json' passes, '../x/a.json' lands outside and fails, and '.'
			// resolves to the root itself, which is rejected. An IOException during resolution
			// counts as outside.
			File base = new File(DatacapPanelUtil.DC_PANELS_ROOT_PATH).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Get the next id
	 */
	private Integer generateIdForNewPanel(JSONArray panelList) {

		
		Integer id = null;
		// maxId starts at -2, and only a maximum of 1 or more is used; otherwise the result is 1.
		// Example: ids 0 and 3 give 4, while ids {0} or an empty list give 1.
		Integer maxId = -2;

		for (Iterator<JSONObject> itr = panelList.iterator(); itr.hasNext();) {
			JSONObject panel = itr.next();
			// Each panel_ind is read through its string form, so numeric and string ids both
			// parse. A panel without panel_ind, or with a non-numeric one, throws.
			id = Integer.valueOf(panel.get("panel_ind").toString());
			
			if (id >= maxId) {
				maxId = id;
			} 
		}

		if (maxId >= 1) {
			return (maxId + 1);
		} else {
			return 1;
		}
	}


	 /**
	  * Standalone entry point that parses a one-element sample panelArray and builds a panel
	  * object with the keys onExecute writes. It reads and writes no files.
	  */
	 public static void main(String[] args) throws Exception {
		String tmp = "{\"panelArray\":[{\"panelName\":\"tmpName\",\"htmlMarkup\":\"<div></div>\",\"pageType\":\"main_page\", \"markup_resources\":\"test title\",\"id\":0,\"workflowId\":2}]}";
		JSONArray origArray = (JSONArray)((JSONObject)JSONObject.parse(tmp)).get("panelArray");
		 
		JSONObject jsonPanel = new JSONObject();
		jsonPanel.put("panel_ind", 0);
		jsonPanel.put("workflow_ind",2);
		jsonPanel.put("page_type", "main_page123");
		jsonPanel.put("html_markup", "<div></div>");
		jsonPanel.put("panel_name", "tmpName123");
		jsonPanel.put("markup_resources", "{'title':'test title'}");		
		
		SavePanelListPluginService t = new SavePanelListPluginService();
		
		
	}
}
