/*
 * Installs CM data models for the add-ons named in the comma-separated "values" parameter, then
 * applies item type features, privilege sets and ACLs. validateRequest requires repositoryId,
 * values, a session and an admin user. executeAction locks the datastore, updates description
 * display names and default ACL data, and handles each id: exact add-on names create their models,
 * prefixed ids collect item type flags applied after the loop, and any other id installs every
 * default model. Errors become mediator errors, and the finally block clears schema and
 * authorization caches, also on the plain repository for admin ids, before the mediator is written
 * as JSON.
 */
package com.ibm.ecm.struts.actions.admin.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.dm.CMDataModel;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKDatastoreAdminICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Keeps no per-request state in fields; only constant add-on ids are declared, and all work goes
 * through the request's mediator and datastore.
 */
public class CMAddOnAction extends CMBaseAction
{
	/**
	 * Ids are compared case-insensitively with each entry of values: the first four must match
	 * exactly, while the last three are prefixes followed by ':' and a ';'-separated list of item
	 * type names.
	 */
	public static final String CIWEB_TEAMSPACES_ADDON_NAME = "CIWEBTeamspacesAddOn";
	public static final String CIWEB_SEARCH_ADDON_NAME = "CEWEBSearchAddOn";
	public static final String CIWEB_UNIFIED_SEARCH_ADDON_NAME = "CIWEBUnifiedSearchAddOn";
	public static final String CIWEB_ENTRY_TEMPLATE_ADDON_NAME = "CIWEBEntryTemplateAddOn";
	public static final String CIWEB_ENABLE_ENTRY_TEMPLATE_TRACKING = "CIWEBEnableEntryTemplateTracking";
	public static final String CIWEB_ENABLE_ENTRY_TEMPLATE_FOLDER_ASSOCIATIONS = "CIWEBEnableEntryTemplateFolderAssociations";
	public static final String CIWEB_ENABLE_SHARE_TRACKING = "CIWEBBoxShareTracking";

	@Override
	public void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		final String methodName = "executeAction";
		Logger.logEntry(this, methodName, request);

		request.setCharacterEncoding("UTF-8");
		String repositoryId = request.getParameter("repositoryId");
		final String addOnStringName = request.getParameter("values");
		// For example "CIWEBTeamspacesAddOn,CIWEBEnableEntryTemplateTracking:Doc;Memo" splits into
		// two ids; a missing values parameter would throw here.
		final String[] values = addOnStringName.split(",");

		BaseMediator mediator = getMediator(request);

		Logger.logDebug(this, methodName, request, "serverName = " + repositoryId);

		DKDatastoreICM dsICM = getDataStore(request);

		// Holds the id being processed when an error occurs, so a 7215 usage error can be
		// attributed to the search add-on.
		String activeAddOn = "";

		// The whole install runs under the datastore's monitor, so threads that also synchronize
		// on it must wait. clearCache in finally synchronizes on its connection's datastore, and
		// Java monitors are reentrant if that is this same object.
		synchronized (dsICM)
		{
			try
			{
				// first update the DESCRIPTION display names
				CMDataModel.updateDescriptionDisplayName(dsICM);
				CMDataModel.createDefaultACLData(request, dsICM);

				// Set by the search, teamspace, entry template and catch-all branches; unified
				// search alone does not lead to privilege sets or ACL updates.
				boolean createPrivSets = false;

				// Maps item type name to [tracking, folder associations]; both start false, so an
				// item type named in both prefixed ids ends with both true and gets one combined
				// call after the loop.
				HashMap<String, boolean[]> enableItemTypesForETs = new HashMap<String, boolean[]>();
				// Item type names enabled for share tracking; every stored value is true.
				HashMap<String, Boolean> enableItemTypesForShare = new HashMap<String,Boolean>();

				for (String id : values)
				{
					activeAddOn = id;
						if (id.equalsIgnoreCase(CIWEB_SEARCH_ADDON_NAME))
						{
							CMDataModel.createSearchDataModel(request,dsICM);
							createPrivSets = true;
							Logger.logDebug(this, methodName, request, "Add CM Search model");
						}
						else if (id.equalsIgnoreCase(CIWEB_UNIFIED_SEARCH_ADDON_NAME))
						{
							CMDataModel.createUnifiedSearchDataModel(request,dsICM);
							Logger.logDebug(this, methodName, request, "Add CM Unified Search model");
						}
						else if (id.equalsIgnoreCase(CIWEB_TEAMSPACES_ADDON_NAME))
						{
							CMDataModel.createTeamspaceDataModel(request,dsICM);
							CMDataModel.createRoleDataModel(request,dsICM);
							createPrivSets = true;
							Logger.logDebug(this, methodName, request, "Add CM Teamspaces model");
						}
						else if (id.equalsIgnoreCase(CIWEB_ENTRY_TEMPLATE_ADDON_NAME))
						{
							CMDataModel.createEntryTemplateDataModel(request,dsICM);
							createPrivSets = true;
							Logger.logDebug(this, methodName, request, "Add CM Entry Template model");
						}
						else if( id.toLowerCase().startsWith(CIWEB_ENABLE_ENTRY_TEMPLATE_TRACKING.toLowerCase()) )
						{
							// id => CIWEBEnableEntryTemplateTracking:ItemType1;ItemType2;ItemType3;..
							int actionIdSeparatorPos = id.indexOf(":");
							if( actionIdSeparatorPos != -1 )
							{
								// For "CIWEBEnableEntryTemplateTracking:Doc;Memo" this gives
								// "Doc;Memo", which is split into Doc and Memo.
								String itemTypeNames = id.substring(actionIdSeparatorPos + 1);	// skip ':' separator character
								String[] itemTypeNameArray = itemTypeNames.split(";");	// support multi selection
								for( String itemTypeName : itemTypeNameArray )
								{
									// Find the preference of the item type for enabling Entry Template manipulation features.
									boolean[] enableItemTypeForETs =  enableItemTypesForETs.get(itemTypeName);
									if( enableItemTypeForETs == null )
									{
										enableItemTypeForETs = new boolean[2];
										enableItemTypesForETs.put(itemTypeName, enableItemTypeForETs);
									}
									// set Enable Entry Template Tracking feature
									enableItemTypeForETs[0] = true;
								}
							}
						}
						else if( id.toLowerCase().startsWith(CIWEB_ENABLE_ENTRY_TEMPLATE_FOLDER_ASSOCIATIONS.toLowerCase()) )
						{
							// Entry template Folder Association
							// id => CIWEBEnableEntryTemplateFolderAssociations:ItemType1;ItemType2;ItemType3;..
							int actionIdSeparatorPos = id.indexOf(":");
							if( actionIdSeparatorPos != -1 )
							{
								String itemTypeNames = id.substring(actionIdSeparatorPos + 1);	// skip ':' separator character
								String[] itemTypeNameArray = itemTypeNames.split(";");	// support multi selection
								for( String itemTypeName : itemTypeNameArray )
								{
									// Find the preference of the item type for enabling Entry Template manipulation features.
									boolean[] enableItemTypeForETs =  enableItemTypesForETs.get(itemTypeName);
									if( enableItemTypeForETs == null )
									{
										enableItemTypeForETs = new boolean[2];
										enableItemTypesForETs.put(itemTypeName, enableItemTypeForETs);
									}
									// set Enable Entry Template Folder Associations
									enableItemTypeForETs[1] = true;
								}
							}
						}
						else if(( id.toLowerCase().startsWith(CIWEB_ENABLE_SHARE_TRACKING.toLowerCase())))
						{
							// Uses the same name:ItemType1;ItemType2 format as the entry template
							// ids.
							int actionIdSeargatorPos = id.indexOf(":");

							if(actionIdSeargatorPos !=-1)
							{
								String itemTypeNames = id.substring(actionIdSeargatorPos + 1);
								String[] itemTypeNameArray = itemTypeNames.split(";");

								for( String itemTypeName : itemTypeNameArray)
								{
									// Find the preference of item type for enabling share feature
									boolean enableItemTypeForShares =  enableItemTypesForShare.get(itemTypeName) !=null;
									AdminLogger.logInfo(CMDataModel.class, methodName, "itemTypeName is enabled: " + enableItemTypeForShares );
									if( !enableItemTypeForShares )
										enableItemTypesForShare.put(itemTypeName,new Boolean(true));
									enableItemTypeForShares = new Boolean(true);
								}
							}

						}
						else
						{
							// Install all default installable data models.
							CMDataModel.createTeamspaceDataModel(request,dsICM);
							// Reached by any id not matched above, so an unknown or mistyped id
							// installs all five default models.
							CMDataModel.createRoleDataModel(request,dsICM);
							CMDataModel.createSearchDataModel(request,dsICM);
							CMDataModel.createUnifiedSearchDataModel(request,dsICM);
							CMDataModel.createEntryTemplateDataModel(request,dsICM);
							createPrivSets = true;
							Logger.logDebug(this, methodName, request, "Add CM Search, CM Unified Search, CM Teamspaces, and CM Entry Template models");
						}
					}
				// Applied only after every id is read, so each item type gets one call carrying
				// both merged flags.
				if( !enableItemTypesForETs.isEmpty() )
				{
					// Enable ET features for item types.
					for( String itemTypeName : enableItemTypesForETs.keySet() )
					{
						boolean[] enableItemTypeForETs =  enableItemTypesForETs.get(itemTypeName);
						CMDataModel.addEntryTemplateModelsToItemType(request, dsICM, itemTypeName,
								enableItemTypeForETs[0],
								enableItemTypeForETs[1]);
					}
				}
				// Enable share support for item types.
				if(!enableItemTypesForShare.isEmpty())
				{
					for(String itemTypeName : enableItemTypesForShare.keySet())
					{
						// Unboxes the stored value, which is always true.
						boolean enableItemTypeForShares = enableItemTypesForShare.get(itemTypeName);
						AdminLogger.logInfo(CMDataModel.class,methodName,"add share support to itemTypeName: " + itemTypeName);
						CMDataModel.addShareModelToItemType(request, dsICM, itemTypeName,enableItemTypeForShares);
					}
				}
				// Common privilege sets are created before the ACLs that follow are written.
				if (createPrivSets)
				{
					// Create the common privilege sets
					CMDataModel.createCommonPrivilegeSets(request,dsICM);
					// Read the permissions from the request.
					String teamspaceTemplatePermissionsStr = request.getParameter("teamspaceTemplatePermissions");
					String teamspacePermissionsStr         = request.getParameter("teamspacePermissions");
					JSONArray teamspacePermissions         = new JSONArray();
					JSONArray teamspaceTemplatePermissions = new JSONArray();
					// An absent or empty parameter leaves an empty array, which is still passed to
					// updateACL; the same rule holds for the entry template and search permissions
					// below.
					if( teamspacePermissionsStr != null && !teamspacePermissionsStr.isEmpty() )
						teamspacePermissions = JSONArray.parse(teamspacePermissionsStr);
					if( teamspaceTemplatePermissionsStr != null && !teamspaceTemplatePermissionsStr.isEmpty() )
						teamspaceTemplatePermissions = JSONArray.parse(teamspaceTemplatePermissionsStr);
					CMDataModel.updateACL(dsICM, teamspacePermissions, "ClbTeamspaceACL");
					// The template ACL is built from both arrays, so the teamspace permissions
					// must be parsed before this call.
					CMDataModel.updateTeamspaceTemplateACL(dsICM, teamspaceTemplatePermissions, teamspacePermissions);

					// Store entry template ACL
					String entryTemplatePermissionsStr = request.getParameter("entryTemplatePermissions");
					JSONArray entryTemplatePermissions = new JSONArray();
					if( entryTemplatePermissionsStr != null && !entryTemplatePermissionsStr.isEmpty() )
						entryTemplatePermissions = JSONArray.parse(entryTemplatePermissionsStr);
					CMDataModel.updateACL(dsICM, entryTemplatePermissions, "ClbEntryTemplateACL");

					// Store search ACL
					String searchPermissionsStr = request.getParameter("searchPermissions");
					JSONArray searchPermissions = new JSONArray();
					if( searchPermissionsStr != null && !searchPermissionsStr.isEmpty() ){
						searchPermissions = JSONArray.parse(searchPermissionsStr);
					}
					CMDataModel.updateACL(dsICM, searchPermissions, "ClbSearchACL");
				}

			}
			catch (DKUsageError e)
			{
				Logger.logError(this, methodName, request, "message: " + e.getMessage());
				Logger.logError(this, methodName, request, "Error code: " + e.errorCode());
				Logger.logError(this, methodName, request, e);

				// Error 7215 is reported as a search data model error only when the search add-on
				// was being processed; otherwise the cause's message is preferred when there is
				// one.
				if( e.errorCode() == 7215 )
				{
					if( activeAddOn.equalsIgnoreCase(CIWEB_SEARCH_ADDON_NAME) )
					{
						mediator.addError("desktop.configError.SearchDataModel", e.getMessage());
					} else {
						Throwable t = e.getCause();
						if( t == null )
							mediator.addError("desktopConfigRepoAccess.error.failed", e.getMessage());
						else
							mediator.addError("desktopConfigRepoAccess.error.failed", t.getMessage());
					}
				} else {
					// Unlike the two handlers below, this path adds an error without calling
					// logFDC or setRequestHasErrors.
					mediator.addError("desktop.configError", e.getMessage());
				}
			}
			catch (DKException exc)
			{
				// logFDC is empty in this class, so this call has no effect.
				logFDC(request, response, null, methodName);

				Logger.logError(this, methodName, request, exc);

				mediator.addError("desktop.configError", exc);

				setRequestHasErrors(request, true);
			}
			catch (Exception e)
			{
				logFDC(request, response, null, methodName);

				Logger.logError(this, methodName, request, e);

				mediator.addError("desktop.configError", e);

				setRequestHasErrors(request, true);
			}
			finally
			{
				// Clear the schema cache so that subsequent uses of the CMConnection
		        // see the updated data model.

				CMConnection connection = getConnection(request);
				// Runs whether the install succeeded or not, so later uses of the connection read
				// the current data model.
				clearCache(connection);

				// If the repository id contains '_CIWEBADMIN', clear the cache on the
				// regular server connection too.
				if (repositoryId.contains("_CIWEBADMIN")) {
					// For example "Repo1_CIWEBADMIN" also clears the cache of connection "Repo1";
					// this is skipped when no such connection is returned.
					connection = getConnection(request, repositoryId.replace("_CIWEBADMIN", ""));
					if (connection != null) {
						clearCache(connection);
					}
				}
			}
		}
		writeJSONMediator(request, response);

		Logger.logExit(this, methodName, request);
	}

	/**
	 * Clears the schema cache and, when the admin objects can be reached and cast, the
	 * authorization cache. Every exception is swallowed, so a failure here never changes the
	 * action's reply or masks an earlier error.
	 */
	private void clearCache(CMConnection connection) {
		try{
			DKDatastoreICM dsICM = connection.getDatastore();
			synchronized (dsICM)
			{
				connection.clearSchemaCache();
				try {
					final DKDatastoreDefICM dsDef = (DKDatastoreDefICM) dsICM.datastoreDef();
					final DKDatastoreAdminICM dsAdmin = (DKDatastoreAdminICM) dsDef.datastoreAdmin();
					// The detour through Object lets the returned reference be cast to
					// DKAuthorizationMgmtICM whatever its declared type.
					final DKAuthorizationMgmtICM dsAuthMgmt = (DKAuthorizationMgmtICM)(Object)dsAdmin.authorizationMgmt();
					dsAuthMgmt.clearCache();
				} catch(Exception e){
					//Ignore if not supported
				}
			}
		} catch(Exception e){
			//Ignore exception while clearing cache
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#createMediator(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		BaseMediator mediator = new BaseMediator(request, getResources(request), request.getLocale());
		return mediator;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ecm.struts.actions.BaseAction#validateRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response)
	{
		String methodName = "validateRequest";
		Logger.logEntry(this, methodName, request);

		BaseMediator mediator = getMediator(request);

		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		String repositoryId = request.getParameter("repositoryId");
		String addOnStringName = request.getParameter("values");

		// check for arguments
		Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName);
		Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = " + desktopName);
		Logger.logDebug(this, methodName, request, "Request Parameter: AddonIds = " + addOnStringName);
		Logger.logDebug(this, methodName, request, "Request Parameter: repository name = " + repositoryId);

		// A missing parameter is recorded but checks continue, so the admin check can add its own
		// errors to the same mediator.
		if (repositoryId == null || repositoryId.length() == 0 ||
			addOnStringName == null || addOnStringName.length() == 0)
		{
			mediator.addError("error.parm.null", "repositoryId", "values");
			setRequestHasErrors(request, true);
		}

		// Without a session no admin check is made and the request is marked as failed.
		HttpSession session = request != null ? request.getSession() : null;
		if (session != null)
		{
			// The boolean result is ignored; failure is read from the mediator's error list, which
			// also holds any parameter error added above.
			Util.hasAdminUser(request, appName, desktopName, mediator);
			if( mediator.getErrors() != null && !mediator.getErrors().isEmpty() )
				setRequestHasErrors(request, true);
		}
		else
		{
			// Without a session the request fails.
			setRequestHasErrors(request, true);
		}

		Logger.logExit(this, methodName, request);

		// True only when neither check marked the request as having errors.
		return !getRequestHasErrors(request);
	}
	
	/**
	 * Empty, so the logFDC calls in executeAction's error handlers do nothing.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// Do nothing
	}

}
