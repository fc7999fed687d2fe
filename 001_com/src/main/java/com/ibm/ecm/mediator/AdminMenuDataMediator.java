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
 * Mediator to send menu data from config to view.
 * 
 */
public class AdminMenuDataMediator extends BaseMediator {

	static final long serialVersionUID = 1L;

	// menu config
	private MenuConfig menuConfig = null;
	/**
	 * These are labels, actions and default actions. Each list is serialized with getJson as
	 * given, without the menu type and id that ActionsMediator writes into its entries first.
	 */
	private List<MenuConfig> allLabels = null;
	private List<MenuConfig> actions = null;
	private List<MenuConfig> defaultActions = null;

	/**
	 * Set provided menu config
	 * @param menuConfig the current menu config
	 */
	public void setMenuConfig(MenuConfig menuConfig) {
		this.menuConfig = menuConfig;
	}

	/**
	 * Set the label list.
	 * @param list list of labels to set
	 */
	public void setAllLabels(List<MenuConfig> list) {
		this.allLabels = list;
	}
	
	/**
	 * Sets List of actions.
	 * @param list the list of actions to set
	 */
	public void setActions(List<MenuConfig> list) {
		this.actions = list;
	}
	
	/**
	 * Sets List of default actions.
	 * @param list the list of actions to set
	 */
	public void setDefaultActions(List<MenuConfig> list) {
		this.defaultActions = list;
	}

	/**
	 * Constructor.
	 * 
	 * @param request The servlet request
	 * @param messageResources the message resources
	 * @param locale the locale
	 */
	public AdminMenuDataMediator(HttpServletRequest request, MessageResources messageResources, Locale locale) {
		super(request, messageResources, locale);
	}

	/**
	 * Constructor.
	 * 
	 * @param request The servlet request
	 * @param baseMediator the base mediator
	 */
	protected AdminMenuDataMediator(HttpServletRequest request, BaseMediator baseMediator) {
		super(request, baseMediator);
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

		// add the current menu
		if(menuConfig!=null) {
			jsonObject.put("menuConfig", menuConfig.toJSON());
		}

		// add the list of all labels
		JSONArray allLabelsJSONArray = new JSONArray();
		if (allLabels != null) {
			for (MenuConfig menu : allLabels) {
				allLabelsJSONArray.add(menu.getJson());
			}
		}
		jsonObject.put("allLabels", allLabelsJSONArray);

		// add the action list
		JSONArray actionsJSONArray = new JSONArray();
		if (actions != null) {
			for (MenuConfig menu : actions) {
				actionsJSONArray.add(menu.getJson());
			}
		}
		jsonObject.put("actions", actionsJSONArray);

		// add the default action list
		JSONArray defaultActionsJSONArray = new JSONArray();
		if (defaultActions != null) {
			for (MenuConfig menu : defaultActions) {
				defaultActionsJSONArray.add(menu.getJson());
			}
		}
		jsonObject.put("defaultActions", defaultActionsJSONArray);

		// The full JSON text is built for this debug message on every call, whatever the log
		// level, because the argument is evaluated before logDebug runs.
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());

		return jsonObject;
	}
}
