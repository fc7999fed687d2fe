package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.MenuConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator to return the actions.
 *
 */
public class ActionsMediator extends BaseMediator {

	static final long serialVersionUID = 1L;

	/**
	 * Stored by reference. toJSONObject writes menuType and menuId into these same MenuConfig
	 * objects, so the caller's entries keep those values afterwards.
	 */
	List<MenuConfig> menuItemList = null;
	
	private String menuType = null;
	
	private String menuId = null;

	/**
	 * Constructor.
	 * 
	 * @param request The servlet request
	 * @param messageResources the message resources
	 * @param locale the locale
	 */
	public ActionsMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}
	

	/**
	 * Constructor.
	 * 
	 * @param request The servlet request
	 * @param baseMediator the base mediator
	 */
	protected ActionsMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
	}
	
	/**
	 * Set the menu type.
	 * @param menuType the menu type
	 */
	public void setMenuType(final String menuType) {
		this.menuType = menuType;
	}
	
	/**
	 * Set the menu id.
	 * @param menuId the menu id
	 */
	public void setMenuId(final String menuId) {
		this.menuId = menuId;
	}
	
	/**
	 * Sets List of actions.
	 * @param list the list of actions to set
	 */
	public void setMenuList(final List<MenuConfig> list) {
		this.menuItemList = list;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.ibm.ecm.mediator.BaseMediator#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		final String methodName = "toJSONObject";

		JSONObject jsonObject = super.toJSONObject();

		// add the action list
		JSONArray jsonActions = new JSONArray();
		// menuItemList must be set before this runs. Unlike the admin mediators there is no null
		// check here, so an unset list throws NullPointerException.
		for (MenuConfig menu : menuItemList) {
			// Each entry gets this mediator's type and id before getJson is called. The value is
			// null when the matching setter was never called.
			menu.setMenuType(menuType);
			menu.setMenuId(menuId);
			jsonActions.add(menu.getJson());
		}
		jsonObject.put("actions", jsonActions);
		
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());

		return jsonObject;
	}
}
