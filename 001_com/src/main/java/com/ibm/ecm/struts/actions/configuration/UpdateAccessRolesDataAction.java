/*
 * Saves edits to several access-role configurations of one application in a single request. The
 * rights check uses the security topic named by the "securityTopic" parameter rather than a fixed
 * topic. executeBaseAction reads a JSON array from json_post or the request body. For each element
 * it loads the role config by "id", applies its "_attributes", saves it and evicts it from the
 * cache. The mediator, a ConfigurationMediator also stored as the "mediator" request attribute, is
 * written back as JSON.
 */
package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.ConfigurationMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateAccessRolesDataAction extends AbstractAdminConfigurationAction implements Constants, ParamConstants {
    private static final String COPYRIGHT =     "Licensed Materials - Property of IBM " + //$NON-NLS-1$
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
        String securityTopic = request.getParameter("securityTopic");

        // A missing or non-"true" statefulModel parameter leaves this false; parseBoolean does not
        // throw, so the catch only preserves the default.
        boolean isJSONModel = false;
        try {
            isJSONModel = Boolean.parseBoolean(request.getParameter("statefulModel"));
        }
        catch (Exception e){
        }

        // The topic comes from the request, so the right checked depends on which security area
        // the client names.
        if(!checkModifyRight(request, configMediator, securityTopic))
        {
            writeJSONMediator(request, response);
            Logger.logExit(this, methodName, request);
            return;
        }

        try {
            String jsonData = request.getParameter("json_post");
            // The request body is read only when json_post is absent.
            if (jsonData == null) {
                jsonData = readJSON(request);
            }

            if (jsonData == null) {
                configMediator.addError("error.parm.null", "json_post");
                setRequestHasErrors(request, true);
            }
            else {
                JSONArray accessRolesDataArray = (JSONArray)JSONArray.parse(jsonData);

                // A null or empty array saves nothing yet still reports success below.
                if(accessRolesDataArray!=null && accessRolesDataArray.size()>0)
                {
                    // Each entry is applied and saved in turn; for example, an array of two
                    // entries with ids "a" and "b" causes two lookups, two saves and two cache
                    // evictions, in array order.
                    for(int i=0;i<accessRolesDataArray.size();i++)
                    {
                        JSONObject jsonAccessRoleData = (JSONObject)accessRolesDataArray.get(i);
                        String id = (String)jsonAccessRoleData.get("id");
                        ConfigurationObject config = configInterface.getAccessRoleConfig(appName, id);
                        config.setValues((JSONObject)jsonAccessRoleData.get("_attributes"), false, isJSONModel);
                        config .save();
                        // Evicting right after each save makes later reads reload that role's
                        // stored values.
                        configInterface.removeConfigurationFromCache(config);
                    }
                }
                configMediator.addMessage("changeconfiguration.successful");
            }
        }
        catch (Exception e) {
            Logger.logError(this, methodName, request, e);
            configMediator.addError("error.exception.general", e.getMessage());
        }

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
