/*
 * Keeps one user's working session with a content engine domain: the login Subject, the engine
 * Connection, the domain, one selected object store, and privilege and feature flags held as
 * "true"/"false" strings. Constructors mostly just record their inputs. establishP8Connection()
 * then fetches the user's names, resolves the domain, lists its object store names and picks the
 * store whose symbolic name matches objectStoreName. establishP8Connection(Map) builds on that,
 * deriving more flags from light class definitions cached per store, which the is...Supported
 * methods also read. Each server call goes through getCEConnection, which puts this connection's
 * Subject on the thread's UserContext; cleanUp empties that context and drops the identity fields.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.GroupSet;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.EntireNetwork;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.meta.MetadataCache;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.Group;
import com.filenet.api.security.SecurityPrincipal;
import com.filenet.api.security.User;
import com.filenet.api.util.UserContext;
import com.filenet.apiimpl.meta.Cache;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;
import com.ibm.ecm.util.BoxCollaborationRecord;
import com.ibm.ecm.util.DesktopAccessUtil;
import com.ibm.ecm.util.SearchTemplate;
import com.ibm.json.java.JSONObject;

import filenet.vw.api.VWSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The connection type is set to "p8" only by the constructor chain that takes an object store
 * name; the two constructors that take login and user contexts leave the inherited value
 * untouched.
 */
public class P8Connection extends com.ibm.ecm.util.Connection implements Serializable { 
	private static final long serialVersionUID = 2604500774612674002L;

	private String userId;
	private String userName = null;
	private String distinguishedName;
	private String userDisplayName = null;
	/**
	 * loginContext and userContext are filled only by the two constructors that receive them and
	 * stay null on every other path.
	 */
	private LoginContext loginContext;
	private UserContext userContext;
	private Connection ceConnection;
	private Subject subject;

	private Domain domain;
	private ObjectStore objectStore;
	private VWSession vwSession;

	private String domainName;
	private String objectStoreName;
	private String objectStoreRecordType;
	private String p8ConnectionType = null;
	/**
	 * Null until establishP8Connection() runs, which rebuilds it from the domain on every call;
	 * getDomainObjectStoreNames uses the null as its trigger to load.
	 */
	private ArrayList domainObjectStoreNames;

	/**
	 * Filled only through addObjectStore by callers in this package, under whatever id they
	 * choose; nothing in this class populates it.
	 */
	private Map<String, ObjectStore> objectStores = new HashMap<String, ObjectStore>();
	private Map<String, VWSession> vwSessionsByConnectionPoint = new HashMap<String, VWSession>();

	/**
	 * Each privilege or feature flag is "true", "false" or null when never worked out; flag()
	 * keeps the null, so the JSON carries null rather than false.
	 */
	private String privAddItem = null;
	private String privAddDoc = null;
	private String privAddSearch = null;
	private String privAddItemTeamspaceTemplate = null;
	private String privAddItemTeamspace = null;
	private String privWorkflow = null;
	private String searchTemplateSupported = null;
	private String privAddUnifiedSearch = null;
	private String privAddModifyTeamspaceRoles = null;
	private String entryTemplateSupported = null;
	private String privAddEntryTemplate = null;
	private String redactionSupported = null;
	private String privAddRoleBasedRedaction = null;
	private String privAddRedactionPolicy = null;
	private String privFindUsersAndGroups = null;
	private String objectStoreRecordDataModel;

	private String appServerType;
	private String serverName;
	private boolean forAdministration;
	private RepositoryConfig repositoryConfig;
	/**
	 * When set, these rights replace the object store's own getAccessAllowed() in
	 * establishP8Connection(Map); they have no effect on flags already computed.
	 */
	private Integer permissions;

	/** Light class definitions by lower case object store symbolic name and then class name. */
	private Map<String, Map<String, ClassDefinition>> classDefinitions = new HashMap<String, Map<String, ClassDefinition>>();
	/**
	 * Cache of fetched users keyed by the exact name passed to retrieveUser; entries are never
	 * removed, and a failed fetch leaves no entry.
	 */
	private Map<String, User> users = new HashMap<String, User>();

	public static String CONTAINER_CONNECTION = "CONTAINER";
	public static String SSO_CONNECTION = "SSO";

	/**
	 * The classes whose definitions tell which features an object store offers and which of them
	 * the user may add to (see establishP8Connection(Map)).
	 */
	public static final String[] NECESSARY_CLASS_NAMES = { "StoredSearch", "IcnSearch", "EntryTemplate", "ClbTeamspace", "ClbTeamspaceTemplate",
			"ClbRole", "ClbRedactionPolicy", "ClbRedactionRole", P8SocialCollaborationProxy.CLASS_DOCUMENT_COMMENT,
			P8SocialCollaborationProxy.CLASS_DOWNLOAD_RECORD, P8SocialCollaborationProxy.CLASS_RECOMMENDATION, P8SocialCollaborationProxy.CLASS_TAG,
			P8SocialCollaborationProxy.CLASS_SUMMARY_DATA, P8SocialCollaborationProxy.CLASS_DOCUMENT_SHARE,
			P8SocialCollaborationProxy.CLASS_BOX_SHARE_RECORD, P8SocialCollabConfigUtil.COLLABCONFIG_CLASS, P8SocialCollabConfigUtil.ADMINROLE_CLASS,
			P8SocialCollabConfigUtil.REVIEWROLE_CLASS, "CmAbstractPersistable" };

	/**
	 * Fetches a domain with only the ids and names of the domain and of its object stores.
	 */
	public static final PropertyFilter domainOSIdAndNamesOnlyFilter = new PropertyFilter();
	static {
		// Each name is included with recursion depth 1, so the ObjectStores collection comes back
		// with the listed properties of each store rather than bare references.
		String[] names = { "Id", "Name", "ObjectStores", "SymbolicName", "DisplayName" };
		for (String name : names)
			domainOSIdAndNamesOnlyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, name, null));
	}

	/**
	 * A connection to the given object store of the domain. Its privileges are worked out at once.
	 */
	public P8Connection(Connection ceConnection, String userId, Subject subject, Domain domain, ObjectStore objectStore, String appServerType,
			String serverName, boolean isForAdministration, RepositoryConfig repositoryConfig) {
		// The store's symbolic name feeds the name-based constructor, so objectStore must not be
		// null here; the object itself is stored only after the chained call returns.
		this(ceConnection, userId, subject, domain, objectStore.get_SymbolicName(), appServerType, serverName, isForAdministration, repositoryConfig);
		this.objectStore = objectStore;
		// Runs the full set-up at construction: the definitions for this one store are fetched
		// first, and because userName is still null the call then reaches the server for the user
		// and domain, replacing objectStore with the domain's store of the same symbolic name.
		establishP8Connection(P8Util.getLightClassDefinitions(Arrays.asList(objectStore), NECESSARY_CLASS_NAMES));
	}

	public P8Connection(Connection ceConnection, String userId, Subject subject, Domain domain, String objectStoreName, String appServerType,
			String serverName, boolean isForAdministration, RepositoryConfig repositoryConfig) {
		// The chained constructor never sets appServerType, so it is assigned here afterwards.
		this(ceConnection, userId, subject, domain, objectStoreName, serverName, isForAdministration, repositoryConfig);
		this.appServerType = appServerType;
	}

	/**
	 * A connection to the named object store of the domain; the object store is looked up on first
	 * use.
	 */
	public P8Connection(Connection ceConnection, String userId, Subject subject, Domain domain, String objectStoreName, String serverName,
			boolean isForAdministration, RepositoryConfig repositoryConfig) {
		this.ceConnection = ceConnection;
		this.userId = userId;
		this.subject = subject;
		this.domain = domain;
		this.objectStoreName = objectStoreName;
		this.serverName = serverName;
		this.forAdministration = isForAdministration;
		this.repositoryConfig = repositoryConfig;
		// When repositoryConfig is null the workflow flag below is never set, so priv_workflow
		// reaches the JSON as null.
		this.type = "p8";
		// the workflow privilege is given when a connection point is configured
		if (repositoryConfig != null)
			this.privWorkflow = String.valueOf(repositoryConfig.getConnectionPoint() != null && repositoryConfig.getConnectionPoint().length() > 0);
	}

	/**
	 * objectStoreName stays null on this path, so a later establishP8Connection() matches no
	 * store: it refreshes the names and store list but keeps the given objectStore and leaves the
	 * base privilege flags unset.
	 */
	public P8Connection(String userId, String distinguishedName, LoginContext loginContext, UserContext userContext, Connection ceConnection, Subject subject,
			Domain domain, ObjectStore objectStore, String displayShortName, String displayLongName) {
		this.userId = userId;
		this.userName = displayShortName;
		this.distinguishedName = distinguishedName;	
		this.loginContext = loginContext;
		this.userContext = userContext;
		this.ceConnection = ceConnection;
		this.subject = subject;
		this.domain = domain;
		this.objectStore = objectStore;
		this.userDisplayName = displayLongName;

	}

	/**
	 * domain and objectStore start null, so the first getDomain or getObjectStore resolves them by
	 * name; a null or empty domain name selects the network's local domain.
	 */
	public P8Connection(String userId, String distinguishedName, LoginContext loginContext, UserContext userContext, Connection ceConnection, Subject subject,
			String domain, String objectStore, String displayShortName, String displayLongName) {
		this.userId = userId;
		this.userName = displayShortName;
		this.distinguishedName = distinguishedName;
		this.loginContext = loginContext;
		this.userContext = userContext;
		this.ceConnection = ceConnection;
		this.subject = subject;
		this.domain = null;
		this.objectStore = null;
		this.domainName = domain;
		this.objectStoreName = objectStore;
		this.userDisplayName = displayLongName;

	}

	/**
	 * Refreshes the user's distinguished, short and display names from the server, overwriting any
	 * given to a constructor, resolves the domain if needed, and works out the base privileges for
	 * the matching store.
	 */
	public void establishP8Connection() {
		// Called first so the fetches below run as this connection's Subject.
		Connection ceConnection = getCEConnection();
		EntireNetwork en = Factory.EntireNetwork.fetchInstance(ceConnection, null);
		User currentUser = en.get_CurrentUser();
		this.distinguishedName = currentUser.get_DistinguishedName();		
		this.userName = currentUser.get_Name();
		this.userDisplayName = currentUser.get_DisplayName();
		// A domain given to a constructor is kept; only a missing one is looked up, from
		// domainName or the local domain.
		if (domain == null) {
		if (domainName == null || domainName.length()==0)
			domain = en.get_LocalDomain();
		else
			domain = Factory.Domain.getInstance(ceConnection, domainName);
		}
		if (domain != null){
			// Loads the ObjectStores collection explicitly before it is read.
			domain.fetchProperty("ObjectStores", null); 
			ObjectStoreSet oss = domain.get_ObjectStores(); 
			 
			domainObjectStoreNames = new ArrayList();
			for (Iterator obs = oss.iterator(); obs.hasNext();) {
				ObjectStore os = (ObjectStore) obs.next();   
				domainObjectStoreNames.add(os.get_SymbolicName());
				// Case-sensitive match on symbolic name; the loop does not stop at the match, so
				// every store name is still collected. When nothing matches, objectStore and all
				// flags below stay as they were.
				if (os.get_SymbolicName().equals(objectStoreName)) {
					// CE connection has been established and object store
					// discovered
					objectStore = os;
					// The store-objects right on the store gates adding documents and items and
					// every later add privilege; the mask test is true only when that right's bits
					// are all present.
					Integer os_allowed_rights = objectStore.getAccessAllowed();
					boolean workflow_db = ((os_allowed_rights.intValue() & AccessRight.STORE_OBJECTS.getValue()) == AccessRight.STORE_OBJECTS
							.getValue());
					setPrivAddDoc(workflow_db ? "true" : "false");
					setPrivAddItem(workflow_db ? "true" : "false");

					// privAddSearchByReflection records whether StoredSearch defines
					// IcnShowInTree, which alone sets searchTemplateSupported; privAddSearch also
					// needs the user's rights.
					boolean privAddSearch = false;
					boolean privAddSearchByReflection = false;
					try {
						PropertyFilter pf = new PropertyFilter();
						// Depth 0 fetches just the property definitions list of the class, enough
						// to scan for the marker property.
						pf.addIncludeProperty(0, null, null, "PropertyDefinitions", null);
						ClassDefinition cd = Factory.ClassDefinition.fetchInstance(objectStore, "StoredSearch", pf);

						PropertyDefinitionList pdl = cd.get_PropertyDefinitions();
						Iterator iter = pdl.iterator();

						while (iter.hasNext()) {
							PropertyDefinition pd = (PropertyDefinition) iter.next();
							// Property symbolic names are compared case-sensitively.
							if (pd.get_SymbolicName().equals("IcnShowInTree")) {
								privAddSearchByReflection = true;
								break;
							}
						}
						if (privAddSearchByReflection) {
							// search add-on is installed, look at privileges
							if (workflow_db) {
								int sav = cd.getAccessAllowed();
								// Tests one bit of the class rights: for example 0x130 & 0x100 is
								// 256, giving true, while 0x0FF & 0x100 is 0, giving false.
								privAddSearch = ((sav & 0x100) == 256);
							}
						}
					}				
					catch (EngineRuntimeException ere) {
						// cd not found - no search classes
						Logger.logError(P8LogonAction.class, "establishP8Connection", "StoredSearch class was not found", ere);
						// A failed fetch of StoredSearch leaves both search flags false; it is
						// logged, not rethrown.
						privAddSearch = false;
					}
					boolean privAddItemTeamspace = false;
					boolean privAddItemTeamspaceTemplate = false;

					// Teamspace checks run only with the store-objects right; without it both
					// teamspace flags end up "false".
					if (workflow_db) {
						PropertyFilter pf = new PropertyFilter();
						pf.addIncludeProperty(0, null, null, "PropertyDefinitions", null);
						try {
							ClassDefinition cd = Factory.ClassDefinition.fetchInstance(objectStore, "ClbTeamspace", pf);
							// Both bits must be set: rights 0x300 pass, while 0x100 alone fails
							// because 0x100 & 0x200 is 0. Any failure, such as the class being
							// absent, quietly gives false.
							if ((cd.getAccessAllowed() & 0x100) == 256 &&
									(cd.getAccessAllowed() & 0x200) == 512)
								privAddItemTeamspace = true;
						} catch (Exception ex) {
							privAddItemTeamspace = false;
						}
						try {
							ClassDefinition cd = Factory.ClassDefinition.fetchInstance(objectStore, "ClbTeamspaceTemplate", pf);
							if ((cd.getAccessAllowed() & 0x100) == 256 &&
									(cd.getAccessAllowed() & 0x200) == 512)
								privAddItemTeamspaceTemplate = true;
						} catch (Exception ex) {
							privAddItemTeamspaceTemplate = false;
						}
					}
					// The booleans are stored as strings, which is the form every flag getter and
					// flag() expect.
					setPrivAddItemTeamspace(privAddItemTeamspace ? "true" : "false");
					setPrivAddItemTeamspaceTemplate(privAddItemTeamspaceTemplate ? "true" : "false");					
					setPrivAddSearch(privAddSearch ? "true" : "false");
					setSearchTemplateSupported(privAddSearchByReflection ? "true" : "false");
				} 
			} 
		}
	}

	/**
	 * Takes every Subject off the current thread's UserContext, evicts class descriptions from the
	 * metadata cache and clears the identity fields; privilege flags and the class definition,
	 * user and session caches are kept.
	 */
	public void cleanUp(HttpSession session) {

		Subject subject = null;

		//Clear the subject from UserContext. 
		do {
			subject = null;
			// The loop ends only when popSubject returns null, so it clears the whole stack,
			// including subjects pushed by other code on this thread.
			subject = UserContext.get().popSubject();
			Logger.logDebug(this, "cleanUp", session,"Cleaning up the subject from User context "+subject);
		} while (subject != null);

		//Clear the class descriptions from the Metadata cache.
		MetadataCache m_oMetadataCache = Factory.MetadataCache.getDefaultInstance();
		// Eviction happens only when the factory's default cache is the Cache implementation; that
		// default instance is not owned by this connection.
		if(m_oMetadataCache instanceof Cache){				
			Logger.logDebug(this, "cleanUp", session,"Evicting all the Class descriptions from the cache");
			((Cache)m_oMetadataCache).evictAllClassDescriptions();
		}

		// With ceConnection and subject now null, isConnected() returns false.
		userId = null;
		userName = null;
		distinguishedName = null;
		loginContext = null;
		userContext = null;
		ceConnection = null;
		this.subject = null;
		domain = null;			
		objectStore = null;	
		domainName = null;
		objectStoreName = null;
		userDisplayName = null;
	}
	

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		// A missing name triggers the full server set-up, not just a name fetch.
		if (userName == null)
			establishP8Connection();
		return userName;
	}

	public String getUserDisplayName () {
		// Unlike getUserName, this never triggers a lookup and stays null until
		// establishP8Connection() or a constructor sets it.
		return userDisplayName;
	}

	public LoginContext getLoginContext() {
		return loginContext;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public Connection getCEConnection() {
		// Pops one Subject and pushes this one, so after every call this connection's Subject sits
		// on top of the thread's stack and the next server call runs as this user.
		UserContext.get().popSubject();
		UserContext.get().pushSubject(subject);
		
		return ceConnection;
	}

	public Subject getSubject() {
		return subject;
	}

	public Domain getDomain(){
		if (domain == null)
			establishP8Connection();
		return domain;
	}

	public ObjectStore getObjectStore(){
		// If objectStoreName matches no store in the domain this stays null, and each call repeats
		// the server round trip.
		if (objectStore == null)
			establishP8Connection();
		return objectStore;
	}
	public ArrayList getDomainObjectStoreNames(){
		if (domainObjectStoreNames == null)
			establishP8Connection();
		return domainObjectStoreNames;
	}
			

	/**
	 * Package-private store lookup keyed by a caller-chosen id; getObjectStore(String) reads the
	 * same map and returns null for unknown ids.
	 */
	void addObjectStore(String id, ObjectStore objStore) {
		objectStores.put(id, objStore);
	}

	ObjectStore getObjectStore(String id) {
		return objectStores.get(id);
	}

	public String getDistinguishedName() {

		// Like getUserName, a null value triggers the full set-up.
		if (distinguishedName == null)
			establishP8Connection();
		return distinguishedName;
	}

	public void setVWSession(VWSession session) {
		vwSession = session;
	}

	public VWSession getVWSession() {
		return vwSession;
	}
	
	/**
	 * Sessions are kept per connection point id, separately from the single session held by
	 * setVWSession.
	 */
	void setVWSessionByConnectionPoint(String id, VWSession session) {
		vwSessionsByConnectionPoint.put(id, session);
	}

	VWSession getVWSessionByConnectionPoint(String id) {
		return vwSessionsByConnectionPoint.get(id);
	}

	public String getP8ConnectionType() {
		return p8ConnectionType;
	}

	public void setP8ConnectionType(String p8ConnectionType) {
		this.p8ConnectionType = p8ConnectionType;
	}

	public String getPrivAddItemTeamspaceTemplate() {
		return privAddItemTeamspaceTemplate;
	}

	public void setPrivAddItemTeamspaceTemplate(String str) {
		this.privAddItemTeamspaceTemplate = str;
	}
	
	public String getPrivAddItemTeamspace() {
		return privAddItemTeamspace;
	}
	
	public void setPrivAddItemTeamspace(String str) {
		this.privAddItemTeamspace = str;
	}

	public String getPrivAddItem() {
		return privAddItem;
	}

	public void setPrivAddItem(String str) {
		this.privAddItem = str;
	}

	public String getPrivAddDoc() {
		return privAddDoc;
	}

	public void setPrivAddDoc(String str) {
		this.privAddDoc = str;
	}

	public String getPrivAddSearch() {
		return privAddSearch;
	}

	public void setPrivAddSearch(String str) {
		this.privAddSearch = str;
	}

	public String getSearchTemplateSupported() {
		return searchTemplateSupported;
	}

	public void setSearchTemplateSupported(String str) {
		this.searchTemplateSupported = str;
	}

	public void setPrivWorkflow(String str) {
		this.privWorkflow = str;
	}

	public String getPrivWorkflow() {
		return privWorkflow;
	}

	public String getTextSearchType(HttpServletRequest request) {
		return P8TextSearchUtil.getTextSearchType(request);
	}
	
	public void setObjectStoreRecordType(String value) {
		this.objectStoreRecordType = value;
	}

	public String getObjectStoreRecordType() {
		if (this.objectStoreRecordType == null) {
			// Uses the objectStore field as it stands, without triggering getObjectStore, and
			// stores the result so the records utility is asked only once.
			this.objectStoreRecordType = P8RecordsUtil.getRecordRepositoryType(objectStore).toString();
		}
		return this.objectStoreRecordType;
	}

	public boolean isRecordObjectStore() {
		// Reads the field directly, so it is false until getObjectStoreRecordType or the setter
		// has filled it; only the FilePlan and Content types count.
		return objectStoreRecordType != null && (objectStoreRecordType.equals(P8RecordsUtil.RecordRepositoryType.FilePlan.toString()) || 
				objectStoreRecordType.equals(P8RecordsUtil.RecordRepositoryType.Content.toString()));
	}

	public boolean isSearchAddOnInstalled () {
		// Case-sensitive, unlike flag(); the setters only ever store lower-case "true" or "false".
		return ("true".equals(this.getSearchTemplateSupported()));
	}

	/**
	 * Keeps the class definitions (as P8Util.getLightClassDefinitions gives them) and works out
	 * from them what the user may add to the connection's object store.
	 */
	public void establishP8Connection(Map<String, Map<String, ClassDefinition>> cds) {
		// user names, domain, object store and its base privileges
		if (userName == null || objectStore == null)
			establishP8Connection();
		// New definitions are merged over existing ones, so a store given here replaces its
		// earlier entry.
		if (cds != null)
			classDefinitions.putAll(cds);
		// May trigger the full set-up again when the store is still unresolved; os may be null,
		// and then every class check below is false.
		ObjectStore os = getObjectStore();
		// Precedence: rights from setPermissions, then the store's own rights, then null; null
		// makes storeObjects false.
		Integer rights = permissions != null ? permissions : (os == null ? null : os.getAccessAllowed());
		boolean storeObjects = rights != null && (rights.intValue() & AccessRight.STORE_OBJECTS.getValue()) == AccessRight.STORE_OBJECTS.getValue();
		// Add privileges need both the store-objects right and the create bit on the class; the
		// "supported" flags need only the class to exist. With EntryTemplate defined but its bit
		// unset, entryTemplateSupported is "true" and privAddEntryTemplate "false".
		privAddUnifiedSearch = String.valueOf(storeObjects && canCreateInstances(os, "IcnSearch"));
		privAddModifyTeamspaceRoles = String.valueOf(storeObjects && canCreateInstances(os, "ClbRole"));
		entryTemplateSupported = String.valueOf(isClassDefined(os, "EntryTemplate"));
		privAddEntryTemplate = String.valueOf(storeObjects && canCreateInstances(os, "EntryTemplate"));
		redactionSupported = String.valueOf(isClassDefined(os, "ClbRedactionPolicy"));
		privAddRoleBasedRedaction = String.valueOf(storeObjects && canCreateInstances(os, "ClbRedactionRole"));
		privAddRedactionPolicy = String.valueOf(storeObjects && canCreateInstances(os, "ClbRedactionPolicy"));
		// Always granted here, with no server check.
		privFindUsersAndGroups = "true";
	}

	/**
	 * The light definition of the class in the object store, or null when the store does not
	 * define it. The definitions of a store are fetched once.
	 */
	private ClassDefinition getClassDefinition(ObjectStore os, String className) {
		if (os == null)
			return null;
		// Store keys are lower-cased symbolic names, matching how the definitions map is keyed;
		// class names inside are matched as given.
		String key = os.get_SymbolicName().toLowerCase();
		// If the fetch returns no entry for this key, containsKey stays false and the next call
		// fetches again.
		if (!classDefinitions.containsKey(key))
			classDefinitions.putAll(P8Util.getLightClassDefinitions(Arrays.asList(os), NECESSARY_CLASS_NAMES));
		Map<String, ClassDefinition> definitions = classDefinitions.get(key);
		return definitions == null ? null : definitions.get(className);
	}

	private boolean isClassDefined(ObjectStore os, String className) {
		return getClassDefinition(os, className) != null;
	}

	/** True when the user may create instances of the class (access right 0x100). */
	private boolean canCreateInstances(ObjectStore os, String className) {
		ClassDefinition cd = getClassDefinition(os, className);
		// The create bit must be set: rights 0x104 give 0x104 & 0x100 = 256, so true.
		return cd != null && (cd.getAccessAllowed().intValue() & 0x100) == 256;
	}

	private static Boolean flag(String value) {
		// Null stays null; any casing of "true" gives TRUE, and every other text, such as "yes",
		// gives FALSE.
		return value == null ? null : Boolean.valueOf(value.equalsIgnoreCase("true"));
	}

	@Override
	public boolean isConnected() {
		// Checks only that the fields are present; no server call is made.
		return ceConnection != null && subject != null;
	}

	@Override
	public void addPermissionsToJSON(JSONObject json, HttpServletRequest request, String repositoryId) {
		// Each string flag goes through flag(), so flags never worked out appear as JSON null;
		// supportsMultiClassSearch is always true.
		json.put("priv_addDoc", flag(getPrivAddDoc()));
		json.put("priv_addItem", flag(getPrivAddItem()));
		json.put("priv_addSearch", flag(getPrivAddSearch()));
		json.put("priv_addUnifiedSearch", flag(getPrivAddUnifiedSearch()));
		json.put("searchTemplateSupported", flag(getSearchTemplateSupported()));
		json.put("priv_addTeamspace", flag(getPrivAddItemTeamspace()));
		json.put("priv_addTeamspaceTemplate", flag(getPrivAddItemTeamspaceTemplate()));
		json.put("priv_addModifyTeamRoles", flag(getPrivAddModifyTeamspaceRoles()));
		json.put("priv_workflow", flag(getPrivWorkflow()));
		json.put("privFindUsersAndGroups", flag(getPrivFindUsersAndGroups()));
		json.put("entryTemplateSupported", flag(getEntryTemplateSupported()));
		json.put("privAddEntryTemplate", flag(getPrivAddEntryTemplate()));
		json.put("redactionSupported", flag(getRedactionSupported()));
		json.put("privAddRoleBasedRedaction", flag(getPrivAddRoleBasedRedaction()));
		json.put("privAddRedactionPolicy", flag(getPrivAddRedactionPolicy()));
		json.put("textSearchType", getTextSearchType(request));
		json.put("supportsMultiClassSearch", true);
	}

	@Override
	public boolean hasAccessToDesktop(HttpServletRequest request) {
		String methodName = "hasAccessToDesktop";
		DesktopConfig desktopConfig = GlobalConfigHelper.getConfigInterface(request).getDesktopConfig(request);
		// With access control off the answer is true at once, with no server call.
		if (!desktopConfig.isAccessControlEnabled())
			return true;
		boolean hasAccess = false;
		try {
			// Goes through getCEConnection so the fetch runs as this connection's user; the group
			// names are the memberships returned for that user.
			User user = Factory.User.fetchCurrent(getCEConnection(), null);
			List<String> groups = new ArrayList<String>();
			GroupSet groupSet = user.get_MemberOfGroups();
			if (groupSet != null) {
				for (Iterator<?> i = groupSet.iterator(); i.hasNext();)
					groups.add(((Group) i.next()).get_Name());
			}
			hasAccess = DesktopAccessUtil.hasAccessToDesktop(request, user.get_Name(), groups.toArray(new String[groups.size()]));
		} catch (Exception e) {
			Logger.logError(this, methodName, request, e);
		}
		Logger.logDebug(this, methodName, request, "Access to the \"" + desktopConfig.getName() + "\" desktop is " + (hasAccess ? "granted" : "denied") + " for user \"" + userId + "\"");
		return hasAccess;
	}

	/** The access rights of the user on the object store. */
	public void setPermissions(Integer permissions) {
		// Must be called before establishP8Connection(Map) to affect the flags it computes.
		this.permissions = permissions;
	}

	public boolean isForAdministration() {
		return forAdministration;
	}

	public String getObjectStoreName() {
		return objectStoreName;
	}

	/** The id of the domain; with fetch false null while the domain is not looked up yet. */
	public String getDomainId(boolean fetch) {
		// With fetch true a missing domain triggers the full set-up; with fetch false no server
		// call is made.
		Domain d = fetch ? getDomain() : domain;
		return d == null ? null : d.get_Id().toString();
	}

	/** The id of the object store; with fetch false null while the object store is not looked up yet. */
	public String getObjectStoreId(boolean fetch) {
		ObjectStore os = fetch ? getObjectStore() : objectStore;
		return os == null ? null : os.get_Id().toString();
	}

	public void setObjectStoreRecordDataModel(String value) {
		this.objectStoreRecordDataModel = value;
	}

	public String getObjectStoreRecordDataModel() {
		// Computed only once the store is resolved; until then it returns null and tries again on
		// the next call.
		if (this.objectStoreRecordDataModel == null && objectStore != null) {
			this.objectStoreRecordDataModel = P8RecordsUtil.getDatamodelType(objectStore).toString();
		}
		return this.objectStoreRecordDataModel;
	}

	public String getPrivAddUnifiedSearch() {
		return privAddUnifiedSearch;
	}

	public String getPrivAddModifyTeamspaceRoles() {
		return privAddModifyTeamspaceRoles;
	}

	public String getEntryTemplateSupported() {
		return entryTemplateSupported;
	}

	public String getPrivAddEntryTemplate() {
		return privAddEntryTemplate;
	}

	public String getRedactionSupported() {
		return redactionSupported;
	}

	public String getPrivAddRoleBasedRedaction() {
		return privAddRoleBasedRedaction;
	}

	public String getPrivAddRedactionPolicy() {
		return privAddRedactionPolicy;
	}

	public String getPrivFindUsersAndGroups() {
		return privFindUsersAndGroups;
	}

	/** Redaction is enabled in the repository configuration and the object store supports it. */
	public boolean isRedactionEnabled() {
		// Short-circuits, so the object store is looked up only when the configuration enables
		// redaction.
		return repositoryConfig != null && repositoryConfig.isRedactionEnabled() && isClassDefined(getObjectStore(), "ClbRedactionPolicy");
	}

	/** Text search results carry highlight offsets with cascade text search. */
	public boolean isTextHighlightEnabled() {
		// Asks the text search utility with this connection and a null request, unlike
		// getTextSearchType(request).
		return SearchTemplate.TextSearchType.cascade.toString().equals(P8TextSearchUtil.getTextSearchType(this, null));
	}

	public boolean isUnifiedSearchAddOnInstalled() {
		// The unified search add-on counts as installed whenever the store defines IcnSearch,
		// whatever the user's rights.
		return isClassDefined(getObjectStore(), "IcnSearch");
	}

	public boolean isAbstractPersistableSupported(ObjectStore os) {
		return isClassDefined(os, "CmAbstractPersistable");
	}

	/**
	 * These feature checks test only that the class exists in the store's cached light
	 * definitions; the no-argument forms go through getObjectStore and may trigger the set-up.
	 */
	public boolean isDocumentCommentSupported() {
		return isDocumentCommentSupported(getObjectStore());
	}

	public boolean isDocumentCommentSupported(ObjectStore os) {
		return isClassDefined(os, P8SocialCollaborationProxy.CLASS_DOCUMENT_COMMENT);
	}

	public boolean isDownloadCountSupported() {
		return isDownloadCountSupported(getObjectStore());
	}

	public boolean isDownloadCountSupported(ObjectStore os) {
		return isClassDefined(os, P8SocialCollaborationProxy.CLASS_DOWNLOAD_RECORD);
	}

	public boolean isRecommendationSupported() {
		return isRecommendationSupported(getObjectStore());
	}

	public boolean isRecommendationSupported(ObjectStore os) {
		return isClassDefined(os, P8SocialCollaborationProxy.CLASS_RECOMMENDATION);
	}

	public boolean isTagSupported() {
		return isTagSupported(getObjectStore());
	}

	public boolean isTagSupported(ObjectStore os) {
		return isClassDefined(os, P8SocialCollaborationProxy.CLASS_TAG);
	}

	public boolean isSocialSummarySupported(ObjectStore os) {
		return isClassDefined(os, P8SocialCollaborationProxy.CLASS_SUMMARY_DATA);
	}

	public boolean isDocumentShareSupported() {
		return isDocumentShareSupported(getObjectStore());
	}

	public boolean isDocumentShareSupported(ObjectStore os) {
		return isClassDefined(os, P8SocialCollaborationProxy.CLASS_DOCUMENT_SHARE);
	}

	public boolean isBoxShareSupported() {
		return isBoxShareSupported(getObjectStore());
	}

	public boolean isBoxShareSupported(ObjectStore os) {
		return isBoxCollaborationSupported(os, BoxCollaborationRecord.CollaborationType.share);
	}

	public boolean isBoxCollaborationSupported(BoxCollaborationRecord.CollaborationType collaborationType) {
		return isBoxCollaborationSupported(getObjectStore(), collaborationType);
	}

	public boolean isBoxCollaborationSupported(ObjectStore os, BoxCollaborationRecord.CollaborationType collaborationType) {
		// A collaboration type with no class name gives false without touching the cache.
		String className = P8SocialCollaborationProxy.getBoxCollaborationClassName(collaborationType);
		return className != null && isClassDefined(os, className);
	}

	public boolean isCollaborationConfigSupported(ObjectStore os) {
		return isClassDefined(os, P8SocialCollabConfigUtil.COLLABCONFIG_CLASS);
	}

	public boolean isCollaborationCustomRolesSupported(ObjectStore os) {
		return isClassDefined(os, P8SocialCollabConfigUtil.ADMINROLE_CLASS);
	}

	public boolean isCollaborationReviewSupported(ObjectStore os) {
		return isClassDefined(os, P8SocialCollabConfigUtil.REVIEWROLE_CLASS);
	}

	/**
	 * The directory user with the given name; users once fetched are kept on the connection.
	 */
	public User retrieveUser(String name) {
		// The first request for a name fetches from the server; later ones return the cached user.
		// A fetch failure propagates before anything is cached.
		User user = users.get(name);
		if (user == null) {
			user = Factory.User.fetchInstance(getCEConnection(), name, null);
			users.put(name, user);
		}
		return user;
	}

	/**
	 * The names of the directory user, or null when the user cannot be found.
	 */
	public com.ibm.ecm.security.User retrieveUserInfo(String name) {
		try {
			// Any runtime failure, including a missing user, is logged at debug level and turned
			// into null.
			User user = retrieveUser(name);
			return new com.ibm.ecm.security.User(user.get_Id(), user.get_Name(), user.get_ShortName(), user.get_DisplayName(), user.get_Email(), null);
		} catch (RuntimeException e) {
			Logger.logDebug(this, "retrieveUserInfo", (HttpServletRequest) null, "user " + name + " not found: " + e.getMessage());
			return null;
		}
	}

	public List<SecurityPrincipal> retrieveUsersAndGroups(String[] users, String[] groups) {
		return retrieveUsersAndGroups(users, groups, false);
	}

	/**
	 * The directory users and then groups with the given names, in the order given. A name that
	 * cannot be found fails the call, or with keepUnresolved leaves a null in its place.
	 */
	public List<SecurityPrincipal> retrieveUsersAndGroups(String[] users, String[] groups, boolean keepUnresolved) {
		// Users come first, then groups, each in given order, so with keepUnresolved the list
		// lines up with the inputs: users {a, b} and groups {g} with b missing give [a, null, g].
		// Null arrays are skipped, and groups, unlike users, are not cached.
		List<SecurityPrincipal> principals = new ArrayList<SecurityPrincipal>();
		String[][] names = { users, groups };
		for (int kind = 0; kind < names.length; kind++) {
			if (names[kind] == null)
				continue;
			for (String name : names[kind]) {
				try {
					principals.add(kind == 0 ? retrieveUser(name) : Factory.Group.fetchInstance(getCEConnection(), name, null));
				} catch (RuntimeException e) {
					if (!keepUnresolved)
						throw e;
					principals.add(null);
				}
			}
		}
		return principals;
	}

	/**
	 * A workflow session of this connection's user on the connection point of the server.
	 */
	public VWSession createVWSession(HttpServletRequest request, String serverName, String connectionPoint) {
		getCEConnection(); // puts this connection's subject on the thread
		// The session uses the serverName argument, not the field, as its bootstrap URI and the
		// request's locale as client locale. It is returned, not kept; setVWSession or
		// setVWSessionByConnectionPoint store one.
		VWSession session = new VWSession();
		session.setBootstrapCEURI(serverName);
		session.setClientLocale(request.getLocale());
		session.logon(connectionPoint);
		return session;
	}
}
