/*
 * Holds one administrator role as string properties on the inherited store: a name, a description
 * and a comma-separated privilege list. It answers whether the role grants a given privilege or
 * any privilege of a category. The privilege list is split lazily on the first check and kept for
 * later checks. Two fixed sets group the privilege constants: RBR_PRIVILEGES holds the two rbr
 * ones, and DESKTOP_PRIVILEGES holds every other constant declared here. Both category checks
 * share one loop that stops at the first match.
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
    
    /**
     * Keys under which the role's values are stored in the inherited properties.
     */
    private static final String NAME        = "name";
    private static final String DESCRIPTION = "description";
    private static final String PRIVILEGES  = "privileges";
    
    /* Admin privileges */
    public static final String ADMIN_ROLE_MENUS_TOOLBARS_PRIVILEGE = "menusToolbars";
    /**
     * Privilege identifiers as they must appear in the comma-separated privileges value; matching
     * against them is exact and case-sensitive.
     */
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
    public static final String ADMIN_ROLE_LAYOUT_CONTENTLIST_CHECKBOX = "layoutGlobalToolbar";
    public static final String ADMIN_ROLE_LAYOUT_STATUS_BAR = "layoutStatusBar";

    public static final String ADMIN_ROLE_APPEARANCE_APP_NAME_PRIVILEGE = "appearanceAppName";
    public static final String ADMIN_ROLE_APPEARANCE_THEME_PRIVILEGE = "appearanceTheme";
    
    public static final String ADMIN_ROLE_MOBILE_ADD_PHOTOS_PRIVILEGE = "mobileAddPhotos";
    public static final String ADMIN_ROLE_MOBILE_ADD_DOCS_PRIVILEGE = "mobileAddDocuments";
    public static final String ADMIN_ROLE_MOBILE_OPEN_DOCS_PRIVILEGE = "mobileOpenDocuments";
    public static final String ADMIN_ROLE_MOBILE_MAIN_COLOR_PRIVILEGE = "mobileMainColor";
    public static final String ADMIN_ROLE_MOBILE_SEC_COLOR_PRIVILEGE = "mobileSecColor";    
    
    public static final String ADMIN_ROLE_RBR_POLICIES_ROLES_PRIVILEGE = "rbrPoliciesRoles";
    public static final String ADMIN_ROLE_RBR_REASONS_PRIVILEGE = "rbrReasons";
    
    /**
     * Privilege list split from the privileges property on the first check. Once built, later
     * checks reuse it until setPrivileges changes the list.
     */
    private String [] privArr = null;
    
    /* Privilege categories checked by hasRBRPrivilege and hasDesktopPrivilege. */
    private static final Set<String> RBR_PRIVILEGES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(ADMIN_ROLE_RBR_POLICIES_ROLES_PRIVILEGE, ADMIN_ROLE_RBR_REASONS_PRIVILEGE)));
    /**
     * Every privilege constant of this class except the two RBR ones, so a role that holds only
     * rbr privileges has no desktop privilege.
     */
    private static final Set<String> DESKTOP_PRIVILEGES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(ADMIN_ROLE_MENUS_TOOLBARS_PRIVILEGE, ADMIN_ROLE_MENUS_CONTEXT_MENUS_PRIVILEGE,
    		ADMIN_ROLE_MENUS_OFFICE_CMDS_PRIVILEGE, ADMIN_ROLE_MENUS_OFFICE_MENUS_PRIVILEGE,
    		ADMIN_ROLE_GENERAL_VIEWERMAP_PRIVILEGE, ADMIN_ROLE_GENERAL_MERGE_SPLIT_PRIVILEGE,
    		ADMIN_ROLE_GENERAL_SYNC_SVC_PRIVILEGE, ADMIN_ROLE_GENERAL_EDIT_SVC_PRIVILEGE, ADMIN_ROLE_GENERAL_ADDL_SETTINGS_PRIVILEGE,
    		ADMIN_ROLE_GENERAL_ADD_DOC_DIALOG_PRIVILEGE, ADMIN_ROLE_GENERAL_DEF_REDACTION_PRIVILEGE, ADMIN_ROLE_GENERAL_TIME_STAMP_PRIVILEGE,
    		ADMIN_ROLE_GENERAL_TAB_LABEL_PRIVILEGE, ADMIN_ROLE_GENERAL_OFFICE_GEN_CONF_PRIVILEGE,ADMIN_ROLE_GENERAL_ADD_OPTION_PRIVILEGE,ADMIN_ROLE_GENERAL_OUTLOOK_PRIVILEGE,
    		ADMIN_ROLE_LAYOUT_HOME_PRIVILEGE, ADMIN_ROLE_LAYOUT_BROWSE_PRIVILEGE, ADMIN_ROLE_LAYOUT_SEARCH_PRIVILEGE,
    		ADMIN_ROLE_LAYOUT_TEAMSPACES_PRIVILEGE, ADMIN_ROLE_LAYOUT_WORK_PRIVILEGE, ADMIN_ROLE_LAYOUT_ET_MGR_PRIVILEGE,
    		ADMIN_ROLE_LAYOUT_ASCNC_TASKS_PRIVILEGE, ADMIN_ROLE_APPEARANCE_THEME_PRIVILEGE, ADMIN_ROLE_APPEARANCE_APP_NAME_PRIVILEGE, 
    		
    		ADMIN_ROLE_MOBILE_ADD_PHOTOS_PRIVILEGE, ADMIN_ROLE_MOBILE_ADD_DOCS_PRIVILEGE,
            ADMIN_ROLE_MOBILE_OPEN_DOCS_PRIVILEGE, ADMIN_ROLE_MOBILE_MAIN_COLOR_PRIVILEGE, ADMIN_ROLE_MOBILE_SEC_COLOR_PRIVILEGE, ADMIN_ROLE_GENERAL_ADD_USERS_GROUPS_PRIVILEGE,
            ADMIN_ROLE_LAYOUT_MANAGE_URL_FEATURES, ADMIN_ROLE_LAYOUT_MANAGE_PLUGIN_FEATURES,
            ADMIN_ROLE_LAYOUT_GLOBAL_TOOLBAR, ADMIN_ROLE_LAYOUT_CONTENTLIST_CHECKBOX, ADMIN_ROLE_LAYOUT_STATUS_BAR)));
    
	@Override
	public String getObjectType() {
		return "adminRole";
	}

	/**
	 * Identity comes from idPrefix and id, which are passed unchanged to the inherited
	 * constructor.
	 */
	public AdminRoleConfig(Configuration configuration,
			String idPrefix, String id) {
		super(configuration, idPrefix, id);
	}

	@Override
	protected Class getDataType(String propertyName) {
		return String.class;
	}	

	public void setName(String name) {
		properties.setProperty(NAME, name);
	}

	@Override
	public String getName() {
		return properties.getProperty(NAME);
	}
	
	public void setDescription(String name) {
		properties.setProperty(DESCRIPTION, name);
	}

	public String getDescription() {
		return properties.getProperty(DESCRIPTION);
	}

	public void setPrivileges(String privileges) {
		properties.setProperty(PRIVILEGES, privileges);
		privArr = null;
	}

	public String getPrivileges() {
		return properties.getProperty(PRIVILEGES);
	}
	
	@Override
	public String toString(){
		return getName();
	}
	
	public boolean hasDesktopPrivilege(){
		// True when at least one entry of the privilege list is in DESKTOP_PRIVILEGES. For
		// example, "layoutHome,rbrReasons" gives true here through layoutHome, and hasRBRPrivilege
		// also gives true through rbrReasons.
		return hasCategoryPrivilege(DESKTOP_PRIVILEGES);
	}
	
	public boolean hasRBRPrivilege(){
		return hasCategoryPrivilege(RBR_PRIVILEGES);
	}
	
    private boolean hasCategoryPrivilege (Set<String> privilegeSet)
    {
        String methodName = "hasCategoryPrivilege";
        AdminLogger.logEntry(this, methodName);

        boolean hasPrivilege = false;
        String privilege = null;
      
        // The value is split on commas without trimming, so "layoutHome, rbrReasons" yields "
        // rbrReasons", which matches no constant. An empty value yields one empty entry and
        // therefore no category match.
        if ( privArr == null ){
        	privArr = properties.getProperty(PRIVILEGES).split(",");
        }
        
        // Linear scan that breaks on the first entry found in the set; the order of entries
        // changes only how far the loop runs, not the result.
        for (int i=0; i < privArr.length; i++){
            privilege = privArr[i];
            
          	if (privilegeSet.contains(privilege)){
          		AdminLogger.logDebug(this, methodName, "Has catagory privilege");
          		hasPrivilege = true;
                break;
            }
         }
        
        AdminLogger.logExit(this, methodName);
        return hasPrivilege;
    }
    
	/**
	 * Return true if a role is configured with the privilege. If privilege="" ,always return true 
	*/
	public boolean hasPrivilege(String privilege) {
        final String methodName = "hasPrivilege";
        AdminLogger.logEntry(this, methodName);
        AdminLogger.logDebug(this, methodName, "Privilege: " + privilege);

		boolean hasPrivilege = false;
		
        // Uses the same lazily built array as hasCategoryPrivilege, so whichever check runs first
        // builds it for both.
        if ( privArr == null ){
        	privArr = properties.getProperty(PRIVILEGES).split(",");
        }
        
        // ArrayUtils.contains compares with equals, so the match is exact. A null privilege is
        // never found, because split produces no null entries, and null also fails the
        // empty-string test, so hasPrivilege(null) returns false.
        if ("".equals(privilege) || (ArrayUtils.contains(privArr, privilege))){
        	AdminLogger.logDebug(this, methodName, "Found privilege");
        	hasPrivilege = true;
        }
        AdminLogger.logExit(this, methodName);
        return hasPrivilege;
	}
	
}
