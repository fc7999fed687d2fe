/*
 * Builds the data for the admin desktop editor and holds it in an AdminDesktopDataMediator. After
 * a view-right check, it loads the application config and either the stored desktop and access
 * config for the given desktopId or blank ones for a new desktop. It then fills the mediator with
 * application labels, name-sorted repositories, viewers, menus and themes, mobile and desktop
 * features, Office commands, a layout and feature map, plug-ins, time zones and settings.
 * createMediator builds the mediator and stores it on the request as "mediator", and
 * executeBaseAction writes it as JSON only when a response is given. getDesktopConfigurations
 * creates the mediator and runs the same path with desktopId hidden and a null response, so
 * nothing is written. Exceptions in the build step are logged and recorded on the mediator instead
 * of being thrown.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.DesktopAccessConfig;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.DesktopFeatureConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.InterfaceTextConfig;
import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.configuration.MobileFeatureConfig;
import com.ibm.ecm.configuration.OfficeCustomCommandConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.ThemeConfig;
import com.ibm.ecm.configuration.ViewerConfig;
import com.ibm.ecm.mediator.AdminDesktopDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.LayoutConfigMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.PluginUtil;
import com.ibm.ecm.util.TimeZoneChoices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * This action retrieves the admin desktop configuration information including
 * repositories, features, navigation menus forms, viewers, themes and custom
 * plug-ins for the desktop, navigation, viewer, and theme tabs on the admin
 * desktop page.
 * 
 */
public class GetAdminDesktopDataAction extends AbstractConfigurationAction implements Constants, ParamConstants {
    private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor. All Rights Reserved.";

    // default layout list user can select from
    private static Map<String, Object> defaultLayoutList = new LinkedHashMap<String, Object>();
    
    /**
     * The same static instance is passed to every LayoutConfigMediator as its common action
     * handler map, so all requests share it.
     */
    private static Map<String, Object> defaultCommonActionHandlerList = new LinkedHashMap<String, Object>();

    static {
    	// The static map is seeded once with the built-in layout, and each request copies it
    	// before adding entries.
    	defaultLayoutList.put("ecm.widget.layout.NavigatorMainLayout", "default");
    }
    

    /**
     * A null response is allowed: getDesktopConfigurations passes null so the mediator is built
     * but never written.
     */
    @Override
    public void executeBaseAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);
        
        // get the desktop data mediator
        AdminDesktopDataMediator desktopMediator = (AdminDesktopDataMediator) getMediator(request);
        // get the listLayoutConfig mediator
        LayoutConfigMediator listLayoutConfigMediator = new LayoutConfigMediator(
                request, getResources(request), request.getLocale());

        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

        String appName = request.getParameter("application");
        String desktopId = request.getParameter("desktopId");
        String securityTopic = request.getParameter("securityTopic");
        String view = request.getParameter("view");

        Logger.logInfo(this, methodName, request, "desktopId = " + desktopId); //$NON-NLS-1$

        // if user is not logged in or doesn't have view right
        if (!checkViewRight(request, desktopMediator, securityTopic)) {
            // When the check fails, no configuration is loaded, but the mediator is still written
            // so the client gets a reply.
            if (response != null) // getDesktopConfigurations only builds the mediator
                writeJSONMediator(request, response);
            Logger.logExit(this, methodName, request);

            return;
        }

        // build the desktop data
        try {
            // get the application config
            ApplicationConfig appConfig = configInterface
                    .getApplicationConfig(appName);

            // Both are assigned in either branch below before they are placed on the mediator.
            DesktopAccessConfig accessConfig = null;
            DesktopConfig desktopConfig = null;

            // get the desktop config object
            if (desktopId != null && !desktopId.equals("")) {
                // A non-empty desktopId selects an existing desktop, whose config and access
                // config are looked up under that id.
                desktopConfig = configInterface.getDesktopConfig(appName,
                        desktopId);
                accessConfig = configInterface.getDesktopAccessConfig(appName,
                        desktopId != null ? desktopId : "");
            } else {
                // create new desktop config
                desktopConfig = new DesktopConfig(configInterface
                        .getConfiguration(), appName, "");
                // An absent or empty desktopId means a new desktop, so blank configs with an empty
                // id are built instead of being looked up.
                accessConfig = new DesktopAccessConfig(configInterface
                        .getConfiguration(), appName, "");
            }
            desktopMediator.setDesktopConfig(desktopConfig);
            
            // save the desktop access config to mediator
            desktopMediator.setDesktopAccessConfig(accessConfig);

            // get the application server type
            desktopMediator.setAppServerType(J2EEServerUtil
                    .getJ2EEAppServerType(getServletContext()));

            // set the application space labels
            Collection<InterfaceTextConfig> appSpaceLabels = desktopConfig
                    .getApplicationSpaceLabelsList(appName);
            desktopMediator.setApplicationSpaceLabels(appSpaceLabels);

            // set the application name labels
            Collection<InterfaceTextConfig> appNameLabels = desktopConfig
                    .getApplicationNameLabelsList(appName);
            desktopMediator.setApplicationNameLabels(appNameLabels);

            // get the repositories
            Collection<RepositoryConfig> repositories = appConfig
                    .getRepositoriesList();
            // Sorting a local copy leaves the order of the collection returned by the config
            // untouched.
            ArrayList<RepositoryConfig> repList = new ArrayList<RepositoryConfig>();
            repList.addAll(repositories);
            Collections.sort(repList, new Comparator<ConfigurationObject>() {
                public int compare(ConfigurationObject item1,
                        ConfigurationObject item2) {
                    // A null item or a null name compares as equal to anything, so the sort never
                    // throws on it.
                    if (item1 == null || item2 == null
                            || item1.getName() == null
                            || item2.getName() == null) {
                        return 0;
                    }
                    // Names compare case-sensitively, so for example "Zeta" sorts before "alpha"
                    // because uppercase letters come first.
                    return item1.getName().compareTo(item2.getName());
                }
            });

            // add to the mediator
            desktopMediator.setRepositories(repList);

            // get the viewers
            Collection<ViewerConfig> viewers = appConfig
                    .getViewersList(request);

            // add to the mediator
            ArrayList<ViewerConfig> viewerList = new ArrayList<ViewerConfig>();
            // Viewers are copied and ordered by the same name rule as repositories.
            viewerList.addAll(viewers);
            Collections.sort(viewerList, new Comparator<ConfigurationObject>() {
                public int compare(ConfigurationObject item1,
                        ConfigurationObject item2) {
                    if (item1 == null || item2 == null
                            || item1.getName() == null
                            || item2.getName() == null) {
                        return 0;
                    }
                    return item1.getName().compareTo(item2.getName());
                }
            });

            // add to the mediator
            desktopMediator.setViewers(viewerList);

            if (desktopConfig != null) {
                // get the mobile feature list
                Collection<MobileFeatureConfig> featureList = desktopConfig
                        .getMobileFeatureList(appName);
                // The mobile features, desktop features and Office commands are all read from the
                // desktop config for this application.
                desktopMediator.setMobileFeatures(featureList);
                
                // get the desktop feature list
                Collection<DesktopFeatureConfig> desktopFeatures = desktopConfig.getDesktopFeatureList(appName); 
                desktopMediator.setDesktopFeatures(desktopFeatures);
                
                // get Office custom commands
                Collection<OfficeCustomCommandConfig> customCommands = desktopConfig.getOfficeCustomCommandList(appName); 
                desktopMediator.setOfficeCustomCommands(customCommands);
            }

            // get the navigation menus
            Collection<MenuConfig> menus = appConfig.getMenusList(request);
            // add to the mediator
            ArrayList<MenuConfig> menuList = new ArrayList<MenuConfig>();
            // Menus are copied and ordered by name in the same way.
            menuList.addAll(menus);
            Collections.sort(menuList, new Comparator<ConfigurationObject>() {
                public int compare(ConfigurationObject item1,
                        ConfigurationObject item2) {
                    if (item1 == null || item2 == null
                            || item1.getName() == null
                            || item2.getName() == null) {
                        return 0;
                    }
                    return item1.getName().compareTo(item2.getName());
                }
            });
            desktopMediator.setMenus(menuList);

            // add to list layout config mediator
            synchronized (defaultLayoutList) {
                // The lock on the shared static layout map lets only one request at a time run
                // this block. A failure here marks only the layout mediator with an error, and the
                // rest of the desktop data is still built.
                try {
                    // The copy keeps per-request additions out of the static default map.
                    Map<String, Object> layoutList = new LinkedHashMap<String, Object>(
                            defaultLayoutList);
                    // Only the "galaxy" view adds the builder layout, and it is placed after the
                    // default layout.
                    if (view != null && view.equals("galaxy")) {
                        layoutList.put("gus.widget.layout.BuilderLayout",
                                "default");
                    }
                    // Plug-in layouts come last in insertion order. A plug-in key equal to an
                    // earlier one replaces its value but keeps its position, because LinkedHashMap
                    // does not reorder on re-insertion.
                    layoutList.putAll(PluginUtil.getPluginLayouts(request));
                    listLayoutConfigMediator.setLayoutMap(layoutList);
                    Map<String, Object> featureList = new LinkedHashMap<String, Object>();
                    featureList.putAll(PluginUtil.getPluginFeatures(request));
                    listLayoutConfigMediator.setFeatureMap(featureList);
                    listLayoutConfigMediator.setCommonActionHandler(defaultCommonActionHandlerList);
                    // This is null or empty when a new desktop is being built.
                    listLayoutConfigMediator.setDesktopId(desktopId);
                } catch (Exception e) {
                    // The error goes on the layout mediator, not on the desktop mediator.
                    listLayoutConfigMediator.addError("desktop.configError");
                    Logger.logError(this, "executeBaseAction", request, e);
                }
            }

            // The layout mediator is attached even when it holds an error.
            desktopMediator
                    .setListLayoutConfigMediator(listLayoutConfigMediator);

            // get the themes
            Collection<ThemeConfig> themes = appConfig.getThemesList();
            // add to the mediator
            ArrayList<ThemeConfig> themeList = new ArrayList<ThemeConfig>();
            themeList.addAll(themes);
            // Themes use the same null-tolerant, case-sensitive name order.
            Collections.sort(themeList, new Comparator<ConfigurationObject>() {
                public int compare(ConfigurationObject item1,
                        ConfigurationObject item2) {
                    if (item1 == null || item2 == null
                            || item1.getName() == null
                            || item2.getName() == null) {
                        return 0;
                    }
                    return item1.getName().compareTo(item2.getName());
                }
            });
            desktopMediator.setThemes(themeList);

            // get the plug-ins
            desktopMediator.setPlugins(appConfig.getPluginsList());

            // get the timezone choices
            List<TimeZoneChoices.Choice> timezones = TimeZoneChoices
                    .getTimeZoneChoices(request.getLocale(),
                            getResources(request));
            // Time zone choices are labelled for the request locale.
            desktopMediator.setTimezones(timezones);

            // get the settings
            desktopMediator.setSettingsConfig(appConfig.getSettingsConfig());
        } catch (Exception e) {
            // A failure skips every later step; values already set stay on the mediator next to
            // the error message.
            Logger.logError(this, methodName, request, e);
            desktopMediator.addError("error.exception.general", e.getMessage());
        }

        // A null response means getDesktopConfigurations called this, so the mediator is only
        // built.
        if (response != null) // getDesktopConfigurations only builds the mediator
            writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    /**
     * Builds the data that a new desktop starts from (what executeBaseAction gives without a
     * desktopId), without writing it out.
     * 
     * @param request
     *            the request
     * @return the mediator holding the data
     */
    public AdminDesktopDataMediator getDesktopConfigurations(HttpServletRequest request) throws Exception {
        // The wrapper answers null for "desktopId" and passes every other parameter through, so
        // executeBaseAction takes the new-desktop branch.
        HttpServletRequest newDesktopRequest = new HttpServletRequestWrapper(request) {
            @Override
            public String getParameter(String name) {
                return "desktopId".equals(name) ? null : super.getParameter(name);
            }
        };
        // Storing the mediator as a request attribute through the wrapper reaches the wrapped
        // request, because the servlet wrapper delegates setAttribute.
        AdminDesktopDataMediator desktopMediator = (AdminDesktopDataMediator) createMediator(newDesktopRequest);
        // A failed view check returns early, leaving the mediator without desktop data, and build
        // errors are caught inside rather than thrown here.
        executeBaseAction(newDesktopRequest, null);
        return desktopMediator;
    }

    /**
     * Creates an instance of {@link AdminDesktopDataMediator}.
     * 
     * @param request
     *            the request
     * @return the mediator
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        // The mediator uses the request locale and this action's message resources.
        AdminDesktopDataMediator baseMediator = new AdminDesktopDataMediator(
                request, getResources(request), request.getLocale());
        // expose the mediator on the request
        request.setAttribute("mediator", baseMediator);

        return baseMediator;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.ecm.struts.actions.BaseAction#logFDC(javax.servlet.http.
     * HttpServletRequest, javax.servlet.http.HttpServletResponse,
     * java.lang.Object, java.lang.String)
     */
    @Override
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object params, String methodName) {
        // do nothing
    }
}
