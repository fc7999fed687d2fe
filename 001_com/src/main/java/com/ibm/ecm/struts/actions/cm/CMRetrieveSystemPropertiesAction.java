/*
 * Handles a request for an item type's system properties. It reads the repositoryId and
 * template_name parameters, logs them and writes a CMSystemPropertiesMediator as JSON.
 * validateRequest accepts every request. getConfigInfo looks up the repository configuration for
 * the request and saves its date formats in an instance field, which getDateFormats returns.
 */
package com.ibm.ecm.struts.actions.cm;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMSystemPropertiesMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles requests for the system properties of an item type.
 */
public class CMRetrieveSystemPropertiesAction extends CMBaseAction
{

    private static final String COPYRIGHT =
        "Licensed Materials - Property of IBM " +
        "IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) " +
        "IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 " +
            "(program number 5655-H39) " +
        "IBM DB2 Content Manager OnDemand for iSeries V5 " +
            "(program number 5722-RD1) " +
        "(c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. " +
        "US Government Users Restricted Rights Use, duplication or " +
        "disclosure restricted by GSA ADP Schedule Contract with " +
        "IBM Corporation";

    /**
     * Held on the action instance rather than per request. It is null until getConfigInfo finds a
     * repository configuration, and afterwards holds whatever the most recent call stored.
     */
    private WCDateFormat wcDateFormats = null;
    
    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#executeAction(HttpServletRequest,
     *      HttpServletResponse)
     */
    public void executeAction(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        final String methodName = "executeAction";
        Logger.logEntry(this, methodName, request);

        // Get the system properties mediator from the request
        getResources(request);
        CMSystemPropertiesMediator systemPropertiesMediator = (CMSystemPropertiesMediator) getMediator(request);

        // Retrieve the parameters from the request
        String serverName = request.getParameter("repositoryId");
        Logger.logDebug(this, methodName, request, "serverName = " + serverName);
        String itemTypeName = request.getParameter("template_name");
        Logger.logDebug(this, methodName, request, "itemTypeName = " + itemTypeName);

    
        // Write the mediator
        writeJSONMediator(request, response);

        Logger.logExit(this, methodName, request);
    }

    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#validateRequest(HttpServletRequest,
     *      HttpServletResponse)
     */
    protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // Always true, so requests without repositoryId or template_name still reach
        // executeAction.
        boolean valid = true;

        return valid;
    }

    /**
     * @see com.ibm.ecm.struts.actions.cm.CMBaseAction#createMediator(HttpServletRequest)
     */
    protected BaseMediator createMediator(HttpServletRequest request)
    {
        // Create a new mediator
        CMSystemPropertiesMediator systemPropertiesMediator = new CMSystemPropertiesMediator(request,
               getResources(request), request.getLocale());

        // Returned without being set as a request attribute.
        return systemPropertiesMediator;
    }

    public void getConfigInfo(HttpServletRequest request) throws Exception
    {
        // The repository configuration is resolved from the request through the global
        // configuration interface.
        RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);

        // With no configuration, the date formats keep their previous value, which may be null.
        if (repositoryConfig != null)
            this.setDateFormats(WCDateFormat.getDateFormats(request, repositoryConfig));
    }

    public void setDateFormats(WCDateFormat wcDateFormats)
    {
        this.wcDateFormats = wcDateFormats;
    }

    public WCDateFormat getDateFormats()
    {
        return wcDateFormats;
    }

    @Override
    protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object param,
            String methodName)
    {
        // FDC
        String serverName = request.getParameter("repositoryId");
        // Logs the same two parameters that executeAction logs at debug level, here at info level.
        Logger.logInfo(this, methodName, request, "serverName = " + serverName);
        String itemTypeName = request.getParameter("template_name");
        Logger.logInfo(this, methodName, request, "itemTypeName = " + itemTypeName);
    }
    
}
