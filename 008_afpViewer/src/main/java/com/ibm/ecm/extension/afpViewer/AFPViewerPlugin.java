package com.ibm.ecm.extension.afpViewer;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginViewerDef;
import com.ibm.ecm.util.MessageUtil;

import java.util.Locale;

/**
 * This class is the entry point for AFP Viewer Plugin. It defines the plugin ID, Dojo module
 * name, the version, and the viewer and service classes used by the plugin.
 */
public class AFPViewerPlugin extends Plugin {

    public AFPViewerPlugin() {
    }

    @Override
    public String getId() {
        // Must match the plugin= value in the viewer's launch URL, or launch requests will not
        // reach this plugin.
        return "AFPViewerPlugin";
    }
    
    @Override
    public String getName() {
        return getName(Locale.getDefault());
    }
    
    @Override
    public String getName(Locale locale) {
        String pluginName = MessageUtil.getMessage(locale, "plugins.afpViewerPlugin.name");
        // A missing resource can come back as the key itself, so both null and the key fall back
        // to the fixed name.
        if (pluginName == null || pluginName.equals("plugins.afpViewerPlugin.name")) {
            pluginName = "AFP Viewer";
        }
        return pluginName; 
    }
    
    @Override
    public String getVersion() {
        return "2.0.3";
    }
    
    @Override
    public String getDojoModule() {
        // Also the prefix of the viewer class "afpViewerPluginDojo.AFPDocViewer".
        return "afpViewerPluginDojo"; 
    }
    
    @Override
    public PluginViewerDef[] getViewers() {
        return new PluginViewerDef[] { new AFPViewerPluginViewerDef() };
    }

    @Override
    public PluginService[] getServices() {
        return new PluginService[] {new AFPViewerPluginService()};
    }
}
