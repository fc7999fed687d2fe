/*
 * Holds the administration tree items, and toJSONObject serializes each item through its toJSON
 * into an items array added to the base mediator's JSON. The items array is always written, in
 * list order, and is empty when no list was set. The debug log receives the full JSON string on
 * each call.
 */
package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.AccessRoleConfig;
import com.ibm.ecm.configuration.TreeItemConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * AdminTreeDataMediator holds the administration tree items and converts them to JSON.
 * 
 */
public class AdminTreeDataMediator extends BaseMediator
{
	static final long serialVersionUID = 1;

	/**
	 * Null until setTreeItemConfigs runs; toJSONObject then writes an empty items array.
	 */
	private List<TreeItemConfig> list = null;
	
	private AccessRoleConfig accessRoleConfig = null;

	/**
	 * Accepts an ArrayList but keeps it as a List reference, without copying it.
	 */
	public void setTreeItemConfigs(ArrayList<TreeItemConfig> list)
	{
		this.list = list;
	}
	
	public void setAccessRoleConfig(AccessRoleConfig accessRoleConfig)
	{
		this.accessRoleConfig = accessRoleConfig;
	}

	public AdminTreeDataMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}
	
	/**
	 * 
	 * @param request
	 * @param baseMediator
	 */
	protected AdminTreeDataMediator(HttpServletRequest request, BaseMediator baseMediator)
	{
		super(request, baseMediator);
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
		
		// The array is created before the null check, so the items key is always present.
		JSONArray treeItemJSONArray = new JSONArray();
		if (list != null)
		{
			for (TreeItemConfig treeItem : list)
			{
				treeItemJSONArray.add(treeItem.toJSON());
			}
		}
		jsonObject.put("items", treeItemJSONArray);

		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());

		return jsonObject;
	}
}
