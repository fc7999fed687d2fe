package com.ibm.ecm.extension.icm.boxevent.services;

import com.ibm.casemgmt.intgimpl.messages.Message;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAsyncTaskType;
import com.ibm.ecm.extension.PluginService;

import java.util.Locale;
import java.util.ResourceBundle;

public class ICMBoxPlugin extends Plugin {
	/**
	 * Written by getName and read by getCopyright. It is shared by every caller of this instance
	 * and holds whichever locale was passed last.
	 */
	private Locale thisLocale = null;

	private static final String VERSION_BUNDLE_NAME = "com.ibm.ecm.extension.icm.boxevent.services.build";

    // cache the build number of the plugin for later reference
    // first load the resource bundle
	private static ResourceBundle versionBundle;
	static {
		try {
			// Any failure, including a missing bundle, is caught and leaves versionBundle null, so
			// the class still loads.
			versionBundle = ResourceBundle.getBundle(VERSION_BUNDLE_NAME);
			}
		catch (Throwable t)
		{
			versionBundle = null;
			}
		}

	@Override
	public String getId() {
		return ListenerConstants.SERVICE_ID;
	}
	@Override
	public String[] getPluginDependencies() {
		return new String[] {"ICMAPIPlugin"};
		}

	@Override
	public String getName(Locale locale) {
		Message msgBundle = new Message("A0803I.ICM_BOX_LISTENER_PLUGIN_NAME");

		String name = msgBundle.getFormattedText(locale);
		
		// cache the locale for use with getCopyright() method
		this.thisLocale = locale;
		
		return name;
	}

	@Override
	public String getScript() {
		return "ICMBoxPlugin.js.jgz";
	}

	@Override
	public String getCSSFileName() {
		return "ICMBoxPlugin.css.jgz";
	}

	@Override
	public String getDebugScript() {
		return "ICMBoxPlugin.js";
	}

	@Override
	public String getDebugCSSFileName() {
		return "ICMBoxPlugin.css";
	}

	@Override
	public String getDojoModule() {
		return ListenerConstants.PLUGIN_DOJO_RESOURCE_NAME;
	}

	@Override
	public String getVersion() {
		if (versionBundle != null) {
			try {
				return ListenerConstants.ICM_VERSION + " (" + versionBundle.getString("buildnumber") + ")";
				} 
			catch (Throwable t) {
				return ListenerConstants.ICM_VERSION + " (custom)";
				}
			}
		else return ListenerConstants.ICM_VERSION + " (custom)";
		}
	@Override
	public String getCopyright() {
	    String copyright;
	    
	    // get copyright using the cache locale if available, otherwise get using default locale.
	    Message msgBundle = new Message("A0785I.SERVICES_PLUGIN_COPYRIGHT_LABEL");
	    if (thisLocale != null)
	         copyright = msgBundle.getText(thisLocale);
	    else
	         copyright = msgBundle.getText(Locale.getDefault());
	    
	    return copyright;
	}
	
	@Override
	public PluginAsyncTaskType[] getAsyncTaskTypes() {
		// register async task types
		return new PluginAsyncTaskType[] { new ListenerTaskRegistration(), new CopyBoxDocTaskRegistration() };
		}

	@Override
	public String getConfigurationDijitClass() {
        // Create dijit to configure Box events to be listened and the corresponding handlers
		return "boxeventlistener/eventhandler/registration/RegistrationPane";
		}

	@Override
	public PluginService[] getServices() {
		return new PluginService[] {new ListenerTaskValidationService()};
	}

}
