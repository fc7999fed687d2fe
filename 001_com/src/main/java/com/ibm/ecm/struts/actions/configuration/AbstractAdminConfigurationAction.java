package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Util;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.configuration.PropertyConverter;

/**
 * A superclass of all configuration management actions used for Admin operations.
 * 
 */
abstract class AbstractAdminConfigurationAction extends AbstractConfigurationAction {

	/**
	 * Entry point to AbstractAdminConfigurationAction
	 */
	AbstractAdminConfigurationAction() {
		super();
	}
	
	/**
	 * Create a String from a Properties object that can be used to store entries in the server configuration.
	 * The entries are of the form key=value and are separated using ';'.
	 * 
	 * @param properties The properties object
	 * 
	 * @return A String containing the properties
	 */
	String propertiesToString(Properties properties) {
        StringBuffer sbProperties = new StringBuffer();
        for(Enumeration enumeration = properties.keys(); enumeration.hasMoreElements();) {
        	String key = (String)enumeration.nextElement();
        	
			if (sbProperties.length() > 0) {
				sbProperties.append(';');
			}
			String value = properties.getProperty(key);
			sbProperties.append(key);
			sbProperties.append("=");
			
			if (value != null) {
				value = PropertyConverter.escapeListDelimiter(value, ';');
			}
			
			sbProperties.append(value);
        }
        return sbProperties.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.configuration.AbstractConfigurationAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		boolean result = super.validateRequest(request, response);
		
		if (!result) 
			return false;
		
		final String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);
		
        BaseMediator mediator = getMediator(request);         
        String application = request.getParameter("application");
        String desktop = request.getParameter("desktop");
        String loginDesktop = request.getParameter("login_desktop");
        String config = request.getParameter("action");
        String configurationType = request.getParameter("configuration");
        String idName = request.getParameter("id");
        if( null != idName ){
        	String key = (configurationType == null ? "" : configurationType ) + "." + (application == null ? "navigator" : application ) + "." + idName ;
        	if( ( !Util.checkID(idName, configurationType, mediator) ) || 
        			( !Util.checkKeyLength(key, 256, mediator)) 
        	) { 
        		setRequestHasErrors(request, true);
        		Logger.logExit(this, methodName, request);
        		return !getRequestHasErrors(request);
        	}
        }
        // get and list operations don't require an admin user
        if ("get".equalsIgnoreCase (config) || 
        		"list".equalsIgnoreCase (config) || 
        		"connectionDesktop".equalsIgnoreCase(config)){
	        Logger.logExit(this, methodName, request);
	        return !getRequestHasErrors(request);
        }
        HttpSession session = request != null ? request.getSession() : null;
		if (session != null) {
			//if login desktop is available, it should be taken for authentication
			desktop = loginDesktop != null && loginDesktop.length() > 0 ? loginDesktop : desktop;
			Util.hasAdminUser(request, application, desktop, mediator); // will add errors to the mediator if necessary
			
			if ((mediator.getErrors() != null) && (!mediator.getErrors().isEmpty())) {
				setRequestHasErrors(request, true);
			}
		} else {
			setRequestHasErrors(request, true);
		}
        Logger.logExit(this, methodName, request);
        return !getRequestHasErrors(request);
	}
	
}
