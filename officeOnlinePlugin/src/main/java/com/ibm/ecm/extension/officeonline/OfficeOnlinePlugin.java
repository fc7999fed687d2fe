package com.ibm.ecm.extension.officeonline;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginService;

import java.util.Locale;

/**
 * The Office Online plug-in: the WOPI servlet (/wopi/*) hands every request of the Office Online
 * server to its service OfficeOnlineCommands.
 */
public class OfficeOnlinePlugin extends Plugin {

	@Override
	public String getId() {
		return "officeOnlinePlugin";
	}

	@Override
	public String getName(Locale locale) {
		return "Office Online";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public PluginService[] getServices() {
		return new PluginService[] { new OfficeOnlineCommands() };
	}
}
