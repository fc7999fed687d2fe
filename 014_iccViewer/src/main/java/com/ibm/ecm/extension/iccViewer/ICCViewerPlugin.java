/*
 * Registers the plugin with the host framework by giving a fixed id and version, a localized
 * display name, the client Dojo module and configuration pane class, and one viewer definition and
 * one service. The viewer and service are new instances on every call.
 */
package com.ibm.ecm.extension.iccViewer;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginViewerDef;
import com.ibm.ecm.util.MessageUtil;

import java.util.Locale;

public class ICCViewerPlugin extends Plugin {
	@Override
	public String getId() {
		return "ICCViewerPlugin";
	}

	@Override
	public String getName() {
		return getName(Locale.getDefault());
	}

	@Override
	public String getName(Locale locale) {
		String name = MessageUtil.getMessage(locale, "plugins.iccViewerPlugin.name");
		// A null result, or the lookup key handed back unchanged, counts as a missing translation,
		// so the built-in name is returned instead.
		if (name == null || name.equals("plugins.iccViewerPlugin.name")) {
			name = "IBM Content Collector Viewer";
		}

		return name;
	}

	@Override
	public String getVersion() {
		return "2.0.3";
	}

	@Override
	public String getDojoModule() {
		return "iccViewerPluginDojo";
	}

	@Override
	public PluginViewerDef[] getViewers() {
		return new PluginViewerDef[] { new ICCViewerPluginViewerDef() };
	}

	@Override
	public PluginService[] getServices() {
		return new PluginService[] { new ICCViewerPluginService() };
	}

	@Override
	public String getConfigurationDijitClass() {
		return "iccViewerPluginDojo.ConfigurationPane";
	}

}
