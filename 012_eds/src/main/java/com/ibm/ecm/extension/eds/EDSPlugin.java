package com.ibm.ecm.extension.eds;

import com.ibm.ecm.extension.Plugin;
import com.ibm.ecm.extension.PluginAPI;
import com.ibm.ecm.extension.PluginRequestFilter;
import com.ibm.ecm.extension.PluginResponseFilter;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.eds.apis.UpdateObjectTypeAPI;
import com.ibm.ecm.extension.eds.filters.AddItemFilter;
import com.ibm.ecm.extension.eds.filters.CheckinFilter;
import com.ibm.ecm.extension.eds.filters.DispatchItemFilter;
import com.ibm.ecm.extension.eds.filters.EditAttributesFilter;
import com.ibm.ecm.extension.eds.filters.OpenContentClassFilter;
import com.ibm.ecm.extension.eds.filters.OpenInbasketFilter;
import com.ibm.ecm.extension.eds.filters.OpenItemFilter;
import com.ibm.ecm.extension.eds.filters.OpenProcessorFilter;
import com.ibm.ecm.extension.eds.filters.OpenSearchTemplateFilter;
import com.ibm.ecm.extension.eds.filters.PluginRepositoryRequestFilter;
import com.ibm.ecm.extension.eds.filters.PluginRepositoryResponseFilter;
import com.ibm.ecm.extension.eds.filters.SearchFilter;
import com.ibm.ecm.extension.eds.filters.StepProcessVarsFilter;
import com.ibm.ecm.extension.eds.filters.UpdateAttributeDefsFilter;
import com.ibm.ecm.extension.eds.filters.UpdateParameterDefsFilter;
import com.ibm.ecm.extension.eds.filters.UpdateStepProcessRequestFilter;
import com.ibm.ecm.extension.eds.filters.UpdateStepProcessVarsFilter;
import com.ibm.ecm.util.MessageUtil;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Core class of the EDS plugin. Supplies the response and request filters used by
 * the plugin, as well as exposing APIs used by the EDS service, and the minimum Plugin
 * definition information. 
 */
public class EDSPlugin extends Plugin {

	/**
	 * Holds the response filters which will be registered with the plugin
	 */
    private PluginResponseFilter[] responseFilters;

    /**
     * Holds the request filters which will be registered with the plugin
     */
    private PluginRequestFilter[] requestFilters;
    
    /**
     * Holds the APIs that will be registered with the plugin
     */
    private PluginAPI[] apis;
    
    /**
     * Used by the various filters to make calls to the EDS service
     */
    private EDSInvocation edsInvocation;
    
    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#getId()
     */
    public String getId() 
    {
        // Constant identifier for this plugin, kept separate from the localized display name.
        return "EDSSupportPlugin";
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#getName()
     */
    public String getName() 
    {
        // Uses the server's default locale, not the user's.
        return getName(Locale.getDefault());
    }
    
    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#getName(java.util.Locale)
     */
    public String getName(Locale locale)
    {
        // The name comes from the message resources, so a missing key shows up in the display
        // name.
        return MessageUtil.getMessage(locale, "plugins.edsPlugin.name");
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#getVersion()
     */
    public String getVersion()
    {
        return "2.0.3";
    }
    
    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#getCopyright()
     */
    public String getCopyright()
    {
        return MessageUtil.getMessage(Locale.getDefault(), "copyright");
    }
    
    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#applicationInit(javax.servlet.http.HttpServletRequest, com.ibm.ecm.extension.PluginServiceCallbacks)
     */
    public void applicationInit(HttpServletRequest request, PluginServiceCallbacks callbacks)
            throws Exception 

    {
        // A single instance is shared by every filter and the API, so they all share one cached
        // class list, timeout and URL. This must run before the first getResponseFilters,
        // getRequestFilters or getPluginAPIs call, because those capture the field when they build
        // their arrays.
        edsInvocation = new EDSInvocation();
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#getResponseFilters()
     */
    public PluginResponseFilter[] getResponseFilters() 
    {
    	// Built once on first call, and the same array is returned afterwards. A later change to
    	// edsInvocation is not picked up.
    	if (responseFilters == null)
        {
            responseFilters = new PluginResponseFilter[] 
            	{ 
            		// Get properties for the content class
                    new OpenContentClassFilter(edsInvocation),
                    
                    // Get properties from a launch workflow, advance workstep,
                    // return workstep response, suspend workstep response,
                    // resume workstep, workflow response, dispatch response,
                    // queue referral response, and assign response.
                    new OpenItemFilter(edsInvocation),
                    
                    // Get properties for the default work step of the process type.
                    new OpenProcessorFilter(edsInvocation),
                    
                    // Get property definitions for workflow launch and operations
                    // which cause workflow properties to be merged
                    new UpdateParameterDefsFilter(edsInvocation),
                    
                    // Get attribute definitions, used by search templates and workflow launch
                    new UpdateAttributeDefsFilter(edsInvocation),
                    
                    // Get properties for the search template's content class (or process type)
                    new OpenSearchTemplateFilter(edsInvocation),
                    
                    // Get work step step processor's external reference identifier from work list
                    new OpenInbasketFilter(edsInvocation),
                    
                    // Merge external data properties into process variables for a work item
                    new StepProcessVarsFilter(edsInvocation),
                    
                    // Get step processor's external data identifier and 
                    // response variable properties for a work item.
                    new UpdateStepProcessVarsFilter(edsInvocation),
                    
                    // Check repository configuration for EDS services
                    new PluginRepositoryResponseFilter(edsInvocation)
                };
        }
        return responseFilters;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#getRequestFilters()
     */
    public PluginRequestFilter[] getRequestFilters()
    {
    	// Built once on first call, and captures the edsInvocation instance present at that time.
    	if (requestFilters == null)
        {
            requestFilters = new PluginRequestFilter[] 
                {
    	    		// Add additional properties to a create document
                	new AddItemFilter(edsInvocation),

                	// Add additional properties to a checkin
                	new CheckinFilter(edsInvocation),
                	
                	// Add additional properties to an edit attributes action
                	new EditAttributesFilter(edsInvocation),
                	
                	// Add additional properties to a search action
                	new SearchFilter(edsInvocation),
                	
                	// Add additional properties to dispatch items request
                	new DispatchItemFilter(edsInvocation),

                	// Initializes the work step step processor properties
                    // and work step external data identifier for the
                    // individual queue referral request.
                    new UpdateStepProcessRequestFilter(edsInvocation),
                    
                    // Check repository configuration for EDS services
                    new PluginRepositoryRequestFilter(edsInvocation)
            	};
        }
        return requestFilters;  	

    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#getDojoModule()
     */
    public String getDojoModule()
    {
        // Must match the client-side module name; the configuration pane class below lives under
        // this name.
        return "edsPlugin";
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#getConfigurationDijitClass()
     */
    public String getConfigurationDijitClass()
    {
        return "edsPlugin.ConfigurationPane";
    }
    
    /*
     * (non-Javadoc)
     * @see com.ibm.ecm.extension.Plugin#getPluginAPIs()
     */
    public PluginAPI[] getPluginAPIs() 
    {
    	// Built once on first call. The API shares the edsInvocation used by the filters.
    	if (apis == null)
        {
    		apis = new PluginAPI[] 
            	{ 
            		new UpdateObjectTypeAPI(edsInvocation)
            	};
        }
        return apis;
    }
}
