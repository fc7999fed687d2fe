package com.ibm.ecm.extension.sharepoint;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginLayout;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.extension.PluginODAuthenticationService;
import com.ibm.ecm.extension.PluginOpenAction;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.extension.PluginRequestFilter;
import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.PluginViewerDef;
import com.ibm.ecm.extension.sharepoint.repositoryType.SharePointAddDocument;
import com.ibm.ecm.extension.sharepoint.repositoryType.SharePointGetDefaultContentType;
import com.ibm.ecm.extension.sharepoint.repositoryType.SharePointOpenFolder;
import com.ibm.ecm.extension.sharepoint.repositoryType.SharePointPluginRepositoryType;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class SharePointPlugin extends Plugin {

	@Override
	public void applicationInit(HttpServletRequest request, PluginServiceCallbacks callbacks) throws Exception {
		// Nothing to initialize.
	}

	/** 
     * This will be the ID of your plug-in.
     * It must be unique across all plug-ins.
     * It cannot be changed.
     * 
     * @return The ID for your plug-in.
     */
	@Override
    public String getId(){
        return "SharePointPlugin";
    }

    /** 
     * This is the name of your plug-in.  It will appear in the Admin Desktop under the
     * configured name.
     * 
     * @param locale The locale for which the name is needed.
     * @return The localized name of the plug-in.
     */
	@Override
    public String getName(Locale locale){
        ResourceBundle res = ResourceBundle.getBundle("com.ibm.ecm.extension.sharepoint.nls.messages", locale, getClass().getClassLoader());
    	return res.getString("plugin.name");
    }

    /** 
     * This is the version of the plug-in.
     * It is mainly for the administrator of the web application to understand
     * the version that is loaded.
     * 
     * @return The version of your plug-in.
     */
	@Override
    public String getVersion(){
        return "2.0.3";
    }

    /**
     * This is the file name of the plug-in script file.  This should be the name of the
     * JavaScript file that contains the functions for the plug-in actions, etc.  Plug-ins
     * are loaded at runtime in Dojo which means that plug-in scripts use the same 
     * dojo.provide IBM ECM convention used by the rest of the scripts in the system.  
     * The package name used by the plug-in is injected by the IBM ECM code when bundling
     * the script code into one file for use at runtime.  This file should include all
     * of the functions needed by the plug-in. The plug-in implementer is responsible for
     * configuring the Dojo dependencies so the package is loaded.
     * This is optional.  This allows a plug-in to avoid defining any functions in the
     * configuration object but have one script file for code reusability.
     * It cannot be changed.
     * 
     * @return The name of the script file for the plug-in.
     */
	@Override
    public String getScript(){
        return "SharePointPlugin.js";
    }

    /**
     * This is the debug file name of the plug-in script file.  This should be the name of the
     * un-compressed JavaScript file that contains the functions for the plug-in actions, etc.
     * This value is similar to getScript() except that the file does not need to be compressed
     * using dojo shrinksafe compressor.  This is the file that is used when debugging is enabled
     * and it is the name returned to the browser.
     * It cannot be changed.
     * 
     * @return The name of the debug script file for the plug-in.
     */
	@Override
    public String getDebugScript(){
        return getScript();
    }

    /**
     * This is the name of the Dojo module that will be required by IBM ECM for this plug-in.
     * All scripts provided by the plug-in will 'live' within this module.  This is so 
     * all scripts provided by third party code will be in their own namespace and not conflict
     * with any of the scripts provided by IBM ECM or other plug-ins.
     * It cannot be changed.
     * 
     * @return The name of the module which will contain all the code for the plug-in.
     */
	@Override
    public String getDojoModule(){
        return "sharePointPluginDojo";
    }

    /**
     * This is the filename of a CSS file that will be loaded when the plug-in is initialized.
     * This is optional.  This file should contain all the CSS used by the plug-in.
     * It cannot be changed.
     * 
     * @return The name of the CSS file for the plug-in.
     */
	@Override
    public String getCSSFileName(){
        return "SharePointPlugin.css";
    }

    /**
     * This is the debug file name of the plug-in CSS file.  This should be the name of the
     * un-compressed Cascading Sytle Sheet that contains the style classes for the plug-in.
     * This value is similar to getCSSFileName() except that the file does not need to be compressed.
     * This is the file that is used when debugging is enabled
     * and it is the name returned to the browser.
     * It cannot be changed.
     * 
     * @return The name of the debug CSS file for the plug-in.
     */
	@Override
    public String getDebugCSSFileName(){
        return getCSSFileName();
    }

    /**
     * This is an array of the open actions that are exposed by this plug-in.
     * Open actions can be defined in the plug-in or in the view-config.xml file.
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * This plug-in does not provide any open actions.
     * 
     * @return An array of all the open actions for the plug-in.
     */
	@Override
    public PluginOpenAction[] getOpenActions(){
        return new PluginOpenAction[] {};
    }

    /**
     * An array of all the request filters provided by this plug-in.
     * Each filter is invoked on every request (or set of requests) to modify them.
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * This plug-in does not provide any request filters.
     * 
     * @return A list of request filters for the plug-in.
     */
	@Override
    public PluginRequestFilter[] getRequestFilters(){
        return new PluginRequestFilter[] {};
    }

    /** 
     * Returns the authentication service provided by this plug-in.
     * 
     * @return Always null, as this plug-in provides no authentication service.
     */
	@Override
    public PluginODAuthenticationService getODAuthenticationService() {
    	// not implemented
    	return null;
    }
    
    /**
     * This is the class which should be instantiated for the plug-in configuration.
     * This is given as a string and the IBM ECM UI code should instantiate this at runtime.
     * This should be a dijit._Widget class that implements the dijit._Container interface.
     * This is similar to how the Layout widget is handled inside of the view-config.xml file.
     * This is dynamically instantiated if the plug-in has its View tab exposed in the Admin
     * Desktop.
     * To support localization, the package names defined as nls packages for the module will
     * automatically be placed in the AMD package config for all of the IBM ECM code to use.
     * It is perfectly fine for this to return null.
     * It cannot be changed.
     * 
     * @return The name of the class which contains the plug-in configuration.
     */
	@Override
    public String getConfigurationDijitClass(){
        return "sharePointPluginDojo.ConfigurationPane";
    }

    /** 
     * A list of viewers that are provided by this plug-in.
     * This defines the viewer itself and where it should be used for the different mime
     * types that it supports.
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * This plug-in does not provide any viewers.
     * 
     * @return A list of viewers for the plug-in.
     */
	@Override
    public PluginViewerDef[] getViewers(){
        return new PluginViewerDef[] {};
    }
    
    /** 
     * A list of layouts that are provided by this plug-in.
     * A layout defines the header, results list, footer, etc, for the different
     * parts of the user interface.  A view is the location in the UI that the
     * layout will be used.
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * This plug-in does not provide any layouts.
     * 
     * @return A list of layouts for the plug-in.
     */
	@Override
    public PluginLayout[] getLayouts(){
        return new PluginLayout[] {};
    }

    /** 
     * A list of features that are provided by this plug-in.
     * A feature allows a plug-in to extend the core functionality of IBM ECM.
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * This plug-in does not provide any features.
     * 
     * @return A list of features for the plug-in.
     */
	@Override
    public PluginFeature[] getFeatures(){
        return new PluginFeature[] {};
    }
    
    /** 
     * A list of menu types provided by this plug-in for which it does not make 
     * sense to add to the list of views represented by view-config.xml.
     * Although these specific menu types are used in IBM ECM, adding this menu type 
     * will make it available on all views needing the menu type.
     * This list of menu types will be injected into all of the views for which an action 
     * was defined.
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * This plug-in does not provide any new menu types.
     * 
     * @return A list of menu types for the plug-in.
     */
	@Override
    public PluginMenuType[] getMenuTypes(){
        return new PluginMenuType[] {};
    }

    /** 
     * A list of menus provided by this plug-in for which it does not make 
     * sense to add to the list of views represented by view-config.xml.
     * Although these specific menus are used in IBM ECM, adding this menu 
     * will make it available on all views needing the menu type.
     * Note that the menu type for this menu must either be defined in getMenuTypes()
     * or in the view-config.xml file.
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * This plug-in returns an empty array.
     * 
     * @return A list of menus for the plug-in.
     */
	@Override
    public PluginMenu[] getMenus(){
        return new PluginMenu[] {};
    }
    
    /** 
     * This is a list of actions provided by this plug-in for which it does not make 
     * sense to add to the list of actions represented by view-config.xml.
     * Although these specific actions are used in IBM ECM, adding this action will 
     * make it available for the views of your choice.  
     * The action is, then, available for all selected documents if it is referenced 
     * in the menu type.
     * This list of actions will be injected into all of the repository types for which 
     * an action was defined.  
     * The action will be available for all servers whose server type matches the 
     * server type returned by PluginAction.getServerTypes().
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * 
     * @return A list of actions for the plug-in.
     */
	@Override
    public PluginAction[] getActions(){
        return new PluginAction[] {new CopyToSharePoint()};
    }
    
    /** 
     * A list of repository types that are provided by this plug-in.
     * This gives the ability to have new repository types that behave
     * in specific manners.  The new repository types should override the 
     * com.ibm.ecm.repository.BaseRepository class in the user interface.
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * This plug-in provides our SharePointPluginRepositoryType
     * which is used by SharePoint repositories.
     * 
     * @return A list of repository types for the plug-in.
     */
	@Override
    public PluginRepositoryType[] getRepositoryTypes(){
        return new PluginRepositoryType[] {new SharePointPluginRepositoryType()};
    }

    /** 
     * A list of response filters.
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * 
     * @return A list of response filters for the plug-in.
     */
	@Override
    public PluginResponseFilter[] getResponseFilters() {
        return new PluginResponseFilter[] {new SharePointRepositoryDefaultSettingsResponseFilter(), new SharePointRepositoryPropertiesResponseFilter()};
    }

    /** 
     * A list of services provided by this plug-in, including one that replaces
     * the existing openFolder service.
     * It is perfectly fine for this to return an empty array.
     * It cannot be null.
     * 
     * @return A list of services provided by the plug-in.
     */
	@Override
    public PluginService[] getServices() {
        return new PluginService[]{
            new SharePointOpenFolder(), 
            new SharePointGetDefaultContentType(), 
            new SharePointAddDocument()
        };
    }
}
