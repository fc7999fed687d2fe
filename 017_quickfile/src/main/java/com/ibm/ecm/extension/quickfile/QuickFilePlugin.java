package com.ibm.ecm.extension.quickfile;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginService;

import java.util.Locale;
import java.util.ResourceBundle;

public class QuickFilePlugin extends Plugin {

	/**
	 * Returns all the actions for this plugin
	 * 
	 * @return plugin actions
	 */
	public PluginAction[] getActions() {
		// SendAction is the only action this plugin adds.
		return new PluginAction[] { new SendAction() };
	}

	/**
	 * Returns the ID of this plugin
	 * 
	 * @return plugin ID
	 */
	public String getId() {
		return "quickfilePlugin"; //$NON-NLS-1$
	}

	/**
	 * Returns the name of this plugin
	 * 
	 * @param locale
	 *            the locale
	 * @return plugin name
	 */
	public String getName(Locale locale) {
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.ecm.extension.quickfile.nls.messages", locale, //$NON-NLS-1$
				getClass().getClassLoader());
		String name = bundle.getString("plugin.name"); //$NON-NLS-1$
		return name;
	}

	/**
	 * Returns the JavaScript file for this plugin
	 * 
	 * @return JavaScript file
	 */
	public String getScript() {
		// There is no plain script file; client code comes through the Dojo module.
		return null;
	}

	/**
	 * Returns all the services for this plugin
	 * 
	 * @return plugin services
	 */
	public PluginService[] getServices() {
		// Each service is reached by its getId value, so those ids must stay distinct within this
		// plugin.
		return new PluginService[] { new NeedsLoginService(), new LoginService(),
			new SendService() };
	}

	/**
	 * Returns the version of this plugin
	 * 
	 * @return plugin version
	 */
	public String getVersion() {
		return "2.0.3";
	}

	public String getDojoModule() {
		// Must match the package prefix used by the configuration dijit and the action model class
		// names.
		return "quickfilePluginDojo";
	}

	public String getCSSFileName() {
		return "quickfilePlugin.css";
	}

	/**
	 * This method will return fully qualified classname for configuration
	 * editor dijit
	 */
	public String getConfigurationDijitClass() {
		return "quickfilePluginDojo.ConfigurationPane";
	}

}
