package com.ibm.ecm.mediator.od;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.JSONUtils;
import com.ibm.edms.od.ODFolder;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

public class ODGetAppGroupsMediator extends BaseMediator
{
	/*
	 * ArrayList for storing Group Names
	 */
	public ArrayList<String> appGroupsList = null;
	/*
	 * HashMap for storing App names per group.
	 */
	public HashMap<String, ArrayList<String>> appNameList = null;
	
	public ODFolder folder = null;
	
	/**
	 * Default Getter for groups.
	 * 
	 * @return the application groups
	 */
	public ArrayList<String>  getAppGroups() {
		return this.appGroupsList;
	}
	
	/**
	 * Default Setter for groups.
	 * 
	 * @param appGroupsList the application groups to set
	 */
	public void setAppGroups(ArrayList<String>  appGroupsList) {
		this.appGroupsList = appGroupsList;
	}
	
	/**
	 * Default Getter for app names.
	 * 
	 * @return the application names per group
	 */
	public HashMap<String, ArrayList<String>> getAppList() {
		return this.appNameList;
	}
	
	/**
	 * Default Setter for app names.
	 * 
	 * @param appNameList the application names per group to set
	 */
	public void setAppList(HashMap<String, ArrayList<String>> appNameList) {
		this.appNameList = appNameList;
	}
	
	/**
	 * Constructor for the ODGetAppGroupsMediator
	 * 
	 * @param request the HTTP request
	 * @param messageResources the message resources
	 * @param locale the locale
	 */
	public ODGetAppGroupsMediator (HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);		
	}

	
	protected ODGetAppGroupsMediator(HttpServletRequest request,
		BaseMediator mediator) {
		super(request, mediator);
		
	}

	/**
	 * Converts this object to a JSON object. This JSON object is serialized to
	 * JSON in the response.
	 * 
	 * @return the JSON object representing this mediator
	 */
	public JSONObject toJSONObject () {
		String method = "toJSONObject";
		Logger.logEntry(this, method, request);

		JSONObject object = super.toJSONObject();
		
		// With no groups set, only the base mediator fields are returned.
		if(appGroupsList != null) {
			try
			{
				JSONObject objGrpNames = null;
				for(int indx=0; indx<appGroupsList.size(); indx++)
				{
					objGrpNames = new JSONObject();
					
					objGrpNames.put("lable", appGroupsList.get(indx));
					
					// Every group name in appGroupsList needs an entry in appNameList. A missing
					// entry throws here, which ends the loop and records a general error, and
					// groups already accumulated stay in the response.
					String[] appNameS = new String[appNameList.get(appGroupsList.get(indx)).size()];
					
					appNameS = appNameList.get(appGroupsList.get(indx)).toArray(appNameS);
					
					putValueArrayInJSONObject(objGrpNames, "appList", appNameS);
					
					// Each group becomes one object holding "lable" (the group name) and "appList"
					// (its application names), accumulated under "appGrp" in list order.
					JSONUtils.accumulate(object, "appGrp", objGrpNames);
					
					// clearing the object
					objGrpNames = null;
				}
				
			}
			catch (Exception e)
			{
				// The error is recorded and the object built so far is still returned.
				addError("error.exception.general", e.getMessage());
			}
		}
		
		Logger.logDebug(this, method, request, "Returning JSON:" + object.toString());
		Logger.logExit(this, method, request);
		return object;
		
	}

}
