/*
 * Registers the plug-in with the host under a fixed id, name and version. It hands over four
 * service objects and one viewer definition. Both arrays are built with new instances on each
 * call.
 */
package com.ibm.ecm.extension.ivs;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginViewerDef;

import java.util.Locale;

/**
 * Plug-in class of the video streaming (IVS) plug-in: registers its services and its viewer.
 */
public class IVSPlugin extends Plugin {

	@Override
	public String getId() {
		return "IVSPlugin";
	}

	@Override
	public String getName(Locale locale) {
		return "IVS Plug-in";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public PluginService[] getServices() {
		return new PluginService[] { new GetIVSUrlService(), new CreateIVSHashlockService(),
				new GetIVSConfigurationService(), new UpdateIVSConfigurationService() };
	}

	@Override
	public PluginViewerDef[] getViewers() {
		return new PluginViewerDef[] { new IVSViewerDef() };
	}
}
