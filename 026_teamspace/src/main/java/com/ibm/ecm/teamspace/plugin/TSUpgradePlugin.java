package com.ibm.ecm.teamspace.plugin;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginService;

import java.util.Locale;

public class TSUpgradePlugin extends Plugin {

	@Override
	public PluginAction[] getActions() {
		return new PluginAction[0];
	}

	@Override
	public String getId() {
		return "TSUpgradePlugin";
	}

	@Override
	public String getName(Locale locale ) {
		return "Teamspace Upgrade Plug-in";
	}

	@Override
	public PluginService[] getServices() {
		return new PluginService[]
		{
			new TSUpgradePluginService()
		};
	}

	@Override
	public String getVersion() {
		return "1.0";
	}
	
	/**
	 * Returns the Dojo module that IBM FileNet P8 Content Navigator loads for this plug-in.
	 * @see com.ibm.ecm.extension.Plugin#getDojoModule()
	 */
	@Override
	public String getDojoModule() {
		return "tsUpgradePlugin";
	}
	
	/**
	 * Returns the class that IBM FileNet P8 Content Navigator loads to display the configuration pane.
	 * @see com.ibm.ecm.extension.Plugin#getConfigurationDijitClass()
	 */
	@Override
	public String getConfigurationDijitClass() {
		return "tsUpgradePlugin.ConfigurationPane";
	}

}
