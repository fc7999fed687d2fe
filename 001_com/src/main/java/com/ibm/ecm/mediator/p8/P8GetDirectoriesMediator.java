/*
 * Converts a set of directory realms into a "directories" JSON array. For each realm it sends the
 * realm name as id, and a display name that getDirectoryName builds from that name. When the realm
 * has a PrincipalCategory property, it also sends the category and the symbolic name, and puts the
 * symbolic name in front of the display name. setDirectories must be called before toJSONObject,
 * which iterates the set directly.
 */
package com.ibm.ecm.mediator.p8;

import com.filenet.api.collection.RealmSet;
import com.filenet.api.property.Properties;
import com.filenet.api.security.Realm;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This mediator represents the data returned for the get directories action.
 */

public class P8GetDirectoriesMediator extends BaseMediator
{	
	RealmSet directories;
	
	public RealmSet getDirectories()
	{
		return directories;
	}
	
	public void setDirectories(RealmSet directories)
	{
		this.directories = directories;
	}

	public P8GetDirectoriesMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject toJSONObject()
	{
		final String methodName = "toJSONObject";
		Logger.logEntry(this, methodName, request);
		
		int count = 0;

		JSONObject jsonObject = super.toJSONObject();

		JSONArray jsonRealms = new JSONArray();

		// The realm set must have been set; a null set fails here.
		Iterator it = directories.iterator();
		while (it.hasNext())
		{
			Realm realm = (Realm)it.next();
			JSONObject jsonRealm = new JSONObject();
			
			String id = realm.get_Name();
			jsonRealm.put("id", id);
			String name = getDirectoryName(id);

			Properties realmProperties = realm.getProperties();
			if (realmProperties.isPropertyPresent("PrincipalCategory"))
			{
				jsonRealm.put("principalCategory", realmProperties.get("PrincipalCategory").getStringValue());
				jsonRealm.put("symbolicName", realmProperties.get("SymbolicName").getStringValue());
				
				if (realmProperties.get("PrincipalCategory") != null && realmProperties.get("SymbolicName") != null)
				{
					// For example, a symbolic name "corp" and a dotted name "example.com" give
					// "corp (example.com)".
					name = realmProperties.get("SymbolicName").getStringValue() + " (" + name + ")";
				}
			} 
		
			jsonRealm.put("name", name);
			
			jsonRealms.add(jsonRealm);
			count++;
		}
		jsonObject.put("directories", jsonRealms);
		
		Logger.logDebug(this, methodName, request, "Returning JSON:" + jsonObject.toString());
		Logger.logExit(this, methodName, request);

		return jsonObject;
	}

	// Builds a dotted name from the values of the realm's "key=value," parts
	private String getDirectoryName(String realmId)
	{
		// An empty realm name yields null as the display name.
		String domainName = null;
		if (realmId.length() != 0) {
			// Delimiters are returned as tokens so that the loop can see each "=" and ",". For
			// "dc=example,dc=com" the tokens are dc = example , dc = com, and the result is
			// "example.com".
			StringTokenizer st = new StringTokenizer(realmId, "=,", true);
			StringBuilder domainBuffer = new StringBuilder(st.countTokens());
			boolean start = false;
			while (st.hasMoreTokens()) {
				String value = st.nextToken();
				// Text after an "=" is copied until the next ","; each comma becomes a dot and
				// stops copying. A further "=" inside a value is copied as text.
				if (start) {
					if (value.equalsIgnoreCase(",")) {
						domainBuffer.append(".");
						start = false;
					} else {
						domainBuffer.append(value);
					}
				}
				if (!start && value.equalsIgnoreCase("=")) {
					start = true;
				}
			}
			domainName = domainBuffer.toString();
		}
		return domainName;
	}
}
