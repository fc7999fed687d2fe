/*
 * Registers, updates, deletes and installs a fixed set of optional add-ons through the Content
 * Engine API, and checks their prerequisites. Each add-on is keyed by an Id constant, and private
 * lookup methods map that Id to a display name, a prerequisite list, an import-data XML resource
 * and a post-import script. The public methods that take credentials open a connection, push a
 * Subject on the thread's UserContext, delegate to the Domain-based overload, and pop the Subject
 * in a finally block. Existence checks consult both the exact add-on and any add-on that
 * supersedes it, so a replaced Id still counts as present.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.admin.AddOn;
import com.filenet.api.collection.IdList;
import com.filenet.api.constants.AddOnType;
import com.filenet.api.constants.FilteredPropertyType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.serviceability.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Scanner;

import javax.security.auth.Subject;
import javax.servlet.http.HttpSession;

/**
 * Utility class to manage Nexus specific Addon
 */
public class P8NexusAddOn {

	/**
	 * Shared prefix for the stored search and teamspace display names below; the other names spell
	 * out their own prefix and use only the shared suffix.
	 */
	private static final String BASE_NEXUS_ADDON_NAME = "IBM Content Navigator 2.0.0";
	private static final String NEXUS_ADDON_NAME_EXTN = "Extensions";
	
	// IBM Content Navigator ADD Ons
	public static final Id NEXUS_STORED_SEARCH_ADDON_ID = new Id("{CE510ADD-0000-0000-0000-000000000011}");
	/**
	 * Ids are fixed identifiers the server stores the add-ons under; getAddonName,
	 * getPreRequisiteAddons, getAddonImportFilePath and getPostImportScript(Id) compare against
	 * them with equals, so a new add-on needs an entry in each.
	 */
	public static final Id NEXUS_UNIFIED_SEARCH_ADDON_ID = new Id("{a8bcf9f1-b8bf-4631-a6ad-448d42bd167a}");
	public static final Id NEXUS_TEAMSPACE_ADDON_ID = new Id("{CE510ADD-0000-0000-0000-000000000012}");
	public static final Id NEXUS_REDACTION_ADDON_ID = new Id("{1f383bf2-a58b-42a0-a495-c6935e977341}");
	public static final Id NEXUS_ENTRY_TEMPLATE_ADDON_ID = new Id("{133052ea-17ba-4503-8ba0-923124da4305}");
	public static final Id NEXUS_SYNC_ADDON_ID = new Id("{038715ff-3e12-474d-ab30-896ed7a29e2b}");
	public static final Id NEXUS_BOX_SHARE_ADDON_ID = new Id("{61B5C62B-68D1-45D6-BB6A-21EECC4F28D4}");
	
	// ADD On names
	public static final String NEXUS_STORED_SEARCH_ADDON_NAME = BASE_NEXUS_ADDON_NAME + " Stored Search " + NEXUS_ADDON_NAME_EXTN;
	public static final String NEXUS_UNIFIED_SEARCH_ADDON_NAME = "IBM Content Navigator 2.0.2 Search " + NEXUS_ADDON_NAME_EXTN;
	public static final String NEXUS_TEAMSPACE_ADDON_NAME = BASE_NEXUS_ADDON_NAME + " Teamspace " + NEXUS_ADDON_NAME_EXTN;
	public static final String NEXUS_REDACTION_ADDON_NAME = "IBM Content Navigator 2.0.3.8 Redaction " + NEXUS_ADDON_NAME_EXTN;
	public static final String NEXUS_ENTRY_TEMPLATE_ADDON_NAME = "IBM Content Navigator 2.0.3 Entry Template " + NEXUS_ADDON_NAME_EXTN;
	public static final String NEXUS_SYNC_ADDON_NAME = "IBM Content Navigator 2.0.3 Sync Service " + NEXUS_ADDON_NAME_EXTN;
	public static final String NEXUS_BOX_SHARE_ADDON_NAME = "IBM Content Navigator 2.0.3.6 Box Share " +NEXUS_ADDON_NAME_EXTN;
	
	// ADD Manifest (import data) file names
	private static String ADDON_STORED_SEARCH_IMPORT_FILE = "NexusStoredSearchAddonImportData.xml";
	private static String ADDON_UNIFIED_SEARCH_IMPORT_FILE = "NexusUnifiedSearchAddonImportData.xml";
	private static String ADDON_TEAMSPACE_IMPORT_FILE = "NexusTeamSpaceAddonImportData.xml";
	private static String ADDON_REDACTION_IMPORT_FILE = "NexusRedactionAddonImportData.xml";
	private static String ADDON_ENTRY_TEMPLATE_IMPORT_FILE = "NexusEntryTemplateAddonImportData.xml";
	private static String ADDON_SYNC_IMPORT_FILE = "NexusSyncAddonImportData.xml";
	private static String ADDON_BOX_SHARE_IMPORT_FILE = "NexusBoxShareAddonImportData.xml";
	/**
	 * Resource path passed to the class loader in getNexusManifest, which resolves it from the
	 * classpath root, so it carries no leading slash.
	 */
	private static String ADDON_IMPORT_BASE_PATH = "com/ibm/ecm/util/p8/";

	// ADD Post Import Script Name
	private static String ADDON_SYNC_POST_IMPORT_SCRIPT_FILE = "NexusSyncAddonPostImportScript.js";
	/**
	 * These script names have no directory part: getPostImportScript(String) loads them through
	 * Class.getResourceAsStream, which resolves them relative to this class's package.
	 */
	private static String ADDON_BOX_SHARE_POST_IMPORT_SCRIPT_FILE = "NexusBoxShareAddonPostImportScript.js";
	private static String ADDON_REDACTION_POST_IMPORT_SCRIPT_FILE = "NexusRedactionAddonPostImportScript.js";
	
	/**
	 * Used only in getTeamSpacePostImportScript, where each gets the prefix "Clb" to form the
	 * hidden folder names.
	 */
	private static final String TEAMSPACES_FOLDER_NAME = "Teamspaces";
	private static final String TEAMSPACES_TEMPLATES_FOLDER_NAME = "Teamspace Templates";
	
	/**
	 * The Ids below belong to add-ons this class never creates; they appear only as prerequisites
	 * in getPreRequisiteAddons.
	 */
	public static final Id BASE_APPLICATION_ADDON_ID = new Id("{CE451ADD-0000-0000-0000-000000000004}");
	public static final Id BASE_STORED_SEARCH_ADDON_ID = new Id("{CE451ADD-0000-0000-0000-000000000006}");
	public static final Id CE520_BASE_STORED_SEARCH_ADDON_ID = new Id("{CE511ADD-0000-0000-0000-000000000006}");
	
	public static final Id WORKPLACE_ACCESS_ROLE_ADDON_ID = new Id("{CE451ADD-0000-0000-0000-000000000008}");
	
	public static final Id CE520_WORKPLACE_XT_EXTENSIONS_ADD_ID = new Id("{CE460ADD-0000-0000-0000-00000000000D}");
	public static final Id CE520_WORKPLACE_TEMPLATE_ADDON_ID = new Id("CE460ADD-0000-0000-0000-00000000000B");

	/**
	 * Establishes Connection to CE instance.
	 *
	 * @param userName
	 * @param password
	 * @param stanza
	 * @param uri
	 *            - address of the CE instance.
	 * @return Connection, a {@link Connection} object
	 */
	public static Connection establishConnection(String userName, String password, String stanza,
			String uri) {
		// The Subject is pushed onto the current thread's UserContext and is not popped here; each
		// caller must pop it in a finally block so pushes and pops stay balanced on the thread. If
		// createSubject throws, nothing has been pushed.
		Connection con = Factory.Connection.getConnection(uri);
		UserContext uc = UserContext.get();
		Subject sub = UserContext.createSubject(con, userName, password, stanza);
		uc.pushSubject(sub);
		return con;
	}
	
	/**
	 * Credential-based wrapper: authenticates, fetches the Domain with the connection's default
	 * lookup, then delegates to createAddOn(Domain, Id).
	 */
	public static void createAddOn(String userName, String password, String stanza,
			String uri, Id addonId) throws Exception{
		Connection connection = P8NexusAddOn.establishConnection(userName, password, stanza, uri);
		try {
			// The Domain fetch must come after establishConnection, because the pushed Subject is
			// what authenticates it.
			Domain domain = Factory.Domain.fetchInstance(connection, null, null );
			P8NexusAddOn.createAddOn(domain, addonId);
		} finally {
			// pop the subject - in case subsequent connections are made requiring
			// authentication
			UserContext.get().popSubject();
		}
	}
	
	/**
	 * Same connect, delegate and pop pattern as createAddOn, for updateAddOn(Domain, Id).
	 */
	public static void updateAddOn(String userName, String password, String stanza,
			String uri, Id addonId) throws Exception{
		Connection connection = P8NexusAddOn.establishConnection(userName, password, stanza, uri);
		try {
			Domain domain = Factory.Domain.fetchInstance(connection, null, null );
			P8NexusAddOn.updateAddOn(domain, addonId);
		} finally {
			// pop the subject - in case subsequent connections are made requiring
			// authentication
			UserContext.get().popSubject();
		}
	}
	
	/**
	 * Same connect, delegate and pop pattern, for deleteAddOn(Domain, Id).
	 */
	public static void deleteAddOn(String userName, String password, String stanza,
			String uri, Id addonId) throws Exception{
		Connection connection = P8NexusAddOn.establishConnection(userName, password, stanza, uri);
		try {
			Domain domain = Factory.Domain.fetchInstance(connection, null, null );
			P8NexusAddOn.deleteAddOn(domain, addonId);
		} finally {
			// pop the subject - in case subsequent connections are made requiring
			// authentication
			UserContext.get().popSubject();
		}
	}
	
	/**
	 * Same connect, delegate and pop pattern, for installAddOn(Domain, String, Id).
	 */
	public static void installAddOn(String userName, String password, String stanza,
			String uri, String objectStoreName, Id addonId) throws Exception {
		Connection connection = P8NexusAddOn.establishConnection(userName, password, stanza, uri);
		try {
			Domain domain = Factory.Domain.fetchInstance(connection, null, null );
			P8NexusAddOn.installAddOn(domain, objectStoreName, addonId);
			
		} finally {
			// pop the subject - in case subsequent connections are made requiring
			// authentication
			UserContext.get().popSubject();
		}	
	}
	
	/**
	 * Same pattern, but it also fetches the named ObjectStore, because the prerequisite check
	 * needs both the domain and the store.
	 */
	public static boolean checkPreRequisiteAddons(String userName, String password, String stanza,
			String uri, String objectStoreName, Id addonId) throws Exception {
		
			Connection connection = P8NexusAddOn.establishConnection(userName, password, stanza, uri);
			try {

				Domain domain = Factory.Domain.fetchInstance(connection, null, null );
				ObjectStore os  = Factory.ObjectStore.fetchInstance(domain, objectStoreName, null);
				return P8NexusAddOn.checkPreRequisiteAddons(domain, os, addonId);
			} finally {
				// pop the subject - in case subsequent connections are made requiring
				// authentication
				UserContext.get().popSubject();
			}
		
	}
	
	/**
	 * deleteAddon: Deletes the Nexus add on from the domain
	 * @param domain
	 * @param addonId 
	 * @throws Exception
	 */
	public static void deleteAddOn(Domain domain, Id addonId) throws Exception{
		AddOn ao;
		final String methodName = "deleteAddOn";
		
		// The existence check also returns true when only a superseding add-on lists addonId as
		// replaced.
		if  (P8NexusAddOn.addOnExistsInDomain(domain, addonId)){
			
			 ao = P8NexusAddOn.fetchAddon(domain, addonId, null);
				// fetchAddon may return the superseding add-on instead of addonId itself, so this
				// comparison makes sure only the exact Id is deleted; when they differ, nothing is
				// deleted or logged.
				if (ao.get_Id().equals(addonId)) {
					Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, "Add on " + P8NexusAddOn.getAddonName(addonId) + " (" + addonId + ") Found.");
					ao.delete();
					// delete only marks the object for deletion; the save sends it to the server,
					// and the domain refresh afterwards reloads its state without the removed
					// add-on.
					ao.save(RefreshMode.REFRESH);
					Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, "Add on " + P8NexusAddOn.getAddonName(addonId) + " (" + addonId + ") Deleted.");
					domain.refresh();
				}
		}
		else {
			Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, "Add on " + P8NexusAddOn.getAddonName(addonId) + " (" + addonId + ") Does not exist.");
		}
	}
	
	/**
	 * Maps a known Id to its display name, used for AddOn.set_DisplayName and in log text; any
	 * other Id gives null.
	 */
	private static String getAddonName(Id addonId){
		
		if (addonId.equals(NEXUS_STORED_SEARCH_ADDON_ID)){
			return NEXUS_STORED_SEARCH_ADDON_NAME;
		}else if(addonId.equals(NEXUS_UNIFIED_SEARCH_ADDON_ID)){
			return NEXUS_UNIFIED_SEARCH_ADDON_NAME;
		}else if(addonId.equals(NEXUS_TEAMSPACE_ADDON_ID)){
			return NEXUS_TEAMSPACE_ADDON_NAME;
		}else if(addonId.equals(NEXUS_REDACTION_ADDON_ID)){
			return NEXUS_REDACTION_ADDON_NAME;
		}else if(addonId.equals(NEXUS_ENTRY_TEMPLATE_ADDON_ID)){
			return NEXUS_ENTRY_TEMPLATE_ADDON_NAME;
		}else if(addonId.equals(NEXUS_SYNC_ADDON_ID)){
			return NEXUS_SYNC_ADDON_NAME;
		}else if(addonId.equals(NEXUS_BOX_SHARE_ADDON_ID)){
			return NEXUS_BOX_SHARE_ADDON_NAME;
		}
		
		return null;
		
	}
	
	/**
	 * Returns a new list on each call, so callers may hand it to set_Prerequisites. Ids without a
	 * branch, such as the sync and box share add-ons, get an empty list.
	 */
	private static IdList getPreRequisiteAddons(Id addonId){
		IdList prerequisites = Factory.IdList.createList();
		
		if (addonId.equals(NEXUS_STORED_SEARCH_ADDON_ID)){
			prerequisites.add(BASE_STORED_SEARCH_ADDON_ID);
			prerequisites.add(BASE_APPLICATION_ADDON_ID);
		}else if(addonId.equals(NEXUS_UNIFIED_SEARCH_ADDON_ID)){
			// Only direct prerequisites are listed: unified search depends on the stored search
			// add-on, which in turn has its own two, but checkPreRequisiteAddons does not follow
			// that chain.
			prerequisites.add(NEXUS_STORED_SEARCH_ADDON_ID);
		}else if(addonId.equals(NEXUS_TEAMSPACE_ADDON_ID)){
			prerequisites.add(BASE_APPLICATION_ADDON_ID);
		}else if(addonId.equals(NEXUS_REDACTION_ADDON_ID)){
			prerequisites.add(BASE_APPLICATION_ADDON_ID);
		}else if(addonId.equals(NEXUS_ENTRY_TEMPLATE_ADDON_ID)){
			prerequisites.add(CE520_WORKPLACE_TEMPLATE_ADDON_ID);
			prerequisites.add(CE520_WORKPLACE_XT_EXTENSIONS_ADD_ID);
		}
			
		return prerequisites;
	}
	
	/**
	 * Builds the classpath resource path of each add-on's import XML, for example
	 * ADDON_IMPORT_BASE_PATH + "NexusTeamSpaceAddonImportData.xml" for the teamspace Id; unknown
	 * Ids give null.
	 */
	private static String getAddonImportFilePath(Id addonId){
		if (addonId.equals(NEXUS_STORED_SEARCH_ADDON_ID)){
			return ADDON_IMPORT_BASE_PATH + ADDON_STORED_SEARCH_IMPORT_FILE;
		}else if(addonId.equals(NEXUS_UNIFIED_SEARCH_ADDON_ID)){
			return ADDON_IMPORT_BASE_PATH + ADDON_UNIFIED_SEARCH_IMPORT_FILE;
		}else if(addonId.equals(NEXUS_TEAMSPACE_ADDON_ID)){
			return ADDON_IMPORT_BASE_PATH + ADDON_TEAMSPACE_IMPORT_FILE;
		}else if(addonId.equals(NEXUS_REDACTION_ADDON_ID)){
			return ADDON_IMPORT_BASE_PATH + ADDON_REDACTION_IMPORT_FILE;
		}else if(addonId.equals(NEXUS_ENTRY_TEMPLATE_ADDON_ID)){
			return ADDON_IMPORT_BASE_PATH + ADDON_ENTRY_TEMPLATE_IMPORT_FILE;
		}else if(addonId.equals(NEXUS_SYNC_ADDON_ID)){
			return ADDON_IMPORT_BASE_PATH + ADDON_SYNC_IMPORT_FILE;
		}else if(addonId.equals(NEXUS_BOX_SHARE_ADDON_ID)){
			return ADDON_IMPORT_BASE_PATH + ADDON_BOX_SHARE_IMPORT_FILE;
		}
		
		return null;
	}
	
	
	/**
	 * Returns true only if every direct prerequisite of addonId is present in both the domain and
	 * the given object store. Presence checks accept superseding add-ons, as addOnExistsInDomain
	 * and addOnExistsInObjectStore do.
	 */
	public static boolean checkPreRequisiteAddons(Domain domain, ObjectStore os, Id addonId) throws Exception {
		final String methodName = "checkPreRequisiteAddons";
	
		Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, "Checking Prerequisite addons for  " 
				+ addonId + " In domain=" + domain.get_Name()+" ObjectStore= " + os.get_SymbolicName());
	
		IdList prerequisites = getPreRequisiteAddons(addonId);
	
		// An add-on with no prerequisites passes at once, without any server lookups.
		if ( prerequisites.size() == 0){
			return true;
		}
	
		boolean prereqExists = false;
		
		for(int i=0; i<prerequisites.size(); i++){
			// Stops at the first missing prerequisite. For the stored search Id, if the base
			// stored search add-on is present but the base application add-on is not installed in
			// the store, the second pass logs FALSE and returns false.
			if( !P8NexusAddOn.addOnExistsInDomain(domain, (Id)prerequisites.get(i)) ||
					!P8NexusAddOn.addOnExistsInObjectStore(os, (Id)prerequisites.get(i)) 
							){
				Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, ">>>>>>Addon " + (Id)prerequisites.get(i)  + "Exists in domain=" + domain.get_Name() +" ObjectStore= " + os.get_SymbolicName() + " ? " + "FALSE"); 
				return false;
			}
			else{
				Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, ">>>>>>Addon " + (Id)prerequisites.get(i)  + "Exists in domain=" + domain.get_Name() +" ObjectStore= " + os.get_SymbolicName() + " ? " + "TRUE"); 
				prereqExists = true;
			}
			
		}
	
		return prereqExists;
	}
	
	/**
	 * Rewrites the definition of an add-on that already exists, with the same fields createAddOn
	 * sets. Returns null, without throwing, when the add-on is not in the domain.
	 */
	public static AddOn updateAddOn(Domain domain, Id addonId) throws Exception{
		AddOn nexusAddOn = null;
		
		final String methodName = "updateAddOn";
		
		// Refreshing first makes sure the existence check below sees add-ons created since the
		// Domain object was fetched.
		domain.refresh();
		
		// Depth-0 filter naming RootClassDefinitions, DisplayName and Domain.
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty( 0, null, null, "RootClassDefinitions", null );
		pf.addIncludeProperty( 0, null, null, "DisplayName", null );
		pf.addIncludeProperty( 0, null, null, "Domain", null );
		
		try {
			if ( !P8NexusAddOn.addOnExistsInDomain(domain, addonId)) {
				
				Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, getAddonName(addonId) + " does not exists on Domain '" + domain.get_Name() + "'.");
			}else{
				
				Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, "Updating " + getAddonName(addonId) + " (" + addonId + ") to Domain '" + domain.get_Name() + "' ...");
				
				IdList prerequisites = getPreRequisiteAddons(addonId);
				nexusAddOn = P8NexusAddOn.fetchAddon(domain, addonId, pf );
				// Display name, type, prerequisites, import data and both scripts are all
				// replaced, so the stored definition matches this class's current tables and
				// resources.
				nexusAddOn.set_DisplayName( getAddonName(addonId));
				nexusAddOn.set_AddOnType( AddOnType.OPTIONAL);
				nexusAddOn.set_Prerequisites(prerequisites);
				// The manifest is read from the classpath at call time; its text is turned into
				// bytes with the platform default charset.
				nexusAddOn.setImportDataStream(new ByteArrayInputStream(getNexusManifest(addonId).getBytes()));
				nexusAddOn.setPostImportScriptStream(new ByteArrayInputStream( P8NexusAddOn.getPostImportScript(addonId).getBytes() ));
				nexusAddOn.setPreImportScriptStream(new ByteArrayInputStream( P8NexusAddOn.getPreImportScript().getBytes() ));
				nexusAddOn.save( RefreshMode.REFRESH );
				Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, "Add on " + getAddonName(addonId) + " (" + addonId + ") updated");
			}

		} catch (Exception e) {
			Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, "Update of " + getAddonName(addonId) + " (" + addonId + ") failed: " + e);
			// The failure is logged with the add-on name and Id, then rethrown unchanged, so
			// callers still see the original exception.
			throw e;
		}

			// Holds the saved add-on when the update ran, or null when the add-on did not exist.
			return nexusAddOn;

	}
	
	/**
	 * Creates a new NEXUS add-on in the domain
	 * 
	 * @param domain
	 *            - the domain
	 * @param addonId
	 * @return AddOn object
	 */
	public static AddOn createAddOn(Domain domain, Id addonId) throws Exception {

		// Creates the add-on only when it is absent; otherwise it returns the existing one, so
		// calling it twice is harmless.
		AddOn nexusAddOn = null;
		final String methodName = "createAddOn";
		
		domain.refresh();
		
		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty( 0, null, null, "RootClassDefinitions", null );
		pf.addIncludeProperty( 0, null, null, "DisplayName", null );
		pf.addIncludeProperty( 0, null, null, "Domain", null );
		
		// Checked after domain.refresh so an add-on created by another call since the Domain was
		// fetched is not created again.
		if ( !P8NexusAddOn.addOnExistsInDomain(domain, addonId)) {
			
			String addonName = getAddonName(addonId);
			
			Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, "Adding " + addonName + " (" + addonId + ") to Domain '" + domain.get_Name() + "' ...");
			
			IdList prerequisites = getPreRequisiteAddons(addonId);
			
			// The new add-on gets addonId as its object Id; nothing reaches the server until the
			// save below.
			nexusAddOn = Factory.AddOn.createInstance( domain, addonId );
			nexusAddOn.set_DisplayName( addonName );
			nexusAddOn.set_AddOnType( AddOnType.OPTIONAL );
			nexusAddOn.set_Prerequisites(prerequisites);
			// Import data, post-import script and pre-import script are attached as streams before
			// the single save, so the add-on is created with all its parts at once.
			nexusAddOn.setImportDataStream(new ByteArrayInputStream(getNexusManifest(addonId).getBytes()));
			nexusAddOn.setPostImportScriptStream(new ByteArrayInputStream( P8NexusAddOn.getPostImportScript(addonId).getBytes() ));
			nexusAddOn.setPreImportScriptStream(new ByteArrayInputStream( P8NexusAddOn.getPreImportScript().getBytes() ));
			nexusAddOn.save( RefreshMode.REFRESH );
			
			Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, "Add on " + getAddonName(addonId) + " (" + addonId + ") Created");
		}else{
			
			Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, getAddonName(addonId) + " already added to Domain '" + domain.get_Name() + "'.");
			// When the add-on or a superseding one already exists, the existing object is returned
			// and no changes are made.
			nexusAddOn = P8NexusAddOn.fetchAddon(domain, addonId, null);
		}
		return nexusAddOn;
	}
	
	/**
	 * Fetches the add-on by Id and, if the server reports E_OBJECT_NOT_FOUND, falls back to the
	 * add-on that supersedes it. Any other error code is rethrown.
	 */
	private static AddOn fetchAddon(Domain domain, Id addonId, PropertyFilter pf ) {
		
		AddOn nexusAddOn = null;
		  
		try {
			  	nexusAddOn = Factory.AddOn.fetchInstance( domain, addonId, null );
		}
		catch( EngineRuntimeException ere ){
			// A superseded Id may be missing from the domain while its replacement exists; this
			// branch returns the replacement, whose Id then differs from addonId.
			if(ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
				nexusAddOn = Factory.AddOn.fetchSupersedingInstance(domain, addonId, null );
	
			}
			else {
				throw ere; // unknown runtime exception so throw again
			}
		}
		
		return nexusAddOn;
	}
	
	/**
	 * installAddOn installs the given AddOn into the ObjectStore.
	 * 
	 * @param domain
	 * @param osName
	 * @param addonId
	 * @throws Exception
	 */
	public static void installAddOn(Domain domain, String osName, Id addonId) throws Exception {
		// Installs the add-on into the named object store unless it or a superseding add-on is
		// already installed there, so repeated calls do nothing after the first.
		final String methodName = "installAddOn";
		
		// object store to install the add on into
		ObjectStore os  = Factory.ObjectStore.fetchInstance( domain, osName, null );
			
		// Uses the same supersession-aware check as checkPreRequisiteAddons.
		if (! P8NexusAddOn.addOnExistsInObjectStore(os, addonId)) {
			// The add-on to install is taken through fetchSupersedingInstance, the same lookup
			// addOnExistsInObjectStore uses to find replacements.
			AddOn addOn = Factory.AddOn.fetchSupersedingInstance(domain, addonId, null );
			// The store is refreshed before installAddOn and saved with REFRESH after it, so the
			// install is applied to current server state; the final refresh lets the log show the
			// store's current display name.
			os.refresh();
			Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, " Installing " + getAddonName(addonId) + " (" + addonId + ") into ObjectStore '" + os.get_DisplayName() + "' ...");
			os.installAddOn(addOn);
			os.save(RefreshMode.REFRESH);
			os.refresh();
			Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, " Addon " + getAddonName(addonId) + " (" + addonId + ") installed into ObjectStore '" + os.get_DisplayName() + "'.");
		} else {
			Logger.logInfo(P8NexusAddOn.class, methodName, (HttpSession) null, getAddonName(addonId) + " (" + addonId + ") already installed in ObjectStore '" + os.get_DisplayName() + "'.");
		}

	}

	/**
	 * addOnExistsInDomain returns true if the the Addon already exists in the
	 * defined Domain
	 * 
	 * @param domain
	 * @param addOnId
	 * @return
	 */
	public static boolean addOnExistsInDomain(Domain domain, Id addOnId) {
		// Returns false for a null domain. Otherwise true when the add-on exists with exactly this
		// Id, or when a superseding add-on lists this Id among the ones it replaced.
		boolean addOnExists = false;
		if (domain != null) {
			PropertyFilter pf = new PropertyFilter();
			// request scalars only
			pf = addScalarsToFilter( pf, 1 );
			// The filter asks only for scalar properties to depth 1, which is enough to read the
			// Id and the superseded Id list.
			try {
				AddOn ao = Factory.AddOn.fetchInstance(domain, addOnId, pf);
				if (ao.get_Id().equals(addOnId)){
					addOnExists = true;
				}
				 
			} catch (EngineRuntimeException ere) {
				
				// Runs only when the direct fetch failed: it looks for a replacement add-on and
				// scans its superseded Id list for addOnId.
				try {
					AddOn ao = Factory.AddOn.fetchSupersedingInstance(domain, addOnId, pf );
					// check if addOnId is being replaced by this add on
					IdList supersededAddOns = ao.get_SupersededAddOnIds();
					// Example: if addOnId is X and add-on Y lists X as superseded, the direct
					// fetch of X fails, Y is fetched here, X is found in its list, and the method
					// returns true.
					for(int i=0; i< supersededAddOns.size(); i++ ){
						if (((Id)supersededAddOns.get(i)).equals(addOnId)){
							return true;
						}
					}
					
				}catch (EngineRuntimeException ere2){
					// No superseding add-on exists, so the add-on is absent: E_OBJECT_NOT_FOUND
					// returns false, and any other code is rethrown.
					if(!ere2.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
						throw ere2; //unknown runtime exception so throw again
					}
					return false;
				}
				
				// Reached when a superseding add-on exists but does not list addOnId; the first
				// error decides: not found leaves the result false, and anything else is rethrown.
				if(!ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
					throw ere; //unknown runtime exception so throw again
				}			
			}
		}
		return addOnExists;
	}

	/**
	 * @param os
	 * @param addOnId
	 * @return
	 */
	public static boolean addOnExistsInObjectStore(ObjectStore os, Id addOnId) {
		// Returns false for a null store, true when the add-on or its superseding add-on is
		// installed in the store.
		boolean addOnExists = false;
		if (os != null) {
			try {
				// Checks the exact Id first; the supersession lookup below runs only when this is
				// false.
				addOnExists = os.isAddOnInstalled(addOnId);
				
				if (!addOnExists){ 
					// Try to find the superseding addon
					AddOn superCededAddon = Factory.AddOn.fetchSupersedingInstance(os.get_Domain(), addOnId, null );
					addOnExists = os.isAddOnInstalled( superCededAddon.get_Id() );
				}
				
			} catch (EngineRuntimeException e) {
				// Any engine error from either lookup counts as not installed, including the case
				// where no superseding add-on exists.
				return false;
			}
		}
		return addOnExists;
	}
	
	/**
	 * Add scalar properties to a property filter
	 * 
	 * @param filter
	 * @param scalarRecursionLevel
	 * @return PropertyFilter
	 */
	public static PropertyFilter addScalarsToFilter( PropertyFilter filter, int scalarRecursionLevel ) {
		// Adds the single-value and list forms of seven scalar types (binary, boolean, date,
		// double, guid, long, string) at the given recursion level; object-valued types are not
		// added, so a fetch with this filter does not request referenced objects. The passed
		// filter is changed and returned.
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_BINARY, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_BOOLEAN, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_DATE, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_DOUBLE, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_GUID, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_LONG, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_STRING, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_BINARY, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_BOOLEAN, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_DATE, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_DOUBLE, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_GUID, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_LONG, null );
		filter.addIncludeType( scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_STRING, null );
		return filter;
	}
	
	/**
	 * Load the add on import data xml file located in this class package
	 * 
	 * @return String contents of the add on import data
	 * @throws IOException
	 */
	private static String getNexusManifest(Id addonId) throws IOException {
		// Reads the import XML for addonId from the classpath as lines and joins them with the
		// system line separator. A separator follows every line, the last one too, so a resource
		// "a\nb" becomes "a" + sep + "b" + sep.
		StringBuilder fileContents = new StringBuilder();
		
		ClassLoader cl = P8NexusAddOn.class.getClassLoader();
		
		InputStream is = cl.getResourceAsStream(P8NexusAddOn.getAddonImportFilePath(addonId));
	    
		Scanner scanner = new Scanner(is);
		String lineSeparator = System.getProperty("line.separator");
		
		try {
		    while(scanner.hasNextLine()) {        
		    	fileContents.append(scanner.nextLine() + lineSeparator);
		    }
		    return fileContents.toString();
		} finally {
		    // Closing the Scanner also closes the resource stream it wraps.
		    scanner.close();
		}   	
	 	
	}
	
	private static void printClassPath(){
		
		final String methodName = "printClassPath";
		
		ClassLoader sysClassLoader = P8NexusAddOn.class.getClassLoader();

		URL[] urls = ((URLClassLoader)sysClassLoader).getURLs();

		for(int i=0; i< urls.length; i++)
		{
		   Logger.logDebug(P8NexusAddOn.class, methodName, (HttpSession) null, urls[i].getFile());
		}		
	}
	
	/**
	 * Reads a script resource byte by byte into a String. Each byte is written as one char with
	 * the same value (0 to 255), so the text is taken one byte per character. IOException is
	 * wrapped in a RuntimeException so the Id-based caller need not declare it.
	 */
	private static String getPostImportScript(String postImportScriptFile)  {
		StringWriter strScriptStream = new StringWriter();
		InputStream scriptStream = null;
		int ch = 0;
		
		try{
			// A name without a leading slash is resolved relative to this class's package.
			scriptStream = P8NexusAddOn.class.getResourceAsStream(postImportScriptFile);
			while ((ch = scriptStream.read()) != -1)
				strScriptStream.write(ch); 
			
			strScriptStream.flush();
			
		}catch(IOException e){
			throw new RuntimeException(e);
		}finally{
			// Errors while closing are ignored, because the content has already been read into the
			// writer.
			if (scriptStream != null) {
				try {
					scriptStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		return strScriptStream.toString();
	}
	
	private static String getTeamSpacePostImportScript() {
		// Builds a JavaScript post-import script as one string. For four classes it removes any
		// #AUTHENTICATED-USERS entry from the default instance permissions and adds a
		// #CREATOR-OWNER ALLOW entry if there is none; it saves the class only when it changed
		// something. It then creates three hidden folders under the root folder. The pieces are
		// joined with no line breaks, so each statement needs its own semicolon or brace.
		String postImportScript = 
			"importPackage(Packages.java.util);" +
			"importPackage(Packages.java.lang);" +
			"importPackage(Packages.com.filenet.api.core);" +
			"importPackage(Packages.com.filenet.api.constants);" +
			"importPackage(Packages.com.filenet.api.admin);" +
			"importPackage(Packages.com.filenet.api.collection);" +
			"importPackage(Packages.com.filenet.api.security);" +
			"importPackage(Packages.com.filenet.api.exception);" +		
	
			"function PostImportScriptMethod(objectStore) {" +
			"changePermissions(objectStore, " + "\"ClbRole\"" + ");" +
			"changePermissions(objectStore, " + "\"ClbSecurityAdapter\"" + ");" +
			"changePermissions(objectStore, " + "\"ClbTeamspace\"" + ");" +
			"changePermissions(objectStore, " + "\"ClbTeamspaceTemplate\"" + ");" +
	
	    	"createFolders(objectStore);" + 
	    	"}" +
	
	    	"function changePermissions(objectStore, classname) {" +
			"objectStore.refresh();" +
			"role = Factory.ClassDefinition.fetchInstance(objectStore, " + "\"\"+classname" + ", null);" +
			"permissions = role.get_DefaultInstancePermissions();" +
			"iter = permissions.iterator();" +
			"authUsersFound=false;" +
			"creatorFound=false;" +
			"authUser=null;" +
			"updated=false;" +
	
			"while (iter.hasNext())" +
			"{" +
				"ap =  iter.next();" +
	
				"if (ap.get_GranteeName().equals(" + "\"#AUTHENTICATED-USERS\"" + "))" +
				"{" +
			  		"authUser=ap;" +
			  		"authUsersFound=true;" +
			  	"}" +
			  		
			 	"if (ap.get_GranteeName().equals(" + "\"#CREATOR-OWNER\"" + "))" +
			 	"{" +
		  			"creatorFound = true;" +
		  		"}" +
		  	"}" +
	
			"if(!creatorFound){" +
				"ap = Factory.AccessPermission.createInstance();" +
				"ap.set_AccessType(AccessType.ALLOW);" +
				"ap.set_AccessMask(new Integer(AccessLevel.FULL_CONTROL_DOCUMENT_AS_INT - AccessRight.MAJOR_VERSION_AS_INT));" +
				"ap.set_InheritableDepth(new Integer(0));" +
				"ap.set_GranteeName(" + "\"#CREATOR-OWNER\"" + ");" +
				"permissions.add(ap);" +
				"updated=true;" +
			"}" +
	
			"if(authUsersFound ||updated){" +
				"if(authUsersFound){" +
					"permissions.remove(authUser);" +	
				"}" +
		
				// set the changed permissions on the class
				"role.set_DefaultInstancePermissions(permissions);" +
	
				// save the changes
				"role.save(RefreshMode.REFRESH);" +
			"}" +
	
			"updated=false;" +
			"creatorFound=false;" +
	
			"}" +
	
			"function createFolders(objectStore) {" +
			"objectStore.refresh();" +
			"rootFldr = objectStore.get_RootFolder();" +

			"createFolder(rootFldr, "  + "\"Clb" + TEAMSPACES_FOLDER_NAME + "\"" + ");" +
			"createFolder(rootFldr, "  + "\"Clb" + TEAMSPACES_TEMPLATES_FOLDER_NAME + "\"" + ");" +
			"createFolder(rootFldr, "  + "\"" + "ClbRoles" + "\"" + ");" +
			"}" +
			
	
			"function createFolder(rootFldr, folderName){" +
			"newFolder = rootFldr.createSubFolder(folderName);" +
			"newFolder.getProperties().putValue(" + "\"IsHiddenContainer\"" + ", true);" +
	
			"try{" +
				"newFolder.save(RefreshMode.REFRESH);" +
				"rootFldr.save(RefreshMode.REFRESH);" +
			"}catch (e){" +
				"if (e instanceof JavaException){" +
					"var jEx = e.javaException;" +
					"if (jEx instanceof EngineRuntimeException){" +
						"if (jEx.getExceptionCode() != ExceptionCode.E_NOT_UNIQUE){" +
							"throw e;" +
						"}" +
					"}else{" +
						"throw e;" +
					"}" +
				"}else{" +
					"throw e;" +
				"}" +
			"}" +
	
			"}";

		// In the script, an E_NOT_UNIQUE error while saving a folder is swallowed, so running it
		// again on a store where the folders already exist does not fail; any other error is
		// rethrown.
		return postImportScript;
	}
	
	/**
	 * Picks the post-import script for each add-on: teamspace uses the inline script, while sync,
	 * box share and redaction use script resources. Every other add-on gets a minimal script whose
	 * PostImportScriptMethod only prints the object store's display name.
	 */
	private static String getPostImportScript(final Id addonId){
		if(addonId.equals(NEXUS_TEAMSPACE_ADDON_ID)){
			return P8NexusAddOn.getTeamSpacePostImportScript();
		}else if(addonId.equals(NEXUS_SYNC_ADDON_ID)){
			return P8NexusAddOn.getPostImportScript(ADDON_SYNC_POST_IMPORT_SCRIPT_FILE);
		}else if(addonId.equals(NEXUS_BOX_SHARE_ADDON_ID)){
			return P8NexusAddOn.getPostImportScript(ADDON_BOX_SHARE_POST_IMPORT_SCRIPT_FILE);
		}else if(addonId.equals(NEXUS_REDACTION_ADDON_ID)){
			return P8NexusAddOn.getPostImportScript(ADDON_REDACTION_POST_IMPORT_SCRIPT_FILE);
		}else{
			// Sample Post Import Script
	    	return	"importClass(java.lang.System);" +
	    			"importPackage(Packages.com.filenet.api.core);" + 
	    			"function PostImportScriptMethod (objectStore) {" +
	    		    	"System.out.println(\"Inside PostImportScriptMethod(ObjectStore=\" + objectStore.get_DisplayName() + \")\");" +
	    		    "}";
		}
	}
	
	/**
	 * Every add-on receives this same pre-import script, which only prints the store's display
	 * name. The explicit "\n" ends the commented-out line; without it, the "//" comment would run
	 * on and swallow the function definition, because the pieces are joined with no line breaks.
	 */
	private static String getPreImportScript(){
		
		return "importClass(java.lang.System);" +
				"importPackage(Packages.com.filenet.api.core);" +
				"//System.out.println(\"@@@ Parsed script - prior to calling method @@@\");\n" + // Sample Pre Import Script
				"function PreImportScriptMethod (objectStore) {" +
				    "System.out.println(\"Inside PreImportScriptMethod(ObjectStore=\" + objectStore.get_DisplayName() + \")\");" +
				"}";
	}
}
