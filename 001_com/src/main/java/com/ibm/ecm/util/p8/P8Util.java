package com.ibm.ecm.util.p8;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.collection.BooleanList;
import com.filenet.api.collection.DateTimeList;
import com.filenet.api.collection.Float64List;
import com.filenet.api.collection.IdList;
import com.filenet.api.collection.Integer32List;
import com.filenet.api.collection.StringList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.Document;
import com.filenet.api.core.EngineObject;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.events.Event;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.security.AccessPermissionDescription;
import com.filenet.api.util.Id;
import com.ibm.ecm.configuration.DesktopConfig;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.mediator.p8.P8DocumentMediator;
import com.ibm.ecm.mediator.p8.P8ShareStatusMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.BoxCollaborationRecord;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for the P8 repository code: the connections kept in the session, object stores,
 * documents, folders and other objects by item id, class and property descriptions, conversion of
 * property values between the content engine and the JSON the client sends and receives, and the
 * Box share status kept on documents.
 * <p>
 * Item ids have the form "class,objectStore,object" (see {@link P8DocID}); a plain id or a folder
 * path is taken from the connection's object store.
 */
public class P8Util {

	/**
	 * The kind of change a property update belongs to; it decides which properties may be set.
	 */
	public enum ModifyType {
		ADD, CHECKIN, EDIT
	}

	/**
	 * Suffix of the repository id under which the connection of the administration tool is kept.
	 */
	private static final String ADMIN_CONNECTION_SUFFIX = "_CIWEBADMIN";

	/**
	 * The session attribute holding the P8 connections by repository id.
	 */
	private static final String P8_SERVERS = "p8_servers";

	/**
	 * The request attribute holding the connection of the current request.
	 */
	private static final String P8_SERVER = "p8_server";

	/**
	 * The system properties for which the application has a label of its own (message key
	 * systemp8.&lt;name&gt;.label), the same ones the label administration lists for P8.
	 */
	private static final Set<String> DEFAULT_LABEL_PROPERTIES = new HashSet<String>(Arrays.asList(new String[] { "Creator", "PathName",
			"VersionStatus", "DateCreated", "LastModifier", "DateLastModified", "Id", "MajorVersionNumber", "MinorVersionNumber",
			"ContentSize", "MimeType", "CoordinatedTasks", "ActiveMarkings", "IsFrozenVersion", "IsVersioningEnabled", "ReservationType",
			"DateCheckedIn", "DateContentLastAccessed", "ContentRetentionDate", "CurrentState", "IsInExceptionState",
			"ClassificationStatus", "IndexationId", "DestinationDocuments", "IsReserved", "IsCurrentVersion", "TargetObjectType" }));

	/**
	 * The classes of stored searches: templates and unified searches.
	 */
	private static final Set<String> SEARCH_CLASSES = new HashSet<String>(Arrays.asList(new String[] { "StoredSearch", "IcnSearch" }));

	/**
	 * The classes of entry templates: plain and records entry templates.
	 */
	private static final Set<String> ENTRY_TEMPLATE_CLASSES = new HashSet<String>(Arrays.asList(new String[] { "EntryTemplate",
			"RecordsTemplate" }));

	/**
	 * A class that an object store has from content engine 5.2 on.
	 */
	private static final String CE52_CLASS = "CmThumbnail";

	/**
	 * A class that an object store has from content engine 5.2.1 on.
	 */
	private static final String CE521_CLASS = "CmTask";

	// ////////////////////////////// connections ////////////////////////////////

	/**
	 * The connection of the repository named by the request's repositoryId parameter, or else the
	 * connection the current action put on the request. Null when there is none.
	 */
	public static P8Connection getConnection(HttpServletRequest request) {
		P8Connection connection = getConnection(request, request.getParameter("repositoryId"));
		if (connection == null) {
			Object attribute = request.getAttribute(P8_SERVER);
			if (attribute instanceof P8Connection)
				connection = (P8Connection) attribute;
		}
		return connection;
	}

	/**
	 * The connection kept in the session for the repository id; null when there is no session, no
	 * id or no connection.
	 */
	public static P8Connection getConnection(HttpServletRequest request, String repositoryId) {
		if (repositoryId == null || repositoryId.isEmpty())
			return null;
		P8Connection connection = (P8Connection) Util.getConnection(request.getSession(false), "p8", repositoryId);
		Logger.logDebug(P8Util.class, "getConnection", request, "repositoryId: " + repositoryId + " connection: " + connection);
		return connection;
	}

	/**
	 * The connection that the administration tool opened for the repository, or the desktop's
	 * connection to it when the tool has none.
	 */
	public static P8Connection getAdminConnection(HttpServletRequest request, String repositoryId) {
		P8Connection connection = getConnection(request, repositoryId + ADMIN_CONNECTION_SUFFIX);
		if (connection == null)
			connection = getConnection(request, repositoryId);
		return connection;
	}

	/**
	 * The page size of result lists for this request.
	 */
	public static int getPageSize(HttpServletRequest request) {
		return Util.getPageSize(request);
	}

	// ////////////////////////////// ids ////////////////////////////////

	/**
	 * The item id "class,objectStore,object" of the referenced object.
	 */
	public static String getDocId(ObjectReference reference) {
		return getDocId(reference.getClassIdentity(), reference.getObjectStoreIdentity(), reference.getObjectIdentity());
	}

	public static String getDocId(String classId, String objectStoreId, String objectId) {
		return new P8DocID(classId, objectStoreId, objectId).toString();
	}

	/**
	 * The object part of an item id; any other id (a plain id or a path) is returned as it is.
	 */
	public static String getObjectIdentity(String docId) {
		if (docId == null || !P8DocID.isP8DocId(docId))
			return docId;
		return new P8DocID(docId).getObjectID();
	}

	/**
	 * The object store part of an item id; null for any other id.
	 */
	public static String getObjectStoreIdentity(String docId) {
		if (docId == null || !P8DocID.isP8DocId(docId))
			return null;
		return new P8DocID(docId).getObjectStoreID();
	}

	// ////////////////////////////// object stores ////////////////////////////////

	/**
	 * The object store of an item: the one named in an item id, otherwise the connection's object
	 * store.
	 */
	public static ObjectStore getObjectStore(HttpServletRequest request, P8Connection connection, String itemId) {
		String objectStoreId = getObjectStoreIdentity(itemId);
		if (objectStoreId == null || objectStoreId.isEmpty())
			return connection.getObjectStore();
		return getObjectStore(connection, objectStoreId);
	}

	/**
	 * The object store with the given id or name in the connection's domain; the connection's own
	 * store for an empty identity. Stores once fetched are kept on the connection.
	 */
	public static ObjectStore getObjectStore(P8Connection connection, String objectStoreIdentity) {
		if (objectStoreIdentity == null || objectStoreIdentity.isEmpty())
			return connection.getObjectStore();

		ObjectStore objectStore = connection.getObjectStore(objectStoreIdentity);
		if (objectStore == null) {
			ObjectStore defaultStore = connection.getObjectStore();
			if (defaultStore != null && isObjectStore(defaultStore, objectStoreIdentity)) {
				objectStore = defaultStore;
			} else if (Id.isId(objectStoreIdentity)) {
				objectStore = Factory.ObjectStore.fetchInstance(connection.getDomain(), new Id(objectStoreIdentity), null);
			} else {
				objectStore = Factory.ObjectStore.fetchInstance(connection.getDomain(), objectStoreIdentity, null);
			}
			connection.addObjectStore(objectStoreIdentity, objectStore);
		}
		return objectStore;
	}

	private static boolean isObjectStore(ObjectStore objectStore, String identity) {
		Id id = objectStore.get_Id();
		return (id != null && id.toString().equalsIgnoreCase(identity)) || identity.equalsIgnoreCase(objectStore.get_SymbolicName())
				|| identity.equalsIgnoreCase(objectStore.get_Name());
	}

	/**
	 * The id of the object store with the given name.
	 */
	public static String getObjectStoreIdentityFromName(P8Connection connection, String objectStoreName) {
		return getObjectStore(connection, objectStoreName).get_Id().toString();
	}

	/**
	 * True when the object store has the classes that content engine 5.2 brought.
	 */
	public static boolean ifCE52OrAbove(ObjectStore objectStore) {
		return definesClass(objectStore, CE52_CLASS);
	}

	/**
	 * True when the object store has the classes that content engine 5.2.1 brought.
	 */
	public static boolean ifCE521OrAbove(ObjectStore objectStore) {
		return definesClass(objectStore, CE521_CLASS);
	}

	private static boolean definesClass(ObjectStore objectStore, String className) {
		if (objectStore == null)
			return false;
		try {
			return getCachedCD(objectStore, className) != null;
		} catch (EngineRuntimeException e) {
			return false;
		}
	}

	// ////////////////////////////// objects ////////////////////////////////

	/**
	 * The document with the given item id.
	 */
	public static Document getDocument(HttpServletRequest request, P8Connection connection, String docId) {
		return getDocument(request, connection, new P8DocID(docId), null, null, null, null);
	}

	/**
	 * The document in the given object store (its id or name; the connection's store when null)
	 * with the given document id, or the requested version of the given version series.
	 */
	public static Document getDocument(HttpServletRequest request, P8Connection connection, String objectStoreId, String docId,
			String vsId, String version, P8DocumentMediator mediator, PropertyFilter propertyFilter) {
		ObjectStore objectStore = getObjectStore(connection, objectStoreId);
		return getDocument(request, connection, objectStore, docId, vsId, version, mediator, propertyFilter);
	}

	/**
	 * The document an item id names, or a version of its version series:
	 * <ul>
	 * <li>with a version series id and version "released" or "current", that version of the
	 * series;</li>
	 * <li>with a version series id and a version that is an id, the document with that id;</li>
	 * <li>otherwise the document of the item id, and without one the current version of the
	 * series.</li>
	 * </ul>
	 * The document id the request resolved to is given to the mediator, when there is one.
	 */
	public static Document getDocument(HttpServletRequest request, P8Connection connection, P8DocID docId, String vsId, String version,
			P8DocumentMediator mediator, PropertyFilter propertyFilter) {
		ObjectStore objectStore = (docId != null && docId.getObjectStoreID() != null) ? getObjectStore(connection, docId.getObjectStoreID())
				: getObjectStore(request, connection, null);
		return getDocument(request, connection, objectStore, docId == null ? null : docId.getObjectID(), vsId, version, mediator,
				propertyFilter);
	}

	private static Document getDocument(HttpServletRequest request, P8Connection connection, ObjectStore objectStore, String objectId,
			String vsId, String version, P8DocumentMediator mediator, PropertyFilter propertyFilter) {
		final String methodName = "getDocument";
		Logger.logDebug(P8Util.class, methodName, request, "objectId: " + objectId + " vsId: " + vsId + " version: " + version);

		Document document = null;
		boolean released = "released".equalsIgnoreCase(version);
		boolean current = "current".equalsIgnoreCase(version);
		if (vsId != null && !vsId.isEmpty() && (released || current || objectId == null || objectId.isEmpty())) {
			VersionSeries versionSeries = Factory.VersionSeries.fetchInstance(objectStore, new Id(getObjectIdentity(vsId)), null);
			Document versionDocument = (Document) (released ? versionSeries.get_ReleasedVersion() : versionSeries.get_CurrentVersion());
			if (versionDocument == null)
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND);
			objectId = versionDocument.get_Id().toString();
		} else if (vsId != null && !vsId.isEmpty() && version != null && Id.isId(version)) {
			objectId = version;
		}

		document = Factory.Document.fetchInstance(objectStore, new Id(objectId), propertyFilter);
		if (mediator != null)
			mediator.setDocID(getDocId(document.getObjectReference()));
		return document;
	}

	/**
	 * The current version of the version series that the id (an item id or a plain id) names.
	 */
	public static Document getDocumentByVersionSeries(HttpServletRequest request, P8Connection connection, String vsId) {
		ObjectStore objectStore = getObjectStore(request, connection, vsId);
		VersionSeries versionSeries = Factory.VersionSeries.fetchInstance(objectStore, new Id(getObjectIdentity(vsId)), null);
		return (Document) versionSeries.get_CurrentVersion();
	}

	/**
	 * The folder with the given item id, id or path; null when it no longer exists.
	 */
	public static Folder getFolder(HttpServletRequest request, P8Connection connection, String folderId) {
		ObjectStore objectStore = getObjectStore(request, connection, folderId);
		try {
			return Factory.Folder.fetchInstance(objectStore, getObjectIdentity(folderId), null);
		} catch (EngineRuntimeException e) {
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND) {
				Logger.logDebug(P8Util.class, "getFolder", request, "folder not found: " + folderId);
				return null;
			}
			throw e;
		}
	}

	/**
	 * The path of the folder with the given item id or id.
	 */
	public static String getFolderPathName(ObjectStore objectStore, String folderId) {
		Folder folder = Factory.Folder.fetchInstance(objectStore, getObjectIdentity(folderId), null);
		return folder.get_PathName();
	}

	/**
	 * The object with the given item id, id or folder path.
	 */
	public static IndependentlyPersistableObject getPersistableObject(HttpServletRequest request, P8Connection connection, String itemId) {
		return getPersistableObject(getObjectStore(request, connection, itemId), connection, itemId);
	}

	/**
	 * The object with the given item id, or a document of the given version series (see
	 * getDocument) in the given object store.
	 */
	public static IndependentlyPersistableObject getPersistableObject(HttpServletRequest request, P8Connection connection, String itemId,
			String objectStoreId, String vsId, String version) {
		if (vsId != null && !vsId.isEmpty()) {
			if (itemId != null && P8DocID.isP8DocId(itemId))
				return getDocument(request, connection, new P8DocID(itemId), vsId, version, null, null);
			return getDocument(request, connection, objectStoreId, itemId, vsId, version, null, null);
		}
		if (objectStoreId != null && !objectStoreId.isEmpty() && (itemId == null || !P8DocID.isP8DocId(itemId)))
			return getPersistableObject(getObjectStore(connection, objectStoreId), connection, itemId);
		return getPersistableObject(request, connection, itemId);
	}

	/**
	 * The object with the given item id, id or folder path in the object store. An item id gives
	 * the class; for a plain id the object is looked for as a document, a folder and a custom object
	 * in turn.
	 */
	public static IndependentlyPersistableObject getPersistableObject(ObjectStore objectStore, P8Connection connection, String itemId) {
		if (itemId.startsWith("/"))
			return Factory.Folder.fetchInstance(objectStore, itemId, null);

		if (P8DocID.isP8DocId(itemId)) {
			P8DocID docId = new P8DocID(itemId);
			return (IndependentlyPersistableObject) objectStore.fetchObject(docId.getClassID(), new Id(docId.getObjectID()), null);
		}

		Id id = new Id(itemId);
		String[] classes = { "Document", "Folder", "CustomObject" };
		EngineRuntimeException notFound = null;
		for (String className : classes) {
			try {
				return (IndependentlyPersistableObject) objectStore.fetchObject(className, id, null);
			} catch (EngineRuntimeException e) {
				if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND && e.getExceptionCode() != ExceptionCode.E_BAD_CLASSID)
					throw e;
				notFound = e;
			}
		}
		throw notFound;
	}

	/**
	 * An object for the item id that is not fetched yet, for adding to a retrieving batch; null
	 * when the id is not an item id.
	 */
	public static IndependentlyPersistableObject getPersistableObjectInstance(P8Connection connection, String itemId) {
		if (itemId == null || !P8DocID.isP8DocId(itemId))
			return null;
		P8DocID docId = new P8DocID(itemId);
		ObjectStore objectStore = getObjectStore(connection, docId.getObjectStoreID());
		return (IndependentlyPersistableObject) objectStore.getObject(docId.getClassID(), new Id(docId.getObjectID()));
	}

	/**
	 * Sets an integer property of the item with the given id and saves it.
	 */
	public static void updateIntProperty(HttpServletRequest request, String className, String itemId, String propertyName, int value) {
		P8Connection connection = getConnection(request);
		String id = itemId;
		if (className != null && !className.isEmpty() && !P8DocID.isP8DocId(itemId))
			id = getDocId(className, getObjectStore(request, connection, itemId).get_Id().toString(), itemId);
		IndependentlyPersistableObject item = getPersistableObject(request, connection, id);
		item.getProperties().putObjectValue(propertyName, Integer.valueOf(value));
		item.save(RefreshMode.NO_REFRESH);
		Logger.logDebug(P8Util.class, "updateIntProperty", request, propertyName + " of " + itemId + " set to " + value);
	}

	// ////////////////////////////// classes ////////////////////////////////

	/**
	 * The description of the class in the object store, from the client's metadata cache.
	 */
	public static ClassDescription getCachedCD(ObjectStore objectStore, String className) {
		return Factory.MetadataCache.getDefaultInstance().getClassDescription(objectStore, className);
	}

	public static boolean isSearchClass(String className) {
		return className != null && SEARCH_CLASSES.contains(className);
	}

	public static boolean isEntryTemplateClass(String className) {
		return className != null && ENTRY_TEMPLATE_CLASSES.contains(className);
	}

	public static boolean isDocumentClass(ClassDescription classDescription) {
		return Boolean.TRUE.equals(classDescription.describedIsOfClass("Document"));
	}

	public static boolean isFolderClass(ClassDescription classDescription) {
		return Boolean.TRUE.equals(classDescription.describedIsOfClass("Folder"));
	}

	/**
	 * Whether objects of the class may be created.
	 */
	public static boolean classAllowsInstances(ObjectStore objectStore, ClassDescription classDescription) {
		ClassDefinition classDefinition = Factory.ClassDefinition.fetchInstance(objectStore, classDescription.get_Id(), null);
		return Boolean.TRUE.equals(classDefinition.get_AllowsInstances());
	}

	/**
	 * The permissions that can be granted on objects of the class.
	 */
	public static List<AccessPermissionDescription> getPermissionsDescriptions(ClassDescription classDescription) {
		List<AccessPermissionDescription> descriptions = new ArrayList<AccessPermissionDescription>();
		Iterator<?> i = classDescription.get_PermissionDescriptions().iterator();
		while (i.hasNext()) {
			descriptions.add((AccessPermissionDescription) i.next());
		}
		return descriptions;
	}

	/**
	 * The definitions of the named classes in each object store, without their property
	 * definitions, by lower case object store symbolic name and then class name. Classes an object
	 * store does not define are left out.
	 */
	public static Map<String, Map<String, ClassDefinition>> getLightClassDefinitions(List<ObjectStore> objectStores, String[] classNames) {
		PropertyFilter filter = new PropertyFilter();
		filter.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, "Id", null));
		filter.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, "SymbolicName", null));
		filter.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, "Name", null));
		filter.addIncludeProperty(new FilterElement(Integer.valueOf(0), null, null, "AllowsInstances", null));

		Map<String, Map<String, ClassDefinition>> result = new HashMap<String, Map<String, ClassDefinition>>();
		for (ObjectStore objectStore : objectStores) {
			Map<String, ClassDefinition> definitions = new HashMap<String, ClassDefinition>();
			for (String className : classNames) {
				try {
					definitions.put(className, Factory.ClassDefinition.fetchInstance(objectStore, className, filter));
				} catch (EngineRuntimeException e) {
					Logger.logDebug(P8Util.class, "getLightClassDefinitions", (HttpServletRequest) null, "class " + className + " not found in "
							+ objectStore.get_SymbolicName());
				}
			}
			result.put(objectStore.get_SymbolicName().toLowerCase(), definitions);
		}
		return result;
	}

	// ////////////////////////////// properties ////////////////////////////////

	/**
	 * The description of the named property in the class, or null.
	 */
	public static PropertyDescription getPropertyDescription(ClassDescription classDescription, String propertyName) {
		if (classDescription == null || propertyName == null)
			return null;
		Iterator<?> i = classDescription.get_PropertyDescriptions().iterator();
		while (i.hasNext()) {
			PropertyDescription pd = (PropertyDescription) i.next();
			if (propertyName.equals(pd.get_SymbolicName()))
				return pd;
		}
		return null;
	}

	public static PropertyDescription getPropertyDescription(ClassDescription classDescription, Property property) {
		return getPropertyDescription(classDescription, property.getPropertyName());
	}

	public static PropertyDescription getPropertyDescription(ObjectStore objectStore, String className, String propertyName) {
		return getPropertyDescription(getCachedCD(objectStore, className), propertyName);
	}

	/**
	 * The property descriptions of the class, with these choices:
	 * 
	 * @param includeSubclasses
	 *            also the properties that only subclasses (at any depth) define
	 * @param includeHidden
	 *            also hidden properties
	 * @param includeObjectProperties
	 *            also object-valued and binary properties
	 * @param systemOnly
	 *            only system-owned properties
	 * @param includeSystem
	 *            also system-owned properties
	 * @return each property once, the class's own first
	 */
	public static List<PropertyDescription> getPropertyDescriptions(ClassDescription classDescription, boolean includeSubclasses,
			boolean includeHidden, boolean includeObjectProperties, boolean systemOnly, boolean includeSystem) {
		Map<String, PropertyDescription> properties = new LinkedHashMap<String, PropertyDescription>();
		collectPropertyDescriptions(classDescription, includeSubclasses, includeHidden, includeObjectProperties, systemOnly, includeSystem,
				properties);
		return new ArrayList<PropertyDescription>(properties.values());
	}

	/**
	 * As the other form; with includeSocialSummary the properties of the social summary data of the
	 * connection's object store (comment, download and recommendation counts, tags) are added.
	 */
	public static List<PropertyDescription> getPropertyDescriptions(ClassDescription classDescription, boolean includeSubclasses,
			boolean includeHidden, boolean includeObjectProperties, boolean systemOnly, boolean includeSystem, boolean includeSocialSummary,
			P8Connection connection) {
		List<PropertyDescription> properties = getPropertyDescriptions(classDescription, includeSubclasses, includeHidden,
				includeObjectProperties, systemOnly, includeSystem);
		if (includeSocialSummary && !systemOnly && connection != null) {
			Set<String> names = new HashSet<String>();
			for (PropertyDescription pd : properties)
				names.add(pd.get_SymbolicName());
			for (PropertyDescription pd : P8SocialCollaborationProxy.getSocialSummaryProperties(connection)) {
				if (names.add(pd.get_SymbolicName()))
					properties.add(pd);
			}
		}
		return properties;
	}

	private static void collectPropertyDescriptions(ClassDescription classDescription, boolean includeSubclasses, boolean includeHidden,
			boolean includeObjectProperties, boolean systemOnly, boolean includeSystem, Map<String, PropertyDescription> properties) {
		Iterator<?> i = classDescription.get_PropertyDescriptions().iterator();
		while (i.hasNext()) {
			PropertyDescription pd = (PropertyDescription) i.next();
			String name = pd.get_SymbolicName();
			if (properties.containsKey(name))
				continue;
			boolean system = Boolean.TRUE.equals(pd.get_IsSystemOwned());
			if (systemOnly && !system)
				continue;
			if (!includeSystem && system)
				continue;
			if (!includeHidden && Boolean.TRUE.equals(pd.get_IsHidden()))
				continue;
			TypeID dataType = pd.get_DataType();
			if (!includeObjectProperties && (dataType == TypeID.OBJECT || dataType == TypeID.BINARY))
				continue;
			properties.put(name, pd);
		}

		if (includeSubclasses) {
			Iterator<?> s = classDescription.get_ImmediateSubclassDescriptions().iterator();
			while (s.hasNext()) {
				collectPropertyDescriptions((ClassDescription) s.next(), true, includeHidden, includeObjectProperties, systemOnly,
						includeSystem, properties);
			}
		}
	}

	/**
	 * True when every one of the classes has the property.
	 */
	public static boolean isCommonProperty(HttpServletRequest request, P8Connection connection, ObjectStore objectStore, String propertyName,
			String[] classSymbolicNames) {
		if (classSymbolicNames == null || classSymbolicNames.length == 0)
			return false;
		for (String className : classSymbolicNames) {
			try {
				if (getPropertyDescription(getCachedCD(objectStore, className), propertyName) == null)
					return false;
			} catch (EngineRuntimeException e) {
				Logger.logDebug(P8Util.class, "isCommonProperty", request, "class " + className + ": " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * The property template with the given id.
	 */
	public static PropertyTemplate getPropertyTemplate(ObjectStore objectStore, Id id) {
		return Factory.PropertyTemplate.fetchInstance(objectStore, id, null);
	}

	/**
	 * The name property of documents or folders: the one set for the repository, otherwise
	 * DocumentTitle or FolderName.
	 */
	public static String getNameProperty(HttpServletRequest request, boolean forFolders) {
		String nameProperty = null;
		RepositoryConfig repositoryConfig = null;
		try {
			repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
		} catch (Exception e) {
			Logger.logDebug(P8Util.class, "getNameProperty", request, "no repository configuration: " + e.getMessage());
		}
		if (repositoryConfig != null)
			nameProperty = forFolders ? repositoryConfig.getFolderNameProperty() : repositoryConfig.getDocNameProperty();
		if (nameProperty == null || nameProperty.isEmpty())
			nameProperty = forFolders ? "FolderName" : "DocumentTitle";
		return nameProperty;
	}

	/**
	 * True for the system properties that have a label of the application's own.
	 */
	public static boolean isDefaultLabel(String symbolicName) {
		return symbolicName != null && DEFAULT_LABEL_PROPERTIES.contains(symbolicName);
	}

	/**
	 * The label of a property: its display name, for system properties the application's default
	 * label, and a custom label set by the administrator above both.
	 */
	public static String getPropertyDisplayName(HttpServletRequest request, PropertyDescription propertyDescription) {
		String symbolicName = propertyDescription.get_SymbolicName();
		String displayName = propertyDescription.get_DisplayName();
		if (Boolean.TRUE.equals(propertyDescription.get_IsSystemOwned())) {
			if (isDefaultLabel(symbolicName))
				displayName = MessageUtil.getMessage(request.getLocale(), "systemp8." + symbolicName + ".defaultLabel");
			String customLabel = BaseUtil.getCustomLabelValue(request, "sys_" + symbolicName);
			if (customLabel != null)
				displayName = customLabel;
		}
		return displayName;
	}

	/**
	 * The client's data type (xs:...) of the property.
	 */
	public static String getDataType(PropertyDescription propertyDescription) {
		return getDataType(propertyDescription.get_DataType());
	}

	/**
	 * The client's data type (xs:...) of a content engine data type; xs:string for any other.
	 */
	public static String getDataType(TypeID typeId) {
		if (typeId == TypeID.LONG)
			return "xs:integer";
		if (typeId == TypeID.DOUBLE)
			return "xs:double";
		if (typeId == TypeID.DATE)
			return "xs:timestamp";
		if (typeId == TypeID.BOOLEAN)
			return "xs:boolean";
		if (typeId == TypeID.GUID)
			return "xs:guid";
		if (typeId == TypeID.OBJECT)
			return "xs:reference";
		return "xs:string";
	}

	/**
	 * The content engine data type of a client data type (xs:...); STRING for any other.
	 */
	public static TypeID getTypeId(String dataType) {
		if (dataType == null)
			return TypeID.STRING;
		if (dataType.equals("xs:integer") || dataType.equals("xs:long") || dataType.equals("xs:short"))
			return TypeID.LONG;
		if (dataType.equals("xs:double") || dataType.equals("xs:decimal"))
			return TypeID.DOUBLE;
		if (dataType.equals("xs:timestamp") || dataType.equals("xs:date") || dataType.equals("xs:time"))
			return TypeID.DATE;
		if (dataType.equals("xs:boolean"))
			return TypeID.BOOLEAN;
		if (dataType.equals("xs:guid"))
			return TypeID.GUID;
		if (dataType.equals("xs:reference"))
			return TypeID.OBJECT;
		return TypeID.STRING;
	}

	public static boolean isNumericDataType(PropertyDescription propertyDescription) {
		TypeID dataType = propertyDescription.get_DataType();
		return dataType == TypeID.LONG || dataType == TypeID.DOUBLE;
	}

	/**
	 * The search operators (names as the client uses them) for a property of the given type and
	 * cardinality. Long string columns cannot be compared or sorted, only matched; text searchable
	 * strings add CONTAINS.
	 */
	public static List<String> getPropertyOperators(String symbolicName, TypeID dataType, Cardinality cardinality, boolean usesLongColumn,
			boolean textSearchable) {
		List<String> operators = new ArrayList<String>();
		if (cardinality == Cardinality.LIST) {
			operators.addAll(Arrays.asList("INANY", "IN", "NOTIN"));
		} else if (dataType == TypeID.STRING) {
			if (!usesLongColumn)
				operators.addAll(Arrays.asList("EQUAL", "NOTEQUAL"));
			operators.addAll(Arrays.asList("LIKE", "NOTLIKE", "STARTSWITH", "ENDSWITH"));
			if (!usesLongColumn)
				operators.addAll(Arrays.asList("LESS", "LESSOREQUAL", "GREATER", "GREATEROREQUAL", "IN", "NOTIN"));
		} else if (dataType == TypeID.LONG || dataType == TypeID.DOUBLE || dataType == TypeID.DATE) {
			operators.addAll(Arrays.asList("EQUAL", "NOTEQUAL", "LESS", "LESSOREQUAL", "GREATER", "GREATEROREQUAL", "BETWEEN", "NOTBETWEEN"));
			if (dataType != TypeID.DATE)
				operators.addAll(Arrays.asList("IN", "NOTIN"));
		} else {
			operators.addAll(Arrays.asList("EQUAL", "NOTEQUAL"));
		}
		if (textSearchable && dataType == TypeID.STRING)
			operators.add("CONTAINS");
		operators.addAll(Arrays.asList("NULL", "NOTNULL"));
		return operators;
	}

	/**
	 * The value of a property in the form the client uses: dates as ISO strings, ids as strings,
	 * lists as arrays (String[], Integer[], Double[], Boolean[]) and a referenced object as its
	 * item id. Other values are returned as they are.
	 */
	public static Object getValue(Property property) {
		return getValue(property, false);
	}

	/**
	 * As getValue(property); with loadObjects a referenced object is returned itself instead of its
	 * item id.
	 */
	public static Object getValue(Property property, boolean loadObjects) {
		if (property == null)
			return null;

		if (property instanceof PropertyEngineObject) {
			if (loadObjects)
				return property.getObjectValue();
			ObjectReference reference = ((PropertyEngineObject) property).getObjectReference();
			return reference == null ? null : getDocId(reference);
		}

		Object value = property.getObjectValue();
		if (value == null)
			return null;
		if (value instanceof Date)
			return DateUtil.getISODateString((Date) value, true);
		if (value instanceof Id)
			return value.toString();
		if (value instanceof StringList)
			return ((List<?>) value).toArray(new String[0]);
		if (value instanceof Integer32List)
			return ((List<?>) value).toArray(new Integer[0]);
		if (value instanceof Float64List)
			return ((List<?>) value).toArray(new Double[0]);
		if (value instanceof BooleanList)
			return ((List<?>) value).toArray(new Boolean[0]);
		if (value instanceof DateTimeList) {
			List<?> dates = (List<?>) value;
			String[] result = new String[dates.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = dates.get(i) == null ? null : DateUtil.getISODateString((Date) dates.get(i), true);
			return result;
		}
		if (value instanceof IdList) {
			List<?> ids = (List<?>) value;
			String[] result = new String[ids.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = ids.get(i) == null ? null : ids.get(i).toString();
			return result;
		}
		// the tags of a version series' summary data are ClbTag objects: their values
		if (property.getPropertyName().equals("ClbTags"))
			return P8SocialCollaborationProxy.getTagValues(property).toArray(new String[0]);
		return value;
	}

	/**
	 * Sets the properties the client sent ({name, value} objects; a list property takes an array
	 * of values) on an object being added, checked in or edited. Properties the class does not
	 * have, read-only properties and those the change may not set (settable only on create, or only
	 * before check-in) are left out. An empty value clears the property.
	 */
	public static void setProperties(HttpServletRequest request, IndependentlyPersistableObject item, JSONArray criterias,
			ClassDescription classDescription, ModifyType modifyType) throws Exception {
		final String methodName = "setProperties";
		if (criterias == null)
			return;

		Properties properties = item.getProperties();
		for (Object o : criterias) {
			JSONObject criteria = (JSONObject) o;
			String name = (String) criteria.get("name");
			PropertyDescription pd = getPropertyDescription(classDescription, name);
			if (pd == null) {
				Logger.logDebug(P8Util.class, methodName, request, "class has no property " + name);
				continue;
			}
			if (!isSettable(pd, modifyType)) {
				Logger.logDebug(P8Util.class, methodName, request, "property " + name + " can not be set for " + modifyType);
				continue;
			}

			Object value = criteria.get("value");
			Object propertyValue;
			if (pd.get_Cardinality() == Cardinality.LIST)
				propertyValue = toListValue(request, pd, value);
			else
				propertyValue = toValue(request, pd, value instanceof JSONArray ? (((JSONArray) value).isEmpty() ? null
						: ((JSONArray) value).get(0)) : value);
			Logger.logDebug(P8Util.class, methodName, request, "set " + name + " = " + propertyValue);
			properties.putObjectValue(name, propertyValue);
		}
	}

	/**
	 * Settability 3 is read only, 2 settable only on create, 1 settable only before check-in (so
	 * when adding or checking in) and 0 read-write.
	 */
	private static boolean isSettable(PropertyDescription pd, ModifyType modifyType) {
		if (Boolean.TRUE.equals(pd.get_IsReadOnly()))
			return false;
		int settability = pd.get_Settability().getValue();
		switch (settability) {
		case 3:
			return false;
		case 2:
			return modifyType == ModifyType.ADD;
		case 1:
			return modifyType == ModifyType.ADD || modifyType == ModifyType.CHECKIN;
		default:
			return true;
		}
	}

	/**
	 * One value in the property's data type; null for a missing or empty value.
	 */
	private static Object toValue(HttpServletRequest request, PropertyDescription pd, Object value) throws Exception {
		if (value == null)
			return null;
		String text = value.toString();
		if (text.length() == 0)
			return null;

		TypeID dataType = pd.get_DataType();
		if (dataType == TypeID.STRING)
			return text;
		if (dataType == TypeID.LONG)
			return (value instanceof Number) ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text.trim());
		if (dataType == TypeID.DOUBLE)
			return (value instanceof Number) ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(text.trim());
		if (dataType == TypeID.BOOLEAN)
			return (value instanceof Boolean) ? value : Boolean.valueOf(text.trim());
		if (dataType == TypeID.DATE)
			return DateUtil.parseISODate(text, request);
		if (dataType == TypeID.GUID)
			return new Id(text);
		if (dataType == TypeID.OBJECT) {
			P8Connection connection = getConnection(request);
			return getPersistableObject(request, connection, text);
		}
		return value;
	}

	/**
	 * A list of the property's type holding the given values; empty values are left out.
	 */
	@SuppressWarnings("unchecked")
	private static Object toListValue(HttpServletRequest request, PropertyDescription pd, Object value) throws Exception {
		TypeID dataType = pd.get_DataType();
		List<Object> list;
		if (dataType == TypeID.LONG)
			list = Factory.Integer32List.createList();
		else if (dataType == TypeID.DOUBLE)
			list = Factory.Float64List.createList();
		else if (dataType == TypeID.BOOLEAN)
			list = Factory.BooleanList.createList();
		else if (dataType == TypeID.DATE)
			list = Factory.DateTimeList.createList();
		else if (dataType == TypeID.GUID)
			list = Factory.IdList.createList();
		else
			list = Factory.StringList.createList();

		Collection<?> values;
		if (value == null)
			values = new ArrayList<Object>();
		else if (value instanceof Collection)
			values = (Collection<?>) value;
		else
			values = Arrays.asList(value);
		for (Object v : values) {
			Object converted = toValue(request, pd, v);
			if (converted != null)
				list.add(converted);
		}
		return list;
	}

	// ////////////////////////////// audit ////////////////////////////////

	/**
	 * The event classes audited on the document (by class name) with their display names.
	 */
	public static HashMap<String, String> getAuditDefinitions(ObjectStore objectStore, Document document) {
		HashMap<String, String> definitions = new HashMap<String, String>();
		Iterator<?> i = document.get_AuditedEvents().iterator();
		while (i.hasNext()) {
			Event event = (Event) i.next();
			String className = event.getClassName();
			if (!definitions.containsKey(className)) {
				ClassDescription cd = event.get_ClassDescription();
				definitions.put(className, cd != null ? cd.get_DisplayName() : className);
			}
		}
		return definitions;
	}

	/**
	 * How many events of the event class have been audited on the document.
	 */
	public static String getAuditSummaryCounts(ObjectStore objectStore, Document document, String eventClassName) {
		int count = 0;
		Iterator<?> i = document.get_AuditedEvents().iterator();
		while (i.hasNext()) {
			EngineObject event = (EngineObject) i.next();
			if (eventClassName.equals(event.getClassName()))
				count++;
		}
		return String.valueOf(count);
	}

	// ////////////////////////////// Box share status ////////////////////////////////

	/**
	 * The OAuth client id of the desktop's share repository; null when sharing is off.
	 */
	private static String getShareClientId(DesktopConfig desktopConfig) {
		if (desktopConfig == null || !desktopConfig.getShareEnabled())
			return null;
		RepositoryConfig shareRepository = desktopConfig.getRepository(desktopConfig.getShareRepositoryId());
		return shareRepository == null ? null : shareRepository.getOAuthClientId();
	}

	public static BoxCollaborationRecord setSharingStatus(HttpServletRequest request, P8Connection connection, DesktopConfig desktopConfig,
			String docId, String boxFileId, P8ShareStatusMediator mediator, String shareMode) throws Exception {
		return setSharingStatus(request, connection, getShareClientId(desktopConfig), docId, boxFileId, mediator, shareMode);
	}

	/**
	 * Records that the document is shared through the Box client: a share record without a file
	 * while the share is pending, and the Box file id once it is done. A second pending share, or
	 * a new share (mode "0") of a document another share already holds, is an error, reported to
	 * the mediator or thrown without one.
	 */
	public static synchronized BoxCollaborationRecord setSharingStatus(HttpServletRequest request, P8Connection connection,
			String boxClientId, String docId, String boxFileId, P8ShareStatusMediator mediator, String shareMode) throws Exception {
		final String methodName = "setSharingStatus";
		Logger.logDebug(P8Util.class, methodName, request, "boxClientId = " + boxClientId + " boxFileId = " + boxFileId + " shareMode = "
				+ shareMode);

		Document document = getDocument(request, connection, docId);
		BoxCollaborationRecord record = P8SocialCollaborationProxy.retrieveBoxShareRecord(connection, document, boxClientId, request);
		if (record == null)
			return P8SocialCollaborationProxy.addBoxShareRecord(connection, document, boxClientId, boxFileId, request);

		String currentFileId = record.getBoxFileId();
		boolean pending = currentFileId == null || currentFileId.isEmpty();
		if (pending && boxFileId == null) {
			shareError(mediator, "error.share.pending", "This document has a share already in progress");
			return record;
		}
		if ("0".equals(shareMode) && boxFileId == null && !pending) {
			shareError(mediator, "error.document.shared", "This document has been shared by someone else");
			return record;
		}
		return P8SocialCollaborationProxy.editBoxShareRecord(connection, document, record.getId(), boxFileId, request);
	}

	private static void shareError(P8ShareStatusMediator mediator, String messageKey, String text) throws Exception {
		if (mediator == null)
			throw new Exception(text);
		mediator.addError(messageKey);
	}

	public static void deleteSharingStatus(HttpServletRequest request, P8Connection connection, DesktopConfig desktopConfig, String docId) {
		deleteSharingStatus(request, connection, getShareClientId(desktopConfig), docId);
	}

	/**
	 * Removes the document's share record for the Box client, if it has one. Failures are logged.
	 */
	public static synchronized void deleteSharingStatus(HttpServletRequest request, P8Connection connection, String boxClientId,
			String docId) {
		final String methodName = "deleteSharingStatus";
		try {
			Document document = getDocument(request, connection, docId);
			BoxCollaborationRecord record = P8SocialCollaborationProxy.retrieveBoxShareRecord(connection, document, boxClientId, request);
			if (record == null) {
				Logger.logDebug(P8Util.class, methodName, request, "No share record found for the boxClientId: " + boxClientId);
			} else {
				P8SocialCollaborationProxy.deleteBoxShareRecord(connection, document, record.getId(), request);
			}
		} catch (Exception e) {
			Logger.logError(P8Util.class, methodName, request, e);
		}
	}

	/**
	 * The Box file id the document is shared as through the Box client; null when it is not
	 * shared (or the object is no document).
	 */
	public static String getShareBoxFileId(HttpServletRequest request, P8Connection connection, String boxClientId,
			IndependentlyPersistableObject item) {
		if (!(item instanceof Document))
			return null;
		BoxCollaborationRecord record = P8SocialCollaborationProxy.retrieveBoxShareRecord(connection, (Document) item, boxClientId, request);
		return record == null ? null : record.getBoxFileId();
	}

	/**
	 * A user may share a document who may change it.
	 */
	public static boolean hasPermissionToBoxShare(HttpServletRequest request, P8Connection connection, String docId) {
		Document document = getDocument(request, connection, docId);
		Integer accessAllowed = document.getAccessAllowed();
		return accessAllowed != null && (accessAllowed.intValue() & AccessRight.WRITE.getValue()) != 0;
	}

	// ////////////////////////////// directory ////////////////////////////////

	/**
	 * Escapes the characters that have a meaning in an LDAP search filter (backslash, parentheses
	 * and NUL) so that a user's text is searched for as it is; * stays a wildcard.
	 */
	public static String sanitizeLDAPSearchString(String searchString) {
		if (searchString == null)
			return null;
		StringBuilder sb = new StringBuilder(searchString.length());
		for (int i = 0; i < searchString.length(); i++) {
			char c = searchString.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\u0000':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
