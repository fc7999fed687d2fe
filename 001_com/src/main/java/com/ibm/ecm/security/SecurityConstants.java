/*
 * Holds the shared constants for the security code: role attribute names, access masks kept as
 * strings, privilege name lists, two maps from privilege names to either Integer values or lists
 * of lower-level privilege names, and three enums that map between constants and stored values.
 * Interface fields initialize in textual order, so the derived ALL_PRIVILEGES_P8 and
 * ALL_PRIVILEGES_CM lists work only because they follow the maps they copy. Apart from those two
 * lists, the lists and maps are ordinary mutable collections shared by every caller. Each enum's
 * getEnum reverses its getValue mapping and throws SecurityException with UNSUPPORTED_OPERATION
 * when nothing matches.
 */
package com.ibm.ecm.security;

import com.ibm.ecm.dm.CMDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interface defines the constants used by security features.
 */
public interface SecurityConstants
{
	//*********************************************************************
	//   Common Constants
	//*********************************************************************
	/**
	 * Item type for role.
	 */
	String TEAMSPACE_ROLE_ITEMTYPE = "ICMRole";
	
	/**
	 * Name of team space role.
	 */
	String TEAMSPACE_ROLE_NAME     = "ICM$NAME";
	
	/**
	 * Description of team space role.
	 */
	String TEAMSPACE_ROLE_DESCRIPTION = "clbDescription";
	
	/**
	 * Role type.
	 * 1: Repository 
	 * 2: Template
	 * 3: Team Space 
	 */
	String TEAMSPACE_ROLE_TYPE = "clbRoleType";
	
	/**
	 * Privileg set name.
	 */
	String TEAMSPACE_ROLE_PRIVSET = "clbPrivSetName";
	
	/**
	 * Access mask for having full control.
	 */
	String FULL_ACCESS_MASK = "998903";
	
	/**
	 * Access mask for having read only.
	 */
	String READ_ACCESS_MASK = "131201";
	
	/**
	 * Access mask for having editing privilege.
	 */
	String EDIT_ACCESS_MASK = "132599";
	
	/**
	 * Access mask for having folder full control.
	 */
	String FULL_ACCESS_FOLDER_MASK = "999415";
	
	/**
	 * Access mask for having folder read only.
	 */
	String READ_ACCESS_FOLDER_MASK = "131073";
	
	/**
	 * Access mask for having folder editing privilege.
	 */
	String EDIT_ACCESS_FOLDER_MASK = "131121";
	
	/**
	 * Reserved Bits.
	 */
	public static final int RESERVE_BITS = 14336;	//0x3800
	
	/**
	 * Super user role in CM.
	 * All users that belongs to this role have all privileges.
	 */
	public static final String CM8_SUPER_USER_ROLE = "AllPrivs";
	
	/**
	 * The elements of CMDataModel.OWNER_PRIVSET are copied into a new ArrayList, so adding to or
	 * removing from this list leaves the source untouched, but the change is seen by every other
	 * user of this constant.
	 */
	public static final List<String> CM8_OWNER_PRIVS = new ArrayList<String>(Arrays.asList(CMDataModel.OWNER_PRIVSET));
	
	//*********************************************************************
	//   Security Model Constants
	//*********************************************************************
	public static final List<String> folderPrivilegeList = new ArrayList<String>(Arrays.asList(new String[]{
				"modifyItemProperties", 
				"deleteItems",
				"modifyItemPermissions",
				"createSubfolders", 
				"fileInFolders",
				"viewItemProperties"
			}));
	
	
	/**
	 * Shares four names with folderPrivilegeList; both lists hold names that are keys of
	 * p8PrivilegeMap and cm8PrivilegeMap.
	 */
	public static final List<String> docPrivilegeList = new ArrayList<String>(Arrays.asList(new String[]{
				"modifyItemProperties", 
				"deleteItems",
				"promoteVersions",
				"modifyContent",
				"modifyItemPermissions",
				"viewContent",
				"viewItemProperties"
			}));
	
	/**
	 * The double-brace initializer makes an anonymous HashMap subclass, which is why the serial
	 * warning is suppressed. Values mix autoboxed literals and new Integer objects, so compare
	 * them with equals or intValue, never with ==.
	 */
	@SuppressWarnings("serial")
	public static final Map<String, Integer> p8PrivilegeMap = new HashMap<String, Integer>(){
		{			
			//Folder privileges. 
			put( "modifyFolderPermissions", new Integer( 276480 ) );
			put( "deleteFolders", 65536 );	
			put( "modifyFolderProperties", 1478 );
			put( "createSubfolders",  512 );
			put( "fileInFolders", 	new Integer( 33554480 ) );
			// Same number as the READ_ACCESS_FOLDER_MASK string, so
			// Integer.parseInt(READ_ACCESS_FOLDER_MASK) equals this value.
			put( "viewItemProperties", 131073 );
			
			//Document privileges.
			put( "modifyItemPermissions", new Integer( 800768 ) );
			put( "deleteItems", 			65536 );
			put( "promoteVersions",		4 );
			put( "link",					16 );
			// Same number as the FULL_ACCESS_MASK string: Integer.parseInt(FULL_ACCESS_MASK) gives
			// 998903, the value stored here.
			put( "fullControl",				998903 );
			put( "modifyContent", 			new Integer( 1346 ) );
			put( "modifyItemProperties", 	new Integer( 33554482 ) );
			put( "viewContent", 			128 );
			put( "addNewSearches",			new Integer( 48 ) );
			// Keys stored with null make get return null just as an absent key does; use
			// containsKey to tell them apart, and unboxing such a value to int throws
			// NullPointerException.
			put( "shareSearches", 				null );
			put( "modifyRoles",					new Integer( 800768 ) );
			put( "createNewSearches", 						null );
			put( "addRemoveClassesOrEntryTemplates",		null );
			put( "addRemoveRoleParticipants",				new Integer( 800768 ) );
			put( "viewRedaction",				133121 );
			put( "editRedaction",				196739 );
		}   
	};
	
	/**
	 * Each value is its own anonymous ArrayList subclass filled by an instance initializer. A
	 * lookup with "addRemoveClassesOrEntryTemplates" returns null here, since this map's key is
	 * "addRemoveClasses".
	 */
	@SuppressWarnings("serial")
	public static final Map<String, List<String>> cm8PrivilegeMap = new HashMap<String, List<String>>(){
		{			
			put( "modifyItemPermissions", new ArrayList<String>()
			{{						
				add( "ItemSetACL" );
				add( "SystemQueryGroup" );				
				add( "UserACLOwner" );
				add( "SystemQueryUserPrivs" );
				add( "ItemSetUserAttr" );
				add( "ItemCheckInOut" );
			}} );
			
			put( "modifyItemProperties",  new ArrayList<String>()
			{{					
				add( "ItemSetUserAttr" );
				add( "ItemCheckInOut" );
			}} );
			
			put( "createSubfolders", new ArrayList<String>()
			{{					
				add( "ItemAdd" );
				add( "ItemAddLink" );
			}} );
			
			put( "fileInFolders", new ArrayList<String>()
			{{					
				add( "ItemLinkTo" );
				add( "ItemAddLink" );				
				add( "ItemLinked" );
				add( "ItemCheckInOut" );
			}} );
			
			put( "createItems", new ArrayList<String>()
			{{					
				add( "ItemMove" );
				add( "ItemRemoveLink" );
				add( "ItemAdd" );
				add( "ItemAddLink" );
				add( "ItemLinkTo" );				
				add( "ItemLinked" );
				add( "ItemCheckInOut" );
			}} );
			
			put( "viewItemProperties", new ArrayList<String>()
			{{					
				add( "ItemSQLSelect" );
				add( "ItemTypeQuery" );				
				add( "ClientAdvancedSearch" );
				add( "ItemQuery" );
			}} );
			
			put( "deleteItems", new ArrayList<String>()
			{{					
				add( "ItemDelete" );
				add( "ItemDeletePart" );				
				add( "ItemCheckInOut" );
			}} );
			
			put( "modifyContent", new ArrayList<String>()
			{{					
				add( "ItemSetUserAttr" );
				add( "ItemCheckInOut" );				
				add( "ItemUpdatePart" );
				add( "ClientPrint" );
				add( "ClientExport" );
				add( "ClientReadBasePart" );
				add( "ClientReadNoteLog" );
				add( "ClientReadHistory" );
				add( "ClientAdvancedSearch" );
				add( "ClientImport" );
				add( "ClientModifyBasePart" );
				add( "ClientAddNewBasePart" );
				add( "ClientDeleteBasePart" );
				add( "ClientReadAnnotation" );
				add( "ClientModifyAnnotation" );
				add( "ClientModifyNoteLog" );
				add( "ClientAddToNoteLog" );
				add( "ClientScan" );
			}} );
			
			// "ClientReadBasePart" is added twice below and the ArrayList keeps both, so size() is
			// 9 and iteration yields it twice; copy into a Set to collapse it.
			put( "viewContent", new ArrayList<String>()
			{{					
				add( "ItemSQLSelect" );
				add( "ClientReadBasePart" );
				add( "ClientPrint" );
				add( "ClientExport" );
				add( "ClientReadBasePart" );
				add( "ClientReadNoteLog" );
				add( "ClientReadHistory" );
				add( "ClientAdvancedSearch" );
				add( "ClientReadAnnotation" );
			}} );
			
			// This list and the four below it start with their own key name, while the earlier
			// lists hold only lower-level privilege names.
			put( "modifyRoles", new ArrayList<String>()
			{{					
				add( "modifyRoles" );
				add( "ItemSetUserAttr" );
				add( "UserACLOwner" );
				add( "SystemSetACL" );
				add( "ItemCheckInOut" );
				add( "ItemSetACL" );
			}} );
			
			put( "addNewSearches", new ArrayList<String>()
			{{					
				add( "addNewSearches" );
				add( "ItemCheckInOut" );				
				add( "ItemSetUserAttr" );
				add( "ItemAddLink" );
				add( "ItemLinkTo" );
				add( "ItemLinked" );
			}} );
			
			put( "createNewSearches", new ArrayList<String>()
			{{					
				add( "createNewSearches" );				
			}} );
			
			put( "addRemoveClasses", new ArrayList<String>()
			{{					
				add( "addRemoveClasses" );
				add( "ItemSetUserAttr" );
				add( "ItemCheckInOut" );				
			}} );
			
			put( "addRemoveRoleParticipants", new ArrayList<String>()
			{{					
				add( "addRemoveRoleParticipants" );
				add( "ItemSetUserAttr" );
				add( "ItemCheckInOut" );
				add( "ItemSetACL" );				
			}} );
		}   
	};
	
	/**
	 * Copies the key set once during interface initialization, so later puts into the map do not
	 * appear here, and the order follows HashMap iteration. If moved above the map it reads, the
	 * map would still be null and class initialization would fail with NullPointerException.
	 */
	public static final List<String> ALL_PRIVILEGES_P8 = Collections.unmodifiableList(new ArrayList<String>(p8PrivilegeMap.keySet()));
	public static final List<String> ALL_PRIVILEGES_CM = Collections.unmodifiableList(new ArrayList<String>(cm8PrivilegeMap.keySet()));
	/**
	 * Several names here, such as "viewFolderProperties" and "deleteDocuments", are not keys of
	 * p8PrivilegeMap, so get returns null for them. Unlike the list above, this one can be
	 * changed.
	 */
	public static final List<String> ALL_PRIVILEGES_P8_TEAMSPACE = new ArrayList<String>(){
			private static final long serialVersionUID = 1L;
			{
				add( "createSubfolders" );
				add( "fileInFolders" );
				add( "viewFolderProperties" );
				add( "modifyDocumentProperties" );
				add( "addRemoveClassesOrEntryTemplates" );
				add( "deleteDocuments" );
				add( "modifyDocumentPermissions" );
				add( "viewDocumentProperties" );
				add( "viewContent" );
				add( "shareSearches" );
				add( "addNewSearches" );
				add( "deleteFolders" );
				add( "addRemoveRoleParticipants" );
				add( "modifyFolderProperties" );
				add( "promoteVersions" );
				add( "modifyFolderPermissions" );
				add( "modifyContent" );
			}};
	
	/**
	 * Every name here is a key of p8PrivilegeMap, so each resolves to a non-null Integer.
	 */
	public static final List<String> MEMBER_PRIVILEGES_P8 = new ArrayList<String>(){
			private static final long serialVersionUID = 1L;
			{
				add( "createSubfolders" );
				add( "promoteVersions" );
				add( "fileInFolders" );
				add( "modifyContent" );
				add( "modifyItemProperties" );
				add( "viewContent" );
				add( "viewItemProperties" );
			}};
			
	/**
	 * Every name here is a key of cm8PrivilegeMap, so each resolves to a list of lower-level
	 * privilege names.
	 */
	public static final List<String> MEMBER_PRIVILEGES_CM = new ArrayList<String>(){
			private static final long serialVersionUID = 1L;
			{
				add( "modifyItemProperties" );
				add( "createItems" );
				add( "viewItemProperties" );
				add( "modifyContent" );
				add( "viewContent" );
			}};
			
	public static final List<String> REVIEWER_PRIVILEGES_P8 = new ArrayList<String>(){
			private static final long serialVersionUID = 1L;
			{
				add( "viewContent" );
				add( "viewItemProperties" );
			}};
			
	public static final List<String> REVIEWER_PRIVILEGES_CM = new ArrayList<String>(){
			private static final long serialVersionUID = 1L;
			{				
				add( "viewItemProperties" );
				add( "viewContent" );
			}};
			
	/**
	 * Privilege set for application role
	 */
	public enum AppPrivilegeSets
	{
		/**
		 * Each constant with a body is an anonymous subclass, so getClass() on it is not
		 * AppPrivilegeSets.class; use getDeclaringClass() when comparing types.
		 */
		EDIT
		{
			public String getValue() { return "clbEdit"; }
		},
		READ
		{
			public String getValue() { return "clbReadOnly"; }
		},
		OWNER
		{
			public String getValue() { return "clbOwnerPrivs"; }
		},
		TEAMSPACE
		{
			public String getValue() { return "clbTeamspaceCreator"; }
		};	
		
		/**
		 * Being abstract, this forces every constant to supply a body; a new constant without one
		 * will not compile.
		 */
		public abstract String getValue();
		
		/**
		 * Linear scan in declaration order using case-sensitive equals: "clbReadOnly" returns
		 * READ, while "clbreadonly" or null matches nothing and throws.
		 */
		public static AppPrivilegeSets getEnum( String value ) throws SecurityException
		{
			for( AppPrivilegeSets privSet : AppPrivilegeSets.values() ) 
			{
				if( privSet.getValue().equals( value ) ) {
					return privSet;
				}
			}
			throw new SecurityException( "Unsupported privilege type!", SecurityException.UNSUPPORTED_OPERATION );
		}
	}
	
	/**
	 * Principal type
	 */
	public enum PrincipalType
	{
		USER
		{
			public int getValue() { return 1; }
		},
		GROUP
		{
			public int getValue() { return 2; }
		};	
		
		public abstract int getValue();
		
		/**
		 * Compares ints with ==: 2 returns GROUP, while 0 or 3 throws SecurityException.
		 */
		public static PrincipalType getEnum( int value ) throws SecurityException
		{
			for( PrincipalType principalType : PrincipalType.values() ) 
			{
				if( principalType.getValue() == value ) {
					return principalType;
				}
			}
			throw new SecurityException( "Unsupported principal type!", SecurityException.UNSUPPORTED_OPERATION );
		}
	}
	
	/**
	 * Role Type
	 */
	public enum RoleType
	{
		REPOSITORY
		{
			public int getValue() { return 1; }
		},
		TEMPLATE
		{
			public int getValue() { return 2; }
		},
		TEAMSPACE
		{
			public int getValue() { return 3; }
		},
		AUTHOR
		{
			public int getValue() { return 4; }
		},
		ADMIN
		{
			public int getValue() { return 5; }
		},
		USER
		{
			public int getValue() { return 6; }
		};	
		
		public abstract int getValue();
		
		/**
		 * Values 1 through 6 map to the six constants in declaration order, so 4 returns AUTHOR,
		 * while 0 or 7 throws SecurityException.
		 */
		public static RoleType getEnum( int value) throws SecurityException
		{
			for( RoleType roleType : RoleType.values() ) 
			{
				if( roleType.getValue() == value ) {
					return roleType;
				}
			}
			throw new SecurityException( "Unsupported role type!", SecurityException.UNSUPPORTED_OPERATION );
		}
	}
}
