package com.ibm.ecm.mediator.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.authentication.LogonMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.Connection;
import com.ibm.ecm.util.cm.CMBaseUtil;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Mediator responsible for logon.
 * 
 */
public class CMLogonMediator extends LogonMediator {

	/**
	 * Stored when the base LogonMediator is serialized; changing it breaks reading back instances
	 * written with the old value.
	 */
	private static final long serialVersionUID = -8164847652885721383L;

	/**
	 * JSON key for the datastore record type.
	 */
	public static final String RECORD_TYPE = "recordType";

	public static final String IS_CM842 = "isCM842";
	
	/**
	 * Constructor.
	 * 
	 * @param request
	 * The current servlet request.
	 * @param resources
	 * Use this MessageResources object to lookup message
	 * resources.
	 * @param locale
	 * Used with the MessageResources to retrieve
	 * localized text.
	 */
	public CMLogonMediator(HttpServletRequest request, MessageResources resources, Locale locale) {
		super(request, resources, locale);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.authentication.LogonMediator#toJSONObject()
	 */
	public JSONObject toJSONObject() {

		final String methodName = "toJSONObject";

		//write out JSON
		JSONObject jsonObject = super.toJSONObject();

		// add the server
		if (getCM8ConnectionList() != null && getCM8ConnectionList().size() > 0 && getCurrentRepositoryId() != null) {
			// Only the current repository's connection is reported. With no connection for that
			// id, the JSON holds just what the base class wrote.
			Object connection = cm8ConnectionList.get(getCurrentRepositoryId());
			if (connection != null)
				addServerToJSON(jsonObject, (Connection)connection, getCurrentRepositoryId());
		}
		Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonObject.toString()).toString()); //$NON-NLS-1$

		return jsonObject;
	}

	/**
	 * Adds the attributes of the server to the JSON object so that we get
	 * some idea of the session's context.
	 * @param jsonObject JSON object created in the toJSONObject implementation in this object.
	 * @param con Connection object being processed.
	 * @param repositoryId Id of the repository being processed.
	 */
	public void addServerToJSON(JSONObject jsonObject, Connection con, String repositoryId) {

		final String methodName = "addServerToJSON";

		jsonObject.put("repositoryId", repositoryId); //$NON-NLS-1$
		jsonObject.put("id", repositoryId); //$NON-NLS-1$
		if (con != null) {
			jsonObject.put("userID", con.getUserId()); //$NON-NLS-1$
			jsonObject.put("userLoginName", con.getUserLoginName()); //$NON-NLS-1$
			// An empty display name falls back to the user id. The field itself is overwritten, so
			// later calls see the user id too.
			if (this.userDisplayName == null || this.userDisplayName.length() == 0) {
				this.userDisplayName = con.getUserId();
			}
			jsonObject.put("user_displayname", this.userDisplayName); //$NON-NLS-1$
			jsonObject.put("connected", con.isConnected()); //$NON-NLS-1$

			// add setting for allPseudoClassHidden param
			String allPseudoClassHiddenParam = request.getSession().getServletContext().getInitParameter("allPseudoClassHidden"); //$NON-NLS-1$
			Logger.logDebug(this, methodName, request, "allPseudoClassHidden = " + allPseudoClassHiddenParam);
			// Only the init parameter "true", in any letter case, enables this. A missing or
			// different value gives false.
			boolean allPseudoClassHidden = (allPseudoClassHiddenParam != null && allPseudoClassHiddenParam.equalsIgnoreCase("true")); //$NON-NLS-1$
			jsonObject.put("allPseudoClassHidden", allPseudoClassHidden); //$NON-NLS-1$
			if (allPseudoClassHidden) {
				// The allClassesSearch key is written only when hidden; otherwise it is absent,
				// not "visible".
				jsonObject.put("allClassesSearch", "hidden"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// guard access on the datastore object
			DKDatastoreICM dsICM = ((CMConnection) con).getDatastore();
			// con must be a CMConnection, or the cast throws. All datastore calls below hold the
			// datastore's monitor, so requests sharing one connection do not interleave on it.
			synchronized(dsICM){
				// get the text search type for this CM server
				jsonObject.put("textSearchType",  CMBaseUtil.getTextSearchType( dsICM, request)); //$NON-NLS-1$
				
				// set this repository as supporting multi-class search
				jsonObject.put("supportsMultiClassSearch", true); //$NON-NLS-1$
				
				// get the record type from CMConnection object
				if (((CMConnection) con).getDataStoreRecordType() != null){
					// Written only when set, so clients must handle a missing recordType key.
					jsonObject.put(RECORD_TYPE, ((CMConnection) con).getDataStoreRecordType()); //$NON-NLS-1$
				}

				// whether the server is older than 8.4.3; defaults to false if the version check fails
				boolean isCM842 = false;
				try {
					isCM842 = !CMBaseUtil.serverVersionAtOrNewer(dsICM, 8, 4, 3, 0);
				}catch(Exception e){}
				jsonObject.put(IS_CM842, isCM842); //$NON-NLS-1$

				// retrieve the REPOSITORY config
				RepositoryConfig repoConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfigUsingIdOrServerName(request, repositoryId);
				// Any exception from here on is logged, not rethrown. Keys not yet written,
				// including useSSO and supportsBoxShare, are then left out of the response.
				try{
					// get privileges for this repository
					Hashtable<String,String> privilagesTable = CMBaseAction.getPrivilegesTable(request, (CMConnection) con, repoConfig);
				
					if (privilagesTable != null){
						// Each key read here must be in the table, since get() returning null
						// makes equalsIgnoreCase throw into the catch below.
						jsonObject.put("priv_addDoc", privilagesTable.get("privAddContent").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonObject.put("priv_addItem", privilagesTable.get("privAddItem").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonObject.put("priv_addSearch", privilagesTable.get("privAddSearch").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonObject.put("priv_addUnifiedSearch", privilagesTable.get("privAddUnifiedSearch").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonObject.put("searchTemplateSupported", privilagesTable.get("setSearchTemplateSupported").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonObject.put("priv_foldering", privilagesTable.get("privFoldering").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonObject.put("priv_addTeamspace", privilagesTable.get("privAddTeamspace").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonObject.put("priv_addTeamspaceTemplate", privilagesTable.get("privAddTeamspaceTemplate").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonObject.put("privFindUsersAndGroups", privilagesTable.get("privFindUsersAndGroups").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$

						jsonObject.put("entryTemplateSupported", privilagesTable.get("setEntryTemplateSupported").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
						jsonObject.put("privAddEntryTemplate", privilagesTable.get("privAddEntryTemplate").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
					}

					// SSO setting comes from the repository config when there is one
					String useSSO = "false"; //$NON-NLS-1$

					// Without a repository config, useSSO defaults to the string "false" and box
					// sharing is off.
					if (repoConfig != null){
						jsonObject.put("useSSO", repoConfig.getUseSSO());
						jsonObject.put("supportsBoxShare", repoConfig.isBoxShareEnabled());
					}else{
						// defaults when no repository config is found
						jsonObject.put("useSSO", useSSO);
						jsonObject.put("supportsBoxShare", false);
					}

				}catch(Exception e){
					Logger.logError(this, methodName, request, e);
				}
			}
		} else {
			// Without a connection, only the ids and connected=false are added.
			jsonObject.put("connected", false); //$NON-NLS-1$
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.mediator.authentication.LogonMediator#fromJSONObject(com.ibm.json.java.JSONObject)
	 */
	public void fromJSONObject(JSONObject jsonObject){
		super.fromJSONObject(jsonObject);
	}
}
