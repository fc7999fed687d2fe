package com.ibm.ecm.sample;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginLayout;
import com.ibm.ecm.extension.PluginService;

import java.util.Locale;

/**
 * This class represents a plugin. It will return the action,features,layout and
 * services that are defined by the plugin.
 */
public class CustomSPViewPlugin extends Plugin {

	public PluginAction[] getActions() {
		PluginAction[] actions = { new CustomSPViewPluginAction() };
		return actions;
	}

	public PluginFeature[] getFeatures() {
		return null;
	}

	public String getId() {
		return "CustomSPViewPlugin";
	}

	public PluginLayout[] getLayouts() {
		return null;
	}

	public String getName(Locale locale) {
		return "Custom step proccessor plugin";
	}

	public PluginService[] getServices() {
		PluginService[] services = { new CustomDialogBox(),new CaluclateField(),new DateOfBirth(),new InitialPayments()};
		return services;
	}

	public String getScript() {
		return "CustomSPViewPlugin.js";
	}

	public String getVersion() {
		return "1.0";
	}

	/**
	 * @return dojo module name
	 * @see com.ibm.ecm.extension.Plugin#getDojoModule()
	 */
	public String getDojoModule() {
		
		return "customSPView";
	}

	/**
	 * This plugin does not need any css.
	 * @return CSS file name
	 * @see com.ibm.ecm.extension.Plugin#getCSSFileName()
	 */
	public String getCSSFileName() {
		return "";
	}
}
