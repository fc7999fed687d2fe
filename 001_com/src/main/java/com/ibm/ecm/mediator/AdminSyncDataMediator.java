package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.SyncConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * AdminSyncDataMediator holds the sync configuration and converts it to JSON.
 * 
 */
public class AdminSyncDataMediator extends BaseMediator
{
	static final long serialVersionUID = 1;
	
	private SyncConfig syncConfig = null;
	
	/**
	 * Sets the syncConfig for the configuration
	 * 
	 * @param syncConfig sync configuration
	 */
	public void setSyncConfig(SyncConfig syncConfig)
	{
		this.syncConfig = syncConfig;
	}
	
	/**
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public AdminSyncDataMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		// This is the only constructor, so every instance starts from a request, resources and
		// locale.
		super(request, resources, locale);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";
		
		JSONObject jsonObject = super.toJSONObject();

		// A null syncConfig leaves the key out rather than sending null.
		if(syncConfig != null)
		{
			jsonObject.put("syncConfig", syncConfig.toJSON());
		}

		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());

		return jsonObject;
	}
}
