package com.ibm.ecm.struts.actions.configuration;

import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.ConfigurationObject;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.serviceability.Logger;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.ConfigurationException;

/**
 * The configuration method class uses reflection to call specific
 * configuration methods.
 * 
 */
final class ConfigMethod {

	/**
	 * The configuration method to be called, e.g., ApplicationConfig
	 */
	String className;

	/**
	 * The cached reflected getter on the configuration interface
	 */
	Method method;
	
	/**
	 * Entry point to ConfigMethod
	 * 
	 * @param className The class which the configuration method belongs to.
	 */
	ConfigMethod(String className) {
		this.className = className;
	}
	
	/**
	 * Get the configuration for the class.
	 * 
	 * @param request The HttpServletRequest
	 * @param application The application which the configuration belongs to.
	 * @param id The id of the configuration item.
	 * 
	 * @return The configuration object
	 * @throws Exception
	 */
	synchronized ConfigurationObject getConfig(HttpServletRequest request, String application, String id) throws Exception {
        try {
        	ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
            if (method == null) {
	            if (className.equals("ApplicationConfig")) {
	            	method = configInterface.getClass().getMethod("get"+className, new Class[] {String.class});
	            }
	            else if (className.equals("MenuConfig")) {
	            	method = configInterface.getClass().getMethod("get"+className, new Class[] {String.class, String.class, Class.forName("[Z")});
	            }
	            else {
	            	method = configInterface.getClass().getMethod("get"+className, new Class[] {String.class,String.class});
	            }
            }

            if (className.equals("ApplicationConfig")) {
            	return (ConfigurationObject)method.invoke(configInterface, new Object[]{id});
            }
        	else if (className.equals("MenuConfig")) {
        		return (ConfigurationObject)method.invoke(configInterface, new Object[]{application, id, null});
        	}
            else {
	            return (ConfigurationObject)method.invoke(configInterface, new Object[]{application, id});
            }
        	
        } catch (Exception e) {
            // something went wrong, make sure we invalidate the cached copy
        	method = null;  
            Logger.logError(ConfigMethod.class, "getConfig method failed", request, e);

            ConfigurationException ce = new ConfigurationException(e);
            throw ce;

        }            
	}
	
}
