// Stand-in for the content-engine client API (com.filenet.api): stored (independent) client objects.
package com.filenet.apiimpl.core;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.filenet.api.action.PendingAction;
import com.filenet.api.admin.AddOn;
import com.filenet.api.admin.CMODFixedContentDevice;
import com.filenet.api.admin.ChoiceList;
import com.filenet.api.admin.FixedStorageArea;
import com.filenet.api.admin.PropertyDefinition;
import com.filenet.api.admin.PropertyTemplate;
import com.filenet.api.admin.PropertyTemplateBoolean;
import com.filenet.api.admin.PropertyTemplateDateTime;
import com.filenet.api.admin.PropertyTemplateFloat64;
import com.filenet.api.admin.PropertyTemplateId;
import com.filenet.api.admin.PropertyTemplateInteger32;
import com.filenet.api.admin.PropertyTemplateString;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.LifecycleChangeFlags;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TaskState;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.core.CmTask;
import com.filenet.api.core.CmThumbnail;
import com.filenet.api.core.ComponentRelationship;
import com.filenet.api.core.Connection;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.IndependentlyPersistableObject;
import com.filenet.api.core.Link;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.RepositoryObject;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.events.ClassSubscription;
import com.filenet.api.events.ClassWorkflowSubscription;
import com.filenet.api.events.CustomEvent;
import com.filenet.api.events.Event;
import com.filenet.api.events.EventAction;
import com.filenet.api.events.InstanceWorkflowSubscription;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.replication.ReplicationGroup;
import com.filenet.api.security.CmRole;
import com.filenet.api.security.SecurityPolicy;
import com.filenet.api.util.Id;

/**
 * A client view of a stored object: created by a factory call (new) or read from the store.
 * Changes and pending actions (check-in, delete, ...) reach the store on {@link #save}.
 */
public class IndependentObjectImpl extends EngineObjectImpl implements IndependentlyPersistableObject, RepositoryObject {

	Id id;
	/** The base class whose client class this object has (Document, Folder, ...). */
	String kind;
	/** Where the object is stored: an object store or the domain. */
	Engine.Repository home;
	/** The client view of the object store the object is in (null for objects of the domain). */
	ObjectStoreImpl objectStore;
	/** The stored values as last read; null while the object is not stored yet. */
	Map<String, Object> loaded;
	final List<Pending> pending = new ArrayList<>();
	boolean pendingDelete;

	IndependentObjectImpl(String className) {
		super(className);
	}

	/** A new client object of the kind of the class, not yet filled. */
	static IndependentObjectImpl create(Engine.Repository home, String className, Connection connection) {
		IndependentObjectImpl o;
		if (home instanceof Engine.ObjectStoreData)
			o = ofKind(Metadata.kind((Engine.ObjectStoreData) home, className), className);
		else if ("ObjectStore".equals(className))
			o = new ObjectStoreImpl();
		else if ("AddOn".equals(className))
			o = new AddOnImpl();
		else
			o = new IndependentObjectImpl(className);
		o.className = className;
		o.home = home;
		o.connection = connection;
		if (home instanceof Engine.ObjectStoreData)
			o.objectStore = ObjectStoreImpl.view((Engine.ObjectStoreData) home, connection);
		return o;
	}

	static IndependentObjectImpl ofKind(String kind, String className) {
		IndependentObjectImpl o = newOfKind(kind, className);
		o.kind = o instanceof CustomObjectImpl ? "CustomObject" : kind;
		return o;
	}

	private static IndependentObjectImpl newOfKind(String kind, String className) {
		switch (kind) {
		case "WorkflowDefinition":
			return new DocumentImpl.WorkflowDefinitionImpl(className);
		case "Document":
			return new DocumentImpl(className);
		case "Folder":
			return new FolderImpl(className);
		case "Annotation":
			return new AnnotationImpl(className);
		case "DynamicReferentialContainmentRelationship":
			return new FolderImpl.DynamicRelationshipImpl(className);
		case "ReferentialContainmentRelationship":
			return new FolderImpl.RelationshipImpl(className);
		case "VersionSeries":
			return new VersionSeriesImpl(className);
		case "Link":
			return new LinkImpl(className);
		case "ComponentRelationship":
			return new ComponentRelationshipImpl(className);
		case "CmTask":
			return new CmTaskImpl(className);
		case "CmAbstractPersistable":
			return new CmAbstractPersistableImpl(className);
		case "CmThumbnail":
			return new CmThumbnailImpl(className);
		case "CmRole":
			return new CmRoleImpl(className);
		case "CustomEvent":
			return new CustomEventImpl(className);
		case "Event":
			return new EventImpl(className);
		case "EventAction":
			return new EventActionImpl(className);
		case "ClassWorkflowSubscription":
			return new ClassWorkflowSubscriptionImpl(className);
		case "InstanceWorkflowSubscription":
			return new InstanceWorkflowSubscriptionImpl(className);
		case "ClassSubscription":
			return new ClassSubscriptionImpl(className);
		case "ChoiceList":
			return new ChoiceListImpl(className);
		case "PropertyTemplateBoolean":
			return new PropertyTemplateBooleanImpl(className);
		case "PropertyTemplateDateTime":
			return new PropertyTemplateDateTimeImpl(className);
		case "PropertyTemplateFloat64":
			return new PropertyTemplateFloat64Impl(className);
		case "PropertyTemplateId":
			return new PropertyTemplateIdImpl(className);
		case "PropertyTemplateInteger32":
			return new PropertyTemplateInteger32Impl(className);
		case "PropertyTemplateString":
			return new PropertyTemplateStringImpl(className);
		case "PropertyTemplateBinary":
		case "PropertyTemplateObject":
			return new PropertyTemplateImpl(className);
		case "DocumentClassDefinition":
			return new Metadata.DocumentClassDefinitionImpl(className);
		case "EventClassDefinition":
			return new Metadata.EventClassDefinitionImpl(className);
		case "ClassDefinition":
			return new Metadata.ClassDefinitionImpl(className);
		case "SecurityPolicy":
			return new SecurityPolicyImpl(className);
		case "ReplicationGroup":
			return new ReplicationGroupImpl(className);
		case "FixedStorageArea":
			return new FixedStorageAreaImpl(className);
		case "CMODFixedContentDevice":
			return new CMODFixedContentDeviceImpl(className);
		default:
			return new CustomObjectImpl(className);
		}
	}

	/** Fills the cache from a stored object. */
	void load(Engine.Record r) {
		if (r == null)
			return;
		synchronized (Engine.class) {
			className = r.className;
			properties.values.clear();
			for (Map.Entry<String, Object> e : r.values.entrySet())
				properties.values.put(e.getKey(), Engine.attach(e.getValue(), connection));
			if (properties.values.get("ContentElements") instanceof List)
				for (Object element : (List<?>) properties.values.get("ContentElements"))
					if (element instanceof EngineObjectImpl.ContentTransferImpl)
						((EngineObjectImpl.ContentTransferImpl) element).owner = this;
			loaded = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : r.values.entrySet())
				loaded.put(e.getKey(), Engine.detach(properties.values.get(e.getKey())));
		}
	}

	/** Hook before the values are written: system properties, checks. */
	void beforeSave(boolean isNew) {
		String user = Security.currentUserName();
		Date now = new Date();
		if (isNew) {
			properties.values.put("Creator", user);
			properties.values.put("DateCreated", now);
			if (properties.values.get("Owner") == null)
				properties.values.put("Owner", user);
			if (objectStore != null && properties.values.get("Permissions") == null)
				properties.values.put("Permissions", Security.defaultPermissions(this, user));
			// the class's defaults (PropertyDefaultString, ..., PropertyDefaultObject) of the properties left unset
			Engine.Record c = Metadata.classRecord(home, className);
			if (c != null)
				for (Object d : (List<?>) c.values.get("PropertyDefinitions")) {
					Object v = Metadata.defaultOf((Engine.Dep) d);
					String name = (String) ((Engine.Dep) d).values.get("SymbolicName");
					if (v != null && !properties.values.containsKey(name))
						properties.values.put(name, Engine.attach(v, connection));
				}
			CaseHandlers.created(this);
		}
		properties.values.put("LastModifier", user);
		properties.values.put("DateLastModified", now);
		for (Pending p : new ArrayList<>(pending))
			if (p.kind == Pending.Kind.CHANGE_CLASS)
				className = (String) p.args[0];
	}

	/** Hook after the values are written: actions that touch other stored objects. */
	void afterSave(Engine.Record stored) {
		for (Pending p : pending)
			if (p.kind == Pending.Kind.RAISE_EVENT) {
				IndependentObjectImpl event = (IndependentObjectImpl) p.args[0];
				event.properties.values.put("SourceObjectId", id);
				Engine.save(event);
			}
	}

	/** Hook before the object is removed from the store. */
	void beforeDelete() {
	}

	/** Removes the stored objects whose property refers to this object. */
	void deleteReferrers(String className, String property) {
		for (Engine.Record r : Engine.records(home))
			if (Metadata.isOfClass(home, r.className, className) && refersTo(r.values.get(property)))
				home.records.remove(r.id());
	}

	boolean refersTo(Object storedValue) {
		return storedValue instanceof Engine.Ref && ((Engine.Ref) storedValue).id.equals(id);
	}

	@Override
	Object computed(String name) {
		switch (name.toLowerCase()) {
		case "id":
			return id;
		case "this":
			return this;
		case "classdescription":
			return objectStore == null ? null : Metadata.describe(objectStore, className, true);
		case "name":
			String nameProperty = objectStore == null ? null : Metadata.nameProperty(objectStore.data, className);
			Object v = nameProperty == null ? null : properties.values.get(nameProperty);
			return v != null ? v.toString() : id == null ? null : id.toString();
		default:
			return null;
		}
	}

	// ------------------------------------------------------------------ IndependentObject

	public ObjectReference getObjectReference() {
		return new ObjectReferenceImpl(className, id == null ? null : id.toString(),
				objectStore == null ? null : objectStore.id.toString());
	}

	/**
	 * The names are ignored in this stub: every stored value not changed on the client is re-read,
	 * whereas the real API fetches only the named properties.
	 */
	public void fetchProperties(String[] propertyNames) {
		refreshUnchanged();
	}

	/**
	 * The filter is ignored here, so all unchanged stored values are re-read instead of only those
	 * the filter selects, as the real API does.
	 */
	public void fetchProperties(PropertyFilter filter) {
		refreshUnchanged();
	}

	/**
	 * The filter is ignored: every unchanged stored value is re-read, not just the one property
	 * the real API fetches, and the result is then taken from the refreshed cache.
	 */
	public Property fetchProperty(String propertyName, PropertyFilter filter) {
		refreshUnchanged();
		return properties.get(propertyName);
	}

	/** Re-reads the stored values that were not changed here. */
	private void refreshUnchanged() {
		Engine.Record r;
		synchronized (Engine.class) {
			r = home.records.get(id);
		}
		if (r == null) {
			if (loaded == null)
				return;
			throw Engine.error(ExceptionCode.E_OBJECT_NOT_FOUND, className, id);
		}
		Map<String, Object> mine = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : properties.values.entrySet()) {
			Object before = loaded == null ? null : loaded.get(e.getKey());
			Object now = Engine.detach(e.getValue());
			if (loaded == null || !Engine.valuesEqual(before, now))
				mine.put(e.getKey(), e.getValue());
		}
		load(r);
		properties.values.putAll(mine);
	}

	public void refresh() {
		Engine.Record r;
		synchronized (Engine.class) {
			r = home.records.get(id);
		}
		if (r == null)
			throw Engine.error(ExceptionCode.E_OBJECT_NOT_FOUND, className, id);
		pending.clear();
		pendingDelete = false;
		load(r);
	}

	/**
	 * The names are ignored: this stub refreshes all properties, while the real API refreshes only
	 * the named ones.
	 */
	public void refresh(String[] propertyNames) {
		refresh();
	}

	/**
	 * The filter is ignored, so all properties are refreshed rather than only those the filter
	 * selects in the real API.
	 */
	public void refresh(PropertyFilter filter) {
		refresh();
	}

	// ------------------------------------------------------------------ IndependentlyPersistableObject

	public void save(RefreshMode refresh) {
		// The refresh mode is not read in this stub; in the real API only RefreshMode.REFRESH
		// updates the cached properties from the server after the save.
		Engine.save(this);
	}

	public void save(RefreshMode refresh, PropertyFilter filter) {
		// Both the refresh mode and the filter are ignored here; the real API uses them to decide
		// whether properties come back after the save, and which ones.
		Engine.save(this);
	}

	public void delete() {
		pendingDelete = true;
		pending.add(new Pending(Pending.Kind.DELETE));
	}

	public Integer getAccessAllowed() {
		return Security.accessAllowed(this);
	}

	public Boolean isCurrent() {
		synchronized (Engine.class) {
			Engine.Record r = home.records.get(id);
			return r != null && loaded != null && r.values.get("UpdateSequenceNumber").equals(loaded.get("UpdateSequenceNumber"));
		}
	}

	public Integer getUpdateSequenceNumber() {
		return (Integer) properties.values.get("UpdateSequenceNumber");
	}

	public void setUpdateSequenceNumber(Integer sequenceNumber) {
		properties.values.put("UpdateSequenceNumber", sequenceNumber);
	}

	public PendingAction[] getPendingActions() {
		return pending.toArray(new PendingAction[0]);
	}

	public void clearPendingActions() {
		pending.clear();
		pendingDelete = false;
	}

	public void changeClass(String className) {
		pending.add(new Pending(Pending.Kind.CHANGE_CLASS, Metadata.symbolicName(objectStore.data, className)));
	}

	public void raiseEvent(CustomEvent event) {
		pending.add(new Pending(Pending.Kind.RAISE_EVENT, event));
	}

	public ObjectStore getObjectStore() {
		return objectStore;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IndependentObjectImpl && id != null && id.equals(((IndependentObjectImpl) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return className + " " + id;
	}

	/** The identity of an object: class, id and object store. */
	static final class ObjectReferenceImpl implements ObjectReference {
		private final String classIdentity, objectIdentity, objectStoreIdentity;

		ObjectReferenceImpl(String classIdentity, String objectIdentity, String objectStoreIdentity) {
			this.classIdentity = classIdentity;
			this.objectIdentity = objectIdentity;
			this.objectStoreIdentity = objectStoreIdentity;
		}

		public String getClassIdentity() {
			return classIdentity;
		}

		public String getObjectIdentity() {
			return objectIdentity;
		}

		public String getObjectStoreIdentity() {
			return objectStoreIdentity;
		}
	}

	/** An action that takes effect on the next save. */
	static final class Pending implements PendingAction {
		enum Kind {
			DELETE, CHECKOUT, CHECKIN, PROMOTE, DEMOTE, CHANGE_CLASS, CHANGE_STATE, RAISE_EVENT, INSTALL_ADD_ON
		}

		final Kind kind;
		final Object[] args;

		Pending(Kind kind, Object... args) {
			this.kind = kind;
			this.args = args;
		}

		@Override
		public String toString() {
			return kind.toString();
		}
	}

	/** The stream of content element {@code index} of an element list. */
	static InputStream content(ContentElementList elements, int index) {
		if (elements == null || index < 0 || index >= elements.size() || !(elements.get(index) instanceof ContentTransfer))
			throw Engine.error(ExceptionCode.E_OBJECT_NOT_FOUND, "content element", index);
		return ((ContentTransfer) elements.get(index)).accessContentStream();
	}

	// ------------------------------------------------------------------ kinds with no behaviour of their own

	public static class CustomObjectImpl extends IndependentObjectImpl implements CustomObject {
		CustomObjectImpl(String className) {
			super(className);
		}
	}

	public static class CmAbstractPersistableImpl extends IndependentObjectImpl implements CmAbstractPersistable {
		CmAbstractPersistableImpl(String className) {
			super(className);
		}

		/**
		 * The tags of a ClbSummaryData: the ClbTag objects that refer to it; its recommendations: the
		 * ClbRecommendation objects of its version series; the share records of an IcnBoxSummaryData:
		 * the IcnBoxShareRecord objects that refer to it.
		 */
		@Override
		Object computed(String name) {
			if (name.equalsIgnoreCase("IcnBoxSummaryShareRecords") && Metadata.isOfClass(home, className, "IcnBoxSummaryData"))
				return new SubSetImpl(DocumentImpl.referrers(this, "IcnBoxShareRecord", "IcnBoxSummaryData", null));
			if (name.equalsIgnoreCase("ClbRecommendations") && Metadata.isOfClass(home, className, "ClbSummaryData")) {
				IndependentObjectImpl series = (IndependentObjectImpl) properties.getObjectValue("ClbSummaryVersionSeries");
				return new SubSetImpl(series == null ? new ArrayList<>() : DocumentImpl.referrers(series, "ClbRecommendation", "ClbRecommendedVersionSeries", null));
			}
			return name.equalsIgnoreCase("ClbTags") && Metadata.isOfClass(home, className, "ClbSummaryData")
					? new SubSetImpl(DocumentImpl.referrers(this, "ClbTag", "ClbSummaryData", null)) : super.computed(name);
		}
	}

	/**
	 * A task: waiting (0-2), ready (3), working (4), complete (5), failed (6). New tasks wait
	 * for their precondition; promotion moves one step forward, demotion one step back.
	 */
	public static class CmTaskImpl extends IndependentObjectImpl implements CmTask {
		CmTaskImpl(String className) {
			super(className);
		}

		public void changeState(LifecycleChangeFlags flags) {
			pending.add(new Pending(Pending.Kind.CHANGE_STATE, flags));
		}

		@Override
		void beforeSave(boolean isNew) {
			super.beforeSave(isNew);
			if (isNew && properties.values.get("TaskState") == null)
				properties.values.put("TaskState", TaskState.WAITING_PRECONDITION.getValue());
			for (Pending p : pending)
				if (p.kind == Pending.Kind.CHANGE_STATE) {
					TaskState from = get_TaskState(), to;
					switch ((LifecycleChangeFlags) p.args[0]) {
					case PROMOTE:
						to = from == TaskState.WORKING ? TaskState.COMPLETE : from == TaskState.READY ? TaskState.WORKING
								: from == TaskState.COMPLETE || from == TaskState.FAILED ? from : TaskState.READY;
						break;
					case DEMOTE:
						to = from == TaskState.COMPLETE ? TaskState.WORKING : from == TaskState.WORKING ? TaskState.READY
								: TaskState.WAITING_PRECONDITION;
						break;
					case SET_EXCEPTION:
						to = TaskState.FAILED;
						break;
					default:
						to = from == TaskState.FAILED ? TaskState.WORKING : from;
					}
					properties.values.put("TaskState", to.getValue());
					if (to == TaskState.WORKING && properties.values.get("DateStarted") == null)
						properties.values.put("DateStarted", new Date());
					if (to == TaskState.COMPLETE)
						properties.values.put("DateCompleted", new Date());
				}
		}
	}

	public static class CmThumbnailImpl extends IndependentObjectImpl implements CmThumbnail {
		CmThumbnailImpl(String className) {
			super(className);
		}
	}

	public static class CmRoleImpl extends IndependentObjectImpl implements CmRole {
		CmRoleImpl(String className) {
			super(className);
		}
	}

	public static class LinkImpl extends IndependentObjectImpl implements Link {
		LinkImpl(String className) {
			super(className);
		}
	}

	public static class ComponentRelationshipImpl extends IndependentObjectImpl implements ComponentRelationship {
		ComponentRelationshipImpl(String className) {
			super(className);
		}
	}

	public static class AnnotationImpl extends IndependentObjectImpl implements com.filenet.api.core.Annotation {
		AnnotationImpl(String className) {
			super(className);
		}

		public InputStream accessContentStream(int elementIndex) {
			return content(get_ContentElements(), elementIndex);
		}

		@Override
		void beforeSave(boolean isNew) {
			super.beforeSave(isNew);
			DocumentImpl.numberElements(get_ContentElements());
		}
	}

	/** The versions of one document; they point to it with their VersionSeries property. */
	public static class VersionSeriesImpl extends IndependentObjectImpl implements VersionSeries {
		VersionSeriesImpl(String className) {
			super(className);
		}

		@Override
		Object computed(String name) {
			switch (name) {
			case "Versions":
				return new SubSetImpl(DocumentImpl.versions(this));
			case "CurrentVersion":
			case "ReleasedVersion":
			case "Reservation":
			case "IsReserved":
				return DocumentImpl.seriesValue(this, name);
			default:
				return super.computed(name);
			}
		}

		@Override
		void beforeDelete() {
			for (DocumentImpl version : DocumentImpl.versions(this)) {
				version.beforeDelete();
				home.records.remove(version.id);
			}
		}
	}

	public static class EventImpl extends IndependentObjectImpl implements Event {
		EventImpl(String className) {
			super(className);
		}
	}

	public static class CustomEventImpl extends EventImpl implements CustomEvent {
		CustomEventImpl(String className) {
			super(className);
		}
	}

	public static class EventActionImpl extends IndependentObjectImpl implements EventAction {
		EventActionImpl(String className) {
			super(className);
		}
	}

	public static class ClassSubscriptionImpl extends IndependentObjectImpl implements ClassSubscription {
		ClassSubscriptionImpl(String className) {
			super(className);
		}
	}

	public static class ClassWorkflowSubscriptionImpl extends IndependentObjectImpl implements ClassWorkflowSubscription {
		ClassWorkflowSubscriptionImpl(String className) {
			super(className);
		}
	}

	public static class InstanceWorkflowSubscriptionImpl extends IndependentObjectImpl implements InstanceWorkflowSubscription {
		InstanceWorkflowSubscriptionImpl(String className) {
			super(className);
		}
	}

	public static class ChoiceListImpl extends IndependentObjectImpl implements ChoiceList {
		ChoiceListImpl(String className) {
			super(className);
		}
	}

	public static class SecurityPolicyImpl extends IndependentObjectImpl implements SecurityPolicy {
		SecurityPolicyImpl(String className) {
			super(className);
		}
	}

	public static class ReplicationGroupImpl extends IndependentObjectImpl implements ReplicationGroup {
		ReplicationGroupImpl(String className) {
			super(className);
		}
	}

	public static class FixedStorageAreaImpl extends IndependentObjectImpl implements FixedStorageArea {
		FixedStorageAreaImpl(String className) {
			super(className);
		}
	}

	public static class CMODFixedContentDeviceImpl extends IndependentObjectImpl implements CMODFixedContentDevice {
		CMODFixedContentDeviceImpl(String className) {
			super(className);
		}
	}

	/** A domain-wide add-on; installing it records it in the object store. */
	public static class AddOnImpl extends IndependentObjectImpl implements AddOn {
		AddOnImpl() {
			super("AddOn");
		}

		public void setImportDataStream(InputStream stream) {
			properties.values.put("ImportData", read(stream));
		}

		public void setPreImportScriptStream(InputStream stream) {
			properties.values.put("PreImportScript", read(stream));
		}

		public void setPostImportScriptStream(InputStream stream) {
			properties.values.put("PostImportScript", read(stream));
		}

		private static byte[] read(InputStream in) {
			ContentTransferImpl ct = new ContentTransferImpl();
			ct.setCaptureSource(in);
			return (byte[]) ct.properties.values.get("Content");
		}
	}

	/** A property template; its class properties are copies of its values. */
	public static class PropertyTemplateImpl extends IndependentObjectImpl implements PropertyTemplate {
		PropertyTemplateImpl(String className) {
			super(className);
		}

		public PropertyDefinition createClassProperty() {
			EngineObjectImpl.PropertyDefinitionImpl pd = EngineObjectImpl.propertyDefinition(className.replace("PropertyTemplate", "PropertyDefinition"));
			pd.connection = connection;
			for (String name : new String[] { "SymbolicName", "DataType", "Cardinality", "DisplayNames", "DescriptiveTexts",
					"IsHidden", "ChoiceList", "RequiresUniqueElements", "MaximumLengthString", "PropertyDefaultBoolean",
					"PropertyDefaultDateTime", "PropertyDefaultFloat64", "PropertyDefaultId", "PropertyDefaultInteger32",
					"PropertyDefaultString", "PropertyMinimumInteger32", "PropertyMaximumInteger32", "PropertyMinimumFloat64",
					"PropertyMaximumFloat64", "IsValueRequired", "Settability" }) {
				Object v = properties.getObjectValue(name);
				if (v != null)
					pd.properties.values.put(name, Engine.attach(Engine.detach(v), connection));
			}
			pd.properties.values.put("PropertyTemplate", this);
			pd.properties.values.put("IsSystemOwned", Boolean.FALSE);
			return pd;
		}

		@Override
		void beforeSave(boolean isNew) {
			super.beforeSave(isNew);
			if (properties.values.get("DataType") == null)
				properties.values.put("DataType", Metadata.typeOfTemplate(className));
			if (properties.values.get("Cardinality") == null)
				properties.values.put("Cardinality", 0);
		}
	}

	public static class PropertyTemplateBooleanImpl extends PropertyTemplateImpl implements PropertyTemplateBoolean {
		PropertyTemplateBooleanImpl(String className) {
			super(className);
		}
	}

	public static class PropertyTemplateDateTimeImpl extends PropertyTemplateImpl implements PropertyTemplateDateTime {
		PropertyTemplateDateTimeImpl(String className) {
			super(className);
		}
	}

	public static class PropertyTemplateFloat64Impl extends PropertyTemplateImpl implements PropertyTemplateFloat64 {
		PropertyTemplateFloat64Impl(String className) {
			super(className);
		}
	}

	public static class PropertyTemplateIdImpl extends PropertyTemplateImpl implements PropertyTemplateId {
		PropertyTemplateIdImpl(String className) {
			super(className);
		}
	}

	public static class PropertyTemplateInteger32Impl extends PropertyTemplateImpl implements PropertyTemplateInteger32 {
		PropertyTemplateInteger32Impl(String className) {
			super(className);
		}
	}

	public static class PropertyTemplateStringImpl extends PropertyTemplateImpl implements PropertyTemplateString {
		PropertyTemplateStringImpl(String className) {
			super(className);
		}
	}
}
