/*
 * Turns a set of profile-based action results, held as Properties, into top-level keys on the base
 * mediator's JSON object. Each property name becomes one key with its string value. A Properties
 * that was never set, or was set to null, yields only the base fields, because the getter
 * substitutes an empty set.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class ProfileMediator extends BaseMediator 
{
	static final long serialVersionUID = 1L;
	
	// member variables
	/**
	 * This holds results of profile-based actions
	 */
	Properties profileActions = null;

    /**
     * @param request
     * @param messages
     * @param locale
     */
    public ProfileMediator(HttpServletRequest request, MessageResources messages, Locale locale) {
        super(request, messages, locale);
    }
    
    /**
     * @param request
     * @param base
     */
    protected ProfileMediator(HttpServletRequest request, BaseMediator base) {
        super(request, base);
    }

	/**
	 * @return the profile actions
	 */
	public Properties getProfileActions() 
	{
		// Lazy creation lets toJSONObject and callers use the result without a null check. Setting
		// null later simply gives a fresh empty set on the next call.
		if(profileActions == null) {
			profileActions = new Properties();
		}
		return profileActions;
	}

	/**
	 * @param profileActions the profile actions to set
	 */
	public void setProfileActions(Properties profileActions) 
	{
		this.profileActions = profileActions;
	}

	/**
     * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
     */
    @Override
    public JSONObject toJSONObject() 
    {
        final String methodName = "toJSONObject";
        JSONObject jsonObject = super.toJSONObject();
        
        Enumeration profileActionsNames = getProfileActions().propertyNames();
        String thisProfileActionName = null;
        while(profileActionsNames.hasMoreElements()) {
        	thisProfileActionName = (String)profileActionsNames.nextElement();
        	// Keys are merged directly into the base object, so a name that matches a key already
        	// there replaces it. The "false" fallback is used only when getProperty finds no
        	// string value for a listed name.
        	jsonObject.put(thisProfileActionName, getProfileActions().getProperty(thisProfileActionName, "false"));        	
        }
       
        Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON:").append(jsonObject.toString()).toString());
        return jsonObject;
    }
}
