/*
 * Works out six hidden_* flags that say whether each standard workflow action is hidden. When an
 * action list has been set, a flag is false only if the list names the matching action exactly.
 * Without a list, all six flags take the global setting for hiding default worklist actions.
 * handleActionList must run before the checks, because it fills noActionListDefiend,
 * hideActionFlag and actionNames.
 */
package com.ibm.ecm.mediator.cm.workflow;

import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.util.GlobalSettingsHelper;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKWorkFlowActionListICM;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class CMGetActionListMediator extends BaseMediator
{
	private static final long serialVersionUID = 1L;
	
	public CMGetActionListMediator(HttpServletRequest request, MessageResources messages, Locale locale)
	{
		super(request, messages, locale);
	}

	private DKWorkFlowActionListICM actionList = null;
	/**
	 * Stays true until handleActionList sees a non-null action list.
	 */
	private boolean noActionListDefiend = true;
	private boolean hideActionFlag = false;
	private String[] actionNames = null;

	public void setActionList(DKWorkFlowActionListICM actionList)
	{
		this.actionList = actionList;
	}

	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = super.toJSONObject();

		handleActionList();

		// Example: with a list holding only "CMclient_Resume", hiddenResume is false and the other
		// five are true. With no list and the setting on, all six are true.
		boolean hiddenRemove = noActionListDefiend ? hideActionFlag :
			!checkActionContainedInList("CMclient_Remove from Process");
		boolean hiddenResume = noActionListDefiend ? hideActionFlag :
			!checkActionContainedInList("CMclient_Resume");
		boolean hiddenSuspend = noActionListDefiend ? hideActionFlag :
			!checkActionContainedInList("CMclient_Suspend");
		boolean hiddenChangepriority = noActionListDefiend ? hideActionFlag :
			!checkActionContainedInList("CMclient_Change Priority");
		boolean hiddenChangeowner = noActionListDefiend ? hideActionFlag :
			!checkActionContainedInList("CMclient_Change Owner");
		boolean hiddenChangeProcess = noActionListDefiend ? hideActionFlag :
			!checkActionContainedInList("CMclient_Change Process");

		jsonObject.put("hidden_remove", hiddenRemove);
		jsonObject.put("hidden_resume", hiddenResume);
		jsonObject.put("hidden_suspend", hiddenSuspend);
		jsonObject.put("hidden_Changepriority", hiddenChangepriority);
		jsonObject.put("hidden_Changeowner", hiddenChangeowner);
		jsonObject.put("hidden_ChangeProcess", hiddenChangeProcess);

		return jsonObject;
	}

	private void handleActionList()
	{
		if (actionList != null)
		{
			noActionListDefiend = false;

			try
			{
				// If reading the names fails, the error is printed and actionNames stays null, so
				// every action is reported hidden.
				String[] s = actionList.listWorkFlowActionNames();
				actionNames = new String[s.length];
				actionNames = s;
			}
			catch (DKException e)
			{
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// get from setting
			hideActionFlag = GlobalSettingsHelper.getBooleanSettingValue(GlobalSettingsHelper.SETTING_WORKLIST_HIDE_DEFAULT_ACTIONS,
					request);
		}
	}

	/**
	 * Exact, case-sensitive match that returns false when no names were loaded.
	 */
	private boolean checkActionContainedInList(String actionname)
	{
		if (actionNames != null)
		{
			for (int i = 0; i < actionNames.length; i++)
			{
				if (actionname.equals(actionNames[i]))
					return true;
			}
		}
		return false;
	}
}
