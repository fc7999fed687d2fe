/*
 * Works out which actions the current user may take on an item, usually a teamspace, and returns
 * them in a "user_permissions" array. The array is sent with useClasses, state, syncEnabled and
 * currentUserIsOwner in a new JSON object that does not start from the base mediator's JSON.
 * Callers set the access mask, the privilege names, the teamspace and its state before calling
 * toJSONObject. Mask bits grant delete and edit, a near-complete privilege set grants delete on
 * instances, and the privilege names add role and search entries. A DELETED state suppresses the
 * mask-based and name-based entries.
 */
package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.teamspace.BaseTeamspaceService;
import com.ibm.ecm.teamspace.Teamspace;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This mediator represents the data returned for the permissions JSON response.
 */
public class P8GetUserItemPermissionMediator extends BaseMediator
{
	private static final long serialVersionUID = 1L;
	/**
	 * Bit mask tested in toJSONObject: bit 0x10000 grants privDelete and bit 2 grants privEdit.
	 */
	private int accessAllowed;
	private String useClasses = "true";
	/**
	 * Defaults to "published". It must not be null, because toJSONObject calls equals on it.
	 */
	private String teamspaceState = "published";
	private Teamspace teamspace = null;
	private boolean currentUserIsOwner = false;
	private boolean syncEnabled = false;
	private boolean isFavorite = false;

	public boolean isSyncEnabled()
	{
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled)
	{
		this.syncEnabled = syncEnabled;
	}

	public boolean isFavorite()
	{
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite)
	{
		this.isFavorite = isFavorite;
	}

	public boolean isCurrentUserIsOwner()
	{
		return currentUserIsOwner;
	}

	public void setCurrentUserIsOwner(boolean currentUserIsOwner)
	{
		this.currentUserIsOwner = currentUserIsOwner;
	}

	public Teamspace getTeamspace()
	{
		return teamspace;
	}

	public void setTeamspace(Teamspace teamspace)
	{
		this.teamspace = teamspace;
	}

	/**
	 * Null means no role or search entries are sent, and the owner test is skipped.
	 */
	private List<String> privNames = null;

	public List<String> getPrivNames()
	{
		return privNames;
	}

	public void setPrivNames(List<String> privNames)
	{
		this.privNames = privNames;
	}

	public int getAccessAllowed()
	{
		return accessAllowed;
	}

	public void setAccessAllowed(int accessAllowed)
	{
		this.accessAllowed = accessAllowed;
	}

	/**
	 * Constructor
	 * 
	 * @param request
	 *            The request
	 * @param resources
	 *            The resources
	 * @param locale
	 *            The locale
	 */
	public P8GetUserItemPermissionMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}

	public String getUseClasses()
	{
		return useClasses;
	}

	public void setUseClasses(String useClasses)
	{
		this.useClasses = useClasses;
	}

	public void setState(String teamspaceState)
	{
		this.teamspaceState = teamspaceState;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);

		boolean isOwner = false;

		JSONObject jsonObj = new JSONObject();

		// A null value is replaced and stored back, so getUseClasses also returns "true"
		// afterwards.
		if (useClasses == null)
		{
			useClasses = "true";
		}
		jsonObj.put("useClasses", useClasses);
		jsonObj.put("state", teamspaceState);
		jsonObj.put("syncEnabled", syncEnabled);
		JSONArray jsonPermissions = new JSONArray();

		// If the user has all privileges minus administer privileges for a template,
		// they have ownership.
		List<String> privsForOwners = new ArrayList<String>(SecurityConstants.ALL_PRIVILEGES_P8);
		privsForOwners.remove("modifyRoles");
		privsForOwners.remove("createNewSearches");
		if (this.privNames != null && this.privNames.containsAll(privsForOwners))
		{
			// This is a owner privilege. Don't add for template.
			String teamspaceType = (this.getTeamspace() != null ? this.getTeamspace().getType() : "template");
			if (teamspaceType.equalsIgnoreCase("instance"))
			{
				jsonPermissions.add("privDelete");
			}
		}

		// For example, a mask of 0x10002 sets both bit 0x10000 and bit 2, giving privDelete and
		// privEdit.
		String privDelete = (this.accessAllowed & 0x10000) > 0 ? "true" : "false";
		// If the owner path above already added privDelete, it is added a second time here.
		if (privDelete.equals("true") && !this.teamspaceState.equals(BaseTeamspaceService.State.DELETED.getStringValue()))
		{
			jsonPermissions.add("privDelete");
		}

		String privEditProp = (this.accessAllowed & 2) > 0 ? "true" : "false";
		if (privEditProp.equals("true") && !this.teamspaceState.equals(BaseTeamspaceService.State.DELETED.getStringValue()))
		{
			jsonPermissions.add("privEdit");
		}

		// Send back each role and search privilege that is found.
		if (this.privNames != null && !this.teamspaceState.equals(BaseTeamspaceService.State.DELETED.getStringValue()))
		{
			Logger.logDebug(this, methodName, request, "this.privNames.size: " + this.privNames.size());
			for (int i = 0; i < this.privNames.size(); i++)
			{
				Logger.logDebug(this, methodName, request, "privName: " + this.privNames.get(i));
				String privName = this.privNames.get(i);

				// Only these six names are passed through; any other privilege name is dropped.
				if (privName.equals("modifyRoles"))
				{
					jsonPermissions.add("modifyRoles");
				}
				else if (privName.equals("addNewSearches"))
				{
					jsonPermissions.add("addNewSearches");
				}
				else if (privName.equals("createNewSearches"))
				{
					jsonPermissions.add("createNewSearches");
				}
				else if (privName.equals("shareSearches"))
				{
					jsonPermissions.add("shareSearches");
				}
				else if (privName.equals("addRemoveClassesOrEntryTemplates"))
				{
					jsonPermissions.add("addRemoveClassesOrEntryTemplates");
				}
				else if (privName.equals("addRemoveRoleParticipants"))
				{
					jsonPermissions.add("addRemoveRoleParticipants");
				}
			}
		}

		// Comes from setCurrentUserIsOwner, not from the owner test computed above.
		jsonObj.put("currentUserIsOwner", this.isCurrentUserIsOwner());
		jsonObj.put("user_permissions", jsonPermissions);

		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObj.toString());
		Logger.logExit(this, methodName, request);

		return jsonObj;
	}

}
