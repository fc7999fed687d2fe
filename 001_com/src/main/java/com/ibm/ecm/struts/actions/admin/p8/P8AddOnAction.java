/*
 * Installs a comma-separated list of Content Engine add-ons into one object store and then applies
 * the permissions the admin chose. executeAction maps each requested name through addonMap and
 * calls runAddOn, which checks prerequisites, creates the add-on in the domain and installs it in
 * the object store. On success it runs that add-on's post-step: teamspace, redaction or
 * entry-template ACL merges, OCR class setup, or a sync code-module check. Search permissions are
 * merged once after the loop. Each ACL update reads the existing list, keys entries by access
 * type, grantee and depth, merges the submitted JSON roles and writes the whole list back.
 */
package com.ibm.ecm.struts.actions.admin.p8;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.LocalizedString;
import com.filenet.api.admin.PropertyDefinitionObject;
import com.filenet.api.collection.AccessPermissionList;
import com.filenet.api.collection.LocalizedStringList;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.AccessType;
import com.filenet.api.constants.PermissionSource;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.SecurityPrincipalType;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.redaction.util.RedactionReasonUtil;
import com.ibm.ecm.security.p8.P8AccessControlListData;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.ecm.struts.actions.p8.P8BaseAction;
import com.ibm.ecm.sync.service.api.ServiceManager;
import com.ibm.ecm.teamspace.p8.UpgradeTeamspaces;
import com.ibm.ecm.util.SyncServerUtil;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8NexusAddOn;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Struts-based action to manage (e.g. create, install) IBM FileNet 
 * Content Engine Java API-based add-ons. 
 */

public class P8AddOnAction extends P8BaseAction {

    /**
     * Request names accepted in the comma-separated 'values' parameter; addonMap below maps each
     * one to an add-on id. Lookup is by exact string, so these values must equal the names sent in
     * 'values'.
     */
    public static final String CIWEB_TEAMSPACES_ADDON_NAME = "CIWEBTeamspacesAddOn";//$NON-NLS$
    public static final String CIWEB_REDACTION_ADDON_NAME = "CIWEBRedactionAddOn";//$NON-NLS$
    public static final String CIWEB_SEARCH_ADDON_NAME = "CEWEBSearchAddOn";//$NON-NLS$
    public static final String CIWEB_UNIFIED_SEARCH_ADDON_NAME = "CIWEBUnifiedSearchAddOn"; //$NON-NLS-1$
    public static final String CIWEB_ENTRY_TEMPLATE_ADDON_NAME = "CIWEBEntryTemplateAddOn"; //$NON-NLS-1$
    public static final String CIWEB_BOX_SHARE_ADDON_NAME = "CIWEBBoxShareAddOn"; //$NON-NLS-1$

    /** Permission accessMask value for users (view access). */
    public static final int VIEW_SECURITY_MASK = 131073;
    
    /** Permission accessMask value for creators. */
    public static final int CREATOR_SECURITY_MASK = 131329;

    /** Permission accessMask value for editors. */
    public static final int EDITOR_SECURITY_MASK = 196739;
    
    /** Permission accessMask value for owners. */
    public static final int OWNER_SECURITY_MASK = 983827;

    /** Existing permissions containing all bits of this mask are
     * kept as owner permissions.
     */
    public static final int MIN_OWNER_SECURITY_MASK = 393219 ;
    
    public static final Integer OBJECT_STORE_FULL_CONTROL_BASE_SECURITY_MASK = 32899072;
    /**
     * Threshold for getExistingPermissions on the /ClbRoles folder, where only existing entries
     * with a numerically larger mask are kept. It is also the creator mask given to users added to
     * that folder.
     */
    public static final Integer FOLDER_CREATOR_SECURITY_MASK = 131121;
    /**
     * Folder creator mask with bit 0x200 added: 131121 | 512 = 131633. It is used on the teamspace
     * template and teamspace folders both as the keep threshold and as the creator mask, so an
     * existing plain folder-creator entry (131121) on those folders is not kept by
     * getExistingPermissions.
     */
    public static final Integer TEAMSPACE_FOLDER_CREATOR_SECURITY_MASK = FOLDER_CREATOR_SECURITY_MASK.intValue() | 0x200;

    /**
     * Symbolic name of the parent class that updateOCRData subclasses; OCR_INDEXED_DATA_CLASS is
     * the name given to the new subclass and the one it fetches first to see whether creation is
     * needed.
     */
    public static final String OCR_DATA_CLASS = "ClbOCRData";
    public static final String OCR_INDEXED_DATA_CLASS = "ClbOCRIndexedData";
    
    /**
     * Maps each accepted request name to its add-on id. executeAction only looks names up here, so
     * processing order follows the 'values' parameter, not this map. A name missing from the map
     * is logged as unsupported and skipped without flagging an error.
     */
    static Map<String, Id> addonMap = new LinkedHashMap<String, Id>();
    static {
    	addonMap.put(CIWEB_TEAMSPACES_ADDON_NAME, P8NexusAddOn.NEXUS_TEAMSPACE_ADDON_ID);
    	addonMap.put(CIWEB_REDACTION_ADDON_NAME, P8NexusAddOn.NEXUS_REDACTION_ADDON_ID);
    	addonMap.put(CIWEB_SEARCH_ADDON_NAME, P8NexusAddOn.NEXUS_STORED_SEARCH_ADDON_ID);
    	addonMap.put(CIWEB_UNIFIED_SEARCH_ADDON_NAME, P8NexusAddOn.NEXUS_UNIFIED_SEARCH_ADDON_ID);
    	addonMap.put(CIWEB_ENTRY_TEMPLATE_ADDON_NAME, P8NexusAddOn.NEXUS_ENTRY_TEMPLATE_ADDON_ID);
    	// The sync add-on has no named constant; this literal is the only place its request name
    	// appears.
    	addonMap.put("CIWEBSyncServiceAddOn", P8NexusAddOn.NEXUS_SYNC_ADDON_ID);//$NON-NLS$
    	addonMap.put(CIWEB_BOX_SHARE_ADDON_NAME, P8NexusAddOn.NEXUS_BOX_SHARE_ADDON_ID);
    }
    
	// Role ids used as keys of the default permission sets below
	public static final String ADDON_ROLE_EDITORS = "editors";//$NON-NLS-1$
	public static final String ADDON_ROLE_CREATORS = "creators";//$NON-NLS-1$
	public static final String ADDON_ROLE_USERS = "users";//$NON-NLS-1$
	public static final String ADDON_ROLE_OTHERS = "others";//$NON-NLS-1$
	public static final String ADDON_ROLE_OWNERS = "owners";//$NON-NLS-1$
	/**
	 * Fixed order of the five role ids, wrapped unmodifiable so no caller can reorder or extend
	 * it.
	 */
	public static final List<String> permissionIdOrder = Collections.unmodifiableList(Arrays.asList( new String[] {
			ADDON_ROLE_EDITORS,
			ADDON_ROLE_CREATORS,
			ADDON_ROLE_USERS,
			ADDON_ROLE_OTHERS,
			ADDON_ROLE_OWNERS} ));
	/**
	 * Each role map below is keyed by role id, built as a double-brace anonymous HashMap subclass
	 * (hence the serialVersionUID) and wrapped unmodifiable. getExistingClassPermissions uses a
	 * map's nonzero accessMask values to decide which existing entries to drop, and a map holding
	 * 'others' turns on its pruning phase. Owners and others carry mask 0, so they never match.
	 * This template map has no 'users' role, so existing view entries (131073) on the template
	 * class are not matched by mask and survive only if the pruning phase spares them.
	 */
	public static final Map<String, Map<String, Object>> teamspaceTemplatePermissionsMap = Collections.unmodifiableMap(new HashMap<String, Map<String, Object>>() {
		private static final long serialVersionUID = -6273330990464777333L;
		{
				put(ADDON_ROLE_OWNERS, createPermissionSet("owners.security.label", "admin_repcfg_teamspace_template_administrators_hover_p8", true, true, false, 0));//$NON-NLS-1$//$NON-NLS-2$
				put(ADDON_ROLE_CREATORS, createPermissionSet("creators.security.label", "admin_repcfg_teamspace_template_creators_hover_p8", false, false, true, CREATOR_SECURITY_MASK)); //$NON-NLS-1$ //$NON-NLS-2$
				put(ADDON_ROLE_OTHERS, createPermissionSet("others.security.label", "admin_repcfg_teamspace_template_others_hover_p8", false, true, false, 0));//$NON-NLS-1$//$NON-NLS-2$
		}
	});
	/**
	 * Teamspace roles, also used to filter the security adapter and role classes in
	 * updateTeamspacePermissions. Both the creator (131329) and view (131073) masks appear, so
	 * existing entries with exactly either mask are dropped and rebuilt from the submitted JSON.
	 */
	public static final Map<String, Map<String, Object>> teamspacePermissionsMap = Collections.unmodifiableMap(new HashMap<String, Map<String, Object>>() {
		private static final long serialVersionUID = -70861974705045982L;
		{
			put(ADDON_ROLE_OWNERS, createPermissionSet("owners.security.label", "admin_repcfg_teamspace_administrators_hover_p8", true, true, false, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			put(ADDON_ROLE_CREATORS, createPermissionSet("creators.security.label", "admin_repcfg_teamspace_creators_hover_p8", false, false, true, CREATOR_SECURITY_MASK)); //$NON-NLS-1$ //$NON-NLS-2$
			put(ADDON_ROLE_USERS, createPermissionSet("users.security.label", "admin_repcfg_teamspace_user_hover_p8", false, false, true, VIEW_SECURITY_MASK)); //$NON-NLS-1$ //$NON-NLS-2$
			put(ADDON_ROLE_OTHERS, createPermissionSet("others.security.label", "admin_repcfg_teamspace_others_hover_p8", false, true, false, 0)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	});
	
	/**
	 * Redaction policy roles: only owners and editors and no 'others' key, so
	 * getExistingClassPermissions skips pruning for classes merged with this map and drops only
	 * direct or default entries whose mask equals EDITOR_SECURITY_MASK.
	 */
	public static final Map<String, Map<String, Object>> redactionPolicyPermissionsMap = Collections.unmodifiableMap(new HashMap<String, Map<String, Object>>() {
		private static final long serialVersionUID = -7236049711681062973L;
		{
			put(ADDON_ROLE_OWNERS, createPermissionSet("owners.security.label", "admin_repcfg_redaction_policy_administrators_hover_p8", true, true, false, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			put(ADDON_ROLE_EDITORS, createPermissionSet("editors.security.label", "admin_repcfg_redaction_policy_editors_select_hover", false, false, true, EDITOR_SECURITY_MASK)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	});
	
	/**
	 * The creators key carries the editors label but CREATOR_SECURITY_MASK, so existing
	 * ClbRoleBasedRedaction entries with exactly that mask are dropped before the roles are
	 * merged; like the policy map it has no 'others' key, so no pruning happens.
	 */
	public static final Map<String, Map<String, Object>> redactionPermissionsMap = Collections.unmodifiableMap(new HashMap<String, Map<String, Object>>() {
		private static final long serialVersionUID = 1604120628883355384L;
		{
			put(ADDON_ROLE_OWNERS, createPermissionSet("owners.security.label", "admin_repcfg_redaction_administrators_hover_p8", true, true, false, 0)); //$NON-NLS-1$ //$NON-NLS-2$
			put(ADDON_ROLE_CREATORS, createPermissionSet("editors.security.label", "admin_repcfg_redaction_editors_select_hover", false, false, true, CREATOR_SECURITY_MASK)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	});
	/**
	 * Entry template roles, same shape as the teamspace map: creator and view entries are rebuilt
	 * from JSON and 'others' turns on pruning.
	 */
	public static final Map<String, Map<String, Object>> entryTemplatePermissionsMap = Collections.unmodifiableMap(new HashMap<String, Map<String, Object>>() {
		private static final long serialVersionUID = 7673744736149112941L;
		{
			put(ADDON_ROLE_OWNERS, createPermissionSet("owners.security.label", "admin_repcfg_entry_template_administrators_hover_p8", true, true, false, 0));  //$NON-NLS-1$//$NON-NLS-2$
			put(ADDON_ROLE_CREATORS, createPermissionSet("creators.security.label", "admin_repcfg_entry_template_creators_hover_p8", false, false, true, CREATOR_SECURITY_MASK)); //$NON-NLS-1$//$NON-NLS-2$
			put(ADDON_ROLE_USERS, createPermissionSet("users.security.label", "admin_repcfg_entry_template_user_hover_p8", false, false, true, VIEW_SECURITY_MASK)); //$NON-NLS-1$//$NON-NLS-2$
			put(ADDON_ROLE_OTHERS, createPermissionSet("others.security.label", "admin_repcfg_entry_template_others_hover_p8", false, true, false, 0)); //$NON-NLS-1$//$NON-NLS-2$
		}
	});
	/**
	 * Stored search roles, used for the StoredSearch class and, when unified search was processed
	 * in this request, for the IcnSearch class as well.
	 */
	public static Map<String, Map<String, Object>> searchPermissionsMap = Collections.unmodifiableMap(new HashMap<String, Map<String, Object>>() {
		private static final long serialVersionUID = -8598883750361507519L;
		{
			put(ADDON_ROLE_OWNERS, createPermissionSet("owners.security.label", "admin_repcfg_search_admins_hover_p8", true, true, false, 0)); //$NON-NLS-1$//$NON-NLS-2$
			put(ADDON_ROLE_CREATORS, createPermissionSet("creators.security.label", "admin_repcfg_search_creators_hover_p8", false, false, true, CREATOR_SECURITY_MASK)); //$NON-NLS-1$//$NON-NLS-2$
			put(ADDON_ROLE_USERS, createPermissionSet("users.security.label", "admin_repcfg_search_user_hover_p8", false, false, true, VIEW_SECURITY_MASK)); //$NON-NLS-1$//$NON-NLS-2$
			put(ADDON_ROLE_OTHERS, createPermissionSet("others.security.label", "admin_repcfg_search_others_hover_p8", false, true, false, 0)); //$NON-NLS-1$//$NON-NLS-2$
		}
	});

	/**
	 * Of the six entries stored here, only accessMask is read in this class, by
	 * getExistingClassPermissions through an Integer cast, which works because the int parameter
	 * is autoboxed on put. A mask of 0 marks a role whose entries are never matched by mask.
	 */
	private static final Map<String,Object> createPermissionSet(String label, String hover, boolean readOnly, boolean skipIfEmpty, boolean selectable, int accessMask)
	{
		Map<String, Object> permissionSet = new HashMap<String, Object>();
		permissionSet.put("label", label);//$NON-NLS$
		permissionSet.put("hover", hover);//$NON-NLS$
		permissionSet.put("readonly", readOnly);//$NON-NLS$
		permissionSet.put("skipIfEmpty", skipIfEmpty);//$NON-NLS$
		permissionSet.put("selectable", selectable);//$NON-NLS$
		permissionSet.put("accessMask", accessMask);//$NON-NLS$
		
		// Return an unmodifiableMap to prevent future modification
		return Collections.unmodifiableMap(permissionSet);
	}
	
	/**
	 * Processes the add-ons in the order given in 'values'. A failing add-on does not stop the
	 * loop, but once the request error flag is set, later add-ons in the same request still go
	 * through runAddOn and then skip their post-steps. Any exception that escapes a step lands in
	 * the outer catch, which records desktop.configError, and the finally block always writes the
	 * mediator as the JSON response.
	 */
	@Override
	public void executeAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String methodName = "executeAction";//$NON-NLS$
		Logger.logEntry(this, methodName, request);

		String appName = request.getParameter("application");//$NON-NLS$
		request.setCharacterEncoding("UTF-8"); //$NON-NLS$
		String repositoryId = request.getParameter("repositoryId");//$NON-NLS$
		final RepositoryConfig repConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(appName, repositoryId);
		String addOnStringName = request.getParameter("values");//$NON-NLS$
		// split keeps surrounding spaces and drops trailing empty strings: "A, B," yields "A" and
		// " B", and " B" misses addonMap and is logged as unsupported.
		final String [] values = addOnStringName.split(",");//$NON-NLS$
		BaseMediator mediator = getMediator(request);
		P8Connection connection = getConnection(request);
		Logger.logDebug(this, methodName, request, "is sync enabled = " + repConfig.getSyncEnabled());//$NON-NLS$
		
		try {
			ObjectStore objectStore = connection.getObjectStore();
			Domain p8Domain = objectStore.get_Domain();
			// Set whenever the unified search add-on passes the error check, including when it was
			// already installed, so the later updateSearchPermissions also updates the IcnSearch
			// class.
			boolean isCrsEnabled = false;
			// Loop through each add-on and perform an add-on operation
			for (String name : values) {
				Id id = addonMap.get(name);
				if (id != null) {
					// Perform add-on validation for box add-on to ensure compatibility with this CE version
					if (id.equals(P8NexusAddOn.NEXUS_BOX_SHARE_ADDON_ID)) {
						// Box share is skipped with only a warning, not a request error, when the
						// object store lacks abstract persistable support, so its post-steps are
						// skipped too.
						if (!connection.isAbstractPersistableSupported(objectStore)) {
							Logger.logWarning(this, methodName, request, "CE doesn't support the add-on: "+ name);
							continue;
						}
					}
					
					// Run add-on installation and execute any post-steps required
					runAddOn(objectStore, p8Domain, id, request);
					// An already installed add-on also reaches the post-steps, because runAddOn
					// then does nothing and flags nothing; resubmitting the same add-on therefore
					// reapplies its permissions.
					if (!getRequestHasErrors(request)) {
						if (id.equals(P8NexusAddOn.NEXUS_TEAMSPACE_ADDON_ID)) {
							updateTeamspacePermissions(request, connection, mediator);
							updateTeamspaces(request, connection);
						}
						else if (id.equals(P8NexusAddOn.NEXUS_REDACTION_ADDON_ID)) {
							// Redaction post-steps run in this order: default reasons, then class
							// and security-parent ACLs, then the OCR indexed data class.
							// updateRedactionPermissions catches its own failures, while an
							// exception from updateOCRData reaches the outer catch.
							RedactionReasonUtil.createDefaultRedactionReasons(request);
							updateRedactionPermissions(request, connection, mediator);
							updateOCRData(request, connection);
						}
						else if (id.equals(P8NexusAddOn.NEXUS_ENTRY_TEMPLATE_ADDON_ID)) {
							updateEntryTemplatePermissions(request, connection, mediator);
						} 
						else if (id.equals(P8NexusAddOn.NEXUS_UNIFIED_SEARCH_ADDON_ID)) {
							// The unified search class permissions are set in updateSearchPermissions below
							isCrsEnabled = true;
						} 
						// Any other add-on updates the sync code module when sync is enabled
						else if(repConfig.getSyncEnabled()) {
							// Reached for the stored search, sync and box share ids, because the
							// branches above take the other four; nothing happens unless sync is
							// enabled for this repository.
							updateSyncCodeModule(request, connection, repConfig);
						}
					}
				}
				else {
					Logger.logWarning(this, methodName, request, "Unsupported add-on: " + name);//$NON-NLS$
				}
			}
			// Runs once after the loop for every request, whichever add-ons were listed and even
			// after an error was flagged, but does nothing unless 'searchPermissions' holds a
			// non-empty JSON array.
			updateSearchPermissions(request, connection, mediator, isCrsEnabled);
		}
		catch (Exception e) {
			Logger.logError(this, methodName, request, e);
			mediator.addError("desktop.configError");//$NON-NLS$
			setRequestHasErrors(request, true);
		} 
		finally {
			writeJSONMediator(request, response);
		}
	
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Does nothing when the add-on is already in the object store, so there is neither a create,
	 * an install nor an error. Otherwise it takes one of two paths. The 5.2.0 stored-search path
	 * only checks that the base stored-search add-on is in the object store and creates nothing.
	 * The other path checks prerequisites, then creates the add-on in the domain and installs it.
	 * Only a failed prerequisite check reaches the error block below; create and install failures
	 * are flagged by their own methods.
	 */
	private void runAddOn(final ObjectStore objectStore, final Domain p8Domain, final Id addOnId, HttpServletRequest request) throws Exception {
    		String methodName = "runAddOn"; //$NON-NLS-1$
		final String objectStoreName = objectStore.get_Name();
		//Check if addOn has already been installed
		if (!P8NexusAddOn.addOnExistsInObjectStore(objectStore, addOnId)) {
			boolean prerequisiteMet = false;
			// special handling for the search add-on when the domain has the 5.2.0 stored search extensions

            if (addOnId.equals(P8NexusAddOn.NEXUS_STORED_SEARCH_ADDON_ID)
            		&& P8NexusAddOn.addOnExistsInDomain(p8Domain, P8NexusAddOn.CE520_BASE_STORED_SEARCH_ADDON_ID)){
            	
            	Logger.logInfo(this, methodName, request, "Domain "+ p8Domain.get_Name()+" has 5.2.0 stored search extensions");//$NON-NLS$
            	prerequisiteMet = P8NexusAddOn.addOnExistsInObjectStore(objectStore, P8NexusAddOn.CE520_BASE_STORED_SEARCH_ADDON_ID);
            } else if (P8NexusAddOn.checkPreRequisiteAddons(p8Domain, objectStore, addOnId)) {
    			prerequisiteMet = true;
    			// Create the add-on in the domain and install it in the object store
        		if (createAddOn(p8Domain, addOnId, request)) {
        			// Install runs only when createAddOn returned true; a null result from
        			// P8NexusAddOn.createAddOn returns false without any error, so the add-on is
        			// then neither created nor installed and the post-steps still run.
        			installAddOn(objectStore, p8Domain, addOnId, request);
        		}
    		}
    		
            if (!prerequisiteMet) {
            	Logger.logInfo(this, methodName, request, "The prerequisite add-ons are not installed on either the " + p8Domain.get_Name() + " domain or the " + objectStoreName + " object store");//$NON-NLS$
                BaseMediator mediator = getMediator(request);
                // The generic key is the default and also covers the stored search, sync and box
                // share ids; the object store and domain names are passed as message arguments.
                String messageKey = "admin.exception.prerequisiteaddonmissing";
                if (addOnId.equals(P8NexusAddOn.NEXUS_STORED_SEARCH_ADDON_ID)) {
                	messageKey = "admin.exception.prerequisiteaddonmissing";
                }    else if (addOnId.equals(P8NexusAddOn.NEXUS_UNIFIED_SEARCH_ADDON_ID)) {
                	messageKey = "admin.exception.unifiedsearchprerequisiteaddonmissing";
                }   else if (addOnId.equals(P8NexusAddOn.NEXUS_ENTRY_TEMPLATE_ADDON_ID)) {
                	messageKey = "admin.exception.entrytemplateprerequisiteaddonmissing";
                }       
                else if (addOnId.equals(P8NexusAddOn.NEXUS_TEAMSPACE_ADDON_ID)) {
					messageKey = "admin.exception.teamspaceprerequisiteaddonmissing";
				} else if (addOnId.equals(P8NexusAddOn.NEXUS_REDACTION_ADDON_ID)) {
					messageKey = "admin.exception.redactionprerequisiteaddonmissing";
				}
                mediator.addError(messageKey, objectStoreName, p8Domain.get_Name());
                setRequestHasErrors(request, true);
            }
		}
	}
	
	/**
	 * Returns true only when the add-on object was created in the domain. An
	 * EngineRuntimeException becomes a per-add-on message key with the domain name as argument,
	 * sets the request error flag and returns false; any other exception propagates to
	 * executeAction's catch.
	 */
	private boolean createAddOn(final Domain p8Domain, final Id addonId, HttpServletRequest request) throws Exception {
		String methodName = "createAddOn";//$NON-NLS$
		String domainName = p8Domain.get_Name();

		try {
			//Create the addOn in the domain
			if (P8NexusAddOn.createAddOn(p8Domain, addonId) == null){
				return false;
			}
			Logger.logInfo(this, methodName, request, "AddOn: " + addonId + " has been created in: " + domainName);//$NON-NLS$
			return true;
		}
		catch(EngineRuntimeException ex) {
			BaseMediator mediator = getMediator(request);
			Logger.logError(this, methodName, request, ex);
			String messageKey;
			if (addonId.equals(P8NexusAddOn.NEXUS_STORED_SEARCH_ADDON_ID)) { 
				messageKey = "admin.exception.searchaddonfailedtocreate";
			} else if (addonId.equals(P8NexusAddOn.NEXUS_UNIFIED_SEARCH_ADDON_ID)){
				messageKey = "admin.exception.unifiedsearchaddonfailedtocreate";
			} else if (addonId.equals(P8NexusAddOn.NEXUS_ENTRY_TEMPLATE_ADDON_ID)) {
				messageKey = "admin.exception.entrytemplateaddonfailedtocreate";
			} else if (addonId.equals(P8NexusAddOn.NEXUS_SYNC_ADDON_ID)) {
				messageKey = "admin.exception.syncserviceaddonfailedtocreate";
			} else if (addonId.equals(P8NexusAddOn.NEXUS_BOX_SHARE_ADDON_ID)) {
				messageKey = "admin.exception.boxshareaddonfailedtocreate";
			} else if (addonId.equals(P8NexusAddOn.NEXUS_REDACTION_ADDON_ID)) {
				messageKey = "admin.exception.redactionaddonfailedtocreate";
			} 
			else { 
				// The fallback key covers the teamspace id and any id not listed above.
				messageKey = "admin.exception.teamspacesaddonfailedtocreate";
			}
				
			mediator.addError(messageKey, domainName);
			setRequestHasErrors(request, true);
			return false;
		}
	}
	
	/**
	 * Installs by the object store's id string rather than its name; the name is used only in log
	 * lines and message arguments.
	 */
	private void installAddOn(final ObjectStore objectStore, final Domain p8Domain, final Id addOnId, HttpServletRequest request) throws Exception {
		String methodName = "installAddOn"; //$NON-NLS-1$

		final String objectStoreName = objectStore.get_Name();
		try {
			P8NexusAddOn.installAddOn(p8Domain, objectStore.get_Id().toString(), addOnId);
			Logger.logInfo(this, methodName, request, "AddOn: " + addOnId + " has been installed in: " + objectStoreName);//$NON-NLS$
		} catch (EngineRuntimeException ex) {
			// E_NOT_UNIQUE is treated as the add-on already being installed: it is only logged at
			// info level and no error is flagged, so the post-steps still run.
			if(ex.getExceptionCode() == ExceptionCode.E_NOT_UNIQUE){
				Logger.logInfo(this, methodName, request, "AddOn: " + addOnId + " was already installed in the: " + objectStoreName);//$NON-NLS$
			}
			else
			{
				BaseMediator mediator = getMediator(request);
				Logger.logError(this, methodName, request, ex);
				String messageKey;
				if (addOnId.equals(P8NexusAddOn.NEXUS_STORED_SEARCH_ADDON_ID)) { 
					messageKey = "admin.exception.searchaddonfailedtoinstall";
				} else if (addOnId.equals(P8NexusAddOn.NEXUS_UNIFIED_SEARCH_ADDON_ID)){
					messageKey = "admin.exception.unifiedsearchaddonfailedtoinstall";
				} else if (addOnId.equals(P8NexusAddOn.NEXUS_ENTRY_TEMPLATE_ADDON_ID)){
					messageKey = "admin.exception.entrytemplateaddonfailedtoinstall";
				} else if (addOnId.equals(P8NexusAddOn.NEXUS_SYNC_ADDON_ID)) {
					messageKey = "admin.exception.syncserviceaddonfailedtocreate";
				} else if (addOnId.equals(P8NexusAddOn.NEXUS_BOX_SHARE_ADDON_ID)) {
					messageKey = "admin.exception.boxshareaddonfailedtoinstall";
				} else if (addOnId.equals(P8NexusAddOn.NEXUS_REDACTION_ADDON_ID)) {
					messageKey = "admin.exception.redactionaddonfailedtoinstall";
				}
				else {
					messageKey = "admin.exception.teamspacesaddonfailedtoinstall";
				}
				mediator.addError(messageKey, objectStoreName);
				setRequestHasErrors(request, true);
			}
		}
	}

	/**
	 * On CE 5.2 or later the upgrade runs with its flag set to true; on earlier versions
	 * inheritance is removed first and the upgrade then runs with the flag false. No result is
	 * checked here, and an exception reaches executeAction's catch.
	 */
	private void updateTeamspaces(HttpServletRequest request,
		P8Connection connection) {
		
		UpgradeTeamspaces ut = new UpgradeTeamspaces();
		if (P8Util.ifCE52OrAbove(connection.getObjectStore())) {
			ut.runUpgrade(request, connection, true);
		} else {
			ut.removeInheritance(request, connection);
			ut.runUpgrade(request, connection, false);
		}
	}

	/**
	 * Asks the sync server whether the repository's code module needs an update and updates it
	 * only when the reply's content.doCodeModuleUpdate is true; a null reply means no update.
	 * Every exception is logged and swallowed, so sync problems never set the request error flag
	 * or add a mediator error.
	 */
	private void updateSyncCodeModule(HttpServletRequest request,
			P8Connection connection, final RepositoryConfig repConfig) {
		String methodName = "updateSyncCodeModule";
		try {
			Logger.logDebug(this, methodName, request, "Invoking login to synch server");
			ServiceManager serviceManager = SyncServerUtil.login(request);
			Logger.logDebug(this, methodName, request,	"making REST call to check if codeModule needs to be updated");
			JSONObject json = serviceManager.getRepositoryService().codeModuleNeedsUpdate(repConfig.getSyncRepositoryId(), SyncServerUtil.getRequestHeaders(request));
			Logger.logDebug(this, methodName, request, "json output = " + json);
			boolean updateValue = false;
			if (json != null) {
				JSONObject content = (JSONObject) json.get("content");
				Logger.logDebug(this, methodName, request, "content = " + content.get("doCodeModuleUpdate"));
				// A reply without content, or without the flag, throws here through a null
				// dereference or unboxing; the outer catch logs it and no update is made.
				updateValue = (Boolean) content.get("doCodeModuleUpdate");
				Logger.logDebug(this, methodName, request, "doCodeModuleUpdate = " + updateValue);
			}
			if (updateValue) {
				try {
					Logger.logDebug(this, methodName, request, "invoking synch module code update");
					json = serviceManager.getRepositoryService().updateCodeModule(repConfig.getSyncRepositoryId(), SyncServerUtil.getRequestHeaders(request));
					Logger.logDebug(this, methodName, request, "json output = " + json.toString());
				} catch (Exception e) {
					Logger.logError(this, methodName, "Failed to update sync code module", e);
				}
			}
		} catch (Exception e) {
			Logger.logError(this, methodName, "Error connection to sync", e);
		}
	}

	/**
	 * Merges two JSON role arrays into seven ACLs and queues them in one UpdatingBatch. Template
	 * roles go to the template class, the security adapter and role classes, the roles folder and
	 * the template folder. Teamspace roles go to the teamspace class, to the same adapter, role
	 * class and roles folder as creators, and to the teamspace folder. An EngineRuntimeException
	 * adds the teamspace security failure message, while a JSON parse error is thrown before the
	 * try and reaches executeAction.
	 */
	private void updateTeamspacePermissions(HttpServletRequest request,
			P8Connection connection, final BaseMediator mediator)
			throws Exception {
		String methodName = "updateTeamspacePermissions";
		Logger.logEntry(this, methodName, request);		
		if (connection != null)
		{		
			String teamspaceTemplatePermissionsStr = request.getParameter("teamspaceTemplatePermissions");
			String teamspacePermissionsStr = request.getParameter("teamspacePermissions");
			JSONArray teamspacePermissionsJson = new JSONArray();
			JSONArray teamspaceTemplatePermissionsJson = new JSONArray();

			if (teamspacePermissionsStr != null && !teamspacePermissionsStr.isEmpty()) {
				teamspacePermissionsJson = JSONArray.parse(teamspacePermissionsStr);
			}
			if (teamspaceTemplatePermissionsStr != null && !teamspaceTemplatePermissionsStr.isEmpty()) {
				teamspaceTemplatePermissionsJson = JSONArray.parse(teamspaceTemplatePermissionsStr);
			}
			
			try
			{									
				// fetch the teamspace related class definitions
				ClassDefinition templateClass = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), "ClbTeamspaceTemplate", null);
				ClassDefinition teamspaceClass = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), "ClbTeamspace", null);
				ClassDefinition securityAdapterClass = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), "ClbSecurityAdapter", null);
				ClassDefinition roleClass = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), P8SecurityService.ROLE_CLASS, null);
				// The adapter and role class tables are filtered with the teamspace JSON and role
				// map even though template roles are merged into them as well; the three folder
				// tables use mask thresholds instead of role maps.
				Hashtable<String,AccessPermission> templatePermissions = getExistingClassPermissions(templateClass.get_Permissions(), teamspaceTemplatePermissionsJson, teamspaceTemplatePermissionsMap);
				Hashtable<String,AccessPermission> teamspacePermissions = getExistingClassPermissions(teamspaceClass.get_Permissions(), teamspacePermissionsJson, teamspacePermissionsMap);
				Hashtable<String,AccessPermission> securityAdapterPermissions = getExistingClassPermissions(securityAdapterClass.get_Permissions(), teamspacePermissionsJson, teamspacePermissionsMap);
				Hashtable<String,AccessPermission> rolePermissions = getExistingClassPermissions(roleClass.get_Permissions(), teamspacePermissionsJson, teamspacePermissionsMap);

				// fetch the roles, templates and teamspaces folder instances.
				Folder rolesFolder = Factory.Folder.fetchInstance(connection.getObjectStore(), "/ClbRoles", null);
				Folder teamspaceTemplateFolder = Factory.Folder.fetchInstance(connection.getObjectStore(), "/ClbTeamspace Templates", null);
				Folder teamspaceFolder = Factory.Folder.fetchInstance(connection.getObjectStore(), "/ClbTeamspaces", null);

				// Folder ACLs keep only existing entries whose mask is above the threshold. For
				// example, on /ClbRoles an owner entry of 983827 stays, while a view entry of
				// 131073 is dropped unless the JSON adds it back.
				Hashtable<String,AccessPermission> rolesFolderPermissions = getExistingPermissions(rolesFolder.get_Permissions(), FOLDER_CREATOR_SECURITY_MASK);
				Hashtable<String,AccessPermission> teamspaceTemplateFolderPermissions = getExistingPermissions(teamspaceTemplateFolder.get_Permissions(), TEAMSPACE_FOLDER_CREATOR_SECURITY_MASK);
				Hashtable<String,AccessPermission> teamspaceFolderPermissions = getExistingPermissions(teamspaceFolder.get_Permissions(), TEAMSPACE_FOLDER_CREATOR_SECURITY_MASK);

				// get the permissions added to the dialog and create the security permissions.
				if(teamspaceTemplatePermissionsJson != null && teamspaceTemplatePermissionsJson.size() > 0)
				{
					// Template creators and editors get CREATOR_SECURITY_MASK, or the folder
					// creator mask on folders, and users in any other role except owners and
					// others get VIEW_SECURITY_MASK. A depth of 0 lets each entry keep its own
					// JSON inheritableDepth.
					addToExistingPermissionList(templatePermissions, teamspaceTemplatePermissionsJson, CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, false, 0);
					addToExistingPermissionList(securityAdapterPermissions, teamspaceTemplatePermissionsJson, CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, false, 0);
					addToExistingPermissionList(rolePermissions, teamspaceTemplatePermissionsJson, CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, false, 0);
					addToExistingPermissionList(rolesFolderPermissions, teamspaceTemplatePermissionsJson, FOLDER_CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, false, 0);
					addToExistingPermissionList(teamspaceTemplateFolderPermissions, teamspaceTemplatePermissionsJson, TEAMSPACE_FOLDER_CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, false, 0);
					// Runs only when the template JSON is non-empty. It gives teamspace owners and
					// creators view access on the template folder, keyed with access type 1 and
					// depth 0, and leaves any existing entry with that key untouched.
					addTeamspaceCreatorsToTemplatePermissions(teamspaceTemplateFolderPermissions, teamspacePermissionsJson);
				}
				// This block depends on the submitted teamspace JSON being non-empty.
				if(teamspacePermissionsJson != null && teamspacePermissionsJson.size() > 0)
				{
					addToExistingPermissionList(teamspacePermissions, teamspacePermissionsJson, CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, false, 0);
					// All users of the security adapter, role class and roles folder are given the creator mask
					addToExistingPermissionList(securityAdapterPermissions, teamspacePermissionsJson, CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, true, 0);
					addToExistingPermissionList(rolePermissions, teamspacePermissionsJson, CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, true, 0);
					addToExistingPermissionList(rolesFolderPermissions, teamspacePermissionsJson, FOLDER_CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, true, 0);
					
					// With 0, addToExistingPermissionList uses each entry's own inheritableDepth.
					// A nonzero value, -1 on CE 5.2 or later, replaces it for every new teamspace
					// folder entry and becomes part of the key, so an existing depth-0 entry for
					// the same grantee does not match and a second entry is added.
					int inheritableDepth = 0;
					// If it's CE 5.2 or above, set the inheritable depth to unlimited
					if (P8Util.ifCE52OrAbove(connection.getObjectStore())) {
						inheritableDepth = -1;
					}
					addToExistingPermissionList(teamspaceFolderPermissions, teamspacePermissionsJson, TEAMSPACE_FOLDER_CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, false, inheritableDepth);					
				}

				// Nothing below is persisted until ub.updateBatch, and each update helper replaces
				// the object's whole ACL with the table's values. The batch is built even when
				// both JSON arrays are empty, so each ACL is then rewritten with only the filtered
				// existing entries.
				UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(connection.getDomain(), RefreshMode.REFRESH);
				updateClassPermissionListInBatch(templateClass, templatePermissions, ub);
				updateClassPermissionListInBatch(teamspaceClass, teamspacePermissions, ub);
				updateClassPermissionListInBatch(securityAdapterClass, securityAdapterPermissions, ub);
				updateClassPermissionListInBatch(roleClass, rolePermissions, ub);
				updateFolderPermissionListInBatch(rolesFolder, rolesFolderPermissions, ub);
				updateFolderPermissionListInBatch(teamspaceTemplateFolder, teamspaceTemplateFolderPermissions, ub);
				updateFolderPermissionListInBatch(teamspaceFolder, teamspaceFolderPermissions, ub);
				
				// Before CE 5.2, also apply the /ClbTeamspaces acl to the
				// current year and month subfolders
				if (!P8Util.ifCE52OrAbove(connection.getObjectStore())) {
					// First, build a pathname to the current year and month folder
					// of the teamspaces folder
					GregorianCalendar currentDate = new GregorianCalendar();
					// MONTH is zero-based, hence the +1, and %02d pads the result, so month index
					// 2 gives "03" and the month path becomes /ClbTeamspaces/<year>/03.
					String year = String.valueOf(currentDate.get(GregorianCalendar.YEAR));
					String month = String.format("%02d", currentDate.get(GregorianCalendar.MONTH) + 1); //$NON-NLS-1$
													
					StringBuilder yearFolderPath = new StringBuilder("/ClbTeamspaces");
					yearFolderPath.append("/"); //$NON-NLS-1$
					yearFolderPath.append(year);
					
					StringBuilder monthFolderPath = new StringBuilder("/ClbTeamspaces");
					monthFolderPath.append("/"); //$NON-NLS-1$
					monthFolderPath.append(year);
					monthFolderPath.append("/"); //$NON-NLS-1$
					monthFolderPath.append(month);
		
					// The same teamspace folder table is applied to both subfolders. If the year
					// fetch fails, the month folder is not tried; if only the month fetch fails,
					// the year update already queued stays in the batch.
					try
					{									
						// Now, get the year and month folder instances.  If they don't
						// exist yet, catch the exception so can continue the update process.
						Folder yearFolder = Factory.Folder.fetchInstance(
								connection.getObjectStore(), yearFolderPath.toString(), null);
						updateFolderPermissionListInBatch(yearFolder, teamspaceFolderPermissions, ub);
		
						Folder monthFolder = Factory.Folder.fetchInstance(
								connection.getObjectStore(), monthFolderPath.toString(), null);
						updateFolderPermissionListInBatch(monthFolder, teamspaceFolderPermissions, ub);
				}
				catch (Exception e) {
					// The year or month folder does not exist yet
					}
				}
				// An EngineRuntimeException here or from any fetch above is handled by the catch
				// below, which adds the teamspace security failure message.
				ub.updateBatch();
			}
			catch (EngineRuntimeException e)
			{				
				Logger.logError(this, methodName, request, e);	
				mediator.addError("admin.exception.teamspacessecurityupdatefailure");
				setRequestHasErrors(request, true);
			}
		}
	
		Logger.logExit(this, methodName, request);
	}
	/** Adds the provided permissions to the class permissions in the batch.
	 * @param ub
	 * @param connection
	 * @param className name of the class
	 * @param permissions permissions to be given
	 * @param permissionSetMap permission map of the keyset
	 */
	private void addRedactionCreatorPermissionsToUpdate(UpdatingBatch ub, P8Connection connection, String className,
			JSONArray permissions, Map<String, Map<String, Object>> permissionSetMap) {
		// Fetches the class by symbolic name, filters its ACL with the given role map, and merges
		// the JSON with only a creator mask. Editors and creators get CREATOR_SECURITY_MASK, while
		// users in any other role are added with no mask set, because the view mask is null.
		ClassDefinition classDef = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), className, null);
		Hashtable<String, AccessPermission> classPermissions = getExistingClassPermissions(classDef.get_Permissions(),
				permissions, permissionSetMap);
		addToExistingPermissionList(classPermissions, permissions, CREATOR_SECURITY_MASK, null, null, false, 0);
		updateClassPermissionListInBatch(classDef, classPermissions, ub);
	}
	/**
	 * Adds the editor permissions to the security parent custom object in the batch.
	 * 
	 * @param ub
	 * @param connection
	 * @param securityParentId id of the custom object e.g. security parent
	 * @param permissions data to be updated
	 */
	private void addRedactionPolicyEditorPermissionsToUpdate(UpdatingBatch ub, P8Connection connection, String securityParentId,
			JSONArray permissions) {
		// The id names one fixed custom object passed in by updateRedactionPermissions; its ACL is
		// filtered by the EDITOR_SECURITY_MASK threshold rather than by a role map.
		CustomObject securityParent = Factory.CustomObject.fetchInstance(connection.getObjectStore(), new Id(securityParentId), null);
		Hashtable<String,AccessPermission> securityParentPermissions = getExistingPermissions(securityParent.get_Permissions(), EDITOR_SECURITY_MASK);
		// Only editors receive a mask here, EDITOR_SECURITY_MASK, and depth -3 replaces every
		// entry's own depth. Keys therefore end in ";-3", so an existing editor entry at another
		// depth is not matched and a new entry is added beside it.
		addToExistingPermissionList(securityParentPermissions, permissions, null, EDITOR_SECURITY_MASK, null, false, -3);
		updateCustomObjectPermissionListInBatch(securityParent, securityParentPermissions, ub);
	}

	/**
	 * Updates the permissions of the redaction classes and the redaction policy security parent.
	 * 
	 * @param request
	 * @param connection
	 * @param mediator
	 * @throws Exception
	 */
	private void updateRedactionPermissions(HttpServletRequest request, P8Connection connection, final BaseMediator mediator) throws Exception {
		String methodName = "updateRedactionPermissions"; //$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		if (connection != null) {
			try {
				String redactionPolicyPermissionsStr = request.getParameter("redactionPolicyPermissions"); //$NON-NLS-1$
				JSONArray redactionPolicyPermissions = new JSONArray();
				if (redactionPolicyPermissionsStr != null && !redactionPolicyPermissionsStr.isEmpty()) {
					redactionPolicyPermissions = JSONArray.parse(redactionPolicyPermissionsStr);
				}
				boolean hasRedactionPolicyPermissions = (redactionPolicyPermissions != null
						&& redactionPolicyPermissions.size() > 0);
				String redactionPermissionsStr = request.getParameter("redactionPermissions"); //$NON-NLS-1$
				JSONArray redactionPermissions = new JSONArray();
				if (redactionPermissionsStr != null && !redactionPermissionsStr.isEmpty()) {
					redactionPermissions = JSONArray.parse(redactionPermissionsStr);
				}
				boolean hasRedactionPermissions = (redactionPermissions != null && redactionPermissions.size() > 0);
				// A batch is created only when at least one array is non-empty, so with neither
				// parameter set the redaction ACLs are left untouched. All class and
				// security-parent updates then save together in one updateBatch, and any
				// exception, JSON parsing included, is logged and reported as the redaction
				// security failure.
				if (hasRedactionPermissions || hasRedactionPolicyPermissions) {
					UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(connection.getDomain(), RefreshMode.REFRESH);
					if (hasRedactionPolicyPermissions) {
						// Policy roles go to four classes and to the policy security parent;
						// role-based redaction roles go only to ClbRoleBasedRedaction.
						addRedactionCreatorPermissionsToUpdate(ub, connection, "ClbRedactionPolicy",
								redactionPolicyPermissions, redactionPolicyPermissionsMap);
						addRedactionCreatorPermissionsToUpdate(ub, connection, "ClbRedactionSecurityAdapter",
								redactionPolicyPermissions, redactionPolicyPermissionsMap);
						addRedactionCreatorPermissionsToUpdate(ub, connection, "ClbRedactionRole",
								redactionPolicyPermissions, redactionPolicyPermissionsMap);
						addRedactionCreatorPermissionsToUpdate(ub, connection, "ClbRedactionReasonSecurityAdapter",
								redactionPolicyPermissions, redactionPolicyPermissionsMap);
						addRedactionPolicyEditorPermissionsToUpdate(ub, connection,
								"{8cc33d54-af3a-40c1-9027-94c16cf0ca85}", redactionPolicyPermissions);
					}
					if (hasRedactionPermissions) {
						addRedactionCreatorPermissionsToUpdate(ub, connection, "ClbRoleBasedRedaction",
								redactionPermissions, redactionPermissionsMap);
					}
					ub.updateBatch();
				}
			} catch (Exception e) {
				Logger.logError(this, methodName, request, e);
				mediator.addError("admin.exception.redactionsecurityupdatefailure"); //$NON-NLS-1$
				setRequestHasErrors(request, true);
			}
		}
		Logger.logExit(this, methodName, request);
	}
	/**
	 * Set the CBR property on the input property definition object if possible.
	 * 
	 * @param pdo
	 * @return true if the CBR propagation type method and PUSH value were found
	 */
	private boolean setCBRPush(PropertyDefinitionObject pdo) {
		// Reflection lets this method run where the constants class or the setter is absent:
		// Class.forName or getMethod then fails, both handles are set to null, and the result is
		// false. An invoke failure is only logged through NonServiceLogger, so the return value
		// reflects whether the lookups succeeded, not whether the value was set.
		String methodName = "setCBRPush";//$NON-NLS$
		
		Method cbrMethod = null;
		Field cbrPushField = null;
		final Class pdoClass = PropertyDefinitionObject.class;
		Class cbrClass = null;
		String reflectionClass = "com.filenet.api.constants.CBRPropagationType";//$NON-NLS$
		try{
			cbrClass = Class.forName(reflectionClass);
			cbrMethod = pdoClass.getMethod("set_CBRPropagationType",cbrClass);//$NON-NLS$
			cbrPushField = cbrClass.getField("PUSH");//$NON-NLS$
		} catch(Exception e){
			cbrMethod = null;
			cbrPushField = null;
		}
		
		try{
			cbrMethod.invoke(pdo, cbrClass.cast(cbrPushField.get(null)));
		}	
		catch( Exception e) {
			NonServiceLogger.logError(this, methodName, e);	
		}
		return (cbrMethod != null && cbrPushField != null);
	}
	
	/**
	 * Creates the OCR Indexed Data class if it does not exist yet.
	 * 
	 * @param request
	 * @param connection
	 */
	private void updateOCRData(HttpServletRequest request, P8Connection connection)  {
		// Creates the indexed OCR subclass under ClbOCRData only on CE 5.2.1 or later, and only
		// when fetching it by symbolic name throws an EngineRuntimeException. The subclass gets a
		// fixed id, the symbolic name, one display name and push CBR propagation on its
		// AnnotatedObject property. Failures after that first fetch are not caught here and reach
		// executeAction's catch.
		String methodName = "updateOCRData";//$NON-NLS-1$
		Logger.logEntry(this, methodName, request);
		
		// The OCRIndexedData class only exists for CE 5.2.1 and above
		ObjectStore os = connection.getObjectStore();
		if(P8Util.ifCE521OrAbove(os)) {
			Logger.logDebug(this, methodName, request, "CE 5.2.1 or newer found, check for OCR Indexed Data class");//$NON-NLS-1$
			
			ObjectStore objectStore = connection.getObjectStore();
			
			// See if it exists yet
			ClassDefinition ocrIndexedDataClass = null;
			try {
				ocrIndexedDataClass = Factory.ClassDefinition.fetchInstance(objectStore, OCR_INDEXED_DATA_CLASS, null);
			}
			catch(EngineRuntimeException ere) {
				ocrIndexedDataClass = null;
			}
			
			// It doesn't exist, create a new class
			if(ocrIndexedDataClass == null) {
				ClassDefinition ocrDataClass = Factory.ClassDefinition.fetchInstance(objectStore, OCR_DATA_CLASS, null);
				if(ocrDataClass != null) {
					Logger.logDebug(this, methodName, request, "Creating OCR Indexed Data class");//$NON-NLS-1$
					
					String guid = "c02e3154-0000-c02b-98b6-4afbf4ca80f9";//$NON-NLS-1$
					Id clbOCRIndexedDataId = new Id(guid);
					// createSubclass only builds the definition. The only save is inside the
					// AnnotatedObject branch below, so if that property is not located, or is not
					// a PropertyDefinitionObject, the subclass is not saved.
					ocrIndexedDataClass = ocrDataClass.createSubclass(clbOCRIndexedDataId);
					ocrIndexedDataClass.set_SymbolicName(OCR_INDEXED_DATA_CLASS);

					// Set the display name
					LocalizedStringList lsl = Factory.LocalizedString.createList();
					LocalizedString ls = Factory.LocalizedString.createInstance(os);
					ls.set_LocalizedText("OCR Indexed Data");//$NON-NLS-1$
					ls.set_LocaleName("us_EN");//$NON-NLS-1$
					lsl.add(ls);
					ocrIndexedDataClass.set_DisplayNames(lsl);					
					
					// Set the CBR property on the AnnotatedObject property
					PropertyDefinitionList pdList = ocrIndexedDataClass.get_PropertyDefinitions();
					int aoIdx = pdList.indexOf("AnnotatedObject");//$NON-NLS-1$
					if(aoIdx >= 0) {
						Object pdo = pdList.get(aoIdx);
						if ( pdo instanceof PropertyDefinitionObject){
							setCBRPush( (PropertyDefinitionObject) pdo );
							ocrIndexedDataClass.save(RefreshMode.NO_REFRESH);
							
							Logger.logDebug(this, methodName, request, "OCR Indexed Data class successfully created.");//$NON-NLS-1$
						}
					}
					else {
						Logger.logDebug(this, methodName, request, "AnnotatedObject property was not found.");//$NON-NLS-1$
					}
				}
			}
			// It already exists, no need to redo it.
			else {
				Logger.logDebug(this, methodName, request, "OCR Indexed Data class has already been created.");//$NON-NLS-1$
			}
		}
		else {
			Logger.logDebug(this, methodName, request, "CE schema version appears to be earlier than for CE 5.2.1");//$NON-NLS-1$
		}

		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Merges entryTemplatePermissions into the EntryTemplate class ACL and saves it at once,
	 * outside any batch. A missing or empty parameter leaves the ACL untouched, and a JSON parse
	 * error is thrown before the try and reaches executeAction.
	 */
	private void updateEntryTemplatePermissions(HttpServletRequest request, P8Connection connection, final BaseMediator mediator) throws Exception {
		String methodName = "updateEntryTemplatePermissions";//$NON-NLS$
		Logger.logEntry(this, methodName, request);	 
		if (connection != null) {
			String entryTemplatePermissionsStr = request.getParameter("entryTemplatePermissions");//$NON-NLS$
			JSONArray entryTemplatePermissions = new JSONArray();
			if (entryTemplatePermissionsStr != null && !entryTemplatePermissionsStr.isEmpty()) {
				entryTemplatePermissions = JSONArray.parse(entryTemplatePermissionsStr);
			}
			if (entryTemplatePermissions != null && entryTemplatePermissions.size() > 0) {
				try {
					ClassDefinition templateClass = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(),
							"EntryTemplate", null);
					Hashtable<String, AccessPermission> permissions = getExistingClassPermissions(templateClass.get_Permissions(), entryTemplatePermissions,
							entryTemplatePermissionsMap);
					addToExistingPermissionList(permissions, entryTemplatePermissions, CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, false, 0);
					updateClassPermissionList(templateClass, permissions);
				} catch (Exception e)
				{
					Logger.logError(this, methodName, request, e);
					mediator.addError("admin.exception.entrytemplatesecurityupdatefailure");//$NON-NLS$
					setRequestHasErrors(request, true);
				}
			}
		}
		Logger.logExit(this, methodName, request);
	}

	/**
	 * StoredSearch and, when isCrsEnabled, IcnSearch get the same roles merged and are each saved
	 * on their own, so a failure on one does not undo the other. The IcnSearch fetch and merge sit
	 * outside both try blocks, so an error there reaches executeAction's catch instead of adding
	 * the search security message.
	 */
	private void updateSearchPermissions(HttpServletRequest request, P8Connection connection, final BaseMediator mediator, boolean isCrsEnabled) throws Exception {
		String methodName = "updateSearchPermissions";//$NON-NLS$
		Logger.logEntry(this, methodName, request);

		if (connection != null) {
			String searchPermissionsStr = request.getParameter("searchPermissions");//$NON-NLS$
			JSONArray searchPermissions = new JSONArray();
			if (searchPermissionsStr != null && !searchPermissionsStr.isEmpty()) {
				searchPermissions = JSONArray.parse(searchPermissionsStr);
			}
			if (searchPermissions != null && searchPermissions.size() > 0) {
				try {
					ClassDefinition storedSearchClass = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(), 
							"StoredSearch", null);
					Hashtable<String, AccessPermission> permissions = getExistingClassPermissions(storedSearchClass.get_Permissions(), searchPermissions, 
							searchPermissionsMap);
					addToExistingPermissionList(permissions, searchPermissions, CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, false, 0);
					updateClassPermissionList(storedSearchClass, permissions);
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
					mediator.addError("admin.exception.searchsecurityupdatefailure");//$NON-NLS$
					setRequestHasErrors(request, true);
				}
				if (isCrsEnabled) {
					ClassDefinition crsClass = Factory.ClassDefinition.fetchInstance(connection.getObjectStore(),
							"IcnSearch", null);
					Hashtable<String,AccessPermission> crsPermissions = getExistingClassPermissions(crsClass.get_Permissions(), searchPermissions,
							searchPermissionsMap);
					addToExistingPermissionList(crsPermissions, searchPermissions, CREATOR_SECURITY_MASK, null, VIEW_SECURITY_MASK, false, 0);
					try {
						updateClassPermissionList(crsClass, crsPermissions);
					} catch (Exception e) {
						Logger.logError(this, methodName, request, e);
						mediator.addError("admin.exception.searchsecurityupdatefailure");//$NON-NLS$
						setRequestHasErrors(request, true);
					}
				}
			}
		}
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Adds one AccessPermission for each non-readonly user or group in every role except owners
	 * and others, keyed by access type, name and depth; a missing accessType defaults to 1. New
	 * entries get a mask by role. Editors take the creator mask, or the editor mask when that is
	 * null. Creators, or every role when makeAllUsersCreators is set, take the creator mask. Any
	 * other role takes the view mask, or no mask when that is null. Existing keys are never
	 * replaced.
	 */
	private void addToExistingPermissionList(Hashtable<String,AccessPermission> permissions, JSONArray permissionsJson,
			Integer creatorAccessMask, Integer editorAccessMask, Integer viewAccessMask, boolean makeAllUsersCreators, int inheritableDepth)
	{
		if(permissionsJson != null && permissionsJson.size() > 0)
		{
			for(int i = 0; i < permissionsJson.size(); i++)
			{
				JSONObject accessControlEntry = (JSONObject)permissionsJson.get(i);
				String privId = (String)accessControlEntry.get("id");//$NON-NLS$
				// Owners and others are never added here; their entries come only from the
				// filtered existing ACL.
				if(!privId.equals(ADDON_ROLE_OWNERS) && !privId.equals(ADDON_ROLE_OTHERS))
				{
					JSONArray usersGroups = (JSONArray)accessControlEntry.get("usersGroups");//$NON-NLS$
					if(usersGroups != null && usersGroups.size() > 0)
					{
						for(int j = 0; j < usersGroups.size(); j++)
						{
							JSONObject userGroupEntry = (JSONObject)usersGroups.get(j);
							Boolean readonly = (Boolean)userGroupEntry.get("readonly");//$NON-NLS$
							if (readonly == null) {
								readonly = false;
							}
							if (!readonly) {
								String entryName = (String)userGroupEntry.get("name");//$NON-NLS$
								Long entryAccessTypeVal = (Long)userGroupEntry.get("accessType");//$NON-NLS$
								if (entryAccessTypeVal == null) {
									entryAccessTypeVal = 1L;
								}
								int entryAccessType = entryAccessTypeVal.intValue();
								
								int entryInheritableDepth = inheritableDepth;				
								// A nonzero depth argument overrides the entry's own depth. With
								// 0, a nonzero JSON inheritableDepth is used, otherwise 0. For
								// example, argument 0, JSON depth -1 and no accessType give the
								// key "1;Readers;-1".
								if (entryInheritableDepth == 0) {
									Long entryInheritableDepthVal = (Long)userGroupEntry.get("inheritableDepth");//$NON-NLS$
									if (entryInheritableDepthVal != null && entryInheritableDepthVal != 0) {
										entryInheritableDepth = entryInheritableDepthVal.intValue();
									}
								}
								String key = createPermissionKey(entryAccessType, entryName, entryInheritableDepth);				
									
								// Existing entries are only upgraded, new entries are created
								if(!permissions.containsKey(key))
								{
									AccessPermission ap = Factory.AccessPermission.createInstance();
									if(privId.equals(ADDON_ROLE_EDITORS)){
										if(creatorAccessMask != null)
											ap.set_AccessMask(creatorAccessMask);
										else if(editorAccessMask != null)
											ap.set_AccessMask(editorAccessMask);
									}
									else if ((creatorAccessMask != null && privId.equals(ADDON_ROLE_CREATORS)) || makeAllUsersCreators) {
										ap.set_AccessMask(creatorAccessMask);
									}
									else
									{
										if(viewAccessMask != null)
											ap.set_AccessMask(viewAccessMask);
									}
									ap.set_GranteeName(entryName);
									ap.set_AccessType(AccessType.getInstanceFromInt(entryAccessType));
									ap.set_InheritableDepth(entryInheritableDepth);
									permissions.put(key, ap);
								}
								else {
									// For an existing key only a creators entry can change: its
									// mask is raised to the creator mask when numerically lower,
									// so a view entry of 131073 becomes 131329. Entries in other
									// roles are left as they are, and no mask is ever lowered.
									AccessPermission ap = permissions.get(key);
									// If group is in editors and creators lists, make sure to use creators mask
									if(privId.equals(ADDON_ROLE_CREATORS) && ap.get_AccessMask() < creatorAccessMask){
										ap.set_AccessMask(creatorAccessMask);						
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Key format is "accessType;name;inheritableDepth"; for example, access type 1, name Readers
	 * and depth 0 give "1;Readers;0". Names are compared exactly, case included, so entries that
	 * differ only in case get separate keys.
	 */
	private String createPermissionKey(int accessType, String name, int inheritableDepth) {		
		StringBuilder key = new StringBuilder();
		key.append(accessType).append(";").append(name).append(";").append(inheritableDepth);
		return key.toString();
	}
	
	/**
	 * Builds the same key from an existing permission, falling back to ALLOW and the NONE depth
	 * value when those properties are not present in the permission's property collection.
	 */
	private String createPermissionKey(AccessPermission permission) {
		Properties properties = permission.getProperties();
		
		int accessType = properties.isPropertyPresent("AccessType") ? //$NON-NLS$
			permission.get_AccessType().getValue() : AccessType.ALLOW.getValue();
		String name = permission.get_GranteeName();			
		int inheritableDepth = properties.isPropertyPresent("InheritableDepth") ? //$NON-NLS$
			permission.get_InheritableDepth().intValue() : P8AccessControlListData.InheritableDepth.NONE.getValue();
		
		return createPermissionKey(accessType, name, inheritableDepth);
	}
	
	/**
	 * Works in two phases. First, direct and default entries with a known grantee type are kept
	 * unless their mask equals a nonzero role mask of permissionSetMap and they are not
	 * descendants-only (depth -2 or -3); inherited entries are dropped. Second, only when the map
	 * has an 'others' role, remaining entries that are not owners, not descendants-only and not
	 * listed under the JSON 'others' role are removed. The result is the base that
	 * addToExistingPermissionList then extends.
	 */
	private Hashtable<String,AccessPermission> getExistingClassPermissions(AccessPermissionList apl, JSONArray permissionsJson, Map<String, Map<String, Object>> permissionSetMap) {
		Hashtable<String,AccessPermission> permissions = new Hashtable<String,AccessPermission>();							
		// Keep the direct and default permissions, dropping those matching a permission set mask
		// unless they apply to descendants only.

		if(apl != null && apl.size() > 0)
		{		
			Iterator<?> i = apl.iterator();			
			while(i.hasNext())
			{
				AccessPermission permission = (AccessPermission)i.next();
				PermissionSource permissionSource = permission.get_PermissionSource();
				if (permission.get_GranteeType() == SecurityPrincipalType.UNKNOWN) {
					continue;
				}
				if (permissionSource == PermissionSource.SOURCE_DIRECT || permissionSource == PermissionSource.SOURCE_DEFAULT) {
					int inheritableDepth = permission.get_InheritableDepth();
					// Example: a direct entry with CREATOR_SECURITY_MASK at depth 0 is dropped so
					// the JSON can rebuild creators, while the same entry at depth -3 is kept.
					boolean descendantsOnly = (inheritableDepth == -2 || inheritableDepth == -3) ? true : false;
					boolean isPermissionSetMask = false;
					int permissionAccessMask = permission.get_AccessMask();
					
					for (String key : permissionSetMap.keySet()) {
						Map<String, Object> permissionSet = permissionSetMap.get(key);
						if(permissionSet == null) {
							continue;
						}
						int permSetAccessMask = (Integer) permissionSet.get("accessMask");
						if(permSetAccessMask == 0) {
							continue;
						}
						if (permSetAccessMask == permissionAccessMask) {
							isPermissionSetMask = true;
							break;
						} 
					}
					
					if (descendantsOnly || !isPermissionSetMask) {
						permissions.put(createPermissionKey(permission), permission);
					}
				}
			}					
		
			// Pruning uses only the first JSON entry with id 'others'. With no such entry, or one
			// with no usersGroups, assigned stays empty and every prunable entry is removed; an
			// empty table simply has nothing to prune.
			if (permissionSetMap.containsKey(ADDON_ROLE_OTHERS)) {
				int j = 0;
				HashSet<String> assigned = new HashSet<String>();
				// Find the existing permissions which are also listed as others,
				// these are kept.
				while (j < permissionsJson.size()) {
					JSONObject accessControlEntry = (JSONObject) permissionsJson.get(j);
					String privId = (String) accessControlEntry.get("id");
					if (privId.equals(ADDON_ROLE_OTHERS)) {
						if (permissions.size() > 0) {
							assigned = new HashSet<String>(permissions.size());
						}
						else {
							break;
						}
						JSONArray usersGroups = (JSONArray) accessControlEntry.get("usersGroups");
						if(usersGroups == null || usersGroups.size() == 0) {
							break;
						}
						for (int k = 0; k < usersGroups.size(); k++) {
							JSONObject userGroupEntry = (JSONObject) usersGroups.get(k);
							// Only 'others' entries listed with a direct or default source can
							// protect an existing entry; a missing permissionSource counts as
							// direct.
							Long permissionSourceVal = (Long)userGroupEntry.get("permissionSource");//$NON-NLS$
							if (permissionSourceVal == null) {
								permissionSourceVal = Long.valueOf(PermissionSource.SOURCE_DIRECT.getValue());
							}
							PermissionSource permissionSource = PermissionSource.getInstanceFromInt(
								permissionSourceVal.intValue());
							if (permissionSource != PermissionSource.SOURCE_DIRECT && permissionSource != PermissionSource.SOURCE_DEFAULT) {
								continue;
							}
							Long entryAccessTypeVal = (Long)userGroupEntry.get("accessType");
							if (entryAccessTypeVal == null) {
								entryAccessTypeVal = 1L;
							}
							int entryAccessType = entryAccessTypeVal.intValue();
							Boolean entryIsGroup = (Boolean)userGroupEntry.get("isGroup");
							if (entryIsGroup == null) {
								entryIsGroup = false;
							}
							String entryName = (String)userGroupEntry.get("name");
							// A missing JSON depth defaults to 0, while
							// createPermissionKey(AccessPermission) uses the NONE depth for a
							// missing property; an entry is protected only when both keys match
							// exactly.
							Long entryInheritableDepthVal = (Long)userGroupEntry.get("inheritableDepth");
							if (entryInheritableDepthVal == null) {
								entryInheritableDepthVal = 0L;
							}
							int entryInheritableDepth = entryInheritableDepthVal.intValue();
							String key = createPermissionKey(entryAccessType, entryName, entryInheritableDepth);
							if (permissions.containsKey(key)) {
								assigned.add(key);
							}
						}
						break;
					}
					else {
						j++;
					}
				}
				// Keys are collected first and removed after the loop, because removing from a
				// Hashtable while iterating its values view makes the iterator throw
				// ConcurrentModificationException.
				ArrayList<String> removedPermissionKeys = new ArrayList<String>();
				for (AccessPermission permission : permissions.values()) {
					boolean isPermissionSetMask = false;
					int permissionAccessMask = permission.get_AccessMask();
					for (String key : permissionSetMap.keySet()) { 
						Map<String, Object> permissionSet = permissionSetMap.get(key);
						if(permissionSet == null) {
							continue;
						}
						int permSetAccessMask = (Integer) permissionSet.get("accessMask");
						if(permSetAccessMask == 0) {
							continue;
						}
						if(permSetAccessMask == permissionAccessMask) {
							isPermissionSetMask = true;
							break;
						}
					}
					if (isPermissionSetMask) {
						continue;
					}					
					// Entries that hold every bit of MIN_OWNER_SECURITY_MASK count as owners and
					// survive pruning: 983827 & 393219 = 393219 passes, while the view mask gives
					// 131073 & 393219 = 131073 and does not.
					if ((permissionAccessMask & MIN_OWNER_SECURITY_MASK) == MIN_OWNER_SECURITY_MASK) {
						continue;
					}
					String key = createPermissionKey(permission);
					int inheritableDepth = permission.get_InheritableDepth();
					if (inheritableDepth == -2 || inheritableDepth == -3) {
						continue;	
					}
					if (!assigned.contains(key)) {
						removedPermissionKeys.add(key);
					}
				}
				for (String removedPermissionKey : removedPermissionKeys) {
					 permissions.remove(removedPermissionKey);
				}
			}
		}
		return permissions;
	}
	
	/**
	 * Keeps each entry with a known grantee type whose mask is numerically greater than
	 * maskToCompare, whatever its permission source; equal or lower masks are dropped and come
	 * back only through the JSON merge. The test compares integer values, not bits.
	 */
	private Hashtable<String,AccessPermission> getExistingPermissions(AccessPermissionList apl, Integer maskToCompare)
	{		
		Hashtable<String,AccessPermission> ht = new Hashtable<String,AccessPermission>();

		if(apl != null && apl.size() > 0)
		{
			Iterator<?> i = apl.iterator();
			while(i.hasNext())
			{
				AccessPermission permission = (AccessPermission)i.next();
				if (permission.get_GranteeType() != SecurityPrincipalType.UNKNOWN && permission.get_AccessMask() > maskToCompare){
					ht.put(createPermissionKey(permission), permission);
				}
			}
		}
		
		return ht;
	}
	
	/**
	 * Gives each user or group in the teamspace owners and creators roles view access with ALLOW,
	 * keyed with access type 1 and depth 0. The readonly flag is not checked, and an existing
	 * entry with that key keeps its mask whatever it is.
	 */
	private void addTeamspaceCreatorsToTemplatePermissions(Hashtable<String,AccessPermission> templatePermissions, JSONArray teamspacePermissions)
	{
		if(teamspacePermissions != null && teamspacePermissions.size() > 0)
		{
			for(int i = 0; i < teamspacePermissions.size(); i++)
			{
				JSONObject accessControlEntry = (JSONObject)teamspacePermissions.get(i);
				String privId = (String)accessControlEntry.get("id");
				if(privId.equals(ADDON_ROLE_OWNERS) || privId.equals(ADDON_ROLE_CREATORS))
				{
					JSONArray usersGroups = (JSONArray)accessControlEntry.get("usersGroups");
					if(usersGroups != null && usersGroups.size() > 0)
					{
						for(int j = 0; j < usersGroups.size(); j++)
						{
							JSONObject userGroupEntry = (JSONObject)usersGroups.get(j);
							String name = (String)userGroupEntry.get("name");
							String key = createPermissionKey(1, name, 0);
							// Give teamspace owners and creators view access if not already present
							if(!templatePermissions.containsKey(key)) {
								AccessPermission ap = Factory.AccessPermission.createInstance();
								ap.set_AccessMask(VIEW_SECURITY_MASK);		
								ap.set_GranteeName(name);
								ap.set_AccessType(AccessType.ALLOW);									
								templatePermissions.put(key, ap);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the class's entire ACL with the table's values, in Hashtable iteration order, which
	 * has no defined order. The class is only queued; ub.updateBatch persists it.
	 */
	private void updateClassPermissionListInBatch(ClassDefinition classDef, Hashtable<String,AccessPermission> permissions, UpdatingBatch ub) throws EngineRuntimeException
	{
		AccessPermissionList apl = Factory.AccessPermission.createList();
		Iterator<?> i = permissions.keySet().iterator();
		
		while(i.hasNext())
		{
			String key = (String)i.next();
			AccessPermission permission = (AccessPermission)permissions.get(key);
			apl.add(permission);
		}
		
		classDef.set_Permissions(apl);
		ub.add(classDef, null);
	}
	
	/**
	 * Same list build as the batch variant, but saves the class at once with refresh, so each call
	 * is its own round trip and commits on its own.
	 */
	private void updateClassPermissionList(ClassDefinition classDef, Hashtable<String,AccessPermission> permissions) throws EngineRuntimeException
	{
		AccessPermissionList apl = Factory.AccessPermission.createList();
		Iterator<?> i = permissions.keySet().iterator();
		
		while(i.hasNext())
		{
			String key = (String)i.next();
			AccessPermission permission = (AccessPermission)permissions.get(key);
			apl.add(permission);
		}
		
		classDef.set_Permissions(apl);
		classDef.save(RefreshMode.REFRESH);
	}
	
	/**
	 * Custom object variant of the batch update, used for the redaction policy security parent.
	 */
	private void updateCustomObjectPermissionListInBatch(CustomObject customObject, Hashtable<String,AccessPermission> permissions, UpdatingBatch ub) throws EngineRuntimeException
	{
		AccessPermissionList apl = Factory.AccessPermission.createList();
		Iterator<?> i = permissions.keySet().iterator();
		
		while(i.hasNext())
		{
			String key = (String)i.next();
			AccessPermission permission = (AccessPermission)permissions.get(key);
			apl.add(permission);
		}
		
		customObject.set_Permissions(apl);
		ub.add(customObject, null);
	}

	/**
	 * Immediate-save variant for a custom object, replacing its whole ACL like the others.
	 */
	private void updateCustomObjectPermissionList(CustomObject customObject, Hashtable<String,AccessPermission> permissions) throws EngineRuntimeException
	{
		AccessPermissionList apl = Factory.AccessPermission.createList();
		Iterator<?> i = permissions.keySet().iterator();
		
		while(i.hasNext())
		{
			String key = (String)i.next();
			AccessPermission permission = (AccessPermission)permissions.get(key);
			apl.add(permission);
		}
		
		customObject.set_Permissions(apl);
		customObject.save(RefreshMode.REFRESH);
	}
	
	/**
	 * Folder variant of the batch update; in updateTeamspacePermissions one table is applied to
	 * the teamspace folder and its year and month subfolders, so the same AccessPermission
	 * instances go into several lists.
	 */
	private void updateFolderPermissionListInBatch(Folder folder, Hashtable<String,AccessPermission> permissions, UpdatingBatch ub)
	{
		AccessPermissionList apl = Factory.AccessPermission.createList();
		Iterator<?> i = permissions.keySet().iterator();
		
		while(i.hasNext())
		{
			String key = (String)i.next();
			AccessPermission permission = (AccessPermission)permissions.get(key);
			apl.add(permission);
		}
		
		folder.set_Permissions(apl);
		ub.add(folder, null);
	}
	
	
	/**
	 * Create the BaseMediator object.
	 * 
	 * @param request the HTTP request object 
	 * @return the new BaseMediator
	 */
	@Override
	protected BaseMediator createMediator(HttpServletRequest request)
	{
		BaseMediator mediator = new BaseMediator(request, getResources(request),
				request.getLocale());
		return mediator;
	}

	/**
	 * Validate the HTTP request to ensure it contains the value expected.
	 * 
	 * @param request the HTTP request object
	 * @param response the HTTP response object
	 * @return true if the request is valid
	 */
	@Override
	protected boolean validateRequest(HttpServletRequest request, HttpServletResponse response) {
		// Requires non-empty repositoryId, values and objectstore parameters and an admin user;
		// executeAction calls split on 'values', so that parameter must not be null there.
		String methodName = "validateRequest";//$NON-NLS$
		Logger.logEntry(this, methodName, request);
		
		BaseMediator mediator = getMediator(request);
		
		String appName = request.getParameter("application");//$NON-NLS$
		String desktopName = request.getParameter("desktop");//$NON-NLS$
		String repositoryId = request.getParameter("repositoryId");//$NON-NLS$
		String addOnStringName = request.getParameter("values");//$NON-NLS$	
		String objectStore = request.getParameter("objectstore");//$NON-NLS$
		
		Logger.logDebug(this, methodName, request, "Request Parameter: app name = " + appName);//$NON-NLS$
		Logger.logDebug(this, methodName, request, "Request Parameter: desktop name = " + desktopName);//$NON-NLS$
		Logger.logDebug(this, methodName, request, "Request Parameter: AddonIds = " + addOnStringName);//$NON-NLS$
		Logger.logDebug(this, methodName, request, "Request Parameter: repository name = " + repositoryId);//$NON-NLS$
		
		// One combined message names all three parameters whichever is missing, and checking
		// continues, so an admin failure can be reported in the same response.
		if (repositoryId == null || repositoryId.length() == 0 || 
				addOnStringName == null || addOnStringName.length() == 0 ||
				objectStore == null || objectStore.length() == 0) {
			mediator.addError("error.parm.null", "repositoryId", "values", "objectStore");//$NON-NLS$
			setRequestHasErrors(request, true);
		}
		
		HttpSession session = (request != null) ? request.getSession() : null;
		if (session != null) {
			// Util.hasAdminUser reports through the mediator, and any mediator error at this
			// point, the missing-parameter one included, sets the flag. Without a session the
			// request fails with no message added.
			Util.hasAdminUser(request, appName, desktopName, mediator);
			if (mediator.getErrors() != null && !mediator.getErrors().isEmpty()) {
				setRequestHasErrors(request, true);
			}
		} else {
			setRequestHasErrors(request, true);
		}
		
		Logger.logExit(this, methodName, request);
		
		return !getRequestHasErrors(request);
	}
	
	/**
	 * Ensure that key parameters are excluded when logging this request.  This action
	 * does not use any key parameters.
	 * 
	 * @param request the HTTP request object
	 * @param response the HTTP response object
	 * @param params the HTTP parameters to exclude when logging
	 */
	@Override
	protected void logFDC(HttpServletRequest request, HttpServletResponse response, Object params, String methodName) {
	}
	
}
