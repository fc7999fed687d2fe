/*
 * Builds the data for one menu in the admin menu editor and writes it as JSON through an
 * AdminMenuDataMediator. After a view-right check, it resolves menuId against the plug-in menus
 * first, taking name, plug-in id, description, type and type label from the plug-in. Otherwise it
 * uses the configured menu, localising the name and description of ids that start with "Default".
 * It then adds every label action sorted by label, the default actions for the menu's type sorted
 * and with adjacent duplicate ids dropped, and the menu's own actions. Failures are logged and
 * recorded on the mediator, which is written to the response in every path.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.extension.PluginAction;
import com.ibm.ecm.extension.PluginMenu;
import com.ibm.ecm.extension.PluginMenuType;
import com.ibm.ecm.mediator.AdminMenuDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ActionUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action retrieves the admin menu configuration information for the right
 * half of the menu configuration page.
 * 
 */
public class GetAdminMenuDataAction extends AbstractConfigurationAction
        implements Constants, ParamConstants {
    private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor. All Rights Reserved.";

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet
     * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void executeBaseAction(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        final String methodName = "executeAction"; //$NON-NLS-1$
        Logger.logEntry(this, methodName, request);

        // get the mediator
        AdminMenuDataMediator menuMediator = (AdminMenuDataMediator) getMediator(request);

        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

        // get the menu config id
        String appName = request.getParameter("application");
        // When the plug-in menu map has entries, a missing menuId throws a NullPointerException at
        // the equals check below, which the outer catch records as a general error.
        String menuId = request.getParameter("menuId");
        String securityTopic = request.getParameter("securityTopic");

        Logger.logInfo(this, methodName, request, "menuId = " + menuId); //$NON-NLS-1$

        // if user does not have view right
        if (!checkViewRight(request, menuMediator, securityTopic)) {
            // Without view right, nothing is loaded and only the mediator is written.
            writeJSONMediator(request, response);
            Logger.logExit(this, methodName, request);
            return;
        }

        // build the menu data
        try {
            // get the application config
            ApplicationConfig appConfig = configInterface.getApplicationConfig(appName);

            // get plugin actions
            Map<String, PluginAction> pluginActions = PluginUtil.getPluginActions(request);
            
            MenuConfig menuConfig = null;

            // look up the menu among the plugin menus first
            Map<String,PluginMenuType> pluginMenuTypeMap = PluginUtil.getPluginMenuTypes(request);
            Map<String,PluginMenu> pluginMenuMap = PluginUtil.getPluginMenus(request);
            Iterator<String> pluginMenuKeys = pluginMenuMap.keySet().iterator();
            while (pluginMenuKeys.hasNext()) {
                String key = pluginMenuKeys.next();
                // Matching is by map key, and the break below ends the scan at the first match.
                if (menuId.equals(key)) {
                    PluginMenu pluginMenu = pluginMenuMap.get(key);
                    // load the menu config and fill it from the plugin menu
                    try {
                        // The stored config is fetched by the plug-in menu's own id, then
                        // overwritten with the plug-in's values in the request locale.
                        menuConfig = configInterface.getMenuConfig(appName, pluginMenu.getId());
                        menuConfig.setName(pluginMenu.getName(request.getLocale()));
                        menuConfig.setPluginId(pluginMenu.getPluginId());
                        // A null plug-in description becomes an empty string.
                        menuConfig.setDescription(pluginMenu.getDescription(request.getLocale()) != null ? pluginMenu.getDescription(request.getLocale()) : "");
                        menuConfig.setType(pluginMenu.getMenuType());
                        // A registered plug-in menu type supplies the label. Otherwise the message
                        // "menuType.<type>.label" is tried, and a failed lookup leaves the label
                        // unset.
                        PluginMenuType pluginMenuType = pluginMenuTypeMap.get(pluginMenu.getMenuType());
                        if (pluginMenuType != null) {
                            menuConfig.setTypeLabel(pluginMenuType.getName(request.getLocale()));
                        } else {
                            try {
                                menuConfig.setTypeLabel(MessageUtil.getMessage(request, "menuType." + menuConfig.getType() + ".label"));
                            } catch (Exception e) { }
                        }
                    } catch (Exception e) {
                        // If getMenuConfig threw, menuConfig is still null and the fallback below
                        // runs; if a later setter threw, the partly filled config is kept.
                        AdminLogger.logError(GetAdminMenuDataAction.class, methodName, request, e);
                    }
                    break;
                }
            }
            
            // The configured menu is used when no plug-in key matched or the plug-in load failed
            // before assignment.
            if (menuConfig == null) { // fall back to the configured menu
                menuConfig = configInterface.getMenuConfig(appName, menuId);
                try {
                    menuConfig.setTypeLabel(MessageUtil.getMessage(request, "menuType." + menuConfig.getType() + ".label"));
                } catch (Exception e) { }
                // For an id such as "DefaultX", the name and description come from
                // "menu.DefaultX.name" and "menu.DefaultX.description". If the name lookup throws,
                // both stay empty; if only the description throws, it alone stays empty.
                if (menuConfig.getObjectId().startsWith("Default")) {
                    String defaultNameLabel = "";
                    String defaultDescriptionLabel = "";
                    try {
                        defaultNameLabel = MessageUtil.getMessage(request, "menu." + menuConfig.getObjectId() + ".name");
                        defaultDescriptionLabel = MessageUtil.getMessage(request, "menu." + menuConfig.getObjectId() + ".description");
                        
                    } catch (Exception e) { }
                    menuConfig.setName(defaultNameLabel);
                    menuConfig.setDescription(defaultDescriptionLabel);
                }
            }
            menuMediator.setMenuConfig(menuConfig);

            // get all labels action list
            List<MenuConfig> allLabelsList = ActionUtil.getActionsIdsAsMenuConfig(request, appConfig, ActionUtil.getAllLabelIds());
            List<MenuConfig> sortedAllLabelsList = new ArrayList<MenuConfig>();
            // Entries are copied from allLabelsList into the new list, with the flag set to true,
            // before being sorted by label ignoring case. A null label makes compare throw, which
            // ends the build with a general error.
            ActionUtil.loadData(allLabelsList, sortedAllLabelsList, true);
            Collections.sort(sortedAllLabelsList, new Comparator<MenuConfig>() {
                public int compare(MenuConfig item1, MenuConfig item2) {
                    return item1.getLabel().compareToIgnoreCase(item2.getLabel());
                }
            });
            // add to the mediator
            menuMediator.setAllLabels(sortedAllLabelsList);

            //get default actions
            List<MenuConfig> defaultActions = ActionUtil.getActionsForMenuId(request, appConfig, "Default"+menuConfig.getType());
            // The defaults come from two menus named by prefix plus type, so type "T" reads
            // "DefaultT" and then "Default2T". The second list is appended to the first.
            List<MenuConfig> default2Actions = ActionUtil.getActionsForMenuId(request, appConfig, "Default2"+menuConfig.getType());
            if (default2Actions != null && !default2Actions.isEmpty() && default2Actions.size()>0){
            	for (MenuConfig menu:default2Actions){
            		defaultActions.add(menu);
            	}
            }
            // Attributes are filled for the combined default list, including the Default2 entries.
            ActionUtil.getActionAttributes(request, defaultActions, pluginActions);
            // add plugin actions unless this is an Office menu
            if (menuConfig.getType().indexOf("Office") == -1) {
                ActionUtil.addPluginActionsToMenuConfigList(request, appConfig, defaultActions, pluginActions, menuConfig.getType());
            }

            List<MenuConfig> sortedDefaultActions = new ArrayList<MenuConfig>();
            // The flag is false here, unlike the true used for the label list.
            ActionUtil.loadData(defaultActions, sortedDefaultActions, false);
            
            Collections.sort(sortedDefaultActions, new Comparator<MenuConfig>() {
                public int compare(MenuConfig item1, MenuConfig item2) {
                    return item1.getLabel().compareToIgnoreCase(item2.getLabel());
                }
            });

            List<MenuConfig> noDuplicateIdList = new ArrayList<MenuConfig>();
            String prevId = null;
            MenuConfig config;
            // Only neighbours are compared, so a duplicate id is dropped only when the label sort
            // places it next to the same id. For example, [A "Copy", A "copy"] keeps one A, while
            // [A "Copy", B "Cut", A "Duplicate"] keeps both A entries.
            for (int i = 0; i < sortedDefaultActions.size(); i++) {
                config = sortedDefaultActions.get(i);
                if ( (prevId == null) || (!(prevId.equals(config.getObjectId())))) {
                    prevId = config.getObjectId();
                    noDuplicateIdList.add(config);
                }
            }
            
            // add to the mediator
            menuMediator.setDefaultActions(noDuplicateIdList);

            // get the actions for the menu and add to the mediator
            List<MenuConfig> actions = ActionUtil.getActionsForMenuId(request, appConfig, menuId);
            ActionUtil.getActionAttributes(request, actions, pluginActions);
            menuMediator.setActions(actions);
        } catch (Exception e) {
            // A failure skips every later step; whatever was already set stays on the mediator
            // along with the error.
            Logger.logError(this, methodName, request, e);
            menuMediator.addError("error.exception.general", e.getMessage());
        }

        // The mediator is written whether or not the build succeeded.
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    /**
     * Loads the actions and sorts them by label, ignoring case.
     */
    protected List<MenuConfig> sort(List<MenuConfig> actions, boolean bFirstLevelOnly) {
        // This performs the same load-then-sort as the inline lists, returning a new list ordered
        // by label ignoring case, and throws on a null label.
        List<MenuConfig> actionsToSort = new ArrayList<MenuConfig>();
        ActionUtil.loadData(actions, actionsToSort, bFirstLevelOnly);
        Collections.sort(actionsToSort, new Comparator<MenuConfig>() {
            public int compare(MenuConfig item1, MenuConfig item2) {
                return item1.getLabel().compareToIgnoreCase(item2.getLabel());
            }
        });
        return actionsToSort;
    }

    /**
     * Creates an instance of {@link AdminMenuDataMediator}.
     * 
     * @param request
     *            the request
     * @return the mediator
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        // The mediator uses the request locale and is stored on the request as "mediator".
        AdminMenuDataMediator baseMediator = new AdminMenuDataMediator(request,
                getResources(request), request.getLocale());
        // expose the mediator on the request
        request.setAttribute("mediator", baseMediator);

        return baseMediator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse, java.lang.Object, java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params,
            String methodName) {
        // do nothing
    }
}
