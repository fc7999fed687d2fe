package com.ibm.ecm.extension.eclient;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.util.MessageUtil;

import java.util.Locale;

/**
 * eClient plugin configuration
 * 
 * Defines how the eClient Plugin should be known with end users, and the IBM Content Navigator components that it will load into memory. 
 */
public class eClientPlugin extends Plugin {

	public eClientPlugin() {
		super();
	}

	/**
	 * Returns the ID of the plugin. The ID is typically the same as the name
	 * of the plugin unless there are duplicate plugin names.
	 * 
	 * @return the plugin ID
	 */
	public String getId() {
		// This ID is a fixed literal and differs from the "ecPlugin" module and message-key
		// prefix; these names are not derived from each other.
		return "eClientPlugin";
	}

	/**
	 * Returns the name of the plugin to display to the user, for the specified
	 * locale. This name should be localized to the locale.
	 * 
	 * @param locale the locale
	 * 
	 * @return the plugin name
	 */
	public String getName(Locale locale) {
		// The display name comes from the message key for the given locale, so its text is not set
		// here.
		return MessageUtil.getMessage(locale, "plugins.ecPlugin.name");
	}

	/**
	 * Returns the version of the plugin.
	 * 
	 * @return the plugin version
	 */
	public String getVersion() {
		return "2.0.3"; //$NON-NLS-1$
	}

	/**
	 * Returns the name of the JavaScript class for the plugin configuration
	 * panel. If this is <code>null</code>, the plugin configuration panel is
	 * not displayed. The dijit class must extend from
	 * <code>ecm/widget/admin/PluginConfigurationPane</code> the constructor
	 * must take one argument, this plugin, which can be passed to the
	 * superclass constructor&mdash;for example:
	 * 
	 * <pre>
	 * define([ &quot;dojo/_base/declare&quot;,
	 *   &quot;ecm/widget/admin/PluginConfigurationPane&quot;,
	 *   &quot;dojo/text!./templates/MyConfigurationPane.html&quot;
	 * ], function(declare, PluginConfigurationPane, template) {
	 *   return declare(&quot;mypackage.MyConfigurationPane&quot;,
	 *     [PluginConfigurationPane], {
	 *       templateString: template,
	 *       widgetsInTemplate: true,
	 *   
	 *       constructor: function(plugin) {
	 *       }
	 *  });
	 * });
	 * </pre>
	 * 
	 * @return the configuration dijit class name
	 */
	public String getConfigurationDijitClass() {
		// A non-null name makes the configuration panel display; its "ecPlugin." prefix must match
		// the module returned by getDojoModule.
		return "ecPlugin.ConfigurationPane";
	}

	/**
	 * Returns the AMD module name of the additional dojo packages for the
	 * plugin. The module should be registered using <code>dojo.registerModulePath</code>-
	 * for example:<code>dojo.registerModulePath(&quot;mypackage&quot;, &quot;../../plugin/mypackage&quot;);</code>.
	 * If this is <code>null</code>, the module is not registered.
	 * 
	 * @return the additional dojo packages for the plugin, or <code>null</code>
	 */
	public String getDojoModule() {
		// The configuration class returned by getConfigurationDijitClass starts with this module
		// name, so renaming one string means renaming the other.
		return "ecPlugin";
	}

}
