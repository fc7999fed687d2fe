/*
 * Builds or tears down a repository data model on a content-management datastore. Run as a
 * command-line tool, main connects with the given database, user and schema, then takes one of two
 * paths. CREATE fixes the description attribute's display name and creates the default ACLs, then
 * runs the chosen model creators and finally adds entry-template and share-tracking attributes to
 * named item types. DELETE removes items, then item types with their child component types, then
 * attribute definitions, then ACLs and client privileges. createItemType is the hub: it retrieves
 * or creates an item type and adds attributes through componentTypeAddAttrs,
 * getAttrForComponentType and createAttr. Other helpers rebuild ACL entries from JSON permission
 * arrays and walk or delete folder trees.
 */
package com.ibm.ecm.dm;

import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.cm8.CM8SecurityService;
import com.ibm.ecm.security.cm8.CM8SecurityUtils;
import com.ibm.ecm.serviceability.AdminLogger;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKACLData;
import com.ibm.mm.sdk.common.DKAccessControlListICM;
import com.ibm.mm.sdk.common.DKAdminDomainsMgmtICM;
import com.ibm.mm.sdk.common.DKAttrDefICM;
import com.ibm.mm.sdk.common.DKAuthorizationMgmtICM;
import com.ibm.mm.sdk.common.DKComponentTypeDefICM;
import com.ibm.mm.sdk.common.DKDDO;
import com.ibm.mm.sdk.common.DKDatastoreDefICM;
import com.ibm.mm.sdk.common.DKException;
import com.ibm.mm.sdk.common.DKFolder;
import com.ibm.mm.sdk.common.DKItemTypeDefICM;
import com.ibm.mm.sdk.common.DKNVPair;
import com.ibm.mm.sdk.common.DKNotExistException;
import com.ibm.mm.sdk.common.DKPrivilegeSetICM;
import com.ibm.mm.sdk.common.DKResults;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.common.DKUsageError;
import com.ibm.mm.sdk.common.dkAccessControlList;
import com.ibm.mm.sdk.common.dkCollection;
import com.ibm.mm.sdk.common.dkEntityDef;
import com.ibm.mm.sdk.common.dkIterator;
import com.ibm.mm.sdk.common.dkResultSetCursor;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * All members are static, so the class is never instantiated. Each method receives the open
 * datastore connection and, where present, the request as parameters, and no mutable state is
 * shared between calls.
 */
@SuppressWarnings("unchecked")
public class CMDataModel {

	/**
	 * Holds the settings used to define one datastore attribute: name, description, type code,
	 * size and nullability. The static arrays below pass these to componentTypeAddAttrs when
	 * creating attributes and to deleteAttributes when removing them. Fields are set only by the
	 * constructor, so the shared instances act as constants.
	 */
	private static class PropertyDefinition {

		private String name = null;
		private String description = null;
		/**
		 * SDK attribute type code, handed unchanged to createAttr through getAttrForComponentType.
		 */
		private short type = 0;
		/**
		 * Applied only when the type code is 1, 2, 18 or 19 (see createAttr); definitions with
		 * other codes pass 0.
		 */
		private int size = 0;
		/**
		 * Re-applied by getAttrForComponentType to the attribute object every time it is fetched,
		 * including one that already exists in the datastore.
		 */
		private boolean nullable = true;
		PropertyDefinition(String name, String description, short type,
				int size, boolean nullable) {
			this.name = name;
			this.description = description;
			this.type = type;
			this.size = size;
			this.nullable = nullable;
		}
		public String getName() {
			return name;
		}
		public String getDescription() {
			return description;
		}
		public short getType() {
			return type;
		}
		public int getSize() {
			return size;
		}
		public boolean getNullable() {
			return nullable;
		}
	}

	public static final String DOCUMENT_ITEM_TYPE_NAME = "Document";

	public static final String FOLDER_ITEM_TYPE_NAME = "Folder";

	public static final String ROLE_ITEM_TYPE_NAME = "ICMRole";

	public static final String TEAMSPACE_ITEM_TYPE_NAME = "ICMTeamspace";

	public static final String TEAMSPACE_TEMPLATE_ITEM_TYPE_NAME = "ICMTeamspaceTemplate";

	/**
	 * Name of the child component type that _buildTeamspaceItemType adds under the teamspace item
	 * type to hold the JSON attribute; DELETE removes this child by name before removing its
	 * parent item type.
	 */
	public static final String TEAMSPACE_ITEM_TYPE_CHILD = "ICMTeamspaceData";

	public static final String TEAMSPACE_TEMPLATE_ITEM_TYPE_CHILD = "ICMTeamspaceTemplateData";

	public static final String SEARCH_ITEM_TYPE_NAME = "ICMSearch";

	public static final String SEARCH_ITEM_TYPE_CHILD = "ICMSearchData";

	public static final String ENTRY_TEMPLATE_ITEM_TYPE_NAME = "ICMEntryTemplate";

	public static final String ENTRY_TEMPLATE_ITEM_TYPE_CHILD = "ICMEntryTemplateData";
	
	/**
	 * Name given to the ICMTeamspace folder that createTeamspaceFolder places under the system
	 * root folder; getChild looks it up by this name before creating it.
	 */
	public static final String TEAMSPACE_PARENT_FOLDER = "Teamspaces";

	public static final String TEAMSPACE_TEMPLATE_PARENT_FOLDER = "Teamspace Templates";
	
	public static final String TEAMSPACE_ROLE_PARENT_FOLDER = "Roles";
	
	/**
	 * System attribute holding an item's name. getChild filters on it, setHierarchicalAttrs writes
	 * it, and createItemType adds it first to non-hierarchical types when asked.
	 */
	public static final String CM_ITEM_NAME = "ICM$NAME";

	public static final String NAME_ATTRIBUTE = "clbName";

	public static final String DESCRIPTION_ATTRIBUTE = "clbDescription";
	public static final String DESCRIPTION_DESCRIPTION = "Description";

	public static final String DEFAULT_DOC_TYPE_ATTRIBUTE = "clbDefaultDocType";

	public static final String GROUP_NAME_ATTRIBUTE = "clbGroupName";

	public static final String STATE_ATTRIBUTE = "clbState";

	public static final String TITLE_ATTRIBUTE = "clbTitle";

	public static final String TYPE_ATTRIBUTE = "clbType";

	/**
	 * JSON attribute shared by the teamspace and teamspace template child component types;
	 * deleteJsonAttributes removes it during DELETE.
	 */
	public static final String DATABASE_ATTRIBUTE = "clbJSONData";

	public static final String ROLE_TYPE_ATTRIBUTE = "clbRoleType";

	public static final String ROLE_PRIVSET_ATTRIBUTE = "clbPrivSetName";

	public static final String SEARCH_TYPE_ATTRIBUTE = "clbSearchType";

	public static final String AUTO_RUN_ATTRIBUTE = "clbAutoRun";

	public static final String SHOW_IN_TREE_ATTRIBUTE = "clbShowInTree";

	public static final String SEARCH_JSON_ATTRIBUTE = "clbSearchJSON";

	public static final String SEARCHING_REPOSITORIES_ATTRIBUTE = "clbSearchingRepositories";

	public static final String CONTENT_ELEMENTS_PRESENT = "ContentElementsPresent";

	public static final String ENTRY_TEMPLATE_TYPE_ATTRIBUTE = "clbETType";

	public static final String ENTRY_TEMPLATE_CLASS_ID_ATTRIBUTE = "clbETClassId";

	public static final String ENTRY_TEMPLATE_CLASS_NAME_ATTRIBUTE = "clbETClassName";

	public static final String ENTRY_TEMPLATE_WORKFLOW_NAME_ATTRIBUTE = "clbETWorkflowName";

	public static final String ENTRY_TEMPLATE_JSON_ATTRIBUTE = "clbETJSON";

	/**
	 * Joined with the folder item type's numeric ID to name its association child; for an item
	 * type with ID 1012 the child becomes "ICMAssociatedET1012".
	 */
	public static final String ENTRY_TEMPLATE_FOLDER_ASSOCIATION_CHILD_PREFIX = "ICMAssociatedET";

	public static final String ENTRY_TEMPLATE_FOLDER_ASSOCIATION_CHILD_DESCRIPTION = "Associated Entry Template";

	public static final String ENTRY_TEMPLATE_FOLDER_ASSOCIATION_SETTINGS_ATTRIBUTE = "clbAssociationSettings";

	public static final String ENTRY_TEMPLATE_FOLDER_ASSOCIATION_SETTINGS_DESCRIPTION = "Association Settings";

	public static final String ENTRY_TEMPLATE_FOLDER_ASSOCIATION_ENTRY_TEMPLATE_ID_ATTRIBUTE = "clbAssociatedEntryTemplateId";

	public static final String ENTRY_TEMPLATE_FOLDER_ASSOCIATION_ENTRY_TEMPLATE_ID_DESCRIPTION =  "Entry Template ID";

	public static final String ENTRY_TEMPLATE_ID_ATTRIBUTE =  "EntryTemplateId";
	public static final String ENTRY_TEMPLATE_ID_DESCRIPTION =  "Entry Template ID";

	/*
	 * New attribute for share tracking number
	 */
	public static final String SHARE_ID_ATTRIBUTE =  "clbShareId";
	/**
	 * SHARE_ID_LENGTH (500) is the size of the share ID attribute that addShareModelToItemType
	 * adds to each item type named by enableShareTracking.
	 */
	public static final String SHARE_ID_DESCRIPTION =  "Share ID";
	public static final int SHARE_ID_LENGTH =500;	

	/**
	 * Attribute type used for attributes that store item IDs.
	 */
	public static final short ITEMID_TYPE = 1;

	/**
	 * Size of attributes that store item IDs.
	 */
	public static final int ITEMID_SIZE = 26;
	
	
	
	/**
	 * 1048576 is 1024 × 1024; used as the size of the three JSON child attributes and of the
	 * association settings attribute, all created with type code 19.
	 */
	private static final int CLOB_LENGTH = 1048576;

	/**
	 * Privileges of the READ application set built by createCommonPrivilegeSets;
	 * addUsersOrGroupsToACL also falls back to the READ set for any permission ID it does not
	 * recognise.
	 */
	public static final String[] READONLY_PRIVSET =
		{
			"ItemSQLSelect",
			"ItemTypeQuery", 
			"ItemQuery",
			"ItemGetWorkList",
			"SystemQueryUserPrivs",
			"ClientPrint", 
			"ClientExport", 
			"ClientReadBasePart", 
			"ClientReadNoteLog",
			"ClientReadHistory",
			"ClientAdvancedSearch",
			"ClientReadAnnotation"
		};
	
	/**
	 * Contains all twelve read-only privileges plus item add, update, link, check-in/out, routing
	 * and client modify privileges, but none of ItemDelete, ItemDeletePart, ItemSetACL or
	 * UserACLOwner. Used for the EDIT set.
	 */
	public static final String[] EDIT_PRIVSET =
		{
			"ItemSQLSelect",
			"ItemTypeQuery", 
			"ItemQuery",
			"ItemAdd",
			"ItemSetUserAttr",
			"ItemMove", 
			"ItemLinkTo",
			"ItemLinked",
			"ItemAddPart",
			"ItemAddLink",
			"ItemRemoveLink",
			"ItemCheckInOut",
			"ItemUpdatePart",
			"ItemGetWorkList",
			"ItemGetWork",
			"ItemRoute",
			"ItemRouteStart",
			"ItemRouteEnd",
			"ItemUpdateWork",
			"SystemQueryUserPrivs",
			"ClientPrint", 
			"ClientExport", 
			"ClientReadBasePart",
			"ClientReadNoteLog",	
			"ClientReadHistory",
			"ClientAdvancedSearch", 
			"ClientImport",
			"ClientModifyBasePart",
			"ClientAddNewBasePart", 
			"ClientDeleteBasePart", 
			"ClientReadAnnotation",
			"ClientModifyAnnotation", 
			"ClientModifyNoteLog", 
			"ClientAddToNoteLog",
			"ClientScan"
		};

	/**
	 * The 35 edit privileges plus seven more: ItemDelete, ItemDeletePart, ItemGetAssignedWork,
	 * SystemQueryGroup, ItemSetACL, UserACLOwner and SystemDefinePrivs, giving 42 entries for the
	 * OWNER set.
	 */
	public static final String[] OWNER_PRIVSET =
		{
			"ItemSQLSelect",
			"ItemTypeQuery", 
			"ItemQuery",
			"ItemAdd",
			"ItemSetUserAttr",
			"ItemDelete",
			"ItemMove", 
			"ItemLinkTo",
			"ItemLinked",
			"ItemDeletePart",
			"ItemAddPart",
			"ItemAddLink",
			"ItemRemoveLink",
			"ItemCheckInOut",
			"ItemUpdatePart",
			"ItemGetWorkList",
			"ItemGetWork",
			"ItemRoute",
			"ItemRouteStart",
			"ItemRouteEnd",
			"ItemUpdateWork",
			"ItemGetAssignedWork",
			"SystemQueryUserPrivs",
			"SystemQueryGroup",
			"ItemSetACL",
			"UserACLOwner",
			"ClientPrint", 
			"ClientExport", 
			"ClientReadBasePart",
			"ClientReadNoteLog",	
			"ClientReadHistory",
			"ClientAdvancedSearch",
			"ClientImport",
			"ClientModifyBasePart",
			"ClientAddNewBasePart", 
			"ClientDeleteBasePart", 
			"ClientReadAnnotation",
			"ClientModifyAnnotation", 
			"ClientModifyNoteLog", 
			"ClientAddToNoteLog",
			"ClientScan",
			"SystemDefinePrivs"
		};

	/**
	 * The 42 owner privileges plus six client privileges, modifyRoles through
	 * addRemoveRoleParticipants. createTeamspaceClientPrivileges creates those six before
	 * createTeamspaceDataModel builds or updates the TEAMSPACE set from this list.
	 */
	public static final String[] TEAMSPACE_OWNER_PRIVSET =
		{
			"modifyRoles",
			"addNewSearches",
			"createNewSearches",
			"shareSearches",
			"addRemoveClasses",
			"addRemoveRoleParticipants",
			"SystemQueryGroup",
			"UserACLOwner",
			"SystemDefinePrivs",
			"SystemQueryUserPrivs",
			"ItemSQLSelect",
			"ItemTypeQuery", 
			"ItemQuery",
			"ItemAdd",
			"ItemSetUserAttr",
			"ItemDelete",
			"ItemMove", 
			"ItemLinkTo",
			"ItemLinked",
			"ItemDeletePart",
			"ItemAddPart",
			"ItemAddLink",
			"ItemRemoveLink",
			"ItemCheckInOut",
			"ItemUpdatePart",
			"ItemGetWorkList",
			"ItemGetWork",
			"ItemRoute",
			"ItemRouteStart",
			"ItemRouteEnd",
			"ItemUpdateWork",
			"ItemGetAssignedWork",
			"ItemSetACL",
			"ClientPrint", 
			"ClientExport", 
			"ClientReadBasePart",
			"ClientReadNoteLog",	
			"ClientReadHistory",
			"ClientAdvancedSearch",
			"ClientImport",
			"ClientModifyBasePart",
			"ClientAddNewBasePart", 
			"ClientDeleteBasePart", 
			"ClientReadAnnotation",
			"ClientModifyAnnotation", 
			"ClientModifyNoteLog", 
			"ClientAddToNoteLog",
			"ClientScan"
		};
	
	/**
	 * Client privilege names that createTeamspaceClientPrivileges creates, with each name also
	 * used as its description, and that deleteTeamspaceClientPrivileges removes. "Owner" is
	 * created here but is not part of the teamspace owner set.
	 */
	private static final String[] TEAMSPACE_CLIENT_PRIVILEGES =
		{
			"Owner",
			"modifyRoles",
			"addNewSearches",
			"createNewSearches",
			"shareSearches",
			"addRemoveClasses",
			"addRemoveRoleParticipants"
		};

	/**
	 * Default ACL names. createDefaultACLData creates them at the start of CREATE because
	 * createItemType only stores these names on the new item types; deleteACLs removes them at the
	 * end of DELETE.
	 */
	public static final String DOCUMENT_DEFAULT_ACL_NAME = "ClbDocumentACL";
	public static final String FOLDER_DEFAULT_ACL_NAME = "ClbFolderACL";
	public static final String SEARCH_DEFAULT_ACL_NAME = "ClbSearchACL";
	public static final String TEAMSPACE_DEFAULT_ACL_NAME = "ClbTeamspaceACL";
	public static final String TEAMSPACE_TEMPLATE_DEFAULT_ACL_NAME = "ClbTeamspaceTemplateACL";
	public static final String ENTRY_TEMPLATE_DEFAULT_ACL_NAME = "ClbEntryTemplateACL";

	public static final String DOCUMENT_DEFAULT_ACL_DESCRIPTION = "Default ACL used Documents";
	public static final String FOLDER_DEFAULT_ACL_DESCRIPTION = "Default ACL used Folders";
	public static final String SEARCH_DEFAULT_ACL_DESCRIPTION = "Default ACL used ICMSearches";
	public static final String TEAMSPACE_DEFAULT_ACL_DESCRIPTION = "Default ACL used for ICMTeamspaces";
	public static final String TEAMSPACE_TEMPLATE_DEFAULT_ACL_DESCRIPTION = "Default ACL used for ICMTeamspacesTemplates";
	public static final String ENTRY_TEMPLATE_DEFAULT_ACL_DESCRIPTION = "Default ACL used for ICMEntryTemplates";


	/**
	 * Display names that updateDescriptionDisplayName replaces with "Description"; the first
	 * equals the attribute's own name.
	 */
	public static final String OLD_TEAMSPACE_DISPLAY_NAME_FOR_DESCRIPTION = "clbDescription";
	public static final String OLD_SEARCH_DISPLAY_NAME_FOR_DESCRIPTION = "Search Description";
	
	/**
	 * Empty on purpose: Folder and Document are created with no attributes from this class, so
	 * componentTypeAddAttrs adds nothing for them.
	 */
	private static final PropertyDefinition[] teamspaceSimpleFolderItemTypeAttributeDefs =
	{
	};

	private static final PropertyDefinition[] teamspaceSimpleDocItemTypeAttributeDefs =
	{
	};

	/**
	 * One shared instance, type code 1 and size 1024, listed in the teamspace, role, search,
	 * edit-service template and entry-template definitions, so all those item types carry the same
	 * clbDescription attribute.
	 */
	private static final PropertyDefinition descriptionDefinition = 
		new PropertyDefinition(DESCRIPTION_ATTRIBUTE, DESCRIPTION_DESCRIPTION, (short) 1, 1024, true);

	/**
	 * Used for both the teamspace and the teamspace template item types, so the two types get the
	 * same seven attributes.
	 */
	private static final PropertyDefinition[] teamspaceAttributeDefs =
	{
		new PropertyDefinition(NAME_ATTRIBUTE, "", (short) 1, 255, true),
		descriptionDefinition,
		new PropertyDefinition(DEFAULT_DOC_TYPE_ATTRIBUTE, "Default teamspace item type name", (short) 1, 255, true),
		new PropertyDefinition(GROUP_NAME_ATTRIBUTE, "Teamspace group name", (short) 1, 255, true),
		new PropertyDefinition(STATE_ATTRIBUTE, "Teamspace state", (short) 4, 0, true),
		new PropertyDefinition(TITLE_ATTRIBUTE, "Teamspace title", (short) 1, 255, true),
		new PropertyDefinition(TYPE_ATTRIBUTE, "Teamspace type", (short) 1, 255, true)
	};

	/** The document item type of the edit service templates. */
	public static final String EDIT_SERVICE_TEMPLATE_ITEM_TYPE_NAME = "ClbEditServiceTemplate";

	/**
	 * Attributes of the edit service template item type: the shared description, a category ID of
	 * up to 255 characters and a default flag of size 8.
	 */
	private static final PropertyDefinition[] editServiceTemplateAttributeDefs =
	{
		descriptionDefinition,
		new PropertyDefinition("clbCategoryId", "Edit service template category", (short) 1, 255, true),
		new PropertyDefinition("clbDefault", "Default template of the category", (short) 1, 8, true)
	};

	/** The resource item type of the edit service drafts, and the reference attribute of a document to its draft. */
	public static final String EDIT_SERVICE_DRAFT_ITEM_TYPE_NAME = "ICMDraft";
	public static final String EDIT_SERVICE_DRAFT_ATTRIBUTE = "clbICMDraft";

	/**
	 * Attributes of the draft item type; the time stamp uses type code 9 with size 0, so
	 * createAttr sets no size for it.
	 */
	private static final PropertyDefinition[] editServiceDraftAttributeDefs =
	{
		new PropertyDefinition("clbLockId", "Lock of the draft", (short) 1, 1024, true),
		new PropertyDefinition("clbAppId", "Application of the draft", (short) 1, 255, true),
		new PropertyDefinition("clbTimeStamp", "Time of the draft", (short) 9, 0, true)
	};

	/**
	 * Draft reference attribute (type code 48) that createEditServiceDataModel adds to the
	 * Document item type.
	 */
	private static final PropertyDefinition[] editServiceDraftReferenceDefs =
	{
		new PropertyDefinition(EDIT_SERVICE_DRAFT_ATTRIBUTE, "Draft", (short) 48, 0, true)
	};

	/**
	 * Role attributes: description, a role type with type code 4 and the privilege set name of up
	 * to 255 characters.
	 */
	private static final PropertyDefinition[] roleAttributeDefs =
	{
		descriptionDefinition,
		new PropertyDefinition(ROLE_TYPE_ATTRIBUTE, "Role type defintion", (short) 4, 0, true),
		new PropertyDefinition(ROLE_PRIVSET_ATTRIBUTE, "", (short) 1, 255, true)
	};

	/**
	 * Search attributes; the three flags use type code 4 and carry no size.
	 */
	private static final PropertyDefinition[] searchAttributeDefs =
	{
		descriptionDefinition,
		new PropertyDefinition(SEARCH_TYPE_ATTRIBUTE, "Search type", (short) 4, 0, true),
		new PropertyDefinition(AUTO_RUN_ATTRIBUTE, "Run search when opened", (short) 4, 0, true),
		new PropertyDefinition(SHOW_IN_TREE_ATTRIBUTE, "Show search in the browse tree", (short) 4, 0, true)
	};

	/**
	 * Added on top of the search item type by createUnifiedSearchDataModel rather than forming a
	 * separate type.
	 */
	private static final PropertyDefinition[] unifiedSearchAttributeDefs =
	{
		new PropertyDefinition(SEARCHING_REPOSITORIES_ATTRIBUTE, "Repositories included in the unified search", (short) 1, 1024, true)
	};

	/**
	 * Entry template attributes; the class ID is limited to 32 characters and the type to 64.
	 */
	private static final PropertyDefinition[] entryTemplateAttributeDefs =
	{
		descriptionDefinition,
		new PropertyDefinition(ENTRY_TEMPLATE_TYPE_ATTRIBUTE, "Type", (short) 1, 64, true),
		new PropertyDefinition(ENTRY_TEMPLATE_CLASS_ID_ATTRIBUTE, "Class ID", (short) 1, 32, true),
		new PropertyDefinition(ENTRY_TEMPLATE_CLASS_NAME_ATTRIBUTE, "Class Name", (short) 1, 255, true),
		new PropertyDefinition(ENTRY_TEMPLATE_WORKFLOW_NAME_ATTRIBUTE, "Workflow Name", (short) 1, 255, true)
	};

	/**
	 * Added to an item type's own attributes when entry template tracking is enabled for it; uses
	 * the item ID type and size.
	 */
	private static final PropertyDefinition[] entryTemplateTrackingModelAttrDefs =
	{
		new PropertyDefinition(ENTRY_TEMPLATE_ID_ATTRIBUTE,
				ENTRY_TEMPLATE_ID_DESCRIPTION, ITEMID_TYPE, ITEMID_SIZE, true)
	};

	/**
	 * Single attribute added to an item type when share tracking is enabled for it.
	 */
	private static final PropertyDefinition[] shareTrackingModelAttrDefs =
	{
		new PropertyDefinition(SHARE_ID_ATTRIBUTE, SHARE_ID_DESCRIPTION, (short) 1, SHARE_ID_LENGTH, true )
	};

	/**
	 * Attributes of the association child component; both are non-nullable, which
	 * getAttrForComponentType applies to the fetched attribute objects.
	 */
	private static final PropertyDefinition[] entryTemplateAssociationModelChildAttrDefs =
	{
		new PropertyDefinition(ENTRY_TEMPLATE_FOLDER_ASSOCIATION_SETTINGS_ATTRIBUTE,
				ENTRY_TEMPLATE_FOLDER_ASSOCIATION_SETTINGS_DESCRIPTION, (short) 19, CLOB_LENGTH, false),
		new PropertyDefinition(ENTRY_TEMPLATE_FOLDER_ASSOCIATION_ENTRY_TEMPLATE_ID_ATTRIBUTE,
				ENTRY_TEMPLATE_FOLDER_ASSOCIATION_ENTRY_TEMPLATE_ID_DESCRIPTION, ITEMID_TYPE, ITEMID_SIZE, false)
	};

	/**
	 * Logged at debug level when fewer than four arguments are given. The types argument also
	 * accepts unifiedSearch, entryTemplate, privSet and the enable* keywords handled in main.
	 */
	private static final String usageString = 
		"Usage:  Java DataModelCM <operation> <database> <userid> <password> [<schema>] [<types>]        " +
		"where:        " +
		"operation = CREATE | DELETE         " +
		"database  = name of the CM database to operate on        " +
		"userid    = CM admin userid        " +
		"password  = password for CM admin userid        " +
		"schema    = database schema (optional, '.' may be used for no specified schema)        " +
		"types     = optional comma-delimited list of data model objects to create. " +
		"Data model objects include \"Teamspace\", \"Role\", \"Search\". " +
		"Example= \"Teamspace,Role\"";

	/**
	 * Target of the upper-cased first argument; any value that is not CREATE or DELETE falls back
	 * to CREATE.
	 */
	private enum Operation {
		CREATE,DELETE
	}

	/**
	 * Command-line entry point. Arguments are operation, database, user, password, then optional
	 * schema and types. Errors are logged and end the run without a non-zero exit status.
	 */
	public static void main(String[] args) {
		// Every helper called from main receives a null request; the helpers shown only forward
		// it, mostly to CM8SecurityService.
		String methodName = "main";


		Operation op = null;
		String command = null,
				database = null,
				userName = null,
				password = null,
				schema = null,
				typeStr = null;
		HttpServletRequest request = null;

		// configure logger
		AdminLogger.setLogLevel(4);
		AdminLogger.validateHttp = false;
		
		// validate incoming parameters
		if (args.length < 4) {
			AdminLogger.logDebug(CMDataModel.class, methodName, usageString);
			System.exit(0);
		}
		else {
			// The operation is upper-cased, so "delete" matches DELETE. The fifth argument is read
			// as the schema and the sixth as the type list.
			if (args.length > 0) command = args[0].toUpperCase();
			if (args.length > 1) database = args[1];
			if (args.length > 2) userName = args[2];
			if (args.length > 3) password = args[3];
			if (args.length > 4) schema = args[4];
			if (args.length > 5) typeStr = args[5];

		}

		// Operation is CREATE by default
		try {        	
			// Enum.valueOf throws for an unknown name, so "remove" or "list" runs CREATE rather
			// than stopping.
			op = Enum.valueOf(Operation.class, command);
		} catch (Exception e) {
			op = Operation.CREATE;
		}

		// Build the connect string with optional schema
		String connectString = "";
		// A missing or empty schema, or '.', leaves the connect string empty.
		if (schema != null && schema.length() > 0 && !schema.equals(".")) {            
			// For example a schema argument of ABC gives the connect string "SCHEMA=ABC".
			connectString = "SCHEMA=" + schema;
		}


		// parse data model types to create
		String[] types = null;
		if(typeStr != null) {
			// Split on commas only, without trimming, so "Teamspace, Role" yields " Role", which
			// matches no keyword and is skipped.
			types = typeStr.split(",");
		}

		DKDatastoreICM dsICM = null;
		try {
			// Establish the connection ...
			AdminLogger.logDebug(CMDataModel.class, methodName, "Connecting to datastore (Database '" + database + "', UserName '" + userName + "')...");
			// Connection failures go to the catch blocks below, and the finally block still
			// destroys the datastore object.
			dsICM = new DKDatastoreICM();        
			dsICM.connect(database, userName, password, connectString);            
			AdminLogger.logDebug(CMDataModel.class, methodName, "Connected to datastore (Database '" + dsICM.datastoreName() + "', UserName '" + dsICM.userName() + "').");

			// updateDescriptionDisplayName and createDefaultACLData run before any model creator,
			// so the ACL names given to new item types already exist.
			if(op == Operation.CREATE) {
				
				updateDescriptionDisplayName(dsICM);
				createDefaultACLData(request, dsICM);

                // Keep track of item types to add support for entry templates and share.
				// These item types are used in the code below that handles the parsing of
				// the types argument to the application.  We maintain a set of item types for
				// which entry templates are to be used for different use cases:
				//   - entry template tracking and entry template folder associations
				HashMap<String, boolean[]> enableItemTypesForETs = new HashMap<String, boolean[]>();
				// Share tracking only needs presence: any item type named in the map is enabled.
				// The entry-template map holds two flags per item type, index 0 for tracking and
				// index 1 for folder associations.
				HashMap<String, Boolean> enableItemTypesForShare = new HashMap<String, Boolean>();

				// create data models from command line arguments 
				if(types != null) {

					// Keywords without a colon are compared case-insensitively; the enable*
					// prefixes are case-sensitive. Unknown entries are ignored.
					for (int i=0; i<types.length; i++) {
						String type = types[i];

						if( type.equalsIgnoreCase("teamspace") ) {
							createTeamspaceDataModel(request, dsICM);
						}
						else if( type.equalsIgnoreCase("role") ) {
							createRoleDataModel(request, dsICM);
						}
						else if( type.equalsIgnoreCase("search") ) {
							createSearchDataModel(request, dsICM);
						}
						else if( type.equalsIgnoreCase("unifiedSearch") ) {
							createUnifiedSearchDataModel(request, dsICM);
						}
						else if( type.equalsIgnoreCase("entryTemplate") ) {
							createEntryTemplateDataModel(request, dsICM);
						}
						 else if (type.startsWith("enableEntryTemplateTracking")) {

							 // Text after the first colon is a semicolon-separated list.
							 // "enableEntryTemplateTracking:A;B" sets flag 0 for A and B; a later
							 // "enableEntryTemplateFolderAssociations:B" sets flag 1 for B,
							 // leaving A [true,false] and B [true,true]. Without a colon the
							 // keyword does nothing.
							 int actionIdSeparatorPos = type.indexOf(":");
							 if (actionIdSeparatorPos!= -1)
							 {
								 String itemTypeNames = type.substring(actionIdSeparatorPos+1);
								 // itemTypeNames parsed to support multiple item type names separated by a ";"
								for (String itemTypeName : itemTypeNames.split(";"))
								{
									 // The flags array is created once per item type name and
									 // reused, so tracking and association keywords for the same
									 // name combine into one entry.
									 boolean[] enableItemTypeForETs = enableItemTypesForETs.get(itemTypeName);
									 if (enableItemTypeForETs == null) {
										 enableItemTypeForETs = new boolean[2];
										 enableItemTypesForETs.put(itemTypeName, enableItemTypeForETs);
									 }
									enableItemTypeForETs[0] = true;
								}
							 }
						 }
						 else if (type.startsWith("enableEntryTemplateFolderAssociations")) {

							 // Same parsing as the tracking keyword, but it sets index 1 of the
							 // flags array.
							 int actionIdSeparatorPos = type.indexOf(":");
							 if (actionIdSeparatorPos!= -1)
							 {
								 String itemTypeNames = type.substring(actionIdSeparatorPos+1);
								// itemTypeNames parsed to support multiple item type names separated by a ";"
								for (String itemTypeName : itemTypeNames.split(";"))
								{
									 boolean[] enableItemTypeForETs = enableItemTypesForETs.get(itemTypeName);
									 if (enableItemTypeForETs == null) {
										 enableItemTypeForETs = new boolean[2];
										 enableItemTypesForETs.put(itemTypeName, enableItemTypeForETs);
									 }
									enableItemTypeForETs[1] = true;
								}
							 }
						 }
						 else if (type.startsWith("enableShareTracking")) {

							 // Each name after the colon is added once to the share map; repeating
							 // a name leaves a single entry.
							 AdminLogger.logInfo(CMDataModel.class, methodName, "type: "+type);
							 int actionIdSeparatorPos = type.indexOf(":");
							 if (actionIdSeparatorPos!= -1)
							 {
								 String itemTypeNames = type.substring(actionIdSeparatorPos+1);
								// itemTypeNames parsed to support multiple item type names separated by a ";"
								for (String itemTypeName : itemTypeNames.split(";"))
								{
									 boolean enableItemTypeForShares = enableItemTypesForShare.get(itemTypeName) != null;
									 AdminLogger.logInfo(CMDataModel.class, methodName, "itemTypeName is enabled: "+enableItemTypeForShares);
										 if (!enableItemTypeForShares) {
											 enableItemTypesForShare.put(itemTypeName, Boolean.valueOf(true));
										 }
									 enableItemTypeForShares = Boolean.valueOf(true);
								}
							 }
						 }
						else if ( type.equalsIgnoreCase("privSet")){
							// Creates the READ, EDIT and OWNER privilege sets; the teamspace set
							// comes from the teamspace keyword instead.
							createCommonPrivilegeSets(request, dsICM);
						}
					}

				}
				else {

					// With no types argument all six creators run in this order, and no enable*
					// work is done because both maps stay empty.
					createTeamspaceDataModel(request, dsICM);
					createRoleDataModel(request, dsICM);
					createSearchDataModel(request, dsICM);
					createUnifiedSearchDataModel(request, dsICM);
					createEntryTemplateDataModel(request, dsICM);
					createCommonPrivilegeSets(request, dsICM);
				}

				// If the user has indicated that entry templates are to be enabled for certain
				// item types, then add the necessary tracking or folder association models to
				// the relevant item types in the object store:
				if (!enableItemTypesForETs.isEmpty())
				{
					// Runs after the creators, so item types created earlier in this run can be
					// extended. Each item type is updated once with both flags applied.
					for (String itemTypeName : enableItemTypesForETs.keySet())
					{
						boolean[] enableItemTypeForETs = enableItemTypesForETs.get(itemTypeName);
						addEntryTemplateModelsToItemType(request, dsICM, itemTypeName, enableItemTypeForETs[0], enableItemTypeForETs[1]);
					}
				}
				
				// Each entry's value is always true, so every listed item type receives the share
				// ID attribute.
				if (!enableItemTypesForShare.isEmpty())
				{
					for (String itemTypeName : enableItemTypesForShare.keySet())
					{
						boolean enableItemTypeForShares = enableItemTypesForShare.get(itemTypeName).booleanValue();
						AdminLogger.logInfo(CMDataModel.class, methodName, "add share support to itemTypeName: "+itemTypeName);
						addShareModelToItemType(request, dsICM, itemTypeName, enableItemTypeForShares);
					}
				}
			} 
			// delete data models
			else if(op == Operation.DELETE) {

				//delete items
				deleteItems(request,"/" + SEARCH_ITEM_TYPE_NAME, dsICM);
				// Items of each type are deleted before any item type, item types before the
				// attribute definitions they use, and ACLs and client privileges last. Each
				// deleteItems call logs its own failure and DELETE continues with the next step.
				deleteItems(request,"/" + ROLE_ITEM_TYPE_NAME, dsICM);
				deleteItems(request,"/" + TEAMSPACE_ITEM_TYPE_NAME, dsICM);
				deleteItems(request,"/" + TEAMSPACE_TEMPLATE_ITEM_TYPE_NAME, dsICM);
				deleteItems(request,"/" + DOCUMENT_ITEM_TYPE_NAME, dsICM);
				deleteItems(request,"/" + FOLDER_ITEM_TYPE_NAME, dsICM);
				deleteItems(request,"/" + ENTRY_TEMPLATE_ITEM_TYPE_NAME, dsICM);
				

				//delete item type
				deleteItemType(request, dsICM, SEARCH_ITEM_TYPE_NAME, SEARCH_ITEM_TYPE_CHILD);
				// Types created with a JSON child component pass the child's name, so
				// deleteItemType removes the child before its parent.
				deleteItemType(request, dsICM, TEAMSPACE_ITEM_TYPE_NAME, TEAMSPACE_ITEM_TYPE_CHILD);
				deleteItemType(request, dsICM, TEAMSPACE_TEMPLATE_ITEM_TYPE_NAME, TEAMSPACE_TEMPLATE_ITEM_TYPE_CHILD);
				deleteItemType(request, dsICM, ROLE_ITEM_TYPE_NAME, null);
				deleteItemType(request, dsICM, DOCUMENT_ITEM_TYPE_NAME, null);
				deleteItemType(request, dsICM, FOLDER_ITEM_TYPE_NAME, null);
				deleteItemType(request, dsICM, ENTRY_TEMPLATE_ITEM_TYPE_NAME, ENTRY_TEMPLATE_ITEM_TYPE_CHILD);

				//delete attributes
				deleteAttributes(request, dsICM, searchAttributeDefs);
				// clbDescription is listed in several of these arrays; once it has been removed,
				// later lookups return null and that entry is skipped.
				deleteAttributes(request, dsICM, unifiedSearchAttributeDefs);
				deleteAttributes(request, dsICM, teamspaceAttributeDefs);
				deleteAttributes(request, dsICM, roleAttributeDefs);
				deleteAttributes(request, dsICM, entryTemplateAttributeDefs);
				deleteJsonAttributes(request, dsICM);

				//delete ACLs
				deleteACLs(request, dsICM);
				// Removes all user ACLs through the security service; a SecurityException is
				// swallowed, as in deleteACLs.
				deleteUserACLs(request, dsICM);
				deleteTeamspaceClientPrivileges(request, dsICM);
			}
		}
		catch(DKException exc) {
			// DKException is caught first so that its overload of printException can log the name,
			// error ID, state and code.
			printException(request, exc);
		}
		catch(Exception exc) {
			printException(request, exc);
		}
		finally {
			// Runs after success or failure: disconnects when still connected and always destroys
			// the datastore object; a failure here is only logged.
			if (dsICM != null) {
				try {
					if (dsICM.isConnected()) dsICM.disconnect();
					dsICM.destroy();
				} catch (Exception exc) {
					printException(request, exc);
				}
			}
		}
	}

	/**
	 * All six deletions share one try block, so if one throws a SecurityException the deletions
	 * after it are not attempted and the method still returns normally.
	 */
	public static void deleteACLs(HttpServletRequest request, DKDatastoreICM dsICM) {
		String methodName = "deleteACLs";
		AdminLogger.logEntry(CMDataModel.class, methodName);

		try {
			CM8SecurityService service = new CM8SecurityService(null, dsICM);
			service.deleteACL(DOCUMENT_DEFAULT_ACL_NAME);
			service.deleteACL(FOLDER_DEFAULT_ACL_NAME);
			service.deleteACL(TEAMSPACE_DEFAULT_ACL_NAME);
			service.deleteACL(SEARCH_DEFAULT_ACL_NAME);
			service.deleteACL(TEAMSPACE_TEMPLATE_DEFAULT_ACL_NAME);
			service.deleteACL(ENTRY_TEMPLATE_DEFAULT_ACL_NAME);
		} catch (com.ibm.ecm.security.SecurityException  e) {
			// we don't care if we fail to delete and ACL.
		}

		AdminLogger.logExit(CMDataModel.class, methodName);
	}

	/**
	 * Builds the security service with a null request and asks it to delete all user ACLs; a
	 * SecurityException is ignored.
	 */
	public static void deleteUserACLs(HttpServletRequest request, DKDatastoreICM dsICM) {
		try {
			CM8SecurityService service = new CM8SecurityService(null, dsICM);
			service.deleteAllUserACLs();
		} catch (com.ibm.ecm.security.SecurityException  e) {
			// we don't care if we fail to delete and ACL.
		}
	}

	/**
	 * Deletes the three JSON clob attributes by name, skipping any that retrieveAttr returns as
	 * null. Any exception is logged and ends the method without reaching the caller, which also
	 * skips the remaining attributes.
	 */
	public static void deleteJsonAttributes(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception
	{
		String methodName = "deleteJsonAttributes";
		AdminLogger.logEntry(CMDataModel.class, methodName);
		DKAttrDefICM attr;

		try
		{
			DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
			// clbSearchJSON
			attr = (DKAttrDefICM) dsDefICM.retrieveAttr(SEARCH_JSON_ATTRIBUTE);
			AdminLogger.logInfo(CMDataModel.class, methodName, SEARCH_JSON_ATTRIBUTE+"  : "+attr);
			if ( null != attr) {
				attr.del();
			}

			// clbJSONData
			attr = (DKAttrDefICM) dsDefICM.retrieveAttr(DATABASE_ATTRIBUTE);
			AdminLogger.logInfo(CMDataModel.class, methodName, DATABASE_ATTRIBUTE +" : "+attr);
			if ( null != attr) {
				attr.del();
			}

			// clbETJSON
			attr = (DKAttrDefICM) dsDefICM.retrieveAttr(ENTRY_TEMPLATE_JSON_ATTRIBUTE);
			AdminLogger.logInfo(CMDataModel.class, methodName, ENTRY_TEMPLATE_JSON_ATTRIBUTE +"  : "+attr);
			if ( null != attr) {
				attr.del();
			}
		} catch ( Exception e ) {
			AdminLogger.logError(CMDataModel.class, methodName, "Exception: ", e);
		}

		AdminLogger.logExit(CMDataModel.class, methodName);
	}

	/*
	 * If the description attribute's display name is missing or one of the old values, update it to "Description".
	 */
	public static void updateDescriptionDisplayName (DKDatastoreICM dsICM) throws Exception
	{
		// When the attribute is missing nothing changes; it is created later with "Description"
		// through descriptionDefinition.
		DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
		DKAttrDefICM descrAttr;

		descrAttr = (DKAttrDefICM) dsDefICM.retrieveAttr(DESCRIPTION_ATTRIBUTE);

		if ( descrAttr != null) {
			String description = descrAttr.getDescription();
			if (description == null || description.equals(OLD_TEAMSPACE_DISPLAY_NAME_FOR_DESCRIPTION) || description.equals(OLD_SEARCH_DISPLAY_NAME_FOR_DESCRIPTION))
			{
				descrAttr.setDescription(DESCRIPTION_DESCRIPTION);
				// update stores the new display name, and clearCache makes later definition
				// retrievals read from the datastore again.
				dsDefICM.update(descrAttr);
				dsDefICM.clearCache();
			}
		}
	}

	/**
	 * Creates the named ACL only when retrieval yields null or throws. An ACL that already exists
	 * is left exactly as it is, with no change to its description or domains. A new ACL gets ACL
	 * type 0 and every listed admin domain when the list is non-empty.
	 */
	private static void createDefaultACL(DKDatastoreICM dsICM, DKAuthorizationMgmtICM authorMgmt, dkCollection domains, String aclName, String aclDescription) throws Exception {

		String methodName = "createDefaultACL";          
		dkAccessControlList acl = null;
		AdminLogger.logDebug(CMDataModel.class, methodName, "retrieve ACL for: "+aclName);
		
		// if the acl doesn't exist catch the exception and create a new one.
		try {
			acl = authorMgmt.retrieveAccessControlList(aclName); 
		} catch(Exception e) {
			// we don't care if acl does not exist 
		}
		AdminLogger.logDebug(CMDataModel.class, methodName, "retrieve ACL = " + acl);
		if(acl == null) { 
			acl = new DKAccessControlListICM(dsICM);       
			if (domains != null && domains.cardinality() > 0) {
				((DKAccessControlListICM)acl).setAdminDomains(domains);
			}
			acl.setACLType((short) 0);
			acl.setName(aclName);
			acl.setDescription(aclDescription);
			authorMgmt.add(acl);
			
		}
		else {
			AdminLogger.logInfo(CMDataModel.class, methodName, "did not create or update: "+aclName);
		}

	}

	/**
	 * This method creates the default ACLs required by item types specified in the create data
	 * model API.
	 * @param request - the current request.
	 * @param dsICM - object store connection used for this process.
	 * @throws Exception
	 */
	public static void createDefaultACLData(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {

		// Admin domains are read once and shared by all six ACLs; when listing fails, domains
		// stays null and the ACLs are created without admin domains.
		DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);
		DKAdminDomainsMgmtICM adminDomainMgmt = CMUtil.getAdminDomainsMgmt(dsICM);
		dkAccessControlList acl = null;

		dkCollection domains = null;
				// if domains cannot be retrieve just use undefined admin domain
				try {
					domains = adminDomainMgmt.listAdminDomains();
				} catch (Exception e1) {
					// we don't care
				}


				createDefaultACL(dsICM, authorMgmt, domains, TEAMSPACE_DEFAULT_ACL_NAME, TEAMSPACE_DEFAULT_ACL_DESCRIPTION);
				createDefaultACL(dsICM, authorMgmt, domains, TEAMSPACE_TEMPLATE_DEFAULT_ACL_NAME, TEAMSPACE_TEMPLATE_DEFAULT_ACL_DESCRIPTION);
				createDefaultACL(dsICM, authorMgmt, domains, SEARCH_DEFAULT_ACL_NAME, SEARCH_DEFAULT_ACL_DESCRIPTION);
				createDefaultACL(dsICM, authorMgmt, domains, FOLDER_DEFAULT_ACL_NAME, FOLDER_DEFAULT_ACL_DESCRIPTION);
				createDefaultACL(dsICM, authorMgmt, domains, DOCUMENT_DEFAULT_ACL_NAME, DOCUMENT_DEFAULT_ACL_DESCRIPTION);
				createDefaultACL(dsICM, authorMgmt, domains, ENTRY_TEMPLATE_DEFAULT_ACL_NAME, ENTRY_TEMPLATE_DEFAULT_ACL_DESCRIPTION);
	}

	/**
	 * The loop sits inside one try, so the first failed deletion stops the remaining ones;
	 * creating the security service lies outside the try and can still throw to the caller.
	 */
	private static void deleteTeamspaceClientPrivileges(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {
		CM8SecurityService securityService = new CM8SecurityService(request, dsICM);
		try {
			for (int i=0; i<TEAMSPACE_CLIENT_PRIVILEGES.length; i++) {
				securityService.deletePrivilege(TEAMSPACE_CLIENT_PRIVILEGES[i]);
			}
		}
		catch(Exception exc) {
			//keep going
		}
	}

	/**
	 * No exception is caught here, so a failed creation stops createTeamspaceDataModel before the
	 * teamspace privilege set is built.
	 */
	private static void createTeamspaceClientPrivileges(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {
		String methodName = "createTeamspaceClientPrivileges";
		CM8SecurityService securityService = new CM8SecurityService(request, dsICM);
		for (int i=0; i<TEAMSPACE_CLIENT_PRIVILEGES.length; i++) {
			AdminLogger.logInfo(CMDataModel.class, methodName, "creating privilege: "+TEAMSPACE_CLIENT_PRIVILEGES[i]);
			securityService.createPrivilege(TEAMSPACE_CLIENT_PRIVILEGES[i], TEAMSPACE_CLIENT_PRIVILEGES[i]);
		}
	}




	/**
	 * Creates the READ, EDIT and OWNER application sets from the three privilege arrays, in that
	 * order. An exception is logged and rethrown, so a failure on EDIT leaves READ created and
	 * OWNER untouched.
	 */
	public static void createCommonPrivilegeSets(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {
		String methodName = "createPrivilegeSets";
		AdminLogger.logEntry(CMDataModel.class, methodName);

		try {
			CM8SecurityService securityService = new CM8SecurityService(request, dsICM);
			List<String> privs = Arrays.asList(READONLY_PRIVSET);
			String description = "Privilege Set for read only access";
			securityService.createPrivilegeSet(SecurityConstants.AppPrivilegeSets.READ.getValue(), description, privs);
			
			privs = Arrays.asList(EDIT_PRIVSET);
			description = "Privilege Set for edit access";
			securityService.createPrivilegeSet(SecurityConstants.AppPrivilegeSets.EDIT.getValue(), description, privs);
			
			privs = Arrays.asList(OWNER_PRIVSET);
			description = "Privilege Set for full access";
			securityService.createPrivilegeSet(SecurityConstants.AppPrivilegeSets.OWNER.getValue(), description, privs);
		}
		catch (Exception e) {
			AdminLogger.logError(CMDataModel.class, methodName, "Exception: ", e);
			throw e;
		}
		AdminLogger.logExit(CMDataModel.class, methodName);
	}


	/**
	 * Order matters: client privileges, then the TEAMSPACE privilege set, then the teamspace and
	 * template item types with their JSON children, then both root folders, then the Folder and
	 * Document item types. A null item type stops the sequence with an exception.
	 */
	public static void createTeamspaceDataModel(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {

		createTeamspaceClientPrivileges(request, dsICM);

		CM8SecurityService securityService = new CM8SecurityService(request, dsICM);
		List<String> privs = Arrays.asList(TEAMSPACE_OWNER_PRIVSET);
		String description = "Privilege Set to create teamspaces";
		// updatePrivilegeSet returning false means the set was not updated, so it is created with
		// the same privilege list.
		if (!securityService.updatePrivilegeSet(SecurityConstants.AppPrivilegeSets.TEAMSPACE.getValue(), privs)) {
			securityService.createPrivilegeSet(SecurityConstants.AppPrivilegeSets.TEAMSPACE.getValue(), description, privs);
		}
		//create teamspace item type
		DKItemTypeDefICM itemType = createItemType(request, dsICM, TEAMSPACE_ITEM_TYPE_NAME, true, false, teamspaceAttributeDefs, true, true, TEAMSPACE_DEFAULT_ACL_NAME,
				true, 0);
				if (itemType != null)
				{
					_buildTeamspaceItemType(request, dsICM, itemType, TEAMSPACE_ITEM_TYPE_CHILD);

					//create Teamspace template item type
					itemType = createItemType(request, dsICM, TEAMSPACE_TEMPLATE_ITEM_TYPE_NAME, true, false, teamspaceAttributeDefs, true, true,
							TEAMSPACE_TEMPLATE_DEFAULT_ACL_NAME, true, 0);
							if (itemType != null)
							{
								_buildTeamspaceItemType(request, dsICM, itemType, TEAMSPACE_TEMPLATE_ITEM_TYPE_CHILD);
								
								//setup root folders
								createTeamspaceTemplateFolder(request, dsICM);
								createTeamspaceFolder(request, dsICM);

								createFolderAndDocItemType(request, dsICM);
							}
							else
							{
								throw new Exception("Error creating item type: " + TEAMSPACE_TEMPLATE_ITEM_TYPE_NAME);
							}
				}
				else
				{
					throw new Exception("Error creating item type: " + TEAMSPACE_ITEM_TYPE_NAME);
				}
	}

	/**
	 * Adds a JSON child component type under the given name if it is not already there, then
	 * updates the item type. The update also stores attributes that createItemType added in memory
	 * to an item type that already existed, since that path does not update.
	 */
	private static void _buildTeamspaceItemType(HttpServletRequest request, DKDatastoreICM dsICM, DKItemTypeDefICM itemType, String childName) 
	throws Exception
	{
		String methodName = "_buildTeamspaceItemType";
		DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();

		// create json data child component type on item type.
		dkEntityDef childCompType = null;
		try {
			// Any error in the lookup counts as "child absent", and a new child is then built.
			childCompType = itemType.retrieveSubEntity(childName);
		} catch (Exception ex) {} // we do not care if any exception occurs during this call.
		AdminLogger.logDebug(CMDataModel.class, methodName, "childCompType = "+childCompType);
		if( childCompType == null ) {

			DKAttrDefICM childAttr = (DKAttrDefICM) dsDefICM.retrieveAttr(DATABASE_ATTRIBUTE);
			if ( childAttr == null )
			{
				// The teamspace call creates the clbJSONData definition; the template call then
				// finds it through retrieveAttr and reuses it.
				childAttr = getAttrForComponentType(request, dsICM, DATABASE_ATTRIBUTE, "Teamspace Data", (short) 19, CLOB_LENGTH, true);
			}

			AdminLogger.logDebug(CMDataModel.class, methodName, "Creating child component for json data");
			DKComponentTypeDefICM compType = new DKComponentTypeDefICM(dsICM);
			compType.setName(childName);
			compType.setDescription("Teamspace Clob data");
			compType.setDeleteRule((short) 1);
			compType.addAttr(childAttr);                                
			itemType.addSubEntity(compType);
		}

		itemType.update();

	}

	/**
	 * Creates or extends Document (non-hierarchical, resource classification) and then Folder
	 * (hierarchical, folders-only, type item), each with item-level ACLs. Exceptions are logged,
	 * not rethrown, so a Document failure also skips Folder and the caller continues.
	 */
	public static void createFolderAndDocItemType(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {

		String methodName = "createFolderAndDocItemType";
		AdminLogger.logEntry(CMDataModel.class, methodName);
		
		try {
			DKItemTypeDefICM itemType = createItemType(request, dsICM, DOCUMENT_ITEM_TYPE_NAME, false, false, teamspaceSimpleDocItemTypeAttributeDefs, false, true, DOCUMENT_DEFAULT_ACL_NAME, false, 0);
			              
			// update follows each createItemType call because an existing item type only had
			// attributes added in memory.
			itemType.update();
						CMAttrs.addAttrToItemTypeIfNeeded(request, dsICM, DOCUMENT_ITEM_TYPE_NAME, false);
						itemType = createItemType(request, dsICM, FOLDER_ITEM_TYPE_NAME, true, false, teamspaceSimpleFolderItemTypeAttributeDefs, true, true, FOLDER_DEFAULT_ACL_NAME, true, 0);
						itemType.update();
					}
					catch(Exception e) {
						AdminLogger.logError(CMDataModel.class, methodName, "Exception: ", e);
					}
		
					AdminLogger.logExit(CMDataModel.class, methodName);
				}

				/**
				 * Role items use the teamspace template default ACL, with no item-level ACLs and
				 * no folder behaviour; after the item type is stored, updateRoles extends the role
				 * privilege sets.
				 */
				public static void createRoleDataModel(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {

					DKItemTypeDefICM itemType = createItemType(request, dsICM, ROLE_ITEM_TYPE_NAME, false, false, roleAttributeDefs, false, false, TEAMSPACE_TEMPLATE_DEFAULT_ACL_NAME, true,
							0);
							itemType.update();
							
							CMAttrs.addAttrToItemTypeIfNeeded(request, dsICM, ROLE_ITEM_TYPE_NAME, false);

							// add the ItemMove and ItemRemoveLink privileges to the role privilege sets.
							updateRoles(request, dsICM);

				}

				/**
				 * Computes three privilege set names with generatePrivSetNameHash: from the full
				 * 14-entry list, then without modifyRoles (13 entries), then also without
				 * createNewSearches (12 entries). The removals are cumulative, so each hash comes
				 * from the list left by the step before. Each set that can be updated gains
				 * ItemMove and ItemRemoveLink; a failure on one set is ignored and the next is
				 * still tried.
				 */
				public static void updateRoles(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {
					try {
						CM8SecurityService service = new CM8SecurityService(null, dsICM);
						List<String> privList = new ArrayList<String>(Arrays.asList(new String[] { "modifyItemProperties", "fileInFolders", "viewContent", "modifyRoles",
								"viewItemProperties", "addNewSearches", "createSubfolders", "deleteItems", "modifyItemPermissions", "createItems", "modifyContent", "createNewSearches",
								"addRemoveRoleParticipants", "addRemoveClasses" }));
								List<String> newPrivs = new ArrayList<String>();
								newPrivs.add("ItemMove");
								newPrivs.add("ItemRemoveLink");
								String privSetHashName = CM8SecurityUtils.generatePrivSetNameHash(privList);
								try {
									service.updatePrivilegeSet(privSetHashName, newPrivs);
								} catch (Exception e2) {
								}

								privList.remove("modifyRoles");
								privSetHashName = CM8SecurityUtils.generatePrivSetNameHash(privList);
								try {
									service.updatePrivilegeSet(privSetHashName, newPrivs);
								} catch (Exception e1) {
								}

								privList.remove("createNewSearches");
								privSetHashName = CM8SecurityUtils.generatePrivSetNameHash(privList);
								try {
									service.updatePrivilegeSet(privSetHashName, newPrivs);
								} catch (Exception e) {
								}

					} catch (Exception e) {
					}
				}
				
				/**
				 * Builds the search item type with its clbSearchJSON child and returns the stored
				 * definition so createUnifiedSearchDataModel can extend it; throws when
				 * createItemType yields null.
				 */
				public static DKItemTypeDefICM createSearchDataModel(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {

					String methodName = "createSearchDataModel";
					DKItemTypeDefICM itemType = createItemType(request, dsICM, SEARCH_ITEM_TYPE_NAME, false, false, searchAttributeDefs, false, true, SEARCH_DEFAULT_ACL_NAME, true,
							0);
					if (itemType != null)
					{
						// create json data child component type on item type.                           
						DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
						dkEntityDef childCompType = null;
						try {
							childCompType = itemType.retrieveSubEntity(SEARCH_ITEM_TYPE_CHILD);
						} catch (Exception ex) {} // we do not care if any exception occurs during this call.
						AdminLogger.logDebug(CMDataModel.class, methodName, "childCompType = "+childCompType);
						if( childCompType == null ) {
							DKAttrDefICM childAttr = (DKAttrDefICM) dsDefICM.retrieveAttr(SEARCH_JSON_ATTRIBUTE);
							if ( childAttr == null )
							{
								childAttr = getAttrForComponentType(request, dsICM, SEARCH_JSON_ATTRIBUTE, "Saved search data", (short) 19, CLOB_LENGTH, true);                                        

							}

							AdminLogger.logDebug(CMDataModel.class, methodName, "Creating child component for json data");
							DKComponentTypeDefICM compType = new DKComponentTypeDefICM(dsICM);
							compType.setName(SEARCH_ITEM_TYPE_CHILD);
							compType.setDescription("Search clob data");
							compType.setDeleteRule((short) 1);
							compType.addAttr(childAttr);                                
							itemType.addSubEntity(compType);
						}

						// Stores the child and any attributes added by createItemType before
						// CMAttrs works on the item type by name.
						itemType.update();
						CMAttrs.addAttrToItemTypeIfNeeded(request, dsICM, SEARCH_ITEM_TYPE_NAME, false);                         
					}
					else
					{
						throw new Exception("Error creating item type: " + SEARCH_ITEM_TYPE_NAME);
					}	
					return itemType;
				}

				/**
				 * Runs the whole search model creation first, so a run that also lists "search"
				 * repeats those steps against the existing type. It then adds the repository list
				 * attribute and stores it.
				 */
				public static void createUnifiedSearchDataModel(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {
					String methodName = "createUnifiedSearchDataModel";

					DKItemTypeDefICM itemType = createSearchDataModel(request, dsICM);
					if (itemType != null)
					{
						componentTypeAddAttrs(request, dsICM, itemType, unifiedSearchAttributeDefs );
						itemType.update();
					}
					else
					{
						throw new Exception("Error creating item type: " + SEARCH_ITEM_TYPE_NAME);
					}
				}

				/**
				 * Creates the document item type of the edit service templates, with its
				 * description, category and default flag, and the item type of the drafts, with
				 * the draft reference on the Document item type the edit service creates documents
				 * of, when they do not exist yet.
				 */
				public static void createEditServiceDataModel(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {
					// The template type gets ICM$NAME as its first attribute and resource
					// classification. The draft type is created the same way without the name
					// attribute. The last call either adds the draft reference to an existing
					// Document type or creates Document with only that attribute; update stores
					// the result in both cases.
					DKItemTypeDefICM itemType = createItemType(request, dsICM, EDIT_SERVICE_TEMPLATE_ITEM_TYPE_NAME, false, true,
							editServiceTemplateAttributeDefs, false, true, DOCUMENT_DEFAULT_ACL_NAME, false, 0);
					if (itemType == null)
					{
						throw new Exception("Error creating item type: " + EDIT_SERVICE_TEMPLATE_ITEM_TYPE_NAME);
					}
					itemType.update();
					createItemType(request, dsICM, EDIT_SERVICE_DRAFT_ITEM_TYPE_NAME, false, false,
							editServiceDraftAttributeDefs, false, true, DOCUMENT_DEFAULT_ACL_NAME, false, 0).update();
					createItemType(request, dsICM, DOCUMENT_ITEM_TYPE_NAME, false, false,
							editServiceDraftReferenceDefs, false, true, DOCUMENT_DEFAULT_ACL_NAME, false, 0).update();
				}

				/**
				 * Entry templates get ICM$NAME first, type-item classification and version control
				 * 2, then an ICMEntryTemplateData child holding the clbETJSON clob attribute,
				 * built the same way as the search child.
				 */
				public static void createEntryTemplateDataModel(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {
					String methodName = "createEntryTemplateDataModel";

					AdminLogger.logDebug(CMDataModel.class, methodName, "Creating entry template data model");
					DKItemTypeDefICM itemType = createItemType(request, dsICM, ENTRY_TEMPLATE_ITEM_TYPE_NAME, false, true, entryTemplateAttributeDefs, false, true, ENTRY_TEMPLATE_DEFAULT_ACL_NAME, true,
							2);
					if (itemType != null)
					{

						// create json data child component type on item type.                           
						DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
						dkEntityDef childCompType = null;
						try {
							childCompType = itemType.retrieveSubEntity(ENTRY_TEMPLATE_ITEM_TYPE_CHILD);
						} catch (Exception ex) {} // we do not care if any exception occurs during this call.
						AdminLogger.logDebug(CMDataModel.class, methodName, "childCompType = "+childCompType);
						if( childCompType == null ) {
							DKAttrDefICM childAttr = (DKAttrDefICM) dsDefICM.retrieveAttr(ENTRY_TEMPLATE_JSON_ATTRIBUTE);
							if ( childAttr == null )
							{
								childAttr = getAttrForComponentType(request, dsICM, ENTRY_TEMPLATE_JSON_ATTRIBUTE, "Entry template data", (short) 19, CLOB_LENGTH, true);                                        

							}

							AdminLogger.logDebug(CMDataModel.class, methodName, "Creating child component for json data");
							DKComponentTypeDefICM compType = new DKComponentTypeDefICM(dsICM);
							compType.setName(ENTRY_TEMPLATE_ITEM_TYPE_CHILD);
							compType.setDescription("Entry template clob data");
							compType.setDeleteRule((short) 1);
							compType.addAttr(childAttr);                                
							itemType.addSubEntity(compType);
						}

						itemType.update();

						CMAttrs.addAttrToItemTypeIfNeeded(request, dsICM, ENTRY_TEMPLATE_ITEM_TYPE_NAME, false);                         
					}
					else
					{
						throw new Exception("Error creating item type: " + ENTRY_TEMPLATE_ITEM_TYPE_NAME);
					}
				}

				/**
				 * Accepts either an item type name or a child component type name; a child
				 * resolves to its owning item type. A null, empty or unknown name returns without
				 * change. Tracking adds the entry template ID attribute. Associations apply only
				 * to hierarchical, folders-only types and are skipped silently for others. A
				 * single update stores both changes.
				 */
				public static void addEntryTemplateModelsToItemType(HttpServletRequest request, DKDatastoreICM dsICM, String itemTypeName, boolean entryTemplateTrackingModel, boolean entryTemplateFolderAssociationsModel) throws Exception {
					String methodName = "addEntryTemplateModelsToItemType";

					AdminLogger.logDebug(CMDataModel.class, methodName, "Adding support for using entry templates with item type " + itemTypeName);

					if ( itemTypeName == null || itemTypeName.isEmpty() )
					{
						return;
					}

					DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();

					// Retrieve the item type definition:
                    DKComponentTypeDefICM itemCompType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemTypeName);
                    if ( itemCompType == null )
                    {
                           AdminLogger.logDebug(CMDataModel.class, methodName, "Unable to retrieve the item type definition for " + itemTypeName);
                           return;
                    }
                    DKItemTypeDefICM itemType;
                    if (itemCompType instanceof DKItemTypeDefICM)
                    {
                           itemType = (DKItemTypeDefICM) itemCompType;
                    }
                    else
                    {
                           itemType = (DKItemTypeDefICM) dsDefICM.retrieveEntity(itemCompType.getItemTypeName());
                    }

					// If Entry Template tracking is to be enabled, add the entry template ID
					// column name attribute to the item type:
					if (entryTemplateTrackingModel)
					{
						componentTypeAddAttrs(request, dsICM, itemType, entryTemplateTrackingModelAttrDefs);
					}

					// If Entry Template folder associations are to be enabled, add the association
					// child component type to the folder item type:
					if (entryTemplateFolderAssociationsModel && itemType.isHierarchical() && itemType.foldersOnly())
					{
						// Uses the numeric item type ID, so each folder item type gets its own
						// association child name.
						String childCompName = ENTRY_TEMPLATE_FOLDER_ASSOCIATION_CHILD_PREFIX + Short.toString(itemType.getId());
						DKComponentTypeDefICM compType = null;
						try {
							compType = (DKComponentTypeDefICM) itemType.retrieveSubEntity(childCompName);
						} catch (Exception ex) {} // we do not care if any exception occurs during this call.
						AdminLogger.logDebug(CMDataModel.class, methodName, "childCompType = "+compType);
						if( compType == null ) {
							compType = new DKComponentTypeDefICM(dsICM);
							compType.setName(childCompName);
							compType.setDescription(ENTRY_TEMPLATE_FOLDER_ASSOCIATION_CHILD_DESCRIPTION);
							componentTypeAddAttrs(request, dsICM, compType, entryTemplateAssociationModelChildAttrDefs);
							compType.setDeleteRule((short) 1);
							itemType.addSubEntity(compType);
						}
						else {
							// An existing child is checked for missing association attributes,
							// which are added in place before the update below stores them.
							componentTypeAddAttrs(request, dsICM, compType, entryTemplateAssociationModelChildAttrDefs);
						}
						
					}
					
					itemType.update();
							
				}
				

				/**
				 * Resolves the name to an item type the same way as
				 * addEntryTemplateModelsToItemType. When shareTrackingModel is false, update is
				 * still called and no attribute is added.
				 */
				public static void addShareModelToItemType(HttpServletRequest request, DKDatastoreICM dsICM, String itemTypeName, boolean shareTrackingModel) throws Exception {
					String methodName = "addShareModelToItemType";

					AdminLogger.logDebug(CMDataModel.class, methodName, "Adding support for using entry templates with item type " + itemTypeName);

					if ( itemTypeName == null || itemTypeName.isEmpty() )
					{
						return;
					}

					DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();

					// Retrieve the item type definition:
					DKComponentTypeDefICM itemCompType = (DKComponentTypeDefICM) dsDefICM.retrieveEntity(itemTypeName);
                    if ( itemCompType == null )
                    {
                           AdminLogger.logDebug(CMDataModel.class, methodName, "Unable to retrieve the item type definition for " + itemTypeName);
                           return;
                    }
                    DKItemTypeDefICM itemType;
                    if (itemCompType instanceof DKItemTypeDefICM)
                    {
                           itemType = (DKItemTypeDefICM) itemCompType;
                    }
                    else
                    {
                           itemType = (DKItemTypeDefICM) dsDefICM.retrieveEntity(itemCompType.getItemTypeName());
                    }

					// If Share tracking is to be enabled, add the share tracking
					// column name attribute to the item type:
					if (shareTrackingModel)
					{
						componentTypeAddAttrs(request, dsICM, itemType, shareTrackingModelAttrDefs);
					}
					
					itemType.update();
				}


				public static void createTeamspaceTemplateFolder(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {
					String methodName = "createTeamspaceTemplateFolder";

					AdminLogger.logDebug(CMDataModel.class, methodName, "--> createTeamspaceTemplateFolder .....");

					//get cm folder
					DKDDO systemRootFolder = dsICM.getRootFolder();
					// A template root that already exists is only logged; no second folder is
					// created.
					DKDDO rootChildFolder = getChild(dsICM, systemRootFolder, TEAMSPACE_TEMPLATE_ITEM_TYPE_NAME, TEAMSPACE_TEMPLATE_PARENT_FOLDER);                    
					if( rootChildFolder != null ) {
						AdminLogger.logDebug(CMDataModel.class, methodName, "--> Teamspace template root already exists, this will cause errors when adding items. ");
					}
					else {
						//create folder under system root
						AdminLogger.logDebug(CMDataModel.class, methodName, "--> Create a folder under the system root that will be used as its root...");
						rootChildFolder = createFolder(dsICM, systemRootFolder, TEAMSPACE_TEMPLATE_PARENT_FOLDER, TEAMSPACE_TEMPLATE_ITEM_TYPE_NAME);
					}

				}

				/**
				 * Same check-then-create as createTeamspaceTemplateFolder, for the "Teamspaces"
				 * folder of type ICMTeamspace under the system root.
				 */
				public static void createTeamspaceFolder(HttpServletRequest request, DKDatastoreICM dsICM) throws Exception {
					String methodName = "createTeamspaceFolder";

					AdminLogger.logDebug(CMDataModel.class, methodName, "--> createTeamspaceFolder .....");

					//get cm folder
					DKDDO systemRootFolder = dsICM.getRootFolder();
					DKDDO rootChildFolder = getChild( dsICM, systemRootFolder, TEAMSPACE_ITEM_TYPE_NAME, TEAMSPACE_PARENT_FOLDER);                    
					if( rootChildFolder != null ) {
						AdminLogger.logDebug(CMDataModel.class, methodName, "--> Teamspace root already exists, this will cause errors when adding items.  \n");
					}
					else {
						//create folder under system root
						AdminLogger.logDebug(CMDataModel.class, methodName, "--> Create a folder under the system root ");
						rootChildFolder = createFolder( dsICM, systemRootFolder, TEAMSPACE_PARENT_FOLDER, TEAMSPACE_ITEM_TYPE_NAME);
					}

				}


				/**
				 * The DDO must already carry its DKFolder attribute, which holds only after folder
				 * contents were retrieved; retrieveObjects fills that collection in place and the
				 * same collection is returned. An ID of 0 means the attribute is absent and
				 * throws.
				 */
				public static dkCollection getChildren( DKDatastoreICM dsICM, DKDDO folder, DKRetrieveOptionsICM retrieveOptions ) throws Exception                    
				{
					short id = folder.dataId("ATTR", "DKFolder" );

					if( id != 0 ) {                            
						DKFolder dkFolder = (DKFolder) folder.getData( id );
						dsICM.retrieveObjects( dkFolder, retrieveOptions.dkNVPair() );
						return dkFolder;
					}
					else {
						throw new Exception( "No DKFolder Attribute Found!  DDO is either not a Folder or Folder Contents have not been explicitly retrieved.");
					}                    
				}

				public static DKDDO getChild( DKDatastoreICM dsICM, DKDDO parentFolder, String childTypeName, String childName ) throws DKUsageError, Exception  
				{

					String queryString = "/*[@ITEMID = " + "\"" + parentFolder.getPidObject().getPrimaryId() + "\"" + "]";
					queryString = queryString + "/OUTBOUNDLINK[@LINKTYPE = " + "\"" + "DKFolder" + "\"" + "]/@TARGETITEMREF" + " =>";
					queryString = queryString + childTypeName + "[@" + CM_ITEM_NAME + " = \"" + childName + "\"" + "]";

					DKNVPair[] options = new DKNVPair[3];
					options[0] = new DKNVPair("MAX_RESULTS", "1");
					options[1] = new DKNVPair("RETRIEVE_OPTION", getBasePlusChildrenRetrieveOptions(dsICM));
					// The option list ends with an End pair, as the execute call in deleteItems
					// does.
					options[2] = new DKNVPair("End", null);

					DKResults results = (DKResults) dsICM.evaluate(queryString, (short) 7, options );
					DKDDO ddo = null;
					if( results.cardinality() > 0 ) {
						ddo =  (DKDDO) results.createIterator().next();                
					}
					return ddo;                        
				}

				/**
				 * Creates a DDO of the given item type with code 2, the same value deleteItems
				 * checks to find folders, names it, records the parent and persists it with add.
				 */
				public static DKDDO createFolder( DKDatastoreICM dsICM, DKDDO parent, String name, String itemType ) throws DKException, Exception {
					DKDDO ddo = dsICM.createDDO( itemType, 2 );
					setHierarchicalAttrs( ddo, parent, name );
					ddo.add();
					return ddo;
				}


				public static void setHierarchicalAttrs( DKDDO ddo, DKDDO parent, String name ) throws DKUsageError {
					// The name is set only when the item type has an ICM$NAME attribute (ID above
					// 0); otherwise the DDO is stored without a name.
					short dataId = ddo.dataId(CM_ITEM_NAME);
					if (dataId > 0)
						ddo.setData(dataId, name);
					ddo.addProperty("PARENT_FOLDER", parent);                    
				}

				/**
				 * Deletes depth-first: the folder is first retrieved with the children options so
				 * getChildren finds its DKFolder attribute. Subfolders recurse, other children are
				 * deleted directly, and the folder itself goes last. For a root holding subfolder
				 * S (containing document E) and document D, E goes before S and the root after
				 * both.
				 */
				public static void deleteTree(DKDatastoreICM dsICM, DKDDO folder) throws DKException, Exception {

					dsICM.retrieveObject( folder , getBasePlusChildrenRetrieveOptions(dsICM).dkNVPair());
					dkCollection children = getChildren(dsICM, folder, getBasePlusChildrenRetrieveOptions(dsICM));

					dkIterator it = children.createIterator();
					while( it.more() ) {

						DKDDO child = (DKDDO) it.next();                        
						short id = child.dataId("ATTR", "DKFolder" );
						if( id != 0 ) {                            
							deleteTree(dsICM, child);
						}
						else {
							child.del();
						}                        
					}
					folder.del();
				}


				/**
				 * Logs the folder tree at debug level, indenting each level two more spaces.
				 * Unlike deleteTree it does not retrieve the folder first, so the caller must pass
				 * a DDO that already carries its DKFolder attribute, otherwise getChildren throws.
				 */
				public static void printTree(HttpServletRequest request, DKDatastoreICM dsICM, DKDDO folder, String indent) throws DKUsageError, Exception {

					String methodName = "printTree";
					AdminLogger.logDebug(CMDataModel.class, methodName, indent + "--> " + dsICM.getName(folder) + " [Folder]");
					String newIndent = indent + "  ";
					dkCollection children = getChildren( dsICM, folder, getBasePlusChildrenRetrieveOptions(dsICM) );
					dkIterator it = children.createIterator();
					while( it.more() ) {

						DKDDO child = (DKDDO) it.next();                        
						short id = child.dataId("ATTR", "DKFolder" );
						if( id != 0 ) {                            
							printTree(request, dsICM, child, newIndent);
						}
						else {
							 AdminLogger.logDebug(CMDataModel.class, methodName, newIndent + "--> " + dsICM.getName(child) + " [Doc]");
						}                        
					}
				}


				/**
				 * Adds each definition's attribute to the component type in memory only; the
				 * caller stores it with add or update. When the type's attributes were never
				 * retrieved, every definition is added without checking; otherwise only names the
				 * type lacks are added. Each attribute definition is fetched, or created in the
				 * datastore, through getAttrForComponentType.
				 */
				public static void componentTypeAddAttrs(HttpServletRequest request, DKDatastoreICM dsICM, DKComponentTypeDefICM itemType, PropertyDefinition[] attributeDefs)
				throws DKException, Exception
{
	String methodName = "componentTypeAddAttrs";
	boolean attrsRetrieved = itemType.entityAttrsRetrieved();
	for( PropertyDefinition attrDef : attributeDefs)
	{
		PropertyDefinition dataProperty = attrDef;
		if (!attrsRetrieved || itemType.getAttr(dataProperty.getName()) == null)
		{
			DKAttrDefICM attr = getAttrForComponentType(request, dsICM, dataProperty.getName(), dataProperty.getDescription(), dataProperty.getType(), dataProperty.getSize(), dataProperty.getNullable());                    
			AdminLogger.logDebug(CMDataModel.class, methodName, "adding data attribute " + attr.getName());
			itemType.addAttr(attr);
		}
	}
}

				/**
				 * Existing type: only missing attributes are added, every other parameter (ACL,
				 * classification, hierarchy, version control) is ignored, and nothing is stored,
				 * so the caller must call update. New type: all settings are applied, the type is
				 * added and then re-read. Callers test the result for null.
				 */
				public static DKItemTypeDefICM createItemType(HttpServletRequest request, DKDatastoreICM dsICM, String name, boolean hierarchical, boolean addCMItemNameFirst,
						PropertyDefinition[] attributeDefs, boolean foldersOnly, boolean itemLevelACL, String defaultACLName, boolean typeItem, int versionControl) throws DKException, Exception {

					String methodName = "createItemType";

					AdminLogger.logDebug(CMDataModel.class, methodName, "--> Create item type with name: " + name + "...");
					AdminLogger.logDebug(CMDataModel.class, methodName, "--> Create item type with defaultACLName: " + defaultACLName + "...");

					DKDatastoreDefICM dsDef = (DKDatastoreDefICM) dsICM.datastoreDef();        

					DKItemTypeDefICM itemType = (DKItemTypeDefICM) dsDef.retrieveEntity(name);
					if (itemType != null) {
						AdminLogger.logDebug(CMDataModel.class, methodName, "  Item type already exists.");

						componentTypeAddAttrs(request, dsICM, itemType, attributeDefs );
						return itemType;
					}

					itemType = new DKItemTypeDefICM(dsICM);        
					itemType.setName(name);
					itemType.setDescription(name); 
					
					// Set Classification
					if( typeItem ) {
						// Type items get classification 0; the other branch uses classification 1
						// and also sets the LOB object class and the default storage codes.
						itemType.setClassification((short) 0 );
					}

					else {
     					itemType.setClassification((short) 1);                        
                        itemType.setXDOClassName( "DKLobICM" );
                        itemType.setXDOClassID( 1 );
                        itemType.setDefaultRMCode( (short) 1 );
                        itemType.setDefaultCollCode( (short) 1 );
					}

					// Set Hierarchical or not
					itemType.setHierarchical( hierarchical );

					// Set FoldersOnly or not
					itemType.setFoldersOnly( foldersOnly );

					// The boolean becomes the flag value 1 or 0.
					itemType.setItemLevelACLFlag(itemLevelACL == true ? Short
							.valueOf((short) 1) : Short.valueOf((short) 0));

					// A null name leaves the item type without a default ACL name; every caller
					// shown passes one of the default ACL names.
					if( defaultACLName != null ) {

						itemType.setItemTypeACLName(defaultACLName);                    
					}

					// Set default version control
					itemType.setVersionControl( (short) versionControl );

					// Added before componentTypeAddAttrs so the name attribute comes first; the
					// shared definition is marked nullable, and hierarchical types skip this step.
					if (addCMItemNameFirst && !hierarchical) {
						DKAttrDefICM nameAttr = (DKAttrDefICM) dsDef.retrieveAttr(CM_ITEM_NAME);
						if (nameAttr != null) {
							nameAttr.setNullable(true);
							itemType.addAttr(nameAttr);
						}
					}

					componentTypeAddAttrs(request, dsICM, itemType, attributeDefs );

					// The type is stored first and then read back, so callers receive the stored
					// definition rather than the local object.
					itemType.add();
					itemType = (DKItemTypeDefICM) dsDef.retrieveEntity(name);  
					AdminLogger.logDebug(CMDataModel.class, methodName,  "--> Created item type: " + name);
					return itemType;
				}

                /**
                 * Reuses a datastore-wide attribute with the same name when one exists; its type,
                 * size and description are not compared with the arguments. Otherwise createAttr
                 * stores a new one. Either way the nullable flag is then set on the returned
                 * object, overriding the true that createAttr sets.
                 */
                public static DKAttrDefICM getAttrForComponentType(HttpServletRequest request, DKDatastoreICM dsICM, String name, String description, short type, int size, boolean nullable) throws DKException, Exception {

                    String methodName = "getAttr";

                    DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
                    DKAttrDefICM attr = (DKAttrDefICM) dsDefICM.retrieveAttr(name);
                    if (attr == null) {
                        AdminLogger.logDebug(CMDataModel.class, methodName, "  --> Attribute " + name + " does not exist, so create it...");
                        attr = createAttr(request, dsICM, name, description, type, size);
                        AdminLogger.logDebug(CMDataModel.class, methodName, "  --> Attribute " + name + " created.");
                    }
                    else {
                        AdminLogger.logDebug(CMDataModel.class, methodName, "  --> Attribute " + name + " already exists...");
                    }

                    AdminLogger.logDebug(CMDataModel.class, methodName, "  --> Applying nullable " + nullable);

                    attr.setNullable(nullable); // enforce the nullable property.

                    return attr;
                }

				/**
				 * Base attributes plus outbound folder links, tolerating empty results; used by
				 * getChild, getChildren, deleteTree and printTree.
				 */
				public static  DKRetrieveOptionsICM getBasePlusChildrenRetrieveOptions(DKDatastoreICM dsICM) throws DKUsageError, Exception {
					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
							.createInstance(dsICM);
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.linksOutbound(true);
					dkRetrieveOptions.linksTypeFilter("DKFolder");
					dkRetrieveOptions.behaviorIgnoreNoneFoundError(true);
					return dkRetrieveOptions;
				}

				/**
				 * Mirror of the children options for the other direction: inbound DKFolder links
				 * from source folders, with base attributes.
				 */
				public static  DKRetrieveOptionsICM getBasePlusParentRetrieveOptions(DKDatastoreICM dsICM) throws DKUsageError, Exception {
					DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
							.createInstance(dsICM);
					dkRetrieveOptions.baseAttributes(true);
					dkRetrieveOptions.linksInbound(true);        
					dkRetrieveOptions.linksInboundFolderSources(true);
					dkRetrieveOptions.linksTypeFilter("DKFolder");
					dkRetrieveOptions.behaviorIgnoreNoneFoundError(true);    
					return dkRetrieveOptions;
				}

				/**
				 * Overload chosen when the static type is DKException; adds the SDK name, error
				 * ID, error state and error code to the block.
				 */
				public static void printException(HttpServletRequest request, DKException exc) {
					String methodName = "printException";
					AdminLogger.logError(CMDataModel.class, methodName,  "");
					AdminLogger.logError(CMDataModel.class, methodName,  "XXXXXXXXXXXXXXXXXXXXXXXXXXXX");
					AdminLogger.logError(CMDataModel.class, methodName,  "X     !!! Exception !!!    X");
					AdminLogger.logError(CMDataModel.class, methodName,  "XXXXXXXXXXXXXXXXXXXXXXXXXXXX");
					AdminLogger.logError(CMDataModel.class, methodName,  "       Name: " + exc.name());
					AdminLogger.logError(CMDataModel.class, methodName,  "    Message: " + exc.getMessage());
					AdminLogger.logError(CMDataModel.class, methodName,  " Message ID: " + exc.getErrorId());
					AdminLogger.logError(CMDataModel.class, methodName,  "Error State: " + exc.errorState());
					AdminLogger.logError(CMDataModel.class, methodName,  " Error Code: " + exc.errorCode());
					AdminLogger.logError(CMDataModel.class, methodName,  exc);
					AdminLogger.logError(CMDataModel.class, methodName,  "----------------------------------");
				}

				/**
				 * General overload: logs the class name, the message and the stack trace inside
				 * the same marker lines.
				 */
				public static void printException(HttpServletRequest request, Exception exc) {

					String methodName = "printStack";

					AdminLogger.logError(CMDataModel.class, methodName,  "");
					AdminLogger.logError(CMDataModel.class, methodName,  "XXXXXXXXXXXXXXXXXXXXXXXXXXXX");
					AdminLogger.logError(CMDataModel.class, methodName,  "X     !!! Exception !!!    X");
					AdminLogger.logError(CMDataModel.class, methodName,  "XXXXXXXXXXXXXXXXXXXXXXXXXXXX");
					AdminLogger.logError(CMDataModel.class, methodName,  "    Name: " + exc.getClass().getName());
					AdminLogger.logError(CMDataModel.class, methodName,  " Message: " + exc.getMessage());
					AdminLogger.logError(CMDataModel.class, methodName, "", exc);
					AdminLogger.logError(CMDataModel.class, methodName, "----------------------------------");
				}

				/**
				 * Stores a new datastore-wide attribute immediately with add, so it stays defined
				 * even if the item type that needed it later fails. Nullable starts true; size and
				 * a minimum of 0 are set only for type codes 1, 2, 18 and 19, so codes 4, 9 and 48
				 * ignore the size.
				 */
				public static DKAttrDefICM createAttr( HttpServletRequest request, DKDatastoreICM dsICM, String name, String description, short type, int size) throws DKException, Exception {
					String methodName = "defineAttribute";

					AdminLogger.logDebug(CMDataModel.class, methodName, "Defining attribute '" + name + "'...");

					DKAttrDefICM attr = new DKAttrDefICM(dsICM);
					attr.setName(name);
					attr.setDescription(description);
					attr.setType(type);
					attr.setNullable(true);
					// only these attribute types take a size
					if(type == 1 || type == 2 || type == 18 || type == 19) {
						attr.setSize(size);
						attr.setMin(0);
					}
					attr.add();

					AdminLogger.logDebug(CMDataModel.class, methodName, "Defined attribute '" + name + "'.");
					return attr;
				}

				/**
				 * Deletes the attribute definition for each entry that retrieveAttr finds. The
				 * first exception is logged and ends the loop, so later definitions in the same
				 * array stay; nothing is rethrown.
				 */
				public static void deleteAttributes(HttpServletRequest request, DKDatastoreICM dsICM, PropertyDefinition[] attributeDefs) throws DKException, Exception {

					String methodName = "deleteAttributes";
					AdminLogger.logEntry(CMDataModel.class, methodName);
					DKAttrDefICM attr;

					try
					{
						DKDatastoreDefICM dsDefICM = (DKDatastoreDefICM) dsICM.datastoreDef();
						for( PropertyDefinition attrDef : attributeDefs)
						{
							attr = (DKAttrDefICM) dsDefICM.retrieveAttr(attrDef.getName());
							AdminLogger.logInfo(CMDataModel.class, methodName, attrDef.getName()+" : "+ attrDef.getName()+attr);
							if ( null != attr) {
								AdminLogger.logDebug(CMDataModel.class, methodName, "removing "+attrDef.getName()+" attribute");
								attr.del();
							}
						}

					} catch ( Exception e ) {
						AdminLogger.logError(CMDataModel.class, methodName, "Exception: ", e);
					}

					AdminLogger.logExit(CMDataModel.class, methodName);
				}

				/**
				 * Deletes the named child component first, when one is given, then the item type.
				 * A missing type is logged; any exception is logged and swallowed. The final
				 * "Deleted" line is logged in every case, including failure.
				 */
				public static void deleteItemType(HttpServletRequest request, DKDatastoreICM dsICM, String name, String childName) throws DKException, Exception {

					String methodName = "deleteItemType";

					try
					{
						AdminLogger.logDebug(CMDataModel.class, methodName, "-->Delete item type with name: " + name + "...");

						DKDatastoreDefICM dsDef = (DKDatastoreDefICM) dsICM.datastoreDef();        

						DKItemTypeDefICM itemType = (DKItemTypeDefICM) dsDef.retrieveEntity(name);
						if (itemType != null) {
							AdminLogger.logDebug(CMDataModel.class, methodName, "Found the Item type");

							if (childName != null )
							{
								dkEntityDef childCompType = itemType.retrieveSubEntity(childName);
								AdminLogger.logDebug(CMDataModel.class, methodName, "--> Delete child component: " + childName + "...");
								childCompType.del();
							}
							else
							{
								AdminLogger.logInfo(CMDataModel.class, methodName, "No child data to delete");
							}

							itemType.del();
						}
						else
						{
							AdminLogger.logInfo(CMDataModel.class, methodName, name+" item type was not found");
						}

					} catch ( Exception e) {
						AdminLogger.logError(CMDataModel.class, methodName, "Exception: ", e);
					}

					AdminLogger.logDebug(CMDataModel.class, methodName,  "--> Deleted item type: " + name);
				}

				/**
				 * Deletes every item the query returns. Each item is first checked in, ignoring
				 * errors, so checked-out items are deleted too. Items of semantic type 2 first
				 * have all their folder contents deleted recursively. Count covers only this
				 * query's direct results, and failures are logged, not rethrown. The result cursor
				 * is closed and destroyed in finally.
				 */
				public static void deleteItems(HttpServletRequest request,
						String queryString, DKDatastoreICM dsICM)
				throws DKNotExistException, DKException, Exception {
					String methodName = "deleteItems";
					AdminLogger.logEntry(CMDataModel.class, methodName);

					int count = 0;
					dkResultSetCursor results = null;
					try
					{
						if (dsICM == null || !dsICM.isConnected()) {
							throw new Exception("Not connected to CM database \"");
						}


						AdminLogger.logInfo(CMDataModel.class, methodName, "Query=" + queryString);

						DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
						.createInstance(dsICM);
						dkRetrieveOptions.baseAttributes(true);
						dkRetrieveOptions.basePropertyAclName(true);
						dkRetrieveOptions.childListOneLevel(true);
						dkRetrieveOptions.linksTypeFilter("DKFolder");
						DKNVPair[] parms = new DKNVPair[2];
						parms[0] = new DKNVPair("RETRIEVE_OPTION",
								new Integer(4));
						parms[0] = new DKNVPair("RETRIEVE_OPTION",
								dkRetrieveOptions);
						parms[1] = new DKNVPair("End", null);

						results = dsICM.execute(queryString,
								(short) 7, parms);

						if (results.isValid()) {
							while (!results.isEnd()) {
								DKDDO item = results.fetchNext();
								if (item != null) {
									try {
										// Check-in failures are ignored, since most items are not
										// checked out.
										dsICM.checkIn(item);
									} catch (Exception e) {
									}

									short propID = item
									.propertyId("semantic-type");
									AdminLogger.logInfo(CMDataModel.class, methodName,
											"semantic type propID=" + propID);
									if (propID != 0) {
										Object obj = item.getProperty(propID);
										Integer semanticType = (Integer) obj;
										AdminLogger.logInfo(CMDataModel.class, methodName,
												"semantic type=" + semanticType);
										// folders: delete their contents first
										if (semanticType.intValue() == 2) {
											// 2 is the value createFolder passes to createDDO;
											// such items have their contents removed through a
											// folder-content query before the folder itself.
											AdminLogger
											.logInfo(
													CMDataModel.class,
													methodName,
													"trying to cleanup item="
													+ item.getPidObject().getPrimaryId());
											// onlySubfolders is false, so the query returns every
											// item linked from this folder, documents as well as
											// subfolders.
											deleteItems(
													request,
													buildFolderContentQueryString(request,
															item.getPidObject()
															.getPrimaryId(), false),
															dsICM);

										}
									}
									item.del();
									count++;
								}
							}
						}
					}
					catch ( Exception e ) {
						AdminLogger.logError(CMDataModel.class, methodName, "Exception: ", e);
					}
					finally {
						if (results != null) {
							try {
								results.close();
								results.destroy();
							} catch (Exception e) {
							}
						}
					}

					AdminLogger.logInfo(CMDataModel.class, methodName, "Result count=" + count);

					AdminLogger.logExit(CMDataModel.class, methodName);
				}

				/**
				 * Replaces all entries of the named ACL with the users and groups in the
				 * permissions array. A null or empty array leaves the ACL untouched, and failures
				 * are logged rather than thrown.
				 */
				public static void updateACL(DKDatastoreICM dsICM, JSONArray permissions, String aclName) {
					String methodName = "updateACL";
					AdminLogger.logEntry(CMDataModel.class, methodName);
					if (permissions == null || permissions.isEmpty()) {
						// nothing to update
					}
					else {
						try {
							DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);

							dkAccessControlList dkAcl = authorMgmt.retrieveAccessControlList(aclName);
							addUsersOrGroupsToACL(permissions, authorMgmt, dkAcl);
							
							authorMgmt.update(dkAcl);
						}
						catch(Exception e) {
							AdminLogger.logError(CMDataModel.class, methodName, "Unable to retrieve ACL \"" + aclName + "\".", e);
						}
					}
					AdminLogger.logExit(CMDataModel.class, methodName);
				}
				
				
				/**
				 * Same flow as updateACL on the teamspace template ACL, except that the caller's
				 * templatePermissions array is first extended with a "users" entry holding
				 * teamspace creators not already on the template. That ID falls to the READ branch
				 * of addUsersOrGroupsToACL, so those creators get read access.
				 */
				@SuppressWarnings("deprecation")
				public static void updateTeamspaceTemplateACL(DKDatastoreICM dsICM, JSONArray templatePermissions, JSONArray teamspacePermissions) {
					String methodName = "updateTeamspaceTemplateACL";
					AdminLogger.logEntry(CMDataModel.class, methodName);
					if (templatePermissions == null || templatePermissions.isEmpty()) {
						// nothing to update
					}
					else {
						try {
							DKAuthorizationMgmtICM authorMgmt = CMUtil.getAuthorizationMgmt(dsICM);

							dkAccessControlList dkAcl = authorMgmt.retrieveAccessControlList(TEAMSPACE_TEMPLATE_DEFAULT_ACL_NAME);

						    getTeamspaceUsersToAdd(templatePermissions, teamspacePermissions);
						    
							addUsersOrGroupsToACL(templatePermissions, authorMgmt, dkAcl);                            
                            																				
							authorMgmt.update(dkAcl);
						}
						catch(Exception e) {
							AdminLogger.logError(CMDataModel.class, methodName, "Unable to retrieve ACL \"" + TEAMSPACE_TEMPLATE_DEFAULT_ACL_NAME + "\".", e);
						}
					}
					AdminLogger.logExit(CMDataModel.class, methodName);
				}
				
				/**
				 * Clears every existing ACL entry, then adds one per user or group in the JSON.
				 * Entry IDs map to privilege sets: "creators" to OWNER, "teamspaceCreators" to
				 * TEAMSPACE, "editors" to EDIT, anything else to READ. Entries with no usersGroups
				 * add nothing. Changes stay in memory until the caller updates the ACL.
				 */
				@SuppressWarnings("deprecation")
				private static void addUsersOrGroupsToACL(JSONArray jsonArray, DKAuthorizationMgmtICM authorMgmt,
						dkAccessControlList dkAcl) throws Exception {
					String methodName = "addUsersOrGroupsToACL";
					if (jsonArray == null) return;
					
					// remove the existing entries before adding the new ones
					dkCollection col = dkAcl.listACLData();

                      dkIterator iter = col.createIterator();

                      while (iter.more()) {

                        DKACLData dkAclData = (DKACLData) iter.next();

                        dkAcl.removeACLData(dkAclData);

                      }
                      
				    // Each element needs "id" and "usersGroups"; each user or group needs "id"
				    // and, optionally, an "isGroup" Boolean.
				    for (int i=0; i<jsonArray.size(); i++) {
						JSONObject accessControlEntry = (JSONObject)jsonArray.get(i);
						String privId = (String)accessControlEntry.get("id");
						DKPrivilegeSetICM dkPrivSet = null;
						if (privId.equals("creators") ) {                           
                            dkPrivSet = (DKPrivilegeSetICM)authorMgmt.retrievePrivilegeSet(SecurityConstants.AppPrivilegeSets.OWNER.getValue());
						}
                        else if (privId.equals("teamspaceCreators") ) {                           
                            dkPrivSet = (DKPrivilegeSetICM)authorMgmt.retrievePrivilegeSet(SecurityConstants.AppPrivilegeSets.TEAMSPACE.getValue());
                        }
						else if (privId.equals("editors") ) {                            
                            dkPrivSet = (DKPrivilegeSetICM)authorMgmt.retrievePrivilegeSet(SecurityConstants.AppPrivilegeSets.EDIT.getValue());
						}
						else{
                            dkPrivSet = (DKPrivilegeSetICM)authorMgmt.retrievePrivilegeSet(SecurityConstants.AppPrivilegeSets.READ.getValue());
						}

						JSONArray usersGroups = (JSONArray)accessControlEntry.get("usersGroups");
						if (usersGroups == null || usersGroups.size() <= 0) {
							// nothing to do						
						}
						else {							
							for (int j=0; j<usersGroups.size(); j++) {								
								JSONObject userGroupEntry = (JSONObject)usersGroups.get(j);	
								String id = (String)userGroupEntry.get("id");
								boolean isGroup = false;
								if (userGroupEntry.containsKey("isGroup")) {
									isGroup = ((Boolean)userGroupEntry.get("isGroup")).booleanValue();
								}
								// Without an isGroup key the entry counts as a user; groups are
								// stored with flag 1 and users with flag 0, as the inline comment
								// describes.
								if (isGroup) {
									//ACLID of group - For this we should specify groups parameter to be true in ACL Data
									AdminLogger.logDebug(CMDataModel.class, methodName, "Adding user group \"" + id + "\" to ACL \"" + dkAcl.getName() + "\"with privilege set \"" + dkPrivSet.getName() + "\".");
                                    DKACLData dkACLData = new DKACLData( dkPrivSet, id, (short) 1 );
									dkAcl.addACLData(dkACLData);
								}
								else {								
                                    DKACLData dkACLData = new DKACLData( dkPrivSet, id, (short) 0 );
                                    AdminLogger.logDebug(CMDataModel.class, methodName, "Adding user \"" + id + "\" to ACL \"" + dkAcl.getName() + "\" with privilege set \"" + dkPrivSet.getName() + "\".");
									dkAcl.addACLData(dkACLData);							
								}							
							}
						}
						
					}  
				
				}

                /**
                 * Returns nothing; the result lands in templatePermissions. A new
                 * {"id":"users","usersGroups":[]} entry is appended first, and since it holds the
                 * same jsonUsers array, users added to jsonUsers afterwards appear in
                 * templatePermissions. Callers must pass a non-null teamspacePermissions.
                 */
                @SuppressWarnings("deprecation")
                private static void getTeamspaceUsersToAdd(JSONArray templatePermissions, JSONArray teamspacePermissions)
                {
                    
                    ArrayList<String> usersOnAcl = new ArrayList<String>();
                    JSONArray jsonUsers = new JSONArray();
                    JSONObject jsonUserObj= new JSONObject();
                    jsonUserObj.put("id", "users");
                    jsonUserObj.put("usersGroups", jsonUsers);
                    templatePermissions.add(jsonUserObj);
                    
                    // create array of existing users in the template
                    int i = 0;
                    // Gathers the IDs on every template entry, including the empty "users" entry
                    // just appended; users and groups are compared by ID alike.
                    for(i=0; i<templatePermissions.size(); i++) {
                        
                        JSONObject accessControlEntry = (JSONObject)templatePermissions.get(i);
                        
                        JSONArray usersGroups = (JSONArray)accessControlEntry.get("usersGroups");
                        if (usersGroups == null || usersGroups.size() <= 0) {

                            // nothing to do                            
                        }
                        else {
                            for (int j=0; j<usersGroups.size(); j++) {
                                JSONObject userGroupEntry = (JSONObject)usersGroups.get(j);        
                                String id = (String)userGroupEntry.get("id");
                                usersOnAcl.add(id);
                            }
                        }
                    }
                    
                    // add to the list new teamspace users that don't exists in the acl
                    for(i=0; i<teamspacePermissions.size(); i++) {
                        JSONObject accessControlEntry = (JSONObject)teamspacePermissions.get(i);
                        
                        String privId = (String)accessControlEntry.get("id");
                        
                        // Only "teamspaceCreators" entries are read; other teamspace roles are
                        // never added to the template.
                        if( privId.equals("teamspaceCreators")) {
                            
                            JSONArray usersGroups = (JSONArray)accessControlEntry.get("usersGroups");
                            if (usersGroups == null || usersGroups.size() <= 0) {

                                // nothing to do                            
                            }
                            else {
                                for (int j=0; j<usersGroups.size(); j++) {
                                    JSONObject userGroupEntry = (JSONObject)usersGroups.get(j);        
                                    String id = (String)userGroupEntry.get("id");
                                    // usersOnAcl is not updated here, so an ID listed twice among
                                    // the teamspace creators is appended twice.
                                    if( !usersOnAcl.contains(id)) {
                                        jsonUsers.add(userGroupEntry);
                                    }
                                }
                            }
                        }
                    }
                    
                    // jsonUsers is now a json array containing the teamspace users that need to be added to 
					// the acl template.
                }
                

				private static String buildFolderContentQueryString(HttpServletRequest request,
						String parentFolderPrimaryId, boolean onlySubfolders) {

					String methodName = "buildFolderContentQueryString";
					AdminLogger.logEntry(CMDataModel.class, methodName);

					String queryString = "/* [";

					if (onlySubfolders) {
						queryString += "(@SEMANTICTYPE = 2) AND ";
					}

					queryString += "(INBOUNDLINK[@LINKTYPE = \"DKFolder\"]/@SOURCEITEMREF = \""
							+ parentFolderPrimaryId + "\")" + "]";


					AdminLogger.logExit(CMDataModel.class, methodName);
					return queryString;
				}
	                     

}
