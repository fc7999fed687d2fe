/*
 * Stores an admin role's name, description and comma-separated privilege list in the inherited
 * properties store, and answers whether the role holds one named privilege or any privilege from a
 * fixed group. The getters and setters read and write the properties directly. The check methods
 * share one split array, which the first check to run fills from the privileges value. Group
 * checks compare each entry against one of two fixed, unmodifiable sets: desktop and RBR.
 */
package com.ibm.ecm.configuration;

import com.ibm.ecm.serviceability.AdminLogger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.ArrayUtils;

public class AdminRoleConfig extends ConfigurationObject implements Serializable {
	
	private static final long serialVersionUID = 8626261445890431504L;
	
	// Properties
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	/**
	 * The value under this key is a comma-separated list of privilege names. The split does not
	 * trim, so "layoutHome, rbrReasons" yields " rbrReasons", which matches no constant below.
	 */
	private static final String PRIVILEGES = "privileges";
	// Privileges
	public static final String ADMIN_ROLE_MENUS_TOOLBARS_PRIVILEGE = "menusToolbars";
	public static final String ADMIN_ROLE_MENUS_CONTEXT_MENUS_PRIVILEGE = "menusContextMenus";
	public static final String ADMIN_ROLE_MENUS_OFFICE_CMDS_PRIVILEGE = "menusOfficeCommands";
	public static final String ADMIN_ROLE_MENUS_OFFICE_MENUS_PRIVILEGE = "menusOfficeMenus";
	public static final String ADMIN_ROLE_GENERAL_VIEWERMAP_PRIVILEGE = "generalViewerMap";
	public static final String ADMIN_ROLE_GENERAL_MERGE_SPLIT_PRIVILEGE = "generalMergeAndSplit";
	public static final String ADMIN_ROLE_GENERAL_SYNC_SVC_PRIVILEGE = "generalSyncServices";
	public static final String ADMIN_ROLE_GENERAL_EDIT_SVC_PRIVILEGE = "generalEditServices";
	public static final String ADMIN_ROLE_GENERAL_ADDL_SETTINGS_PRIVILEGE = "generalAdditionalSettings";
	public static final String ADMIN_ROLE_GENERAL_ADD_DOC_DIALOG_PRIVILEGE = "generalAddDocumentDialog";
	public static final String ADMIN_ROLE_GENERAL_DEF_REDACTION_PRIVILEGE = "generalDefaultRedaction";
	public static final String ADMIN_ROLE_GENERAL_TIME_STAMP_PRIVILEGE = "generalTimeStamp";
	public static final String ADMIN_ROLE_GENERAL_TAB_LABEL_PRIVILEGE = "generalTabLabelConfig";
	public static final String ADMIN_ROLE_GENERAL_OFFICE_GEN_CONF_PRIVILEGE = "generalOfficeGeneralConfig";
	public static final String ADMIN_ROLE_GENERAL_ADD_OPTION_PRIVILEGE = "generalAddOption";
	public static final String ADMIN_ROLE_GENERAL_OUTLOOK_PRIVILEGE = "generalOutlook";
	public static final String ADMIN_ROLE_GENERAL_ADD_USERS_GROUPS_PRIVILEGE = "generalAddUsersGroups";
	
	public static final String ADMIN_ROLE_LAYOUT_HOME_PRIVILEGE = "layoutHome";
	public static final String ADMIN_ROLE_LAYOUT_BROWSE_PRIVILEGE = "layoutBrowse";
	public static final String ADMIN_ROLE_LAYOUT_SEARCH_PRIVILEGE = "layoutSearch";
	public static final String ADMIN_ROLE_LAYOUT_TEAMSPACES_PRIVILEGE = "layoutTeamspaces";
	public static final String ADMIN_ROLE_LAYOUT_WORK_PRIVILEGE = "layoutWork";
	public static final String ADMIN_ROLE_LAYOUT_ET_MGR_PRIVILEGE = "layoutETMgr";
	public static final String ADMIN_ROLE_LAYOUT_ASCNC_TASKS_PRIVILEGE = "layoutAsncTasks";
	public static final String ADMIN_ROLE_LAYOUT_MANAGE_URL_FEATURES = "layoutManageUrlFeatures";
	public static final String ADMIN_ROLE_LAYOUT_MANAGE_PLUGIN_FEATURES = "layoutManagePluginFeatures";
	public static final String ADMIN_ROLE_LAYOUT_GLOBAL_TOOLBAR = "layoutGlobalToolbar";
	public static final String ADMIN_ROLE_LAYOUT_STATUS_BAR = "layoutStatusBar";

	public static final String ADMIN_ROLE_APPEARANCE_APP_NAME_PRIVILEGE = "appearanceAppName";
	public static final String ADMIN_ROLE_APPEARANCE_THEME_PRIVILEGE = "appearanceTheme";


	//MOBILE
	public static final String ADMIN_ROLE_MOBILE_ADD_PHOTOS_PRIVILEGE = "mobileAddPhotos";
	public static final String ADMIN_ROLE_MOBILE_ADD_DOCS_PRIVILEGE = "mobileAddDocuments";
	public static final String ADMIN_ROLE_MOBILE_OPEN_DOCS_PRIVILEGE = "mobileOpenDocuments";
	public static final String ADMIN_ROLE_MOBILE_MAIN_COLOR_PRIVILEGE = "mobileMainColor";
	public static final String ADMIN_ROLE_MOBILE_SEC_COLOR_PRIVILEGE = "mobileSecColor";

	public static final String ADMIN_ROLE_RBR_POLICIES_ROLES_PRIVILEGE = "rbrPoliciesRoles";
	public static final String ADMIN_ROLE_RBR_REASONS_PRIVILEGE = "rbrReasons";



	/**
	 * Filled by whichever check runs first, then reused by every later check. A later
	 * setPrivileges call does not update it, so checks keep seeing the earlier split.
	 */
	private String[] privArr;
	
	/**
	 * Wrapped as unmodifiable so that hasRBRPrivilege always tests against this fixed pair of
	 * names.
	 */
	private static final Set<String> RBR_PRIVILEGES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			ADMIN_ROLE_RBR_POLICIES_ROLES_PRIVILEGE,
			ADMIN_ROLE_RBR_REASONS_PRIVILEGE)));

	/**
	 * The desktop group covers the menu, general, layout, appearance and mobile privileges.
	 * hasDesktopPrivilege is true when any one of them appears in the list.
	 */
	private static final Set<String> DESKTOP_PRIVILEGES = Collections
			.unmodifiableSet(new HashSet<String>(Arrays.asList(ADMIN_ROLE_MENUS_TOOLBARS_PRIVILEGE,
					ADMIN_ROLE_MENUS_CONTEXT_MENUS_PRIVILEGE, ADMIN_ROLE_MENUS_OFFICE_CMDS_PRIVILEGE,
					ADMIN_ROLE_MENUS_OFFICE_MENUS_PRIVILEGE, ADMIN_ROLE_GENERAL_VIEWERMAP_PRIVILEGE,
					ADMIN_ROLE_GENERAL_MERGE_SPLIT_PRIVILEGE, ADMIN_ROLE_GENERAL_SYNC_SVC_PRIVILEGE,
					ADMIN_ROLE_GENERAL_EDIT_SVC_PRIVILEGE, ADMIN_ROLE_GENERAL_ADDL_SETTINGS_PRIVILEGE,
					ADMIN_ROLE_GENERAL_ADD_DOC_DIALOG_PRIVILEGE, ADMIN_ROLE_GENERAL_DEF_REDACTION_PRIVILEGE,
					ADMIN_ROLE_GENERAL_TIME_STAMP_PRIVILEGE, ADMIN_ROLE_GENERAL_TAB_LABEL_PRIVILEGE,
					ADMIN_ROLE_GENERAL_OFFICE_GEN_CONF_PRIVILEGE, ADMIN_ROLE_GENERAL_ADD_OPTION_PRIVILEGE,
					ADMIN_ROLE_GENERAL_OUTLOOK_PRIVILEGE, ADMIN_ROLE_LAYOUT_HOME_PRIVILEGE,
					ADMIN_ROLE_LAYOUT_BROWSE_PRIVILEGE, ADMIN_ROLE_LAYOUT_SEARCH_PRIVILEGE,
					ADMIN_ROLE_LAYOUT_TEAMSPACES_PRIVILEGE, ADMIN_ROLE_LAYOUT_WORK_PRIVILEGE,
					ADMIN_ROLE_LAYOUT_ET_MGR_PRIVILEGE, ADMIN_ROLE_LAYOUT_ASCNC_TASKS_PRIVILEGE,
					ADMIN_ROLE_APPEARANCE_THEME_PRIVILEGE, ADMIN_ROLE_APPEARANCE_APP_NAME_PRIVILEGE,
					ADMIN_ROLE_MOBILE_ADD_PHOTOS_PRIVILEGE, ADMIN_ROLE_MOBILE_ADD_DOCS_PRIVILEGE,
					ADMIN_ROLE_MOBILE_OPEN_DOCS_PRIVILEGE, ADMIN_ROLE_MOBILE_MAIN_COLOR_PRIVILEGE, ADMIN_ROLE_MOBILE_SEC_COLOR_PRIVILEGE,
					ADMIN_ROLE_GENERAL_ADD_USERS_GROUPS_PRIVILEGE, ADMIN_ROLE_LAYOUT_MANAGE_URL_FEATURES,
					ADMIN_ROLE_LAYOUT_MANAGE_PLUGIN_FEATURES, ADMIN_ROLE_LAYOUT_GLOBAL_TOOLBAR,
					ADMIN_ROLE_LAYOUT_STATUS_BAR)));
	
	@Override
	public String getObjectType() {
		return "adminRole";
	}

	public AdminRoleConfig(Configuration configuration, String idPrefix,
			String id) {
		super(configuration, idPrefix, id);
	}

    /**
     * Every key is reported as a String type, so name, description and privileges are all handled
     * as plain strings.
     */
    protected Class getDataType(String key)
    {
        return String.class;
    }
	
	public void setName(String name) {
		properties.setProperty(NAME, name);
	}
	
	public String getName() {
		return (String) properties.getProperty(NAME);
	}
	
    public void setDescription(String name) {
        properties.setProperty(DESCRIPTION, name);
    }

    public String getDescription() {
        return (String) properties.getProperty(DESCRIPTION);
    }
    
    /**
     * The value is expected to be a comma-separated list of privilege names. It is read back only
     * through getPrivileges or the first privilege check.
     */
    public void setPrivileges(String privileges) {
        properties.setProperty(PRIVILEGES, privileges);
    }

    public String getPrivileges() {
        return (String) properties.getProperty(PRIVILEGES);
    }
    
	/**
	 * Returns only the name, which is null when no name has been set.
	 */
	public String toString() 
	{
		return this.getName();
	}
	
	
	
	/**
	 * Returns true if an admin user with the current role has the desktop privilege.
	 * @return
	 */
	public boolean hasDesktopPrivilege() {
		return hasCategoryPrivilege(DESKTOP_PRIVILEGES);
	}
	
	/**
	 * Returns true if an admin user with the current role has the RBR privilege.
	 * @return
	 */

	public boolean hasRBRPrivilege() {
		return hasCategoryPrivilege(RBR_PRIVILEGES);
	}

	/**
	 * Returns true if an admin user with the current role has any of the supplied set of privileges
	 * @param categorySet
	 * @return
	 */
	private boolean hasCategoryPrivilege(Set<String> categorySet) {
		final String methodName = "hasCategoryPrivilege";
		AdminLogger.logEntry(this, methodName);
		
		boolean has = false;
		
		// The privileges property must be set before any check runs; a null value fails on the
		// cast-then-split with a NullPointerException.
		if (privArr==null) {
			privArr = ((String) properties.getProperty(PRIVILEGES)).split(",");
		}

		// Stops at the first entry found in the set. For example, the list "rbrReasons,layoutHome"
		// checked against the desktop set misses on index 0, matches at index 1, and returns true.
		for (int i=0; i<privArr.length; i++){
			String priv = privArr[i];
			if (categorySet.contains(priv)) {
				AdminLogger.logDebug(this, methodName, "Has catagory privilege");
				has = true;
				break;
			}
		}
		
		AdminLogger.logExit(this, methodName);
		return has;
	}
	
	/**
	 * Returns true if this AdminRole has the privilege supplied
	 * 
	 * @param priv
	 * @return has
	 */
	public boolean hasPrivilege(String priv) {
		
		final String methodName = "hasPrivilege";
		AdminLogger.logEntry(this, methodName);
		AdminLogger.logDebug(this, methodName, "Privilege: " + priv);
		
		boolean has = false;
		
		// Uses the same lazy split as the group check, so the two methods agree on the cached
		// entries.
		if (privArr==null) {
			privArr = ((String) properties.getProperty(PRIVILEGES)).split(",");
		}
		
		// An empty privilege name counts as held for every role. Any other name needs an exact,
		// case-sensitive entry: "layoutHome" matches, but "LayoutHome" does not.
		if ("".equals(priv) || ArrayUtils.contains(privArr, priv)){
			AdminLogger.logDebug(this, methodName, "Found privilege");
			has = true;
		}
		
		AdminLogger.logExit(this, methodName);
		return has;
	}
	

}
