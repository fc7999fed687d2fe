/*
 * Registers the plugin with the host extension framework. Each getter builds a new array of new
 * objects: features, 27 actions, 11 services, 9 menus and their 9 menu types, and one repository
 * type. Fixed names point to the client script, stylesheet, Dojo module and configuration pane.
 * Display text comes from DCResources, keyed by class simple name. The version string joins
 * release and build from DatacapUtil. applicationInit creates a PluginLogger bound to this plugin
 * and hands it to DCLoggerManager as the global logger, so the manager gets this plugin's logger
 * only once applicationInit has run.
 */
package com.ibm.ecm.datacap.web;

import com.ibm.ecm.datacap.web.action.AbortBatchPluginAction;
import com.ibm.ecm.datacap.web.action.DeleteBatchPluginAction;
import com.ibm.ecm.datacap.web.action.EditBatchPluginAction;
import com.ibm.ecm.datacap.web.action.EditJobPluginAction;
import com.ibm.ecm.datacap.web.action.ExecuteBatchPluginAction;
import com.ibm.ecm.datacap.web.action.GrabPengingPluginAction;
import com.ibm.ecm.datacap.web.action.QuickLaunchClassifyPluginAction;
import com.ibm.ecm.datacap.web.action.QuickLaunchJobMonitorPluginAction;
import com.ibm.ecm.datacap.web.action.QuickLaunchScanPluginAction;
import com.ibm.ecm.datacap.web.action.QuickLaunchTaskListPluginAction;
import com.ibm.ecm.datacap.web.action.QuickLaunchUploadPluginAction;
import com.ibm.ecm.datacap.web.action.QuickLaunchVerifyPluginAction;
import com.ibm.ecm.datacap.web.action.RefreshBatchPluginAction;
import com.ibm.ecm.datacap.web.action.UserSettingsPluginAction;
import com.ibm.ecm.datacap.web.action.ViewBatchHistoryPluginAction;
import com.ibm.ecm.datacap.web.action.verify.CheckIntegrityPluginAction;
import com.ibm.ecm.datacap.web.action.verify.HoldBatchPluginAction;
import com.ibm.ecm.datacap.web.action.verify.NextErrPluginAction;
import com.ibm.ecm.datacap.web.action.verify.NextLCPluginAction;
import com.ibm.ecm.datacap.web.action.verify.NextPagePluginAction;
import com.ibm.ecm.datacap.web.action.verify.PrevErrPluginAction;
import com.ibm.ecm.datacap.web.action.verify.PrevPagePluginAction;
import com.ibm.ecm.datacap.web.action.verify.ShowBatchTreeViewPluginAction;
import com.ibm.ecm.datacap.web.action.verify.SubmitBatchPluginAction;
import com.ibm.ecm.datacap.web.action.verify.ValidatePluginAction;
import com.ibm.ecm.datacap.web.action.vscan.CancelBatchPluginAction;
import com.ibm.ecm.datacap.web.action.vscan.ScanBatchPluginAction;
import com.ibm.ecm.datacap.web.feature.DatacapMainFeature;
import com.ibm.ecm.datacap.web.feature.DatacapWebAdminFeature;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.menu.DatacapClassifyClientToolbarMenu;
import com.ibm.ecm.datacap.web.menu.DatacapClassifyClientToolbarMenuType;
import com.ibm.ecm.datacap.web.menu.DatacapJobMonitorContextMenu;
import com.ibm.ecm.datacap.web.menu.DatacapJobMonitorContextMenuType;
import com.ibm.ecm.datacap.web.menu.DatacapJobMonitorToolbarMenu;
import com.ibm.ecm.datacap.web.menu.DatacapJobMonitorToolbarMenuType;
import com.ibm.ecm.datacap.web.menu.DatacapQuickLaunchToolbarMenu;
import com.ibm.ecm.datacap.web.menu.DatacapQuickLaunchToolbarMenuType;
import com.ibm.ecm.datacap.web.menu.DatacapTaskListContextMenu;
import com.ibm.ecm.datacap.web.menu.DatacapTaskListContextMenuType;
import com.ibm.ecm.datacap.web.menu.DatacapTaskListToolbarMenu;
import com.ibm.ecm.datacap.web.menu.DatacapTaskListToolbarMenuType;
import com.ibm.ecm.datacap.web.menu.DatacapUploadClientToolbarMenu;
import com.ibm.ecm.datacap.web.menu.DatacapUploadClientToolbarMenuType;
import com.ibm.ecm.datacap.web.menu.DatacapVScanClientToolbarMenu;
import com.ibm.ecm.datacap.web.menu.DatacapVScanClientToolbarMenuType;
import com.ibm.ecm.datacap.web.menu.DatacapVerifyClientToolbarMenu;
import com.ibm.ecm.datacap.web.menu.DatacapVerifyClientToolbarMenuType;
import com.ibm.ecm.datacap.web.pluginservice.DatacapWebPluginProxyService;
import com.ibm.ecm.datacap.web.pluginservice.DeletePanelPluginService;
import com.ibm.ecm.datacap.web.pluginservice.GenerateDesktopsPluginService;
import com.ibm.ecm.datacap.web.pluginservice.GetFingerprintFilePluginService;
import com.ibm.ecm.datacap.web.pluginservice.GetLatestPanelPluginService;
import com.ibm.ecm.datacap.web.pluginservice.GetPanelListPluginService;
import com.ibm.ecm.datacap.web.pluginservice.GetTaskSetupHTMLPluginService;
import com.ibm.ecm.datacap.web.pluginservice.GetUserSettingsPluginService;
import com.ibm.ecm.datacap.web.pluginservice.SavePanelListPluginService;
import com.ibm.ecm.datacap.web.pluginservice.SaveTaskSetupPluginService;
import com.ibm.ecm.datacap.web.pluginservice.SaveUserSettingsPluginService;
import com.ibm.ecm.datacap.web.repositoryType.DatacapPluginRepositoryType;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapUtil;
import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginFeature;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.extension.PluginRepositoryType;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class DatacapWebPlugin extends Plugin {
	
	@Override
	public String getId() {
		// Derived from the class's simple name, so the id is "DatacapWebPlugin"; renaming or
		// moving the class to another simple name changes the plugin id.
		return DatacapWebPlugin.class.getSimpleName();
	}

	@Override
	public String getName(Locale locale) {
		// The lookup key is the simple name plus ".name", that is "DatacapWebPlugin.name",
		// resolved for the caller's locale.
		return DCResources.getStringByKey(this.getClass().getSimpleName() + ".name",locale);
	}

	@Override
	public String getVersion() {
		// Release and build are joined with an underscore; for example, release 9.0 and build 123
		// give "9.0_123".
		return DatacapUtil.getRelease()+"_"+DatacapUtil.getBuild();
	}

	@Override
	public PluginFeature[] getFeatures() {
		// Nothing is cached: every call returns a fresh array holding two new feature objects.
		return new PluginFeature[]{
				new DatacapMainFeature(),
				new DatacapWebAdminFeature()
			};
	}

	@Override
	public String getScript() {
		// Only a bare file name is returned, with no path; the CSS file name below follows the
		// same pattern.
		return "datacapwebplugin.js";
	}
	
	@Override
	public String getCSSFileName(){
		return "DatacapWeb.css";
	}

	@Override
	public String getDojoModule() {
		// Every client class name in this document, such as "datacapweb.DCPluginConfigurationPane"
		// and the action model classes, starts with this module prefix.
		return "datacapweb";
	}
	
	@Override
	public PluginAction[] getActions() {
		// 27 actions from three packages: job monitor and quick launch in action, the verify
		// client in action.verify, and the scan client in action.vscan. The order here is the
		// order of the returned array.
		return new PluginAction[]{
				new DeleteBatchPluginAction(),
				new RefreshBatchPluginAction(),
				new EditBatchPluginAction(),
				new EditJobPluginAction(),
				new ViewBatchHistoryPluginAction(),
				new ExecuteBatchPluginAction(),
				new QuickLaunchScanPluginAction(),
				new QuickLaunchUploadPluginAction(),
				new QuickLaunchClassifyPluginAction(),
				new QuickLaunchVerifyPluginAction(),
				new UserSettingsPluginAction(),
				new PrevPagePluginAction(),
				new ValidatePluginAction(),
				new NextPagePluginAction(),
				new HoldBatchPluginAction(),
				new NextErrPluginAction(),
				new PrevErrPluginAction(),
				new SubmitBatchPluginAction(),
				new ShowBatchTreeViewPluginAction(),
				new AbortBatchPluginAction(),
				new CancelBatchPluginAction(),
				new ScanBatchPluginAction(),
				new CheckIntegrityPluginAction(),
				new NextLCPluginAction(),
				new QuickLaunchJobMonitorPluginAction(),
				new QuickLaunchTaskListPluginAction(),
				new GrabPengingPluginAction()
		};
	}
	
	@Override
	public PluginService[] getServices() {		
		// 11 services; the proxy service comes first, followed by the task setup, panel,
		// fingerprint, user settings and desktop generation services.
		return new PluginService[]{ new DatacapWebPluginProxyService(),
									new GetTaskSetupHTMLPluginService(),
									new SaveTaskSetupPluginService(),
									new SavePanelListPluginService(),
									new GetPanelListPluginService(),
									new GetLatestPanelPluginService(),
									new DeletePanelPluginService(),
									new GetFingerprintFilePluginService(),
									new GetUserSettingsPluginService(),
									new SaveUserSettingsPluginService(),
									new GenerateDesktopsPluginService()
			 						};
	}
	@Override
	public PluginMenu[] getMenus(){
		// Nine menus, listed in the same order as their matching menu types in getMenuTypes, so
		// the two arrays line up entry by entry.
		return new PluginMenu[]{
								new DatacapJobMonitorToolbarMenu(),
								new DatacapJobMonitorContextMenu(),
								new DatacapVerifyClientToolbarMenu(),
								new DatacapUploadClientToolbarMenu(),
								new DatacapVScanClientToolbarMenu(),
								new DatacapQuickLaunchToolbarMenu(),
								new DatacapClassifyClientToolbarMenu(),
								new DatacapTaskListToolbarMenu(),
								new DatacapTaskListContextMenu()};
		
	}
	
	@Override
	public PluginMenuType[] getMenuTypes(){
		return  new PluginMenuType[]{
			new DatacapJobMonitorToolbarMenuType(),
			new DatacapJobMonitorContextMenuType(),
			new DatacapVerifyClientToolbarMenuType(),
			new DatacapUploadClientToolbarMenuType(),
			new DatacapVScanClientToolbarMenuType(),
			new DatacapQuickLaunchToolbarMenuType(),
			new DatacapClassifyClientToolbarMenuType(),
			new DatacapTaskListToolbarMenuType(),
			new DatacapTaskListContextMenuType()
		};
	}
	
	public String getConfigurationDijitClass() {
		return "datacapweb.DCPluginConfigurationPane";
	}
	
	@Override
	public PluginRepositoryType[] getRepositoryTypes() {
		// One repository type. Every action class in this document returns "datacapRepoType" from
		// getServerTypes.
		return new PluginRepositoryType[]{
				new DatacapPluginRepositoryType()
		};
	}
	
	@Override
	public void applicationInit(final HttpServletRequest request, PluginServiceCallbacks callbacks) throws Exception{
		// The request and callbacks are not used. Each call builds a new PluginLogger for this
		// plugin and passes it to DCLoggerManager.setGlobalLogger.
		PluginLogger logger = new PluginLogger(this);
		DCLoggerManager.setGlobalLogger(logger);
	}

}
