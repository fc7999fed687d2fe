/*
 * Registers the ICA integration with the host client: each getter returns a fixed piece the host
 * asks for, namely the service that proxies to the ICA server, the result action, the feature
 * pane, and two menu types with the menus that name them, plus the Dojo module, script and
 * stylesheet paths. The menus and their types are linked only by matching id strings, so renaming
 * one side means renaming the other.
 */
package com.ibm.ecm.extension.ica;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.util.MessageUtil;

import java.util.Locale;

public class ICAPlugin extends Plugin {
	public String getId() {
		return "ICAPlugin";
	}
	
	public String getName() {
		return getName(Locale.getDefault());
	}
	
	/**
	 * Falls back to the English product name when the message lookup yields null or just echoes
	 * the key back unchanged.
	 */
	public String getName(Locale locale) {
		String name = MessageUtil.getMessage(locale, "plugins.icaPlugin.name");
		if (name == null || name.equals("plugins.icaPlugin.name")) {
			name = "IBM Content Analytics with Enterprise Search";
		}
		return name;
	}
	
	public String getVersion() {
		return "2.0.3";
	}
	
	public PluginService[] getServices() {
		return new PluginService[] { new ICAPluginService() };
	}
	
	public PluginAction[] getActions() {
		return new PluginAction[] { new ICAPluginOpenResultAction() };
	}
	
	public String getDojoModule() {
		return "ica";
	}
	
	public String getScript() {
		return "icaPlugin.js";
	}
	
	/**
	 * The debug script is the same file as the normal script, so both modes load identical code.
	 */
	public String getDebugScript() {
		return "icaPlugin.js";
	}
	
	public String getCSSFileName() {
		return "ica/resources/icaPlugin.css";
	}
	
	public String getConfigurationDijitClass() {
		return "ica.ConfigurationPane";
	}
	
	public PluginFeature[] getFeatures() {
		return new PluginFeature[] { new ICAPluginFeature() };
	}
	
	public PluginMenuType[] getMenuTypes() {
		return new PluginMenuType[] { new ICAPluginItemContextMenuType(), new ICAPluginECMItemContextMenuType() };
	}
	
	public PluginMenu[] getMenus() {
		return new PluginMenu[] { new ICAPluginItemContextMenu(), new ICAPluginECMItemContextMenu() };
	}
}
