package com.ibm.ecm.struts.actions;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.LocaleConfig;
import com.ibm.ecm.configuration.ServerConfig;
import com.ibm.ecm.configuration.exception.MissingValueException;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ServerMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Retrieves the servers configured for the application.
 */
public class GetServersAction extends BaseAction implements Constants, ParamConstants {

	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp. (c) Copyright Example Corp.  All Rights Reserved.";

	/**
	 * Fill the ServerMediator and send the results to the UI
	 */
	public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String methodName = "executeAction";		

                // A missing or empty "application" parameter falls back to "navigator", so the
                // config lookup below always receives a name.
                String appName = request.getParameter("application");
                appName = (appName == null || appName.length() == 0 ) ? "navigator" : appName;

                Logger.logEntry(this, methodName, request);

                ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request).getApplicationConfig(appName);

                ServerMediator serverMediator = (ServerMediator) getMediator(request);

                // All three lists are filled on the mediator before writeJSONMediator serializes
                // it. Nothing is caught here, so a configuration exception from any helper ends
                // the action before a response is written.
                serverMediator.setLocaleConfigs(getLocaleConfigs(request, appConfig));
                serverMediator.setLocalizeSettings(getLocalizeSettings(request, appConfig));
                serverMediator.setServerConfigs(getServerConfigs(request, appConfig));
		serverMediator.setPluginRepositoryTypes(PluginUtil.getPluginRepositoryTypes(request));

		writeJSONMediator(request, response);
	}


    /**
     * Get the list of server configurations.
     * @param request
     * @param appConfig
     * @return List of the servers configurations.
     * @throws ConfigurationException
     * @throws MissingValueException
     */
    private List<ServerConfig> getServerConfigs(HttpServletRequest request, ApplicationConfig appConfig) throws ConfigurationException, MissingValueException
    {
        List<ServerConfig> list = new ArrayList<ServerConfig>();
        
        Collection<ServerConfig> collection = appConfig.getServersList();
        Iterator<ServerConfig> it = collection.iterator();
        // The app server type is read once per call, not once per server.
        String appServerType = J2EEServerUtil.getJ2EEAppServerType(getServletContext());
        // Servers keep the order returned by getServersList. On "weblogic", only servers of type
        // "cm" are dropped. On any other server type, every server is kept.
        while( it.hasNext() ) {
        	ServerConfig config = it.next();
        	
        	// Filter out the Content Manager server from the WEBLOGIC App Server
        	if (appServerType.equals("weblogic")) {
        		if (config.getType().equals("cm"))
        			continue;
        		else
        			list.add(config);
        	}
        	else {
        		list.add(config);
        	}
        }
        return list;
    }

    /**
     * Get the list of locales
     * @param request
     * @param appConfig
     * @return List of the supported locales for the application.
     * @throws ConfigurationException
     * @throws MissingValueException
     */
    private List<LocaleConfig> getLocaleConfigs(HttpServletRequest request, ApplicationConfig appConfig) throws ConfigurationException, MissingValueException
    {

        // An empty locales array gives an empty list, and the sort below is then a no-op.
        List<LocaleConfig> list = new ArrayList<LocaleConfig>();

        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

        String[] locales = appConfig.getLocales();

        for (int i = 0; i < locales.length; i++) {
            // get the locale id
            String localeId = locales[i];
            // get the locale label from application resource file
            String messageKey = "locale." + localeId + ".label"; //$NON-NLS-1$ //$NON-NLS-2$
            // The message key is built from the locale id, so the id "fr" looks up
            // "locale.fr.label".
            String label = MessageUtil.getMessage(request, messageKey);
            // get the locale config object
            LocaleConfig config = configInterface.getLocaleConfig(appConfig.getObjectId(), localeId);

            // set the label
            config.setLabel(label);
            // remove this locale configuration from the cache
            configInterface.removeConfigurationFromCache(config);

            // The label is set on the config object before it is removed from the cache, and that
            // same object is what gets returned.
            list.add(config);
        }

        // sort the locales by label
        Collections.sort(list, new Comparator<LocaleConfig>() {

            // Labels are compared without regard to case, so every label must be non-null or this
            // sort throws.
            public int compare(LocaleConfig item1, LocaleConfig item2) {
                return item1.getLabel().compareToIgnoreCase(item2.getLabel());
            }
        });

        return list;
    }
    
    /**
     * Get the list of localize settings
     * @param request
     * @param appConfig
     * @return List of the localize settings locales for the application.
     * @throws ConfigurationException
     * @throws MissingValueException
     */
    private List<LocaleConfig> getLocalizeSettings(HttpServletRequest request, ApplicationConfig appConfig) throws ConfigurationException, MissingValueException
    {

        // This works the same way as getLocaleConfigs, but reads appConfig.getLocalizeSettings()
        // instead of the locale list.
        List<LocaleConfig> list = new ArrayList<LocaleConfig>();

        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

        String[] locales = appConfig.getLocalizeSettings();

        for (int i = 0; i < locales.length; i++) {
            // get the locale id
            String localeId = locales[i];
            // get the locale label from application resource file
            String messageKey = "locale." + localeId + ".label"; //$NON-NLS-1$ //$NON-NLS-2$
            String label = MessageUtil.getMessage(request, messageKey);
            // get the locale config object
            LocaleConfig config = configInterface.getLocaleConfig(appConfig.getObjectId(), localeId);

            // set the label
            config.setLabel(label);
            // remove this locale configuration from the cache
            configInterface.removeConfigurationFromCache(config);

            list.add(config);
        }

        // sort the locales by label
        Collections.sort(list, new Comparator<LocaleConfig>() {

            public int compare(LocaleConfig item1, LocaleConfig item2) {
                return item1.getLabel().compareToIgnoreCase(item2.getLabel());
            }
        });

        return list;
    }
    
	/**
	 * Create a new mediator object, add it to the request, and return it.
	 * 
	 * @return the new mediator
	 */
	protected BaseMediator createMediator(HttpServletRequest request) {
		ServerMediator mediator = new ServerMediator(request,
				getResources(request), request.getLocale());
        // The mediator is stored under the "mediator" request attribute.
        request.setAttribute("mediator", mediator);
		return mediator;
	}

    /**
     * Nothing to validate to get server
     * @param request
     * @return true
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
        // The only input, "application", is defaulted in executeBaseAction, so there is nothing to
        // reject here.
        return true;
    }
    
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
        
    }



}
