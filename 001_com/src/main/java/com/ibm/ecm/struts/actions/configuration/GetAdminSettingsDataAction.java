package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.FileTypeConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.mediator.AdminSettingsDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.IconMappingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This action retrieves the admin settings configuration information including
 * file types, and settings for the settings tab on the admin desktop page.
 * 
 */
public class GetAdminSettingsDataAction extends AbstractConfigurationAction
        implements Constants, ParamConstants {
    private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor. All Rights Reserved.";

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.ecm.struts.actions.BaseAction#executeBaseAction(javax.servlet.http.HttpServletRequest ,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void executeBaseAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // get the mediator
        AdminSettingsDataMediator mediator = (AdminSettingsDataMediator) getMediator(request);

        ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);

        // get the menu config id
        String appName = request.getParameter("application");
        String menuId = request.getParameter("menuId");
        String securityTopic = request.getParameter("securityTopic");

        Logger.logInfo(this, methodName, request, "menuId = " + menuId);

        // if user does not have view right
        if (!checkViewRight(request, mediator, securityTopic)) {
            // Without view right, the mediator is still written out so the client gets a response.
            // No settings are read.
            writeJSONMediator(request, response);
            Logger.logExit(this, methodName, request);
            return;
        }

        // build the settings data
        try {
            // get the application config
            ApplicationConfig appConfig = configInterface
                    .getApplicationConfig(appName);

            // get the settings config
            SettingsConfig settingsConfig = configInterface
                    .getSettingsConfig(appName);
            
            //set help url default value
            if (settingsConfig.getHelpURL() == null || settingsConfig.getHelpURL().equals("")) {
                // An absent or empty help URL is replaced by one built from this request's scheme
                // and the local host name, plus a fixed port and path.
                String helpUrl = request.getScheme() + "://" + request.getLocalName();
                helpUrl = helpUrl + ":9090/kc";
                settingsConfig.setHelpURL(helpUrl);
                try {
                    // A failed save is ignored. The default is still sent with this response but
                    // may not be stored.
                    settingsConfig.save();
                } catch (Exception e) {
                    //do nothing
                }
            }
            // set the settings on the mediator
            mediator.setSettingsConfig(settingsConfig);

            // get the default icon file types
            mediator.setDefaultContentTypes(IconMappingUtil
                    .getDefaultContentTypes());

            // get the file types config
            Collection<FileTypeConfig> fileTypes = settingsConfig
                    .getFileTypesList(appName);
            // add to the mediator
            ArrayList<FileTypeConfig> fileTypesList = new ArrayList<FileTypeConfig>();
            fileTypesList.addAll(fileTypes);
            // Names are ordered case-sensitively, so uppercase sorts before lowercase.
            Collections.sort(fileTypesList, new Comparator<ConfigurationObject>() {
                public int compare(ConfigurationObject item1, ConfigurationObject item2) {
                    if (item1 == null || item2 == null || item1.getName() == null || item2.getName() == null) {
                        return 0;
                    }
                    return item1.getName().compareTo(item2.getName());
                }
            });
            
            // Default the file type setting to "false" if the value is null.
            for (FileTypeConfig fileTypeConfig : fileTypesList) {
                // A null value becomes the string "false" on the objects handed to the mediator.
                // This change is not saved here.
                if (fileTypeConfig.getOnlyUseInEtFolderAssociations() == null) {
                    fileTypeConfig.setOnlyUseInEtFolderAssociations("false");
                }
            }
            
            mediator.setFileTypes(fileTypesList);
            
            // check for OD repository
            boolean hasODRepository = false;
            // The loop stops at the first repository whose type is exactly "od", and the match is
            // case-sensitive.
            Collection<RepositoryConfig> repositories = appConfig.getRepositoriesList();
            for(Iterator<RepositoryConfig> it = repositories.iterator(); it.hasNext(); ) {
                RepositoryConfig repo = it.next();
                if(repo.getType().equals("od")) {
                    hasODRepository = true;
                    break;
                }
            }
            
            mediator.hasODRepository(hasODRepository);
        } catch (Exception e) {
            Logger.logError(this, methodName, request, e);
            mediator.addError("error.exception.general", e.getMessage());
        }

        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    /**
     * Creates an instance of {@link AdminSettingsDataMediator}.
     * 
     * @param request
     *            the request
     * @return the mediator
     */
    @Override
    protected BaseMediator createMediator(HttpServletRequest request) {
        AdminSettingsDataMediator baseMediator = new AdminSettingsDataMediator(
                request, getResources(request), request.getLocale());
        // expose the mediator on the request
        request.setAttribute("mediator", baseMediator);

        return baseMediator;
    }

    /**
     * Left empty, so logFDC records nothing for this action.
     */
    @Override
    protected void logFDC(HttpServletRequest request,
            HttpServletResponse response, Object params, String methodName) {
        // do nothing
    }
}
