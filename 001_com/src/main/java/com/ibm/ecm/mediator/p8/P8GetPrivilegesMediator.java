/*
 * Reports repository privileges as one JSON object, wrapped in a single-element "servers" array
 * and added to the base mediator's JSON. When a P8Connection has been supplied, every flag comes
 * from one of the connection's string-valued getters. Without a connection it falls back to the
 * repository configuration and reports only the workflow and foldering flags. So whether
 * setP8Connection is called before toJSONObject decides which of the two shapes the client
 * receives.
 */
package com.ibm.ecm.mediator.p8;

import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * This mediator represents the privilege data returned for a repository.
 */
public class P8GetPrivilegesMediator extends BaseMediator
{	
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until setP8Connection is called; null selects the configuration fallback in
	 * toJSONObject.
	 */
	private P8Connection connection = null;

	/**
	 * @param request
	 * @param baseMediator
	 */
	protected P8GetPrivilegesMediator(HttpServletRequest request,
			BaseMediator baseMediator)
	{
		super(request, baseMediator);
	}
	
	@SuppressWarnings("unchecked")
	public P8GetPrivilegesMediator(HttpServletRequest request, MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}

	public void setP8Connection(P8Connection connection)
	{
		this.connection = connection;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject()
	{
		String methodName = "toJSONObject";
		JSONObject jsonObject = super.toJSONObject();

		JSONArray jsonServers = new JSONArray();
		JSONObject jsonPrivilages = new JSONObject();
		if(connection!=null)
		{
			// Each getter result maps to three states: null is sent as a JSON null with the key
			// still present, "true" in any letter case becomes true, and any other string,
			// including "" or "yes", becomes false.
			jsonPrivilages.put("priv_addDoc", connection.getPrivAddDoc()==null?null:connection.getPrivAddDoc().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("priv_addItem", connection.getPrivAddItem()==null?null:connection.getPrivAddItem().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("priv_addSearch", connection.getPrivAddSearch()==null?null:connection.getPrivAddSearch().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("priv_addUnifiedSearch", connection.getPrivAddUnifiedSearch()==null?null:connection.getPrivAddUnifiedSearch().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("searchTemplateSupported", connection.getSearchTemplateSupported()==null?null:connection.getSearchTemplateSupported().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("priv_addTeamspace", connection.getPrivAddItemTeamspace()==null?null:connection.getPrivAddItemTeamspace().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("priv_addTeamspaceTemplate", connection.getPrivAddItemTeamspaceTemplate()==null?null:connection.getPrivAddItemTeamspaceTemplate().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("priv_addModifyTeamRoles", connection.getPrivAddModifyTeamspaceRoles()==null?null:connection.getPrivAddModifyTeamspaceRoles().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("priv_workflow", connection.getPrivWorkflow()==null?null:connection.getPrivWorkflow().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("privFindUsersAndGroups", connection.getPrivFindUsersAndGroups()==null?null:connection.getPrivFindUsersAndGroups().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("entryTemplateSupported", connection.getEntryTemplateSupported()==null?null:connection.getEntryTemplateSupported().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("privAddEntryTemplate", connection.getPrivAddEntryTemplate()==null?null:connection.getPrivAddEntryTemplate().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("redactionSupported", connection.getRedactionSupported()==null?null:connection.getRedactionSupported().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("privAddRoleBasedRedaction", connection.getPrivAddRoleBasedRedaction()==null?null:connection.getPrivAddRoleBasedRedaction().equalsIgnoreCase("true")?true:false);
			jsonPrivilages.put("privAddRedactionPolicy", connection.getPrivAddRedactionPolicy()==null?null:connection.getPrivAddRedactionPolicy().equalsIgnoreCase("true")?true:false);
		}
		else
		{
			// Fallback path: the repository configuration is looked up for the current request.
			RepositoryConfig repoConf = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
			if(repoConf!=null)
			{
				String connectionPoint = repoConf.getConnectionPoint(); //The workflow privilege is given when a connection point has been configured
				// A non-empty connection point gives true; a null or empty connection point, or a
				// missing repository configuration, gives false.
				if(connectionPoint!=null && connectionPoint.length()>0)
					jsonPrivilages.put("priv_workflow", true);
				else
					jsonPrivilages.put("priv_workflow", false);
			}
			else
				jsonPrivilages.put("priv_workflow", false);

			// Only the fallback path sends priv_foldering, and there it is always true.
			jsonPrivilages.put("priv_foldering", true);
		}
		// The array always holds exactly one privileges object.
		jsonServers.add(jsonPrivilages);
		jsonObject.put("servers", jsonServers);
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString());
		
		return jsonObject;
	}
}
