/*
 * Answers with the names of all desktops in the "navigator" application configuration, as a
 * "desktops" array. When the lookup or the loop throws, the error is logged and the array is still
 * returned, holding the names added before the failure.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * DesktopsMediator JSON object model
 *
 */
public class DesktopsMediator extends BaseMediator {

	static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param request		The servlet request
	 * @param resources		The message resources
	 * @param locale		The locale
	 */
	public DesktopsMediator(HttpServletRequest request,
			MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/**
	 * Constructor
	 * 
	 * @param request		The servlet request
	 * @param baseMediator	The base mediator
	 */
	protected DesktopsMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() 
	{
		final String methodName = "toJSONObject";

		JSONObject jsonObject = super.toJSONObject();
		// Created outside the try, so the "desktops" key is present even when reading the
		// configuration fails, at worst as an empty array.
		JSONArray jsonDesktops = new JSONArray();
		try
		{
		    ApplicationConfig appConfig = GlobalConfigHelper.getConfigInterface(request).getApplicationConfig("navigator");
		    for(DesktopConfig desktopConfig : appConfig.getDesktopList()) {
		    	// Only the desktop name is sent, in the order the configuration's list returns
		    	// them.
		    	jsonDesktops.add(desktopConfig.getName());
		    }
		}
		catch(Exception e)
		{
			Logger.logError(this, methodName, request, e);
		}
		jsonObject.put("desktops", jsonDesktops);
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
		return jsonObject;
	}
}
