/*
 * Builds the list of menu actions for a desktop and writes it as JSON through an ActionsMediator.
 * The source list is all actions, all labels, or the actions for a menu id; when no id is given,
 * the id is looked up from the desktop config by menu type. Plugin action attributes are then
 * applied, and plugin actions can be appended. The list can be copied, sorted by label ignoring
 * case and reduced to one entry for each run of equal object ids. A monitoring counter brackets
 * the work, and errors inside the main block are only logged, so the mediator is still written.
 */
package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.mediator.ActionsMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.util.ActionUtil;
import com.ibm.ecm.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the actions for a certain menu.
 */
public class GetActionsAction extends BaseAction implements Constants,
		ParamConstants {

   private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor Example Vendor DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) Example Vendor DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) Example Vendor DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright Example Vendor 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet
	 * .http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		String desktopName = request.getParameter("desktop"); //$NON-NLS-1$
		// The counter key joins the desktop prefix with the desktop parameter; when that parameter
		// is missing, string concatenation puts the text "null" into the key.
		MonitoringCounter counter = new PchUserMonitoringCounter(
				PCHCounters.DESKTOP_PREFIX + desktopName, PCHCounters.GET_ACTIONS);
		counter.start();
		ConfigInterface configInterface = GlobalConfigHelper
				.getConfigInterface(request);

		ActionsMediator actionsMediator = (ActionsMediator) getMediator(request);
		String menuType = request.getParameter("action_list_suffix"); //$NON-NLS-1$
		String menuId = request.getParameter("action_id"); //$NON-NLS-1$
		String appName = request.getParameter("application"); //$NON-NLS-1$
		String sorted = request.getParameter("sorted"); //$NON-NLS-1$
		String firstLevelOnly = request.getParameter("firstLevelOnly"); //$NON-NLS-1$
		String includeCustomActions = request.getParameter("includeCustomActions"); //$NON-NLS-1$
		try {
			// A missing or empty application parameter falls back to "navigator".
			appName = (appName == null || appName.length() == 0) ? "navigator" //$NON-NLS-1$
					: appName;
			ApplicationConfig appConfig = configInterface
					.getApplicationConfig(appName);
			List<MenuConfig> actions = null;
			// "allActions" and "allLabels" are special ids that skip the desktop and menu lookup
			// completely.
			if (menuId != null && menuId.equals("allActions")) { //$NON-NLS-1$
				actions = ActionUtil.getActionsIdsAsMenuConfig(request, appConfig, ActionUtil.getAllActionIds());
			} else if (menuId != null && menuId.equals("allLabels")) { //$NON-NLS-1$
				actions = ActionUtil.getActionsIdsAsMenuConfig(request, appConfig, ActionUtil.getAllLabelIds());
			} else {
				// The menu id is derived from the desktop config and action_list_suffix only when
				// action_id is absent.
				if (menuId == null) {
					DesktopConfig desktopConfig = configInterface
							.getDesktopConfig(appName, desktopName);
					menuId = ActionUtil.getDesktopMenuId(request, desktopConfig,
							menuType);
				}
				Logger.logInfo(this, methodName, request,
						"getActions menuType=" + menuType + " menuId=" + menuId);
				actions = ActionUtil.getActionsForMenuId(request, appConfig,
						menuId);
			}
			actionsMediator.setMenuType(menuType);
			// Stores the resolved id, which may come from the desktop rather than from the
			// request.
			actionsMediator.setMenuId(menuId);
			
			Map<String, com.ibm.ecm.extension.PluginAction> pluginActions = PluginUtil.getPluginActions(request);
			// Attributes are applied before plugin actions are appended and before any sorting.
			ActionUtil.getActionAttributes(request, actions, pluginActions);
			// Case-insensitive: "TRUE" or "true" enables it; a missing or other value leaves
			// plugin actions out.
			if(includeCustomActions != null && includeCustomActions.equalsIgnoreCase("true")){ //$NON-NLS-1$
				ActionUtil.addPluginActionsToMenuConfigList(request, appConfig, actions, pluginActions, menuType);
			}
			if (sorted != null && sorted.equalsIgnoreCase("true")) { //$NON-NLS-1$
				// The sort runs on a separate list filled by ActionUtil.loadData, with first-level
				// entries only when firstLevelOnly is "true", so the order of actions is not
				// changed.
				List<MenuConfig> actionsToSort = new ArrayList<MenuConfig>();
				boolean bFirstLevelOnly = false;
				if ((firstLevelOnly != null)
						&& (firstLevelOnly.equalsIgnoreCase("true"))) { //$NON-NLS-1$
					bFirstLevelOnly = true;
				}
				ActionUtil
						.loadData(actions, actionsToSort, bFirstLevelOnly);
				// Compares labels ignoring case, so "copy" sorts before "Delete"; Collections.sort
				// is stable, so equal labels keep their loadData order.
				Collections.sort(actionsToSort, new Comparator<MenuConfig>() {
					@Override
					public int compare(MenuConfig item1, MenuConfig item2) {
						return item1.getLabel().compareToIgnoreCase(
								item2.getLabel());
					}
				});
				// Only entries next to each other that share an object id are dropped. For
				// example, ids [A, A, B] become [A, B], while [A, B, A] keeps all three, so this
				// relies on the label sort placing duplicates together.
				if(includeCustomActions != null && includeCustomActions.equalsIgnoreCase("true")){ //$NON-NLS-1$
					//Need to remove the duplicated plugin action(s)
					List<MenuConfig> noDuplicateIdList = new ArrayList<MenuConfig>();
					String prevId = null;
					for (int i = 0; i < actionsToSort.size(); i++) {
						MenuConfig config = actionsToSort.get(i);
						// The null check lets the first element through and starts the comparison
						// run.
						if (prevId == null || !(prevId.equals(config.getObjectId()))){
							prevId = config.getObjectId();
							noDuplicateIdList.add(config);
						} 
					}
					actionsMediator.setMenuList(noDuplicateIdList);
				}
				else{
					actionsMediator.setMenuList(actionsToSort);
				}
			} else {
				// Without sorting, the list is sent as built, including any appended plugin
				// actions, with no removal of duplicates.
				actionsMediator.setMenuList(actions);
			}
		}
		catch (Exception e) {
         // Exceptions here are logged and swallowed; the mediator keeps whatever was set before
         // the failure and is still written.
         Logger.logError(this, methodName, request, e);
      }
		// Runs after the try block, so a response is produced on both the success and the failure
		// path.
		writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
		counter.stop();
	}
	
	/**
	 * Creates a mediator.<br />
	 * <br />
	 * 
	 * @return The mediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		ActionsMediator baseMediator = new ActionsMediator(request,
				getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator); //$NON-NLS-1$
		return baseMediator;
	}
	
	/**
     * Validates the servlet request; every request is accepted.
     * 
     * @return
     *          always true
     */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// Every request is accepted; missing parameters are handled by the defaults in
		// executeBaseAction.
		return true;
	}

	
	/**
	 * Records nothing for first failure data capture.
	 */
	@Override
	protected void logFDC( HttpServletRequest request, HttpServletResponse response, Object params, String methodName ){
	}
}
