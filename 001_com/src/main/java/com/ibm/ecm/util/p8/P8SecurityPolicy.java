/*
 * Holds a content-engine security policy and its templates as plain values and turns them into
 * JSON. The constructor with the retrieval flag set to true reads each SecurityTemplate from the
 * policy and converts its template permissions through P8Permission.getPermissions. Each result is
 * stored as an inner P8SecurityTemplate. toJSONObject then walks that list, and each template
 * renders its own permissions as an "acl" entry. Description, modifier and modification date come
 * only from setters and are written only when non-null.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.SecurityTemplateList;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.security.SecurityTemplate;
import com.ibm.ecm.util.DateUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class P8SecurityPolicy {
	private String id;
	private String name;
	private String displayName;
	private boolean preserveDirectPermissions;
	private String lastModifier;
	private Date dateLastModified;
	private String description;
	/**
	 * Starting with an empty list means toJSONObject writes an empty "securityTemplates" array
	 * when no templates were loaded; only the retrieving constructor replaces this list.
	 */
	private List<P8SecurityTemplate> securityTemplates = new ArrayList<P8SecurityTemplate>(0);

	public P8SecurityPolicy(final String id, final String name, final String displayName) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		// A policy built from identifiers alone defaults to preserving direct permissions.
		preserveDirectPermissions = true;
		securityTemplates = new ArrayList<P8SecurityTemplate>(0);
	}
	
	/**
	 * Copies only the identity fields and the preserve flag from the policy; the connection is not
	 * used here, and the template list keeps its empty initial value.
	 */
	public P8SecurityPolicy(final P8Connection connection,final SecurityPolicy securityPolicy) {
		id = securityPolicy.get_Id().toString();
		name = securityPolicy.get_Name();
		displayName = securityPolicy.get_DisplayName();
		preserveDirectPermissions = securityPolicy.get_PreserveDirectPermissions();
 	}
	
	public P8SecurityPolicy(final P8Connection connection, final SecurityPolicy securityPolicy,final boolean retrieveRecurityTemplates) {
		id = securityPolicy.get_Id().toString();
		name = securityPolicy.get_Name();
		displayName = securityPolicy.get_DisplayName();
		preserveDirectPermissions = securityPolicy.get_PreserveDirectPermissions();
		// With the flag false this constructor behaves like the two-argument one, leaving the
		// initial empty list in place.
		if (retrieveRecurityTemplates) {
			final SecurityTemplateList stl = securityPolicy.get_SecurityTemplates();
			// The list is sized from the template count, so a policy with three templates yields a
			// list holding three entries in iteration order.
			securityTemplates = new ArrayList<P8SecurityTemplate>(stl.size());
			Iterator it = stl.iterator();
			while (it.hasNext()) {
				final SecurityTemplate st = (SecurityTemplate)it.next();
				final AccessPermissionList apl = st.get_TemplatePermissions();
		    	// Each template's permissions are converted with the connection and the flag true;
		    	// the resulting list is stored by reference in the new template.
		    	final List<P8Permission> permissions = P8Permission.getPermissions(connection, apl, true);
		    	final P8SecurityTemplate p8SecurityTemplate = new P8SecurityTemplate(st.get_Id().toString(),st.get_DisplayName(),st.get_ApplyStateID().toString(),st.get_IsEnabled(),permissions);
		    	securityTemplates.add(p8SecurityTemplate);
			}
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean getPreserveDirectPermissions() {
		return preserveDirectPermissions;
	}

	public void setPreserveDirectPermissions(boolean preserveDirectPermissions) {
		this.preserveDirectPermissions = preserveDirectPermissions;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public void setLastModifier(String lastModifier) {
		this.lastModifier = lastModifier;
	}

	public void setDateLastModified(Date dateLastModified) {
		this.dateLastModified = dateLastModified;
	}

	/**
	 * Returns the field itself, so entries added by a caller appear in the next toJSONObject
	 * output.
	 */
	public List<P8SecurityTemplate> getSecurityTemplates() {
		return securityTemplates;
	}

	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", id);
		jsonObject.put("name", name);
		jsonObject.put("displayName", displayName);
		if (description!= null) {
			jsonObject.put("description", description);
		}
		if (lastModifier!= null) {
			jsonObject.put("modifiedBy", lastModifier);
		}
		if (dateLastModified!= null) {
			jsonObject.put("modifiedDate", DateUtil.getISODateString(dateLastModified, true));
		}
		// The flag is boxed because the JSON object stores objects.
		jsonObject.put("preserveDirectPermissions", Boolean.valueOf(preserveDirectPermissions));
		JSONArray jsonArray = new JSONArray();
		Iterator form = securityTemplates.iterator();
		while (form.hasNext()) {
			final P8SecurityTemplate st = (P8SecurityTemplate)form.next();
			jsonArray.add(st.toJSONObject());
		}
		jsonObject.put("securityTemplates", jsonArray);
		return jsonObject;
	}

	/**
	 * A non-static inner class, so each template instance is tied to an enclosing policy instance,
	 * as in the retrieving constructor.
	 */
	public class P8SecurityTemplate {
		private String id;
		private String displayName;
		private String applyStateId;
		private boolean isEnabled;
		List<P8Permission> permissions;

		public P8SecurityTemplate(final String id, final String displayName,final String applyStateId,final boolean isEnabled,final List<P8Permission> permissions) {
			this.id = id;
			this.displayName = displayName;
			this.applyStateId = applyStateId;
			this.isEnabled = isEnabled;
			this.permissions = permissions;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		} 
		
		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		} 

		public boolean getIsEnabled() {
			return isEnabled;
		}

		public void setIsEnabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
		}
		
		public List<P8Permission> getPermissions() {
			return permissions;
		}

		public void setPermissions(List<P8Permission> permissions) {
			this.permissions = permissions;
		}
		
		/**
		 * The apply-state id has no setter and is written as given at construction; permissions
		 * are serialized by P8Permission under the "acl" key.
		 */
		public JSONObject toJSONObject() {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", id);
			jsonObject.put("applyStateId", applyStateId);
			jsonObject.put("isEnabled", Boolean.valueOf(isEnabled));
			jsonObject.put("displayName", displayName);
			jsonObject.put("acl", P8Permission.permissionsToJSONObject(permissions));
			return jsonObject;
		}
	}
}
