/*
 * Extends the base logon JSON with details of the user's current repository, read from the live
 * connection under a lock and, where that lacks object store data, from the repository
 * configuration. String privilege flags from the connection become true, false or null. A separate
 * reflective helper turns the boolean getters of a freshly built repository profile into a
 * key-value table. Reading JSON back is left entirely to the base class.
 */
package com.ibm.ecm.mediator.p8;

import com.filenet.api.core.ObjectStore;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8RecordsUtil;
import com.ibm.ecm.util.p8.P8RepositoryProfile;
import com.ibm.ecm.util.p8.P8SocialCollaborationProxy;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.MessageResources;

/**
 * P8 implementation of the logon mediator.
 */
public class P8LogonMediator extends LogonMediator
{
	private static final long serialVersionUID = -4575948461457731303L;
	/**
	 * Keys for the records repository type and its data model, written by addServerToJSON only for
	 * the current repository.
	 */
	public static final String RECORD_TYPE = "recordType";
	public static final String RECORD_DATAMODEL_TYPE = "recordDatamodelType";
	
	/**
	 * Constructor
	 * 
	 * @param request
	 *            servlet request
	 * @param messageResources
	 *            message resources
	 * @param locale
	 *            locale
	 */
	public P8LogonMediator(HttpServletRequest request, MessageResources messageResources, Locale locale)
	{
		super(request, messageResources, locale);
	}

	/**
	 * Converts the mediator to a JSON object.
	 * 
	 * @return The mediator in JSON format.
	 */
	public JSONObject toJSONObject()
	{
		// log
		final String methodName = "toJSONObject";
		// Base logon fields are written first, so any repository key added below with the same
		// name replaces the base value.
		JSONObject jsonObject = super.toJSONObject();
		// add the connection of the current repository
		if (getP8ConnectionList() != null && getP8ConnectionList().size() > 0 && getCurrentRepositoryId() != null) {
			// The connection is found by the current repository id; if there is no entry, the JSON
			// keeps only the base logon fields.
			Object connectionObj = p8ConnectionList.get(getCurrentRepositoryId());
        	if (null != connectionObj)
        		addServerToJSON(jsonObject, (Connection) connectionObj, getCurrentRepositoryId());
		}
		
		// log
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()) //$NON-NLS-1$
				.toString());

		
		return jsonObject;
	}
	
	/**
	 * Adds a repository to the JSON object.
	 * 
	 * @param jsonObject
	 *            The JSON object to update.
	 * @param connection
	 *            The connection to the repository to add.
	 * @param id
	 *            The id of the repository.
	 */
	public void addServerToJSON(JSONObject jsonObject, Connection connection, String id)
	{
		// Both keys carry the same id and are written even when the connection is null.
		jsonObject.put("repositoryId", id);
		jsonObject.put("id", id);
		
		if(connection != null)
		{
			P8Connection p8Connection = (P8Connection)connection;
			String recordType = null;
			String currentRepoId = null;
			
			// Holds the connection's monitor while its state is read, so this block never runs
			// alongside other code that synchronizes on the same connection.
			synchronized(p8Connection)
			{
				jsonObject.put("userID", connection.getUserId());
				jsonObject.put("userLoginName", connection.getUserLoginName());
				jsonObject.put("externalUser", P8SocialCollaborationProxy.isExternalUser(p8Connection, request));
				jsonObject.put("user_displayname", connection.getUserDisplayName());
				if (p8Connection.getDomain() != null) {
					jsonObject.put("domainId", p8Connection.getDomain().get_Id().toString());
				}
				// Each privilege flag is stored as a string: null stays null, "true" in any letter
				// case becomes true, and any other text becomes false. For example, "TRUE" gives
				// true and "yes" gives false.
				jsonObject.put("priv_addDoc", p8Connection.getPrivAddDoc() == null ? null : p8Connection.getPrivAddDoc().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("priv_addItem", p8Connection.getPrivAddItem() == null ? null : p8Connection.getPrivAddItem().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("priv_addSearch", p8Connection.getPrivAddSearch() == null ? null : p8Connection.getPrivAddSearch().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("priv_addUnifiedSearch", p8Connection.getPrivAddUnifiedSearch() == null ? null : p8Connection.getPrivAddUnifiedSearch().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("priv_addTeamspace", p8Connection.getPrivAddItemTeamspace() == null ? null : p8Connection.getPrivAddItemTeamspace().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("priv_addTeamspaceTemplate", p8Connection.getPrivAddItemTeamspaceTemplate() == null ? null : p8Connection.getPrivAddItemTeamspaceTemplate().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("priv_addModifyTeamRoles", p8Connection.getPrivAddModifyTeamspaceRoles() == null ? null : p8Connection.getPrivAddModifyTeamspaceRoles().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("searchTemplateSupported", p8Connection.getSearchTemplateSupported() == null ? null : p8Connection.getSearchTemplateSupported().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("priv_workflow", p8Connection.getPrivWorkflow() == null ? null : p8Connection.getPrivWorkflow().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("entryTemplateSupported", p8Connection.getEntryTemplateSupported() == null ? null : p8Connection.getEntryTemplateSupported().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("privAddEntryTemplate", p8Connection.getPrivAddEntryTemplate() == null ? null : p8Connection.getPrivAddEntryTemplate().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("redactionSupported", p8Connection.getRedactionSupported() == null ? null : p8Connection.getRedactionSupported().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("privAddRoleBasedRedaction", p8Connection.getPrivAddRoleBasedRedaction() == null ? null : p8Connection.getPrivAddRoleBasedRedaction().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("privAddRedactionPolicy", p8Connection.getPrivAddRedactionPolicy() == null ? null : p8Connection.getPrivAddRedactionPolicy().equalsIgnoreCase("true") ? true : false);
				// The request is passed in, so the text search type can depend on the request and
				// not only on the connection.
				jsonObject.put("textSearchType", p8Connection.getTextSearchType(request));
				jsonObject.put("capabilityComment", p8Connection.isDocumentCommentSupported() ? "documentonly" : "none");
				jsonObject.put("supportsDownloadCount", p8Connection.isDownloadCountSupported());
				jsonObject.put("supportsRecommendation", p8Connection.isRecommendationSupported());
				jsonObject.put("supportsTag", p8Connection.isTagSupported());
				jsonObject.put("supportsBoxShare", p8Connection.isBoxShareSupported());
				jsonObject.put("supportsMultiClassSearch", true);
				jsonObject.put("privFindUsersAndGroups", p8Connection.getPrivFindUsersAndGroups() == null ? null : p8Connection.getPrivFindUsersAndGroups().equalsIgnoreCase("true") ? true : false);
				jsonObject.put("connected", p8Connection.isConnected());
				// The configuration is looked up by id or by server name, and it serves both the
				// object store fallback and the sync flag below.
				RepositoryConfig repoConfig = GlobalConfigHelper.getConfigInterface(this.request).getRepositoryConfigUsingIdOrServerName(request, id);
				ObjectStore objStore = p8Connection.getObjectStore();
				if(null != objStore)
				{
					// When a live object store exists, its domain replaces any domainId written
					// above, and its symbolic name, display name and id are used.
					jsonObject.put("domainId", p8Connection.getDomain().get_Id().toString());
					jsonObject.put("objectStore", objStore.get_SymbolicName());
					jsonObject.put("objectStoreDisplayName", objStore.get_DisplayName());
					jsonObject.put("objectStoreId", objStore.get_Id().toString());
				}
				else if(null != repoConfig)
				{
					// With no live object store, the configured domain and object store names fill
					// in, but no objectStoreId is written.
					jsonObject.put("domainId", repoConfig.getDomainId());
					jsonObject.put("objectStore", repoConfig.getObjectStore());
					jsonObject.put("objectStoreDisplayName", repoConfig.getObjectStoreDisplayName());
				}
				
				currentRepoId = getCurrentRepositoryId();
				// Records information is added only when the given id is the current repository
				// id, so calls for other repositories leave these keys out.
				if(id != null && currentRepoId != null && id.equals(currentRepoId)) 
	        	{
					recordType = p8Connection.getObjectStoreRecordType();
					if(null != recordType) {
						jsonObject.put(RECORD_TYPE, p8Connection.getObjectStoreRecordType());
						//only fetch data model type if records type is File Plan
						if(recordType.equals(P8RecordsUtil.RecordRepositoryType.FilePlan.toString())) {
							jsonObject.put(RECORD_DATAMODEL_TYPE, p8Connection.getObjectStoreRecordDataModel());
						}
					}
	        		
	        	}

				//add the sync enabled flag of the repository
				if(null != repoConfig)
				{
					// The sync flag comes only from configuration and is left out when no
					// configuration matches the id.
					jsonObject.put("syncEnabled", repoConfig. getSyncEnabled());
				}				
			}						
		}
		else
		{
			// Without a connection, only the id keys and connected=false are written, with no user
			// or privilege data.
			jsonObject.put("connected", false);
		}
	}
	
	/**
	 * Get the JSON for the current repository profile.
	 * 
	 * @return Returns JSON for the current repository profile.
	 */
	public Hashtable getJSONRepoProfile()
	{
		String methodName = "getJSONRepoProfile";

		Logger.logEntry(this, methodName, request);
		
		Hashtable jsonRepoProfile = new Hashtable();
   		Object result = null;
   		int methodCount = 0;
   		StringBuffer resultKey = new StringBuffer();
   		Class repoProfileClass;
		Method[] methods;
   		
		// The profile is a new default instance, not one tied to the connection or the request, so
		// the table shows that instance's values.
		P8RepositoryProfile repoProfile = new P8RepositoryProfile();
		
		try {
			repoProfileClass = repoProfile.getClass();
			methods = repoProfileClass.getMethods();
			Method method = null;
			String methodName2 = null;
			String returnName = null;
			Class[] paramTypes = null;
			
			// collect the results of all parameterless boolean getters
			for (int  i = 0; i < methods.length; i++)
			{
				methodName2 = methods[i].getName();
				returnName = methods[i].getReturnType().getName();
				paramTypes = methods[i].getParameterTypes();
				
				if(paramTypes.length == 0)
				{
					// Matching the type name "boolean" accepts only primitive boolean getters,
					// because the wrapper type's name is java.lang.Boolean; getters named "is..."
					// are also skipped by the next test.
					if(returnName.equalsIgnoreCase("boolean"))
    				{
    					if(methodName2.startsWith("get")) 
	    				{
	    					Logger.logDebug(this, methodName, request, "Passed filter: "+methodName2);
	    					// A null parameter-type array asks for the no-argument method, the
	    					// same one just found in the array, and a null argument array invokes
	    					// it with no arguments.
	    					method = repoProfileClass.getMethod(methodName2, null); 
	    					result = method.invoke(repoProfile, null);
	    					// The key drops the "get" prefix and lowercases its first letter; for
	    					// example, a getter named getFooEnabled is stored under fooEnabled.
	    					jsonRepoProfile.put(StringUtils.uncapitalise(methodName2.substring(3)), result);
	    					methodCount++;
	    				}

    				}
				}
			}
			
		}catch (Exception e) {
			// An exception ends the loop at that getter; entries already added stay in the table,
			// so the caller may receive a partial table.
			Logger.logError(this, methodName, request, e);
		}

    	Logger.logExit(this, methodName, request);
    	
    	return jsonRepoProfile;
	}
	
	/**
	 * Updates the mediator with a {@link JSONObject}.
	 * 
	 * @param jsonObject
	 *            JSON object to use to update the mediator.
	 */
	public void fromJSONObject(JSONObject jsonObject)
	{
		// No P8-specific fields are read back; only the base logon fields are updated.
		super.fromJSONObject(jsonObject);

	}
	

}
