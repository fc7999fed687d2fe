// Stand-in for the content-engine client API (com.filenet.api): classes and their properties.
package com.filenet.apiimpl.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.filenet.api.admin.ClassDefinition;
import com.filenet.api.admin.DocumentClassDefinition;
import com.filenet.api.admin.EventClassDefinition;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.collection.PropertyDefinitionList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.EngineObject;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.meta.MetadataCache;
import com.filenet.api.meta.PropertyDescription;
import com.filenet.api.meta.PropertyDescriptionBinary;
import com.filenet.api.meta.PropertyDescriptionBoolean;
import com.filenet.api.meta.PropertyDescriptionDateTime;
import com.filenet.api.meta.PropertyDescriptionFloat64;
import com.filenet.api.meta.PropertyDescriptionId;
import com.filenet.api.meta.PropertyDescriptionInteger32;
import com.filenet.api.meta.PropertyDescriptionObject;
import com.filenet.api.meta.PropertyDescriptionString;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

/**
 * Classes are stored objects of the object store (class "ClassDefinition" and its subclasses)
 * with their full list of property definitions (own and inherited). Each object store starts
 * with the system classes below. A class or property the project writes without having
 * defined it is defined on that first write (class: subclass of the base class of the object;
 * property: type taken from the value), so add-on classes need no import step.
 */
public final class Metadata {

	private Metadata() {
	}

	/** Properties every stored class has. Letters: type (S,I,F,B,D,G,O,X); flags after ':'. */
	private static final String COMMON = "Id:G:RY,Creator:S:RY,DateCreated:D:RY,LastModifier:S:RY,DateLastModified:D:RY,Owner:S:Y,"
			+ "Permissions:O:LY,This:O:RHY,ClassDescription:O:RHY,UpdateSequenceNumber:I:RHY";

	/**
	 * The system classes: name, superclass, own properties. Flags: L list, E set of objects,
	 * R read-only, H hidden, N name property, Y system owned, C full-text (CBR) indexed.
	 */
	private static final String[][] SYSTEM_CLASSES = { { "Containable", null, "" },
			{ "Document", null, "DocumentTitle:S:NC,MimeType:S,ContentSize:F:RY,ContentElements:O:LY,ContentElementsPresent:S:LRY,"
					+ "VersionSeries:O:RY,MajorVersionNumber:I:RY,MinorVersionNumber:I:RY,VersionStatus:I:RY,IsCurrentVersion:B:RY,"
					+ "IsReserved:B:RY,ReservationType:I:RY,CompoundDocumentState:I:Y,SecurityPolicy:O:Y,SecurityFolder:O:Y,"
					+ "ReplicationGroup:O:Y,FoldersFiledIn:O:ERY,Annotations:O:ERY,Containers:O:ERY,CurrentVersion:O:RY,"
					+ "ReleasedVersion:O:RY,Reservation:O:RY,Versions:O:ERY,Name:S:RY,IsVersioningEnabled:B:RY,StorageArea:O:Y,"
					+ "ExternalReplicaIdentities:O:LRY" },
			{ "WorkflowDefinition", "Document", "VWVersion:S" },
			{ "StoredSearch", "Document", "SearchType:I:Y" },
			{ "Folder", null, "FolderName:S:N,Parent:O:Y,PathName:S:RY,SubFolders:O:ERY,Containees:O:ERY,ContainedDocuments:O:ERY,"
					+ "Containers:O:ERY,InheritParentPermissions:B:Y,SecurityPolicy:O:Y,IsHiddenContainer:B:Y,Name:S:RY,SecurityParent:O:RY,"
					+ "CoordinatedTasks:O:ERY" },
			{ "CustomObject", null, "SecurityPolicy:O:Y,Containers:O:ERY,Name:S:RY" },
			{ "Annotation", null, "AnnotatedObject:O:Y,AnnotatedContentElement:I:Y,DescriptiveText:S,MimeType:S,ContentElements:O:LY,"
					+ "ContentSize:F:RY,ReplicationGroup:O:Y" },
			{ "ReferentialContainmentRelationship", null, "Head:O:Y,Tail:O:Y,ContainmentName:S:N,Name:S:RY" },
			{ "DynamicReferentialContainmentRelationship", "ReferentialContainmentRelationship", "VersionSeries:O:RY" },
			{ "Link", null, "Head:O:Y,Tail:O:Y,Name:S:RY" },
			{ "VersionSeries", null, "CurrentVersion:O:RY,ReleasedVersion:O:RY,Reservation:O:RY,IsReserved:B:RY,Versions:O:ERY" },
			{ "ComponentRelationship", null, "ParentComponent:O:Y,ChildComponent:O:Y,ComponentRelationshipType:I,ComponentSortOrder:I" },
			{ "CmAbstractPersistable", null, "" },
			{ "CmTask", null, "TaskState:I:RY,DateStarted:D:RY,DateCompleted:D:RY,LastFailureReason:S,Coordinator:O,Name:S:RY" },
			{ "CmThumbnail", null, "Image:X,MimeType:S" },
			{ "CmRole", null, "DisplayName:S:N" },
			{ "CmStaticRole", "CmRole", "DescriptiveText:S,RoleMembers:S:L" },
			{ "CmDynamicRole", "CmRole", "DescriptiveText:S" },
			{ "Event", null, "EventStatus:I:Y,SourceObjectId:G:Y,SourceClassId:G:Y" },
			{ "CustomEvent", "Event", "" },
			{ "ObjectChangeEvent", "Event", "" },
			{ "CreationEvent", "ObjectChangeEvent", "" },
			{ "UpdateEvent", "ObjectChangeEvent", "" },
			{ "DeletionEvent", "ObjectChangeEvent", "" },
			{ "ChangeStateEvent", "ObjectChangeEvent", "" },
			{ "CheckoutEvent", "ObjectChangeEvent", "" },
			{ "CheckinEvent", "ObjectChangeEvent", "" },
			{ "GetContentEvent", "Event", "" },
			{ "EventAction", null, "DisplayName:S:N,ProgId:S" },
			{ "ClassSubscription", null, "DisplayName:S:N,SubscriptionTarget:O,EventAction:O,FilterExpression:S,IncludeSubclassesRequested:B,"
					+ "IsEnabled:B,IsSynchronous:B,SubscribedEvents:O:L" },
			{ "ClassWorkflowSubscription", "ClassSubscription", "WorkflowDefinition:O,PropertyMap:S:L,Subject:S,VWVersion:S,"
					+ "EnableManualLaunch:B,DescriptiveText:S" },
			{ "InstanceWorkflowSubscription", null, "DisplayName:S:N,FilterExpression:S,IsEnabled:B,EnableManualLaunch:B" },
			{ "ChoiceList", null, "DisplayName:S:N,ChoiceValues:O:L,DataType:I,HasHierarchy:B" },
			{ "PropertyTemplate", null, "SymbolicName:S:N,DataType:I,Cardinality:I,DisplayNames:O:L,DescriptiveTexts:O:L,ChoiceList:O,IsHidden:B" },
			{ "PropertyTemplateBinary", "PropertyTemplate", "" },
			{ "PropertyTemplateBoolean", "PropertyTemplate", "" },
			{ "PropertyTemplateDateTime", "PropertyTemplate", "" },
			{ "PropertyTemplateFloat64", "PropertyTemplate", "" },
			{ "PropertyTemplateId", "PropertyTemplate", "" },
			{ "PropertyTemplateInteger32", "PropertyTemplate", "" },
			{ "PropertyTemplateObject", "PropertyTemplate", "" },
			{ "PropertyTemplateString", "PropertyTemplate", "MaximumLengthString:I" },
			{ "ClassDefinition", null, "SymbolicName:S:N,DisplayNames:O:L,DescriptiveTexts:O:L,SuperclassDefinition:O,PropertyDefinitions:O:L,"
					+ "IsHidden:B,DefaultInstancePermissions:O:L" },
			{ "DocumentClassDefinition", "ClassDefinition", "" },
			{ "EventClassDefinition", "ClassDefinition", "" },
			{ "SecurityPolicy", null, "DisplayName:S:N,DescriptiveText:S,SecurityTemplates:O:L,PreserveDirectPermissions:B" },
			{ "ReplicationGroup", null, "DisplayName:S:N" },
			{ "ExternalIdentity", null, "ReplicationData:X" },
			{ "StorageArea", null, "DisplayName:S:N" },
			{ "FixedStorageArea", "StorageArea", "FixedContentDevice:O:Y" },
			{ "FixedContentDevice", null, "DisplayName:S:N" },
			{ "CMODFixedContentDevice", "FixedContentDevice", "CMODServerName:S,CMODPort:I" },
			{ "ContentTransfer", null, "ContentType:S,RetrievalName:S:N,ContentSize:F:RY,ElementSequenceNumber:I:RY" } };

	/** Base classes that have a client class of their own. */
	private static final Set<String> KINDS = new HashSet<>(Arrays.asList("WorkflowDefinition", "Document", "Folder", "CustomObject",
			"Annotation", "DynamicReferentialContainmentRelationship", "ReferentialContainmentRelationship", "VersionSeries", "Link",
			"ComponentRelationship", "CmTask", "CmAbstractPersistable", "CmThumbnail", "CmRole", "CustomEvent", "Event", "EventAction",
			"ClassWorkflowSubscription", "InstanceWorkflowSubscription", "ClassSubscription", "ChoiceList", "PropertyTemplateBoolean",
			"PropertyTemplateDateTime", "PropertyTemplateFloat64", "PropertyTemplateId", "PropertyTemplateInteger32",
			"PropertyTemplateString", "PropertyTemplateBinary", "PropertyTemplateObject", "DocumentClassDefinition",
			"EventClassDefinition", "ClassDefinition", "SecurityPolicy", "ReplicationGroup", "FixedStorageArea", "CMODFixedContentDevice"));

	/** The id of a system class (the same in every object store). */
	public static Id systemClassId(String name) {
		// Ids here come from a name-based UUID of the class name, so they agree across object
		// stores in this stub but do not match the fixed ids the Content Engine gives its system
		// classes.
		return new Id(UUID.nameUUIDFromBytes(("class:" + name).getBytes(StandardCharsets.UTF_8)).toString());
	}

	// ------------------------------------------------------------------ seeding

	static void seed(Engine.ObjectStoreData data) {
		for (String[] c : SYSTEM_CLASSES) {
			Engine.Record superclass = c[1] == null ? null : classRecord(data, c[1]);
			List<Object> props = new ArrayList<>();
			if (superclass != null)
				props.addAll((List<?>) superclass.values.get("PropertyDefinitions"));
			else
				props.addAll(parse(COMMON));
			props.addAll(parse(c[2]));
			Engine.Record r = new Engine.Record(superclass != null ? superclass.className
					: "Document".equals(c[0]) ? "DocumentClassDefinition" : "Event".equals(c[0]) ? "EventClassDefinition" : "ClassDefinition");
			Id id = systemClassId(c[0]);
			r.values.put("Id", id);
			r.values.put("SymbolicName", c[0]);
			r.values.put("DisplayName", c[0]);
			r.values.put("DescriptiveText", c[0]);
			r.values.put("IsHidden", Boolean.FALSE);
			r.values.put("IsSystemOwned", Boolean.TRUE);
			r.values.put("Creator", "p8admin");
			r.values.put("DateCreated", new Date());
			r.values.put("LastModifier", "p8admin");
			r.values.put("DateLastModified", r.values.get("DateCreated"));
			r.values.put("Owner", "p8admin");
			r.values.put("UpdateSequenceNumber", 1);
			if (superclass != null)
				r.values.put("SuperclassDefinition", new Engine.Ref(data, superclass.id()));
			r.values.put("PropertyDefinitions", props);
			r.values.put("Permissions", new ArrayList<Object>(Arrays.asList(
					Security.permission("#AUTHENTICATED-USERS", Security.CLASS_ALL, 0))));
			r.values.put("DefaultInstancePermissions", new ArrayList<Object>(Arrays.asList(
					Security.permission("#CREATOR-OWNER", Security.FULL_CONTROL, 0),
					Security.permission("#AUTHENTICATED-USERS", Security.READ_ONLY, 0))));
			data.records.put(id, r);
			data.classesChanged();
		}
		Engine.Record root = new Engine.Record("Folder");
		Id rootId = Id.createId();
		root.values.put("Id", rootId);
		root.values.put("FolderName", "Root Folder");
		root.values.put("Creator", "p8admin");
		root.values.put("DateCreated", new Date());
		root.values.put("Owner", "p8admin");
		root.values.put("UpdateSequenceNumber", 1);
		root.values.put("Permissions", new ArrayList<Object>(Arrays.asList(
				Security.permission("#AUTHENTICATED-USERS", Security.FULL_CONTROL, 0))));
		data.records.put(rootId, root);
		data.self.values.put("RootFolderId", rootId);
	}

	private static List<Object> parse(String spec) {
		List<Object> l = new ArrayList<>();
		for (String p : spec.split(",")) {
			if (p.isEmpty())
				continue;
			String[] f = p.split(":");
			String flags = f.length > 2 ? f[2] : "";
			l.add(definition(f[0], "XBDFGISO".indexOf(f[1]) >= 0 ? typeOf(f[1].charAt(0)) : TypeID.STRING,
					flags.contains("L") || flags.contains("E") ? (flags.contains("E") ? Cardinality.ENUM : Cardinality.LIST) : Cardinality.SINGLE,
					flags.contains("R"), flags.contains("H"), flags.contains("Y"), flags.contains("N")));
			if (flags.contains("C"))
				((Engine.Dep) l.get(l.size() - 1)).values.put("IsCBREnabled", Boolean.TRUE);
		}
		return l;
	}

	private static TypeID typeOf(char c) {
		switch (c) {
		case 'X':
			return TypeID.BINARY;
		case 'B':
			return TypeID.BOOLEAN;
		case 'D':
			return TypeID.DATE;
		case 'F':
			return TypeID.DOUBLE;
		case 'G':
			return TypeID.GUID;
		case 'I':
			return TypeID.LONG;
		case 'O':
			return TypeID.OBJECT;
		default:
			return TypeID.STRING;
		}
	}

	private static final String[] DEFINITION_CLASSES = { null, "PropertyDefinitionBinary", "PropertyDefinitionBoolean",
			"PropertyDefinitionDateTime", "PropertyDefinitionFloat64", "PropertyDefinitionId", "PropertyDefinitionInteger32",
			"PropertyDefinitionObject", "PropertyDefinitionString" };

	/** The stored form of a property definition. */
	static Engine.Dep definition(String name, TypeID type, Cardinality cardinality, boolean readOnly, boolean hidden, boolean system,
			boolean isName) {
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("SymbolicName", name);
		v.put("DisplayName", name);
		v.put("DataType", type.getValue());
		v.put("Cardinality", cardinality.getValue());
		v.put("Settability", readOnly ? 3 : 0);
		v.put("IsHidden", hidden);
		v.put("IsSystemOwned", system);
		v.put("IsNameProperty", isName);
		if (type == TypeID.OBJECT)
			v.put("PropertyDefaultObject", null);
		v.put("Id", new Id(UUID.nameUUIDFromBytes(("property:" + name).getBytes(StandardCharsets.UTF_8)).toString()));
		return new Engine.Dep(DEFINITION_CLASSES[type.getValue()], v);
	}

	/** The data type of the templates of a template class. */
	static int typeOfTemplate(String className) {
		for (int i = 1; i < DEFINITION_CLASSES.length; i++)
			if (className.equals(DEFINITION_CLASSES[i].replace("PropertyDefinition", "PropertyTemplate")))
				return i;
		return TypeID.STRING.getValue();
	}

	// ------------------------------------------------------------------ lookups

	/** The stored class with that symbolic name or id, or null. */
	static Engine.Record classRecord(Engine.Repository data, String nameOrId) {
		if (nameOrId == null)
			return null;
		if (Id.isId(nameOrId)) {
			Engine.Record r = data.records.get(new Id(nameOrId));
			return r != null && r.values.containsKey("PropertyDefinitions") ? r : null;
		}
		return data.classNamed(nameOrId);
	}

	static Engine.Record superclass(Engine.Repository data, Engine.Record c) {
		Object s = c.values.get("SuperclassDefinition");
		return s instanceof Engine.Ref ? data.records.get(((Engine.Ref) s).id) : null;
	}

	/** The symbolic name of a class given by name or id; E_BAD_CLASSID for an unknown id. */
	static String symbolicName(Engine.Repository data, String nameOrId) {
		Engine.Record c = classRecord(data, nameOrId);
		if (c != null)
			return (String) c.values.get("SymbolicName");
		if (nameOrId == null || Id.isId(nameOrId))
			throw Engine.error(ExceptionCode.E_BAD_CLASSID, nameOrId);
		return nameOrId;
	}

	/** The nearest class of the chain that has a client class of its own. */
	static String kind(Engine.ObjectStoreData data, String className) {
		for (Engine.Record c = classRecord(data, className); c != null; c = superclass(data, c)) {
			String n = (String) c.values.get("SymbolicName");
			if (KINDS.contains(n))
				return n;
		}
		return KINDS.contains(className) ? className : "CustomObject";
	}

	static boolean isOfClass(Engine.Repository data, String className, String ancestor) {
		for (Engine.Record c = classRecord(data, className); c != null; c = superclass(data, c))
			if (ancestor.equalsIgnoreCase((String) c.values.get("SymbolicName")))
				return true;
		return ancestor.equalsIgnoreCase(className);
	}

	static String nameProperty(Engine.ObjectStoreData data, String className) {
		Engine.Record c = classRecord(data, className);
		if (c != null)
			for (Object d : (List<?>) c.values.get("PropertyDefinitions"))
				if (Boolean.TRUE.equals(((Engine.Dep) d).values.get("IsNameProperty")))
					return (String) ((Engine.Dep) d).values.get("SymbolicName");
		return null;
	}

	/** The stored definition of a property of a class, or null. */
	static Engine.Dep definitionOf(Engine.Repository data, String className, String property) {
		Engine.Record c = classRecord(data, className);
		if (c != null)
			for (Object d : (List<?>) c.values.get("PropertyDefinitions"))
				if (property.equalsIgnoreCase((String) ((Engine.Dep) d).values.get("SymbolicName")))
					return (Engine.Dep) d;
		return null;
	}

	/** The default value of a property definition (PropertyDefaultString, ..., PropertyDefaultObject), or null. */
	static Object defaultOf(Engine.Dep d) {
		return d == null ? null : d.values.get(d.className.replace("PropertyDefinition", "PropertyDefault"));
	}

	/** The description of a class, or null (mustExist: E_BAD_CLASSID) when it is not defined. */
	static ClassDescription describe(ObjectStoreImpl os, String nameOrId, boolean mustExist) {
		Engine.Record c;
		synchronized (Engine.class) {
			c = classRecord(os.data, nameOrId);
		}
		if (c == null) {
			if (mustExist)
				throw Engine.error(ExceptionCode.E_BAD_CLASSID, nameOrId);
			return null;
		}
		return new ClassDescriptionImpl(os, c);
	}

	// ------------------------------------------------------------------ definitions on first write

	/** Defines the class and the properties of a stored object that are not defined yet. */
	static void defineOnWrite(Engine.ObjectStoreData data, String kind, Engine.Record stored) {
		// An unknown class or property is defined here instead of failing, whereas the Content
		// Engine rejects a class that is not defined and a property the class does not have.
		Engine.Record c = classRecord(data, stored.className);
		if (c == null)
			c = defineClass(data, stored.className, classRecord(data, kind), Id.createId());
		List<Object> added = new ArrayList<>();
		for (Map.Entry<String, Object> e : stored.values.entrySet())
			if (e.getValue() != null && definitionOf(data, stored.className, e.getKey()) == null
					&& !e.getKey().equals("UpdateSequenceNumber"))
				added.add(definition(e.getKey(), typeOfValue(e.getValue()),
						e.getValue() instanceof List ? Cardinality.LIST : Cardinality.SINGLE, false, false, false, false));
		if (!added.isEmpty())
			addDefinitions(data, c, added);
	}

	/** A new subclass of the base class, with the base class's properties. */
	static Engine.Record defineClass(Engine.ObjectStoreData data, String name, Engine.Record base, Id id) {
		Engine.Record c = new Engine.Record(base.className);
		c.values.putAll(base.values);
		c.values.put("Id", id);
		c.values.put("SymbolicName", name);
		c.values.put("DisplayName", name);
		c.values.put("DescriptiveText", name);
		c.values.put("IsSystemOwned", Boolean.FALSE);
		c.values.put("DateCreated", new Date());
		c.values.put("DateLastModified", c.values.get("DateCreated"));
		c.values.put("SuperclassDefinition", new Engine.Ref(data, base.id()));
		c.values.put("PropertyDefinitions", new ArrayList<Object>((List<?>) base.values.get("PropertyDefinitions")));
		data.records.put(id, c);
		data.classesChanged();
		return c;
	}

	/** Gives the properties defined as taken from another (ComputedFrom) that have no value theirs. */
	static void derive(IndependentObjectImpl o) {
		Engine.Record c = classRecord(o.home, o.className);
		if (c != null)
			for (Object d : (List<?>) c.values.get("PropertyDefinitions")) {
				Object from = ((Engine.Dep) d).values.get("ComputedFrom");
				String name = (String) ((Engine.Dep) d).values.get("SymbolicName");
				if (from == null || o.properties.values.get(name) != null)
					continue;
				Object v = o;
				for (String step : from.toString().split("\\.")) {
					if (v instanceof String && Directory.isUser((String) v)) // a user's name: the user
						v = Directory.user(o.connection, (String) v);
					v = v instanceof EngineObjectImpl ? ((EngineObjectImpl) v).getProperties().getObjectValue(step) : null;
				}
				o.properties.values.put(name, v);
			}
	}

	/** Adds property definitions to a class and to its subclasses. */
	static void addDefinitions(Engine.Repository data, Engine.Record c, List<Object> definitions) {
		for (Engine.Record r : new ArrayList<>(data.records.values())) {
			if (!r.values.containsKey("PropertyDefinitions") || !isOfClass(data, (String) r.values.get("SymbolicName"),
					(String) c.values.get("SymbolicName")))
				continue;
			List<Object> l = new ArrayList<>((List<?>) r.values.get("PropertyDefinitions"));
			for (Object d : definitions)
				if (definitionOf(data, (String) r.values.get("SymbolicName"), (String) ((Engine.Dep) d).values.get("SymbolicName")) == null)
					l.add(d);
			r.values.put("PropertyDefinitions", l);
		}
	}

	private static TypeID typeOfValue(Object v) {
		if (v instanceof List)
			v = ((List<?>) v).isEmpty() ? "" : ((List<?>) v).get(0);
		if (v instanceof Integer || v instanceof Long)
			return TypeID.LONG;
		if (v instanceof Double || v instanceof Float)
			return TypeID.DOUBLE;
		if (v instanceof Boolean)
			return TypeID.BOOLEAN;
		if (v instanceof Date)
			return TypeID.DATE;
		if (v instanceof Id)
			return TypeID.GUID;
		if (v instanceof byte[])
			return TypeID.BINARY;
		if (v instanceof Engine.Ref || v instanceof Engine.Dep)
			return TypeID.OBJECT;
		return TypeID.STRING;
	}

	// ------------------------------------------------------------------ class definitions

	/** A class as an editable stored object. */
	public static class ClassDefinitionImpl extends IndependentObjectImpl implements ClassDefinition {
		ClassDefinitionImpl(String className) {
			super(className);
		}

		public ClassDefinition createSubclass() {
			return createSubclass(Id.createId());
		}

		public ClassDefinition createSubclass(Id classId) {
			ClassDefinitionImpl sub = (ClassDefinitionImpl) IndependentObjectImpl.create(home, className, connection);
			sub.id = classId;
			PropertyDefinitionList inherited = (PropertyDefinitionList) SubListImpl.sameKind(get_PropertyDefinitions());
			for (Object pd : get_PropertyDefinitions())
				inherited.add(Engine.attach(Engine.detach(pd), connection));
			sub.properties.values.put("PropertyDefinitions", inherited);
			sub.properties.values.put("SuperclassDefinition", this);
			sub.properties.values.put("IsHidden", Boolean.FALSE);
			sub.properties.values.put("IsSystemOwned", Boolean.FALSE);
			for (String name : new String[] { "DefaultInstancePermissions", "Permissions" })
				sub.properties.values.put(name, Engine.attach(Engine.detach(properties.getObjectValue(name)), connection));
			return sub;
		}

		@Override
		Object computed(String name) {
			if ("ImmediateSubclassDefinitions".equals(name)) {
				List<IndependentObjectImpl> subs = new ArrayList<>();
				for (Engine.Record r : Engine.records(home))
					if (r.values.containsKey("PropertyDefinitions") && refersTo(r.values.get("SuperclassDefinition")))
						subs.add(Engine.materialize(home, r, connection));
				return new SubSetImpl(subs);
			}
			if ("DisplayName".equals(name) || "Name".equals(name))
				return properties.values.get("SymbolicName");
			// This is fixed to true for every class, abstract ones such as Containable included,
			// whereas the Content Engine reports false for classes that cannot have instances.
			if ("AllowsInstances".equals(name))
				return Boolean.TRUE;
			if ("RoleAccessDefinitions".equals(name))
				return new SubListImpl();
			if ("WorkflowSubscriptions".equals(name))
				return new SubSetImpl(DocumentImpl.referrers(this, "ClassWorkflowSubscription", "SubscriptionTarget", null));
			return super.computed(name);
		}

		@Override
		void beforeSave(boolean isNew) {
			super.beforeSave(isNew);
			for (Object pd : get_PropertyDefinitions()) {
				PropertyDefinition d = (PropertyDefinition) pd;
				if (d.getProperties().getObjectValue("DataType") == null)
					d.getProperties().putValue("DataType", typeOfTemplate(d.getClassName().replace("Definition", "Template")));
				if (d.getProperties().getObjectValue("Cardinality") == null)
					d.getProperties().putValue("Cardinality", 0);
				if (d.getProperties().getObjectValue("Settability") == null)
					d.getProperties().putValue("Settability", 0);
			}
		}

		@Override
		void afterSave(Engine.Record stored) {
			super.afterSave(stored);
			addDefinitions(home, stored, new ArrayList<>((List<?>) stored.values.get("PropertyDefinitions")));
		}
	}

	public static class DocumentClassDefinitionImpl extends ClassDefinitionImpl implements DocumentClassDefinition {
		DocumentClassDefinitionImpl(String className) {
			super(className);
		}
	}

	public static class EventClassDefinitionImpl extends ClassDefinitionImpl implements EventClassDefinition {
		EventClassDefinitionImpl(String className) {
			super(className);
		}
	}

	// ------------------------------------------------------------------ class descriptions

	/** The read-only description of a class, built from its stored definition. */
	public static class ClassDescriptionImpl extends IndependentObjectImpl implements ClassDescription {
		ClassDescriptionImpl(ObjectStoreImpl os, Engine.Record c) {
			super("ClassDescription");
			home = os.data;
			objectStore = os;
			connection = os.connection;
			id = c.id();
			fill(c);
		}

		private void fill(Engine.Record c) {
			properties.values.clear();
			loaded = new LinkedHashMap<>();
			String name = (String) c.values.get("SymbolicName");
			properties.values.put("Id", id);
			properties.values.put("SymbolicName", name);
			properties.values.put("Name", name);
			properties.values.put("DisplayName", localized(c, "DisplayNames", "DisplayName", name));
			properties.values.put("DescriptiveText", localized(c, "DescriptiveTexts", "DescriptiveText", name));
			properties.values.put("IsHidden", Boolean.TRUE.equals(c.values.get("IsHidden")));
			properties.values.put("IsSystemOwned", Boolean.TRUE.equals(c.values.get("IsSystemOwned")));
			// This is fixed to true as in ClassDefinitionImpl, unlike the Content Engine, where
			// the description reports false for classes that cannot have instances.
			properties.values.put("AllowsInstances", Boolean.TRUE);
			properties.values.put("DefaultInstancePermissions", Engine.attach(c.values.get("DefaultInstancePermissions"), connection));
			List<?> defs = (List<?>) c.values.get("PropertyDefinitions");
			SubListImpl descriptions = new SubListImpl();
			Integer nameIndex = null;
			for (Object d : defs) {
				Engine.Dep dep = (Engine.Dep) d;
				if (Boolean.TRUE.equals(dep.values.get("IsNameProperty")))
					nameIndex = descriptions.size();
				descriptions.add(describe(dep));
			}
			properties.values.put("PropertyDescriptions", descriptions);
			properties.values.put("NamePropertyIndex", nameIndex);
			Engine.Record s = superclass(home, c);
			properties.values.put("SuperclassPropertyCount", s == null ? 0 : ((List<?>) s.values.get("PropertyDefinitions")).size());
			SubListImpl rights = new SubListImpl();
			for (AccessRight r : AccessRight.values()) {
				EngineObjectImpl apd = EngineObjectImpl.dependent("AccessPermissionDescription");
				apd.properties.values.put("DisplayName", r.name());
				apd.properties.values.put("AccessMask", r.getValue());
				apd.properties.values.put("PermissionType", 1);
				rights.add(apd);
			}
			properties.values.put("PermissionDescriptions", rights);
		}

		private static String localized(Engine.Record c, String listName, String plainName, String fallback) {
			Object list = c.values.get(listName);
			if (list instanceof List && !((List<?>) list).isEmpty())
				return (String) ((Engine.Dep) ((List<?>) list).get(0)).values.get("LocalizedText");
			Object plain = c.values.get(plainName);
			return plain != null ? plain.toString() : fallback;
		}

		private PropertyDescription describe(Engine.Dep d) {
			int type = (Integer) d.values.get("DataType");
			PropertyDescriptionImpl pd;
			switch (type) {
			case 1:
				pd = new PropertyDescriptionBinaryImpl();
				break;
			case 2:
				pd = new PropertyDescriptionBooleanImpl();
				break;
			case 3:
				pd = new PropertyDescriptionDateTimeImpl();
				break;
			case 4:
				pd = new PropertyDescriptionFloat64Impl();
				break;
			case 5:
				pd = new PropertyDescriptionIdImpl();
				break;
			case 6:
				pd = new PropertyDescriptionInteger32Impl();
				break;
			case 7:
				pd = new PropertyDescriptionObjectImpl();
				break;
			default:
				pd = new PropertyDescriptionStringImpl();
			}
			pd.connection = connection;
			pd.objectStore = objectStore;
			for (Map.Entry<String, Object> e : d.values.entrySet())
				pd.properties.values.put(e.getKey(), Engine.attach(e.getValue(), connection));
			Object names = d.values.get("DisplayNames");
			if (names instanceof List && !((List<?>) names).isEmpty())
				pd.properties.values.put("DisplayName", ((Engine.Dep) ((List<?>) names).get(0)).values.get("LocalizedText"));
			Object texts = d.values.get("DescriptiveTexts");
			if (texts instanceof List && !((List<?>) texts).isEmpty())
				pd.properties.values.put("DescriptiveText", ((Engine.Dep) ((List<?>) texts).get(0)).values.get("LocalizedText"));
			pd.properties.values.put("Name", d.values.get("SymbolicName"));
			pd.properties.values.putIfAbsent("UsesLongColumn", Boolean.FALSE);
			pd.properties.values.putIfAbsent("IsCBREnabled", Boolean.FALSE);
			if (type == 7)
				pd.properties.values.putIfAbsent("PropertyDefaultObject", null);
			pd.properties.values.putIfAbsent("PropertySelectionsBoolean", com.filenet.api.core.Factory.BooleanList.createList());
			pd.properties.values.putIfAbsent("PropertySelectionsObject", new SubListImpl());
			pd.properties.values.putIfAbsent("PropertySelectionsString", com.filenet.api.core.Factory.StringList.createList());
			pd.properties.values.putIfAbsent("PropertySelectionsId", com.filenet.api.core.Factory.IdList.createList());
			pd.properties.values.putIfAbsent("PropertySelectionsInteger32", com.filenet.api.core.Factory.Integer32List.createList());
			pd.properties.values.putIfAbsent("PropertySelectionsFloat64", com.filenet.api.core.Factory.Float64List.createList());
			pd.properties.values.putIfAbsent("PropertySelectionsDateTime", com.filenet.api.core.Factory.DateTimeList.createList());
			boolean single = Integer.valueOf(0).equals(d.values.get("Cardinality"));
			int settability = d.values.get("Settability") == null ? 0 : (Integer) d.values.get("Settability");
			pd.properties.values.put("IsReadOnly", settability == 3);
			pd.properties.values.put("IsOrderable", single && type != 7 && type != 1);
			pd.properties.values.put("IsSearchable", type != 1);
			pd.properties.values.put("IsSelectable", true);
			pd.properties.values.put("IsSystemGenerated", Boolean.TRUE.equals(d.values.get("IsSystemOwned")) && settability == 3);
			if (pd.properties.values.get("IsValueRequired") == null)
				pd.properties.values.put("IsValueRequired", Boolean.FALSE);
			if (pd.properties.values.get("RequiresUniqueElements") == null)
				pd.properties.values.put("RequiresUniqueElements", Boolean.FALSE);
			return pd;
		}

		public Boolean describedIsOfClass(String className) {
			return isOfClass(home, get_SymbolicName(), className);
		}

		@Override
		Object computed(String name) {
			if ("SuperclassDescription".equals(name)) {
				Engine.Record c = home.records.get(id);
				Engine.Record s = c == null ? null : superclass(home, c);
				// the root classes of stored objects are described as kinds of Containable
				if (s == null && Arrays.asList("Document", "Folder", "CustomObject").contains(get_SymbolicName()))
					s = classRecord(home, "Containable");
				return s == null ? null : new ClassDescriptionImpl(objectStore, s);
			}
			if ("ImmediateSubclassDescriptions".equals(name)) {
				List<ClassDescriptionImpl> subs = new ArrayList<>();
				for (Engine.Record r : Engine.records(home))
					if (r.values.containsKey("PropertyDefinitions") && refersTo(r.values.get("SuperclassDefinition")))
						subs.add(new ClassDescriptionImpl(objectStore, r));
				return new SubSetImpl(subs);
			}
			return super.computed(name);
		}

		@Override
		public void refresh() {
			Engine.Record c = home.records.get(id);
			if (c != null)
				fill(c);
		}

		@Override
		public void fetchProperties(String[] propertyNames) {
			// The names are ignored and the whole description is rebuilt from the stored class,
			// while the Content Engine fetches only the named properties.
			refresh();
		}

		@Override
		public void fetchProperties(PropertyFilter filter) {
			// The filter is ignored and the whole description is rebuilt from the stored class,
			// while the Content Engine fetches only what the filter selects.
			refresh();
		}

		@Override
		public Property fetchProperty(String propertyName, PropertyFilter filter) {
			// This returns the value already held, with no fetch and the filter unused, while the
			// Content Engine fetches the property from the server.
			return properties.get(propertyName);
		}

		@Override
		public void save(com.filenet.api.constants.RefreshMode refresh) {
			throw Engine.error(ExceptionCode.E_NOT_SUPPORTED, "ClassDescription.save");
		}
	}

	/** The description of one property of a class. */
	public static class PropertyDescriptionImpl extends IndependentObjectImpl implements PropertyDescription {
		PropertyDescriptionImpl(String className) {
			super(className);
		}

		@Override
		Object computed(String name) {
			if ("RequiredClass".equals(name)) {
				Object required = properties.values.get("RequiredClassId");
				return required == null || objectStore == null ? null : describe(objectStore, required.toString(), false);
			}
			return null;
		}
	}

	public static class PropertyDescriptionBinaryImpl extends PropertyDescriptionImpl implements PropertyDescriptionBinary {
		PropertyDescriptionBinaryImpl() {
			super("PropertyDescriptionBinary");
		}
	}

	public static class PropertyDescriptionBooleanImpl extends PropertyDescriptionImpl implements PropertyDescriptionBoolean {
		PropertyDescriptionBooleanImpl() {
			super("PropertyDescriptionBoolean");
		}
	}

	public static class PropertyDescriptionDateTimeImpl extends PropertyDescriptionImpl implements PropertyDescriptionDateTime {
		PropertyDescriptionDateTimeImpl() {
			super("PropertyDescriptionDateTime");
		}
	}

	public static class PropertyDescriptionFloat64Impl extends PropertyDescriptionImpl implements PropertyDescriptionFloat64 {
		PropertyDescriptionFloat64Impl() {
			super("PropertyDescriptionFloat64");
		}
	}

	public static class PropertyDescriptionIdImpl extends PropertyDescriptionImpl implements PropertyDescriptionId {
		PropertyDescriptionIdImpl() {
			super("PropertyDescriptionId");
		}
	}

	public static class PropertyDescriptionInteger32Impl extends PropertyDescriptionImpl implements PropertyDescriptionInteger32 {
		PropertyDescriptionInteger32Impl() {
			super("PropertyDescriptionInteger32");
		}
	}

	public static class PropertyDescriptionObjectImpl extends PropertyDescriptionImpl implements PropertyDescriptionObject {
		PropertyDescriptionObjectImpl() {
			super("PropertyDescriptionObject");
		}
	}

	public static class PropertyDescriptionStringImpl extends PropertyDescriptionImpl implements PropertyDescriptionString {
		PropertyDescriptionStringImpl() {
			super("PropertyDescriptionString");
		}
	}
}
