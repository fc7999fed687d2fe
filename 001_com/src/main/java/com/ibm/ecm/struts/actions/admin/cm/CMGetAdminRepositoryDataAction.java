/*
 * Gathers the data an admin screen needs to configure a new or existing repository and returns it
 * as JSON through an AdminRepositoryDataMediator. validateRequest first requires an admin user.
 * executeBaseAction then requires the view right and, while holding the datastore's lock, loads
 * several things into the mediator: NLS language codes, sorted system properties, and the
 * queryable repository attributes merged with system properties. It also loads the settings, and
 * the repository configuration when the action is not "new". Finally it builds permission role
 * JSON from four named ACLs. The mediator is written to the response whether the work succeeded or
 * an error was recorded.
 */
package com.ibm.ecm.struts.actions.admin.cm;

import com.ibm.ecm.Constants;
import com.ibm.ecm.ParamConstants;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.IdLabelConfig;
import com.ibm.ecm.configuration.PropertyMappingConfig;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.dm.CMDataModel;
import com.ibm.ecm.mediator.AdminRepositoryDataMediator;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.cm.CMBaseAction;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.cm.CMSearchConstants;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAttrGroupDefICM;
import com.ibm.mm.sdk.common.DKDatastoreAdminICM;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkDatastoreAdmin;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.ArrayUtils;
import org.apache.struts.util.MessageResources;

/**
 * Retrieves the data for a new or an existing repository.
 */
public class CMGetAdminRepositoryDataAction extends CMBaseAction implements
		Constants, ParamConstants {

	private final static String COPYRIGHT = "Licensed Materials - Property of IBM IBM DB2 Content Manager OnDemand for Multiplatforms V8.3 (program number 5724-J33) IBM DB2 Content Manager OnDemand for z/OS and OS/390 V7 (program number 5655-H39) IBM DB2 Content Manager OnDemand for iSeries V5 (program number 5722-RD1) (c) Copyright IBM Corp. 2004, 2006.  All Rights Reserved. US Government Users Restricted Rights Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corporation";

	/**
	 * Reads the parameters "application", "repositoryId", "action" and "securityTopic". Any
	 * exception inside the main try block becomes a general error on the mediator instead of
	 * propagating, so the client always gets a JSON reply.
	 */
	public void executeBaseAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String methodName = "executeAction"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);

		AdminRepositoryDataMediator mediator = (AdminRepositoryDataMediator) getMediator(request);

		String appName = request.getParameter("application");
		String repositoryId = request.getParameter("repositoryId");
		String action = request.getParameter("action");
		String securityTopic = request.getParameter("securityTopic");
		Logger.logInfo(this, methodName, request, "repositoryId = "
				+ repositoryId);
		MessageResources resources = this.getResources(request);

		// Without the view right, the mediator is written as it stands and the repository is never
		// touched.
		if (!Util.checkViewRight(request, mediator, securityTopic)) {
			this.writeJSONMediator(request, response);
			Logger.logExit(this, methodName, request);
			return;
		}

		try {
			CMConnection connection = getConnection(request, repositoryId);
			DKDatastoreICM dsICM = connection.getDatastore();
			// All datastore and ACL reads run while holding the datastore's monitor, so other
			// threads locking the same datastore object wait. The inner block on the same object
			// simply re-enters the lock already held.
			synchronized (dsICM) {

				Collection<String> languageCollection = new Vector<String>();
				synchronized (dsICM) {
					// A failure while listing languages is only logged, so the mediator then
					// receives an empty or partial list and the request continues.
					try {
						DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM
								.datastoreDef();
						dkDatastoreAdmin dsAdmin = dsDefICM.datastoreAdmin();
						// Languages are listed only when the admin object is a
						// DKDatastoreAdminICM; otherwise the collection stays empty.
						if (dsAdmin instanceof DKDatastoreAdminICM) {
							dkCollection coll = ((DKDatastoreAdminICM) dsAdmin)
									.listNLSLanguages();
							dkIterator iter = coll.createIterator();
							while (iter.more()) {
								// Each element is a string array, and only its first entry is
								// kept.
								String[] lang = (String[]) iter.next();
								languageCollection.add(lang[0]);
							}
						}
					} catch (Exception e) {
						Logger.logError(this, "getCMLanguageList", request, e); //$NON-NLS-1$
					}
				}

				mediator.setCMLanguages(languageCollection);

				ArrayList<IdLabelConfig> systemProperties = new ArrayList<IdLabelConfig>();
				addSystemProperties(systemProperties, appName, request);

				// Labels compare with String.compareTo, so ordering is case-sensitive: "Zeta"
				// sorts before "alpha". A null item or label compares as equal to anything.
				Collections.sort(systemProperties,
						new Comparator<IdLabelConfig>() {
							public int compare(IdLabelConfig item1,
									IdLabelConfig item2) {
								if (item1 != null && item2 != null
										&& item1.getLabel() != null
										&& item2.getLabel() != null)
									return item1.getLabel().compareTo(
											item2.getLabel());
								else
									return 0;
							}
						});

				mediator.setDocumentSystemProperties(systemProperties);

				DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM
						.datastoreDef();
				// attrNames starts with every attribute the definition lists and is used below to
				// keep group attributes from being added twice.
				dkCollection attrColl = dsDefICM.listAttrs();
				HashSet<String> attrNames = new HashSet<String>(attrColl
						.cardinality());
				dkIterator iter = attrColl.createIterator();

				while (iter.more()) {
					attrNames.add(((DKAttrDefICM) iter.next()).getName());
				}

				// Add the attributes of the non-reference attribute groups that are not listed yet
				dkCollection attrGroups = dsDefICM
						.listAttrGroup(96);
				if (attrGroups != null) {
					iter = attrGroups.createIterator();
					while (iter.more()) {
						DKAttrGroupDefICM attrGroupDef = (DKAttrGroupDefICM) iter
								.next();
						// Reference attribute groups are skipped. A group attribute is appended to
						// attrColl only if its name is unseen, so a name shared by two groups is
						// added once, from the first group met.
						if (attrGroupDef.isReferenceAttributeGroup()) {
							continue;
						}
						Vector<DKAttrDefICM> attrGroupAttrDefs = attrGroupDef
								.getAttrs();
						for (DKAttrDefICM attrGroupAttrDef : attrGroupAttrDefs) {
							String attrName = attrGroupAttrDef.getName();
							if (!attrNames.contains(attrName)) {
								attrColl.addElement(attrGroupAttrDef);
								attrNames.add(attrName);
							}
						}
					}
				}

				ConfigInterface configInterface = GlobalConfigHelper
						.getConfigInterface(request);
				iter = attrColl.createIterator();
				ArrayList<IdLabelConfig> documentPropertiesList = new ArrayList<IdLabelConfig>();
				ArrayList<IdLabelConfig> propertiesList = new ArrayList<IdLabelConfig>();
				// An attribute is kept only when its type is one of the listed codes and it is
				// queryable. The same config object goes into both lists, so a change to it shows
				// in both. A DKUsageError on one attribute is printed and the loop moves on to the
				// next.
				while (iter.more()) {
					try {
						DKAttrDefICM attr = (DKAttrDefICM) iter.next();
						if ((attr.getType() == 4
								|| attr.getType() == 3
								|| attr.getType() == 10
								|| attr.getType() == 5
								|| attr.getType() == 6
								|| attr.getType() == 7
								|| attr.getType() == 9
								|| attr.getType() == 8
								|| attr.getType() == 2
								|| attr.getType() == 1)
								&& attr.isQueryable()) {
							IdLabelConfig config = new IdLabelConfig(
									configInterface.getDefaultConfiguration(),
									appName, attr.getName());
							config.setLabel(CMUtil.getDisplayName(attr,
									true));
							config.setProperty("dataType", CMUtil.getCriteriaType(attr));
							documentPropertiesList.add(config);
							propertiesList.add(config);
						}
					} catch (DKUsageError e) {
						e.printStackTrace();
					}
				}

				// The "{CLASS}" pseudo-property is added only to the document list, typed as a
				// string. Its label is the custom "app_class_label" when one is set, else the
				// "class.label" message.
				String classId = "{CLASS}";
				IdLabelConfig config = new IdLabelConfig(configInterface
						.getDefaultConfiguration(), appName, classId);
				String classCustomLabel= BaseUtil.getCustomLabelValue(request, 
						"app_class_label");
				if(classCustomLabel!=null){
					config.setLabel(classCustomLabel);
				}
				else{
					config.setLabel(MessageUtil.getMessage(request
							.getLocale(), "class.label"));
				}
				config.setProperty("dataType", "xs:string");
				documentPropertiesList.add(config);

				// System properties are appended to both lists without a name check. A repository
				// attribute with the same name as a system attribute therefore appears twice, as
				// separate entries.
				addSystemProperties(propertiesList, appName, request);
				addSystemProperties(documentPropertiesList, appName, request);

				Collections.sort(documentPropertiesList,
						new Comparator<IdLabelConfig>() {
							public int compare(IdLabelConfig item1,
									IdLabelConfig item2) {
								if (item1 != null && item2 != null
										&& item1.getLabel() != null
										&& item2.getLabel() != null)
									return item1.getLabel().compareTo(
											item2.getLabel());
								else
									return 0;
							}
						});

				Collections.sort(propertiesList,
						new Comparator<IdLabelConfig>() {
							public int compare(IdLabelConfig item1,
									IdLabelConfig item2) {
								if (item1 != null && item2 != null
										&& item1.getLabel() != null
										&& item2.getLabel() != null)
									return item1.getLabel().compareTo(
											item2.getLabel());
								else
									return 0;
							}
						});

				mediator.setProperties(propertiesList);
				mediator.setDocumentProperties(documentPropertiesList);

				// The settings are loaded for every action, including "new".
				SettingsConfig settingsConfig = configInterface
						.getSettingsConfig(appName);
				mediator.setSettingsConfig(settingsConfig);

				// For any action other than "new", the stored repository configuration and its
				// property mapping are loaded. For "new" the mediator gets neither.
				if (!action.equals("new")) {
					RepositoryConfig repConfig = configInterface
							.getRepositoryConfig(appName, repositoryId);
					mediator.setRepositoryConfig(repConfig);
					Collection<PropertyMappingConfig> propertyMapping = repConfig
							.getPropertiesMappingList(appName);
					mediator.setPropertyMapping(propertyMapping);
				}
				
				// Computed once and copied into every ACL entry of all four permission sets.
				boolean readOnly = !Util.checkModifyRight(request, mediator,
						securityTopic);
				
				CM8SecurityService securityService = new CM8SecurityService(
						request, dsICM);
				AccessControlList teamspaceTemplateAcl = null;
				// If the ACL cannot be retrieved, it stays null, and createPermissionsJson then
				// returns roles with empty member lists.
				try {
					teamspaceTemplateAcl = securityService
							.retrieveACL("ClbTeamspaceTemplateACL");
				} catch (Exception e) {
				}
				// Teamspace templates get only a creators role: there is no editor privilege set
				// and no users role.
				mediator.setTeamspaceTemplatePermissions(createPermissionsJson(
						teamspaceTemplateAcl, CMDataModel.OWNER_PRIVSET,
						null, "creators", resources, request
								.getLocale(), false,
								"admin_repcfg_teamspace_template_creators_hover_cm",
						null, null, readOnly));

				AccessControlList teamspaceAcl = null;
				try {
					teamspaceAcl = securityService
							.retrieveACL("ClbTeamspaceACL");
				} catch (Exception e) {
				}
				// Teamspaces use the teamspace owner privileges for creators plus a users role,
				// and the creator role id here is "teamspaceCreators".
				mediator.setTeamspacePermissions(createPermissionsJson(
						teamspaceAcl, CMDataModel.TEAMSPACE_OWNER_PRIVSET,
						null, "teamspaceCreators", resources, request
								.getLocale(), true,
								"admin_repcfg_teamspace_creators_hover_cm",
						null, "admin_repcfg_teamspace_user_hover_cm", readOnly));

				AccessControlList entryTemplateAcl = null;
				try {
					entryTemplateAcl = securityService
							.retrieveACL("ClbEntryTemplateACL");
				} catch (Exception e) {
				}
				// Entry templates get all three roles: creators, editors and users.
				mediator.setEntryTemplatePermissions(createPermissionsJson(
						entryTemplateAcl, CMDataModel.OWNER_PRIVSET,
						CMDataModel.EDIT_PRIVSET, "creators", resources,
						request.getLocale(), true,
						"admin_repcfg_entry_template_creators_hover_cm",
						"admin_repcfg_entry_template_editors_hover_cm",
						"admin_repcfg_entry_user_hover_cm", readOnly));

				AccessControlList searchAcl = null;
				try {
					searchAcl = securityService.retrieveACL("ClbSearchACL");
				} catch (Exception e) {
				}
				// Search permissions have the same three-role shape as entry templates.
				mediator.setSearchPermissions(createPermissionsJson(

				searchAcl, CMDataModel.OWNER_PRIVSET,
						CMDataModel.EDIT_PRIVSET, "creators", resources,
						request.getLocale(), true,
						"admin_repcfg_search_creators_hover_cm",
						"admin_repcfg_search_editors_hover_cm",
						"admin_repcfg_search_user_hover_cm", readOnly));

			}
		} catch (Exception e) {
			// Errors from the connection, the definition or the configuration reads end up here as
			// a general error carrying the exception message.
			Logger.logError(this, methodName, request, e);
			mediator.addError("error.exception.general", e.getMessage());
		}

		this.writeJSONMediator(request, response);
		Logger.logExit(this, methodName, request);
	}

	/**
	 * Empty body; the work for this action is done in executeBaseAction.
	 */
	@Override
	protected void executeAction(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
	}

	/**
	 * Returns the roles in a fixed order: creators, then editors (only when editorPrivs is
	 * non-null), then users (only when addUsersRole is set). Each role holds an id, a localized
	 * label, the hover key exactly as passed, a usersGroups array and selectable=true. Each ACL
	 * entry is then placed in exactly one role's usersGroups.
	 */
	private JSONArray createPermissionsJson(
			AccessControlList acl,
			String[] creatorPrivs, String[] editorPrivs,
			String creatorId, MessageResources resources,
			Locale locale, boolean addUsersRole, String creatorsHover,
			String editorsHover, String usersHover, boolean readOnly) {
		JSONArray jsonArray = new JSONArray();

		// create roles
		JSONObject jsonCreatorObj = new JSONObject();
		jsonCreatorObj.put("id", creatorId);
		jsonCreatorObj.put("label", resources.getMessage(locale,
				"creators.security.label"));
		jsonCreatorObj.put("hover", creatorsHover);
		JSONArray jsonCreators = new JSONArray();
		jsonCreatorObj.put("usersGroups", jsonCreators);
		jsonCreatorObj.put("selectable", true);

		jsonArray.add(jsonCreatorObj);

		List<String> creatorPrivsList = null;
		if (creatorPrivs!=null) {
			// "SystemDefinePrivs" is removed before matching, so an entry need not hold it to
			// count as a creator. For example, with creator privileges {A, SystemDefinePrivs}, an
			// entry holding just {A} is a creator.
			creatorPrivs = (String[]) ArrayUtils.removeElement(creatorPrivs,
					"SystemDefinePrivs");
			creatorPrivsList = Arrays.asList(creatorPrivs);
		}
		List<String> editorPrivsList = null;
		JSONArray jsonEditors = new JSONArray();
		if (editorPrivs != null) {
			editorPrivsList = Arrays.asList(editorPrivs);
			JSONObject jsonEditorObj = new JSONObject();
			jsonEditorObj.put("id", "editors");
			jsonEditorObj.put("label", resources.getMessage(locale,
					"editors.security.label"));
			jsonEditorObj.put("hover", editorsHover);
			jsonEditorObj.put("usersGroups", jsonEditors);
			jsonEditorObj.put("selectable", true);

			jsonArray.add(jsonEditorObj);
		}

		// create the users role only if requested
		JSONArray jsonUsers = new JSONArray();
		if (addUsersRole) {
			JSONObject jsonUserObj = new JSONObject();
			jsonUserObj.put("id", "users");
			jsonUserObj.put("label", resources.getMessage(locale,
					"users.security.label"));
			jsonUserObj.put("hover", usersHover);
			jsonUserObj.put("usersGroups", jsonUsers);
			jsonUserObj.put("selectable", true);

			jsonArray.add(jsonUserObj);
		}

		// add each acl to corresponding role
		if (acl != null && acl.getAclData().size() > 0) {
			for (AccessControlListData aclData : acl.getAclData()) {
				List<String> aclPrivs = aclData.getMaxPrivileges();
				JSONObject userEntry = new JSONObject();
				// The principal name fills id, name, shortName and displayName. isGroup is true
				// only for a GROUP principal type.
				userEntry.put("id", aclData.getName());
				userEntry.put("name", aclData.getName());
				userEntry.put("shortName", aclData.getName());
				userEntry.put("displayName", aclData.getName());
				userEntry.put("isGroup", aclData.getType() == SecurityConstants.PrincipalType.GROUP);
				userEntry.put("readonly", readOnly);
				// The checks run in order, so an entry holding both creator and editor privileges
				// goes to creators only. Example: with creator privileges {A, B} and editor
				// privileges {A}, an entry with {A, B, C} is a creator and one with {A} is an
				// editor.
				if (aclPrivs.containsAll(creatorPrivsList)) { // add to creators
					jsonCreators.add(userEntry);
				} else if (editorPrivsList != null
						&& aclPrivs.containsAll(editorPrivsList)) { // add to editor role
					jsonEditors.add(userEntry);
				} else { // add to user role
					jsonUsers.add(userEntry);
				}
			}
		}

		return jsonArray;
	}

	/**
	 * This method is to build the appropriate object (AdminRepositoryDataMediator)
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request) {
		// The mediator is built with the request's resources and locale and also stored under the
		// request attribute "mediator".
		BaseMediator baseMediator = new AdminRepositoryDataMediator(request,
				this.getResources(request), request.getLocale());
		request.setAttribute("mediator", baseMediator);
		return baseMediator;
	}
	
	/**
	 * Appends one entry per CMSearchConstants.SYSTEM_ATTRIBUTES element, with the element's
	 * toString as the id. The localized message is used as the label unless a custom label is set.
	 * The entry also gets "dataType" and a "searchable" value of "true" or "false". Nothing is
	 * deduplicated, so each call adds the full set again.
	 */
	protected void addSystemProperties(ArrayList<IdLabelConfig> list, String appName, HttpServletRequest request) {
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		
		
		for (CMSearchConstants.SystemAttribute sa : CMSearchConstants.SYSTEM_ATTRIBUTES) {
			String name = sa.toString();
			IdLabelConfig idLabel = new IdLabelConfig(configInterface.getDefaultConfiguration(), appName, name);
			String label =  MessageUtil.getMessage(request.getLocale(), sa.getMessageKey());
			String customLabel = BaseUtil.getCustomLabelValue(request, sa.getCustomLabelId());
			if (customLabel != null) {
				label = customLabel;
			}
			idLabel.setLabel(label);
			idLabel.setProperty("dataType", sa.getDataType());
			idLabel.setProperty("searchable", Boolean.toString(sa.getSearchable()).toString());
			list.add(idLabel);
		}
	}

	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// Checks that the caller is an admin for the given application and desktop. Any error that
		// Util.hasAdminUser leaves on the mediator, or a missing session, flags the request. The
		// method returns true only when the request is not flagged.
		String methodName = "validateRequest"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		BaseMediator baseMediator = getMediator(request);

		String appName = request.getParameter("application");
		String desktopName = request.getParameter("desktop");
		Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName); //$NON-NLS-1$
		Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = " + desktopName); //$NON-NLS-1$
		
		HttpSession session = ((request != null) ? request.getSession() : null);
		if( session != null )
		{
			Util.hasAdminUser(request, appName, desktopName, baseMediator);
			if (baseMediator.getErrors() != null && !baseMediator.getErrors().isEmpty()) {
				this.setRequestHasErrors(request, true);
			}
		}
		else
		{
			this.setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		
		return !getRequestHasErrors(request);
	}

	
	/**
	 * Overridden with an empty body, so no FDC logging happens for this action.
	 */
	@Override
	protected void logFDC(HttpServletRequest request,
			HttpServletResponse response, Object params, String methodName) {
		// No logging is performed
	}

}
