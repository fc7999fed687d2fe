/*
 * Saves an administrator's edits to one repository configuration and, when the action is "add",
 * also registers that repository with its application. executeBaseAction first checks the modify
 * right on the "repos" topic. It then reads the posted JSON and applies its "repositoryConfig"
 * object to the stored repository config. Next it refreshes the P8 domain id from an admin
 * connection, saves, and may persist social-collaboration settings. Finally it evicts the changed
 * configs from the cache and writes the mediator's messages or errors back as JSON. createMediator
 * supplies a ConfigurationMediator and also stores it as the "mediator" request attribute.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8SocialCollabConfigUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class P8UpdateAdminRepositoryDataAction extends AbstractAdminConfigurationAction implements Constants, ParamConstants {
    private static final String COPYRIGHT = 	"Licensed Materials - Property of IBM " + //$NON-NLS-1$
    "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " + //$NON-NLS-1$
    "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) " + //$NON-NLS-1$
    "IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) " + //$NON-NLS-1$
    "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " + //$NON-NLS-1$
    "US Government Users Restricted Rights " + //$NON-NLS-1$
    "Use, duplication or disclosure restricted by GSA ADP Schedule " + //$NON-NLS-1$
    "Contract with IBM Corporation"; //$NON-NLS-1$

    @Override
    public void executeBaseAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        ConfigurationMediator configMediator = (ConfigurationMediator)getMediator(request);

        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

        String appName = request.getParameter("application");
        String repositoryId = request.getParameter("repositoryId");
        String action = request.getParameter("action");
        Logger.logInfo(this, methodName, request, "repositoryId = " + repositoryId);

        // Boolean.parseBoolean yields false for null or any text other than "true" (case ignored),
        // so a missing statefulModel parameter leaves the default false; the empty catch only
        // keeps that default.
        boolean isJSONModel = false;
        try {
            isJSONModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
        }
        catch (Exception e){
        }

        // Without the modify right nothing is read or saved; the mediator is written back as it
        // stands and the method exits early.
        if(!checkModifyRight(request, configMediator, "repos"))
        {
            writeJSONMediator(request, response);
            Logger.logExit(this, methodName, request);
            return;
        }

        try {
            String jsonData = request.getParameter("json_post");
            // The json_post parameter takes precedence; the request body is read only when the
            // parameter is absent.
            if (jsonData == null) {
                jsonData = readJSON(request);
            }

            // Both sources empty is reported as a null-parameter error and flags the request, and
            // no configuration is touched.
            if (jsonData == null) {
                configMediator.addError("error.parm.null", "json_post");
                setRequestHasErrors(request, true);
            }
            else {
                JSONObject jsonObject = (JSONObject)JSONObject.parse(jsonData);

                ApplicationConfig appConfig = configInterface.getApplicationConfig(appName);
                RepositoryConfig repositoryConfig = configInterface.getRepositoryConfig(appName, repositoryId);
                // Only the "repositoryConfig" member of the posted object is applied; the other
                // two flags are passed straight through to setValues.
                repositoryConfig.setValues((JSONObject)jsonObject.get("repositoryConfig"), false, isJSONModel);

                P8Connection connection = P8Util.getAdminConnection(request, repositoryConfig.getObjectId());
                // The domain id is refreshed only when a connection and its domain are available;
                // otherwise the previously stored value is kept and the failure is only logged at
                // debug level.
                if (connection != null && connection.getDomain() != null) {
                    String domainId = connection.getDomain().get_Id().toString();
                    Logger.logDebug(this, methodName, request, "P8UpdateAdminRepositoryDataAction: Updating the P8 domainId to " + domainId + " using the " + (connection.isForAdministration() ? "admin" : "desktop") + " connection");
                    repositoryConfig.setDomainId(domainId);
                }
                else {
                    Logger.logDebug(this, methodName, request, "P8UpdateAdminRepositoryDataAction: The P8 domainId could not be retrieved for repository config " + repositoryConfig.getObjectId());
                }

                // Saving after setDomainId means the refreshed domain id is persisted together
                // with the posted values.
                repositoryConfig.save();

                // Collaboration settings are written only after the repository config is saved,
                // and only when a connection exists and its object store supports them.
                if (connection != null && connection.isCollaborationConfigSupported(connection.getObjectStore())) {
                    P8SocialCollabConfigUtil.persistConfiguration(connection, repositoryConfig);
                }

                // On "add" the repository's object id is appended to the application's
                // "repositories" list, and the application config is saved and then evicted from
                // the cache, so the next read sees the new list.
                if(action.equals("add"))
                {
                    appConfig.addValueToList("repositories", repositoryConfig.getObjectId());
                    appConfig.save();
                    configInterface.removeConfigurationFromCache(appConfig);
                }
                // The repository config is evicted for both add and change, so later reads reload
                // the saved values.
                configInterface.removeConfigurationFromCache(repositoryConfig);

                if(action.equals("add"))
                    configMediator.addMessage("addconfiguration.successful");
                else
                    configMediator.addMessage("changeconfiguration.successful");
            }
        }
        catch (Exception e) {
            Logger.logError(this, methodName, request, e);
            configMediator.addError("error.exception.general", e.getMessage());
        }

        // Reached on every path except the early rights exit, so the client always receives the
        // mediator as JSON.
        writeJSONMediator(request, response);
        Logger.logExit(this, methodName, request);
    }

    @Override
    protected BaseMediator createMediator(HttpServletRequest request){
        ConfigurationMediator baseMediator = new ConfigurationMediator(request, getResources(request), request.getLocale());
        request.setAttribute("mediator", baseMediator);
        return baseMediator;
    }

    /**
     * The empty override means this action does no logFDC work.
     */
    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName)
    {
    }
}
