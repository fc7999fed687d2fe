package com.ibm.ecm.util.p8;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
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
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.User;
import com.filenet.api.util.UserContext;
import com.filenet.apiimpl.meta.Cache;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.p8.P8LogonAction;

import filenet.vw.api.VWSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class P8Connection implements Serializable { 
	private static final long serialVersionUID = 2604500774612674002L;

	private String userId;
	private String userName = null;
	private String distinguishedName;
	private String userDisplayName = null;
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
	private ArrayList domainObjectStoreNames;

	private Map<String, ObjectStore> objectStores = new HashMap<String, ObjectStore>();
	private Map<String, VWSession> vwSessionsByConnectionPoint = new HashMap<String, VWSession>();

	private String privAddItem = null;
	private String privAddDoc = null;
	private String privAddSearch = null;
	private String privAddItemTeamspaceTemplate = null;
	private String privAddItemTeamspace = null;
	private String privWorkflow = null;
	private String searchTemplateSupported = null;

	public static String CONTAINER_CONNECTION = "CONTAINER";
	public static String SSO_CONNECTION = "SSO";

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
	 * This form stores only the domain and object store names. Both objects stay null until the
	 * first getDomain or getObjectStore call resolves them.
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
	 * This is called lazily from the getters whenever their field is null. It replaces the user
	 * names and distinguished name with those of the Content Engine's current user, and resolves
	 * the domain and the object store by name.
	 */
	private void establishP8Connection() {
		Connection ceConnection = getCEConnection();
		EntireNetwork en = Factory.EntireNetwork.fetchInstance(ceConnection, null);
		User currentUser = en.get_CurrentUser();
		this.distinguishedName = currentUser.get_DistinguishedName();		
		this.userName = currentUser.get_Name();
		this.userDisplayName = currentUser.get_DisplayName();
		// A null or empty domain name falls back to the network's local domain.
		if (domainName == null || domainName.length()==0)
			domain = en.get_LocalDomain();
		else
			domain = Factory.Domain.getInstance(ceConnection, domainName);
		if (domain != null){
			domain.fetchProperty("ObjectStores", null); 
			ObjectStoreSet oss = domain.get_ObjectStores(); 
			 
			domainObjectStoreNames = new ArrayList();
			for (Iterator obs = oss.iterator(); obs.hasNext();) {
				ObjectStore os = (ObjectStore) obs.next();   
				domainObjectStoreNames.add(os.get_SymbolicName());
				if (os.get_SymbolicName().equals(objectStoreName)) {
					// CE connection has been established and object store
					// discovered
					objectStore = (ObjectStore) os;
					Integer os_allowed_rights = objectStore.getAccessAllowed();
					// Having the STORE_OBJECTS right on the store decides both privAddDoc and
					// privAddItem. It also gates the search and teamspace privilege checks below.
					boolean workflow_db = ((os_allowed_rights.intValue() & AccessRight.STORE_OBJECTS.getValue()) == AccessRight.STORE_OBJECTS
							.getValue());
					setPrivAddDoc(workflow_db ? "true" : "false");
					setPrivAddItem(workflow_db ? "true" : "false");

					boolean privAddSearch = false;
					boolean privAddSearchByReflection = false;
					try {
						PropertyFilter pf = new PropertyFilter();
						pf.addIncludeProperty(0, null, null, "PropertyDefinitions", null);
						ClassDefinition cd = Factory.ClassDefinition.fetchInstance(objectStore, "StoredSearch", pf);

						PropertyDefinitionList pdl = cd.get_PropertyDefinitions();
						Iterator iter = pdl.iterator();

						while (iter.hasNext()) {
							PropertyDefinition pd = (PropertyDefinition) iter.next();
							if (pd.get_SymbolicName().equals("IcnShowInTree")) {
								privAddSearchByReflection = true;
								break;
							}
						}
						// privAddSearch becomes true only if three things hold: StoredSearch
						// defines IcnShowInTree, the store grants STORE_OBJECTS, and the class
						// grants bit 0x100. For example, 0x300 passes and 0x200 fails.
						if (privAddSearchByReflection) {
							// search add-on is installed, look at privileges
							if (workflow_db) {
								int sav = cd.getAccessAllowed();
								privAddSearch = ((sav & 0x100) == 256);
							}
						}
					}				
					catch (EngineRuntimeException ere) {
						// cd not found - no search classes
						Logger.logError(P8LogonAction.class, "establishP8Connection", "StoredSearch class was not found", ere);
						// A missing StoredSearch class leaves the search privilege false rather
						// than failing the logon.
						privAddSearch = false;
					}
					boolean privAddItemTeamspace = false;
					boolean privAddItemTeamspaceTemplate = false;

					// Without STORE_OBJECTS on the store, both teamspace flags stay false and
					// neither class is fetched. Any failure while fetching a class also leaves its
					// flag false.
					if (workflow_db) {
						PropertyFilter pf = new PropertyFilter();
						pf.addIncludeProperty(0, null, null, "PropertyDefinitions", null);
						try {
							ClassDefinition cd = Factory.ClassDefinition.fetchInstance(objectStore, "ClbTeamspace", pf);
							// Both bits 0x100 and 0x200 must be set. For example, 0x300 passes,
							// and 0x100 alone or 0x200 alone fails.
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
					setPrivAddItemTeamspace(privAddItemTeamspace ? "true" : "false");
					setPrivAddItemTeamspaceTemplate(privAddItemTeamspaceTemplate ? "true" : "false");					
					setPrivAddSearch(privAddSearch ? "true" : "false");
					setSearchTemplateSupported(privAddSearchByReflection ? "true" : "false");
					// Stopping here means domainObjectStoreNames holds only the names read up to
					// and including the matching store. It holds every name only when no store
					// matches, and in that case objectStore and all privilege flags stay null.
					break; 
				} 
			} 
		}
	}

	public void cleanUp(HttpSession session) {

		// The loop pops until the stack returns null, so it clears every subject on the current
		// thread's UserContext, not only this connection's.
		Subject subject = null;

		//Clear the subject from UserContext. 
		do {
			subject = null;
			subject = UserContext.get().popSubject();
			Logger.logDebug(this, "cleanUp", session,"Cleaning up the subject from User context "+subject);
		} while (subject != null);

		//Clear the class descriptions from the Metadata cache.
		MetadataCache m_oMetadataCache = Factory.MetadataCache.getDefaultInstance();
		// Only the implementation cache class has the eviction call, so any other cache type is
		// left as it is.
		if(m_oMetadataCache instanceof Cache){				
			Logger.logDebug(this, "cleanUp", session,"Evicting all the Class descriptions from the cache");
			((Cache)m_oMetadataCache).evictAllClassDescriptions();
		}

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

	/**
	 * A null short display name from the constructor makes the first call query the Content
	 * Engine.
	 */
	public String getUserName() {
		if (userName == null)
			establishP8Connection();
		return userName;
	}

	public String getUserDisplayName () {
		return userDisplayName;
	}

	public LoginContext getLoginContext() {
		return loginContext;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public Connection getCEConnection() {
		// This is run on every call so that the current thread's UserContext has this connection's
		// subject on top before any Content Engine call made with the returned connection.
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
	 * A repeated id replaces the earlier store, and an unknown id returns null from the lookup
	 * below.
	 */
	void addObjectStore(String id, ObjectStore objStore) {
		objectStores.put(id, objStore);
	}

	ObjectStore getObjectStore(String id) {
		return objectStores.get(id);
	}

	public String getDistinguishedName() {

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
	 * A repeated connection point id replaces the earlier session.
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
		// The type is computed once from the objectStore field as it stands, without triggering
		// the lazy lookup, and then kept.
		if (this.objectStoreRecordType == null) {
			this.objectStoreRecordType = P8RecordsUtil.getRecordRepositoryType(objectStore).toString();
		}
		return this.objectStoreRecordType;
	}

	/**
	 * This reads the field directly, so it returns false until the record type has been set or
	 * computed by getObjectStoreRecordType.
	 */
	public boolean isRecordObjectStore() {
		return objectStoreRecordType != null && (objectStoreRecordType.equals(P8RecordsUtil.RecordRepositoryType.FilePlan.toString()) || 
				objectStoreRecordType.equals(P8RecordsUtil.RecordRepositoryType.Content.toString()));
	}

	/**
	 * This is true only after the connection has been established with a matching store whose
	 * StoredSearch class has IcnShowInTree.
	 */
	public boolean isSearchAddOnInstalled () {
		return ("true".equals(this.getSearchTemplateSupported()));
	}
}
