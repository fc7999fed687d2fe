package com.ibm.ecm.extension.officeonline;

import com.ibm.ecm.actions.office.OfficeOnlineActionHandler;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the WOPI request (CheckFileInfo, GetFile, Lock, PutFile, ...) that the WOPI servlet hands on.
 */
public class OfficeOnlineCommands extends PluginService {

	@Override
	public String getId() {
		return "OfficeOnlineCommands";
	}

	@Override
	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {
		OfficeOnlineActionHandler.invokeAction(request, response);
	}
}
