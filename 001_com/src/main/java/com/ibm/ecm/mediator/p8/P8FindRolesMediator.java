/*
 * Collects static and dynamic roles from two repository row sets into one list sorted by display
 * name. It then writes them as JSON items with id, display name, description and member display
 * names. setPageSize must come before setRowSets, since the page size caps how many rows are read
 * from each row set and again how many items are written. With the default page size of 0 the
 * counter never matches, so nothing is capped.
 */
package com.ibm.ecm.mediator.p8;

import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.query.RepositoryRow;
import com.filenet.apiimpl.core.CmRoleMemberImpl;
import com.filenet.apiimpl.core.SubListImpl;
import com.ibm.ecm.jaxrs.util.MessageResources;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Permission;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class P8FindRolesMediator extends BaseMediator
{
	private ArrayList<RoleInfo> rolesArray;
	private int pageSize;

	public P8FindRolesMediator(HttpServletRequest request, MessageResources messages, Locale locale)
	{
		super(request, messages, locale);
	}

	/**
	 * Example with page size 10: 8 static and 15 dynamic rows give 8 + 10 = 18 roles, which are
	 * sorted, and toJSONObject writes the first 10. Each call replaces the earlier list.
	 */
	public void setRowSets(RepositoryRowSet staticRolesRowSet, RepositoryRowSet dynamicRolesRowSet)
	{
		rolesArray = new ArrayList<RoleInfo>();

		processRowSet(staticRolesRowSet, rolesArray);
		processRowSet(dynamicRolesRowSet, rolesArray);

		// Sort the array on the display name (user friendly name of the role).
		Collections.sort(rolesArray, new SortByDisplayName());
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);

		JSONObject jsonObject = super.toJSONObject();
		JSONArray jsonRoles = new JSONArray();
		// With no roles, the items key is left out rather than written as an empty array.
		if (rolesArray != null && !rolesArray.isEmpty()) {

			// Only return the number of entries we were asked for
			int count = 1;
			for (RoleInfo roleInfo : rolesArray) {

				JSONObject jsonObj = new JSONObject();
				jsonObj.put("id", roleInfo.getId());
				jsonObj.put("displayName", roleInfo.getDisplayName());

				// Attempt to use the description but fallback to the display name if unavailable
				String description = roleInfo.getDescription();
				if (description == null || description.isEmpty()) {
					description = roleInfo.getDisplayName();
				}
				jsonObj.put("description", description);

				// Process members
				ArrayList<String> roleMembers = roleInfo.getMembers();
				// The members key is left out when the RoleMembers property was absent, or when no
				// member display name was collected.
				if (roleMembers != null && !roleMembers.isEmpty()) {
					JSONArray jsonMembers = new JSONArray();
					for (String memberName : roleMembers) {
						JSONObject jsonMember = new JSONObject();
						jsonMember.put("memberName", memberName);
						jsonMembers.add(jsonMember);
					}
					jsonObj.put("members", jsonMembers);
				}

				jsonRoles.add(jsonObj);

				// count starts at 1 and is checked after the add, so exactly pageSize items are
				// written before the loop stops.
				if (count == pageSize) {
					break;
				}
				count++;
			}
			jsonObject.put("items", jsonRoles);
		}

		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
		Logger.logExit(this, methodName, request);

		return jsonObject;
	}

	private void processRowSet(RepositoryRowSet rowSet, ArrayList<RoleInfo> rolesArray)
	{
		String methodName = "processRowSet";
		Logger.logEntry(this, methodName, request);

		if (rowSet != null && !rowSet.isEmpty())
		{
			@SuppressWarnings("rawtypes")
			Iterator it = rowSet.iterator();
			// The same cap as in toJSONObject, but applied to each row set on its own, before
			// merging and sorting.
			int count = 1;
			while (it.hasNext())
			{
				RepositoryRow row = (RepositoryRow)it.next();
				rolesArray.add(RoleInfo.initializeFromRow(row, request));

				if (count == pageSize) {
					break;
				}
				count++;
			}
		}

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Holds one role's values read from a row; its fields are set only by initializeFromRow.
	 */
	private static class RoleInfo
	{
		/**
		 * Reads Id, DisplayName and DescriptiveText from the row, then collects role member
		 * display names only when the RoleMembers property is present; otherwise roleMembers stays
		 * null. Entries that are not CmRoleMemberImpl are skipped. An error while reading members
		 * is logged at debug level, and the role keeps whatever names were gathered before it.
		 */
		@SuppressWarnings("null")
		protected static RoleInfo initializeFromRow(RepositoryRow row, HttpServletRequest request)
		{
			String methodName = "initializeFromRow";
			Logger.logEntry(RoleInfo.class, methodName, request);

			RoleInfo roleInfo = new RoleInfo();

			roleInfo.id = row.getProperties().getIdValue("Id").toString();
			roleInfo.displayName = row.getProperties().getStringValue("DisplayName");
			roleInfo.description = row.getProperties().getStringValue("DescriptiveText");

			// Process the role membership
			try
			{
				if (row.getProperties().isPropertyPresent("RoleMembers"))
				{
					roleInfo.roleMembers = new ArrayList<String>();

					SubListImpl members = (SubListImpl) row.getProperties().getObjectValue("RoleMembers");
					Iterator<?> itMembers = members.iterator();

					// Collect the display names of the role members.
					while (itMembers.hasNext())
					{
						Object nextMember = itMembers.next();

						if (nextMember instanceof CmRoleMemberImpl) {
							String displayName = P8Permission.getMemberDisplayName((CmRoleMemberImpl)nextMember);
							// Members without a display name are skipped
							if (displayName != null) {
								roleInfo.roleMembers.add(displayName);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// An exception is thrown if the role membership cannot be retrieved.
				Logger.logDebug(RoleInfo.class, methodName, request, "Error retrieving role members - " + e.getMessage());
			}

			Logger.logExit(RoleInfo.class, methodName, request);

			return roleInfo;
		}

		private String id;
		private String displayName;
		private String description;
		private ArrayList<String> roleMembers;

		protected String getId()
		{
			return id;
		}

		protected String getDisplayName()
		{
			return displayName;
		}

		protected String getDescription()
		{
	    	return description;
		}

		protected ArrayList<String> getMembers()
		{
			return roleMembers;
		}

		public String toString()
		{
			return getDisplayName();
		}
	}

    /**
     * Uses String.compareTo, which is case-sensitive by character code, so "Zeta" sorts before
     * "admin".
     */
    private class SortByDisplayName implements Comparator<RoleInfo>
    {
        public int compare(RoleInfo a, RoleInfo b)
        {
            return a.displayName.compareTo(b.displayName);
        }
    }
}
