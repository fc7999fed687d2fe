// Stand-in for the content-engine client API (com.filenet.api): the in-memory "server" behind it.
package com.filenet.apiimpl.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.filenet.api.admin.AddOn;
import com.filenet.api.collection.PageIterator;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.EngineObject;
import com.filenet.api.core.EntireNetwork;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.security.Group;
import com.filenet.api.security.SecurityPrincipal;
import com.filenet.api.security.User;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;

/**
 * The data of the one domain this machine serves, held in memory for the life of the JVM:
 * the domain's own objects (add-ons, object stores) and, per object store, the stored objects
 * (class definitions, property templates, documents, folders, ...). Stored values are detached
 * copies: scalars, lists, {@link Dep} for dependent objects and {@link Ref} for references to
 * independent objects. Client objects are views built from them ({@link #materialize}) and
 * written back on save ({@link IndependentObjectImpl#save}).
 * <p>
 * The object stores are named by the system property {@code filenet.ce.objectStores}
 * (comma separated, default {@code OS1,TARGET}); the domain is called {@code P8Domain}.
 */
public final class Engine {

	private Engine() {
	}

	/** One stored object. */
	static class Record {
		String className;
		Map<String, Object> values = new LinkedHashMap<>();

		Record(String className) {
			this.className = className;
		}

		Id id() {
			return (Id) values.get("Id");
		}
	}

	/** A stored reference to an independent object. */
	static final class Ref {
		final Repository repository;
		final Id id;

		Ref(Repository repository, Id id) {
			this.repository = repository;
			this.id = id;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Ref && ((Ref) o).id.equals(id) && ((Ref) o).repository == repository;
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}

	/** A stored dependent object (content element, permission, localized string, ...). */
	static final class Dep {
		final String className;
		final Map<String, Object> values;

		Dep(String className, Map<String, Object> values) {
			this.className = className;
			this.values = values;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Dep && ((Dep) o).className.equals(className) && valuesEqual(((Dep) o).values, values);
		}

		@Override
		public int hashCode() {
			return className.hashCode();
		}
	}

	/** A container of stored objects: the domain or one object store. */
	static class Repository {
		final Map<Id, Record> records = new LinkedHashMap<>();
		/** The class definitions by lower-case symbolic name; null when a class changed. */
		private Map<String, Record> classes;

		synchronized Record classNamed(String name) {
			if (classes == null) {
				classes = new HashMap<>();
				for (Record r : records.values())
					if (r.values.containsKey("PropertyDefinitions"))
						classes.put(((String) r.values.get("SymbolicName")).toLowerCase(), r);
			}
			return classes.get(name.toLowerCase());
		}

		synchronized void classesChanged() {
			classes = null;
		}
	}

	static final class DomainData extends Repository {
		final Id id = Id.createId();
		final String name = "P8Domain";
		final Map<Id, ObjectStoreData> stores = new LinkedHashMap<>();
	}

	static final class ObjectStoreData extends Repository {
		final Record self;

		ObjectStoreData(Record self) {
			this.self = self;
		}

		String symbolicName() {
			return (String) self.values.get("SymbolicName");
		}
	}

	private static DomainData domain;

	/** The domain, created with its object stores on first use. */
	static synchronized DomainData domain() {
		if (domain == null) {
			domain = new DomainData();
			Record self = new Record("Domain");
			self.values.put("Id", domain.id);
			self.values.put("Name", domain.name);
			self.values.put("Permissions", new ArrayList<>(Arrays.asList(
					Security.permission("#AUTHENTICATED-USERS", Security.OBJECT_STORE_ALL, 0))));
			domain.records.put(domain.id, self);
			for (String name : System.getProperty("filenet.ce.objectStores", "OS1,TARGET").split(",")) {
				if (name.trim().isEmpty())
					continue;
				Record r = new Record("ObjectStore");
				Id id = Id.createId();
				r.values.put("Id", id);
				r.values.put("ObjectStoreId", id);
				r.values.put("SymbolicName", name.trim());
				r.values.put("Name", name.trim());
				r.values.put("DisplayName", name.trim());
				r.values.put("Creator", "p8admin");
				r.values.put("DateCreated", new Date());
				r.values.put("UseSequentialIds", Boolean.FALSE);
				r.values.put("AuditLevel", 0);
				r.values.put("UpdateSequenceNumber", 1);
				r.values.put("Permissions", new ArrayList<>(Arrays.asList(
						Security.permission("#AUTHENTICATED-USERS", Security.OBJECT_STORE_ALL, 0))));
				domain.records.put(id, r);
				ObjectStoreData data = new ObjectStoreData(r);
				domain.stores.put(id, data);
				Metadata.seed(data);
				AddOnImport.seed(domain, data);
			}
		}
		return domain;
	}

	static EngineRuntimeException error(ExceptionCode code, Object... details) {
		return new EngineRuntimeException(code, details);
	}

	// ------------------------------------------------------------------ client <-> stored values

	/** The stored form of a client value. */
	static Object detach(Object v) {
		if (v instanceof IndependentObjectImpl) {
			IndependentObjectImpl o = (IndependentObjectImpl) v;
			return new Ref(o.home, o.id);
		}
		if (v instanceof EngineObjectImpl) {
			EngineObjectImpl o = (EngineObjectImpl) v;
			o.beforeDetach();
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : o.properties.values.entrySet())
				m.put(e.getKey(), detach(e.getValue()));
			return new Dep(o.className, m);
		}
		if (v instanceof SubSetImpl)
			return null;
		if (v instanceof List) {
			List<Object> copy = SubListImpl.sameKind((List<?>) v);
			for (Object item : (List<?>) v)
				copy.add(detach(item));
			return copy;
		}
		return copyScalar(v);
	}

	/** The client form of a stored value; references stay {@link Ref}s until read. */
	static Object attach(Object v, Connection connection) {
		if (v instanceof Dep) {
			Dep d = (Dep) v;
			EngineObjectImpl o = EngineObjectImpl.dependent(d.className);
			o.connection = connection;
			for (Map.Entry<String, Object> e : d.values.entrySet())
				o.properties.values.put(e.getKey(), attach(e.getValue(), connection));
			return o;
		}
		if (v instanceof List) {
			List<Object> copy = SubListImpl.sameKind((List<?>) v);
			for (Object item : (List<?>) v)
				copy.add(attach(item, connection));
			return copy;
		}
		return copyScalar(v);
	}

	/** Dates are copied; other values (strings, numbers, ids, content bytes) are not changed in place. */
	private static Object copyScalar(Object v) {
		return v instanceof Date ? new Date(((Date) v).getTime()) : v;
	}

	static boolean valuesEqual(Object a, Object b) {
		if (a instanceof byte[] && b instanceof byte[])
			return Arrays.equals((byte[]) a, (byte[]) b);
		if (a instanceof List && b instanceof List) {
			List<?> x = (List<?>) a, y = (List<?>) b;
			if (x.size() != y.size())
				return false;
			for (int i = 0; i < x.size(); i++)
				if (!valuesEqual(x.get(i), y.get(i)))
					return false;
			return true;
		}
		if (a instanceof Map && b instanceof Map) {
			Map<?, ?> x = (Map<?, ?>) a, y = (Map<?, ?>) b;
			if (!x.keySet().equals(y.keySet()))
				return false;
			for (Object k : x.keySet())
				if (!valuesEqual(x.get(k), y.get(k)))
					return false;
			return true;
		}
		return Objects.equals(a, b);
	}

	// ------------------------------------------------------------------ reading

	/** A client view of a stored object, or null when it is not stored (any more). */
	static synchronized IndependentObjectImpl materialize(Repository repository, Id id, Connection connection) {
		Record r = repository.records.get(id);
		return r == null ? null : materialize(repository, r, connection);
	}

	static IndependentObjectImpl materialize(Repository repository, Record r, Connection connection) {
		IndependentObjectImpl o = IndependentObjectImpl.create(repository, r.className, connection);
		o.id = r.id();
		o.load(r);
		return o;
	}

	/** The stored object with the given id, or E_OBJECT_NOT_FOUND. */
	static IndependentObjectImpl fetch(Repository repository, Id id, Connection connection, String className) {
		IndependentObjectImpl o = id == null ? null : materialize(repository, id, connection);
		if (o == null)
			throw error(ExceptionCode.E_OBJECT_NOT_FOUND, className, id);
		return o;
	}

	/** All stored objects of a repository, as a snapshot. */
	static synchronized List<Record> records(Repository repository) {
		return new ArrayList<>(repository.records.values());
	}

	// ------------------------------------------------------------------ writing

	/** Applies the pending actions and the changed properties of a client object to the store. */
	static synchronized void save(IndependentObjectImpl o) {
		Record stored = o.home.records.get(o.id);
		synchronized (DocumentImpl.CANCELLED) {
			if (DocumentImpl.CANCELLED.remove(o.id))
				o.pendingDelete = true;
		}
		if (o.pendingDelete) {
			if (stored == null)
				throw error(ExceptionCode.E_OBJECT_NOT_FOUND, o.className, o.id);
			o.beforeDelete();
			o.home.records.remove(o.id);
			o.home.classesChanged();
			Audit.saved(o, false, true);
			o.pending.clear();
			o.pendingDelete = false;
			return;
		}
		if (stored == null && o.loaded != null)
			throw error(ExceptionCode.E_OBJECT_NOT_FOUND, o.className, o.id);
		Integer usn = (Integer) o.properties.values.get("UpdateSequenceNumber");
		if (stored != null && usn != null && !usn.equals(stored.values.get("UpdateSequenceNumber")))
			throw error(ExceptionCode.E_OBJECT_MODIFIED, o.className, o.id);
		boolean isNew = stored == null;
		o.beforeSave(isNew);
		Metadata.derive(o);
		if (stored == null) {
			stored = new Record(o.className);
			o.home.records.put(o.id, stored);
		}
		stored.className = o.className;
		for (Map.Entry<String, Object> e : o.properties.values.entrySet()) {
			if (e.getValue() instanceof SubSetImpl || "UpdateSequenceNumber".equals(e.getKey()))
				continue;
			Object v = detach(e.getValue());
			Object before = o.loaded == null ? null : o.loaded.get(e.getKey());
			if (o.loaded == null || !valuesEqual(v, before) || !o.loaded.containsKey(e.getKey()))
				stored.values.put(e.getKey(), v);
		}
		stored.values.put("Id", o.id);
		if (stored.values.containsKey("PropertyDefinitions"))
			o.home.classesChanged();
		Object sequence = stored.values.get("UpdateSequenceNumber");
		stored.values.put("UpdateSequenceNumber", sequence instanceof Integer ? (Integer) sequence + 1 : 1);
		if (o.home instanceof ObjectStoreData)
			Metadata.defineOnWrite((ObjectStoreData) o.home, o.kind, stored);
		o.afterSave(stored);
		Audit.saved(o, isNew, false);
		o.pending.clear();
		o.load(o.home.records.get(o.id));
	}

	// ------------------------------------------------------------------ entry points of the API classes

	public static Connection connection(String uri) {
		return new DomainImpl.ConnectionImpl(uri);
	}

	public static Domain domain(Connection connection, String name) {
		Security.currentUserName();
		return DomainImpl.view(connection, name);
	}

	public static EntireNetwork network(Connection connection) {
		Security.currentUserName();
		return new DomainImpl.EntireNetworkImpl(connection);
	}

	/** An object store by symbolic name, display name or id. */
	public static ObjectStore objectStore(Domain domain, String name) {
		Security.currentUserName();
		for (ObjectStoreData data : new ArrayList<>(domain().stores.values()))
			if (data.symbolicName().equalsIgnoreCase(name) || name != null && (name.equalsIgnoreCase((String) data.self.values.get("DisplayName"))
					|| Id.isId(name) && new Id(name).equals(data.self.id())))
				return ObjectStoreImpl.view(data, domain.getConnection());
		throw error(ExceptionCode.E_OBJECT_NOT_FOUND, "ObjectStore", name);
	}

	/** A new object (not stored until saved) of a class of the given base class. */
	public static IndependentObject newObject(ObjectStore os, String kind, String classIdent, Id id) {
		ObjectStoreImpl store = (ObjectStoreImpl) os;
		String className = classIdent == null ? kind : Metadata.symbolicName(store.data, classIdent);
		if (Metadata.classRecord(store.data, className) != null && !Metadata.isOfClass(store.data, className, kind))
			throw error(ExceptionCode.E_BAD_CLASSID, className);
		IndependentObjectImpl o = IndependentObjectImpl.ofKind(Metadata.kind(store.data, className).equals("CustomObject") ? kind
				: Metadata.kind(store.data, className), className);
		o.home = store.data;
		o.objectStore = store;
		o.connection = store.connection;
		o.id = id == null ? Id.createId() : id;
		return o;
	}

	public static IndependentObject newRelationship(ObjectStore os, String classIdent, boolean autoUnique) {
		FolderImpl.RelationshipImpl r = (FolderImpl.RelationshipImpl) newObject(os, "ReferentialContainmentRelationship", classIdent, null);
		r.autoUnique = autoUnique;
		return r;
	}

	/**
	 * A stored object of the base class by id or path; fetch: E_OBJECT_NOT_FOUND when there is
	 * none, otherwise (get) a reference that fails on first use.
	 */
	public static IndependentObject object(ObjectStore os, String kind, String classIdent, Object ident, boolean fetch) {
		ObjectStoreImpl store = (ObjectStoreImpl) os;
		IndependentObjectImpl o;
		if (ident instanceof Id || ident != null && Id.isId(ident.toString()))
			o = materialize(store.data, ident instanceof Id ? (Id) ident : new Id(ident.toString()), store.connection);
		else
			o = ident == null ? null : FolderImpl.atPath(store, ident.toString());
		if (o != null && !Metadata.isOfClass(store.data, o.className, kind))
			o = null;
		if (o == null && (fetch || !(ident instanceof Id) && (ident == null || !Id.isId(ident.toString()))))
			throw error(ExceptionCode.E_OBJECT_NOT_FOUND, kind, ident);
		if (o == null) {
			o = (IndependentObjectImpl) newObject(os, kind, classIdent, ident instanceof Id ? (Id) ident : new Id(ident.toString()));
			o.loaded = new LinkedHashMap<>();
		}
		return o;
	}

	public static ClassDescription classDescription(ObjectStore os, String classIdent) {
		return Metadata.describe((ObjectStoreImpl) os, classIdent, true);
	}

	public static IndependentObject classDefinition(ObjectStore os, String classIdent) {
		ObjectStoreImpl store = (ObjectStoreImpl) os;
		Record c = Metadata.classRecord(store.data, classIdent);
		if (c == null)
			throw error(ExceptionCode.E_OBJECT_NOT_FOUND, "ClassDefinition", classIdent);
		return materialize(store.data, c, store.connection);
	}

	public static EngineObject dependent(String className) {
		return EngineObjectImpl.dependent(className);
	}

	public static User user(Connection connection, String name) {
		return Directory.user(connection, name);
	}

	public static User currentUser(Connection connection) {
		return Directory.user(connection, Security.currentUserName());
	}

	public static Group group(Connection connection, String name) {
		return Directory.group(connection, name);
	}

	public static SecurityPrincipal principal(Connection connection, String name) {
		return (SecurityPrincipal) Directory.principal(connection, name);
	}

	public static AddOn newAddOn(Domain domain, Id id) {
		IndependentObjectImpl o = IndependentObjectImpl.create(domain(), "AddOn", domain.getConnection());
		o.id = id == null ? Id.createId() : id;
		return (AddOn) o;
	}

	/** An add-on by id; superseding: or else the add-on that supersedes it. */
	public static AddOn addOn(Domain domain, Id id, boolean superseding) {
		IndependentObjectImpl o = materialize(domain(), id, domain.getConnection());
		if (o == null && superseding)
			for (Record r : records(domain()))
				if ("AddOn".equals(r.className) && r.values.get("SupersededAddOnIds") instanceof List
						&& ((List<?>) r.values.get("SupersededAddOnIds")).contains(id))
					o = materialize(domain(), r, domain.getConnection());
		if (!(o instanceof AddOn))
			throw error(ExceptionCode.E_OBJECT_NOT_FOUND, "AddOn", id);
		return (AddOn) o;
	}

	public static PageIterator resume(byte[] checkpoint) {
		return SubSetImpl.PageIteratorImpl.resume(checkpoint);
	}

	/** The result of a search over one or more object stores. */
	public static SubSetImpl search(ObjectStore[] stores, boolean union, String sql, Integer maxRecords, Integer pageSize, boolean rows) {
		SearchEngine search = new SearchEngine(sql);
		List<Object> result = null;
		for (ObjectStore os : stores) {
			List<SearchEngine.Row> found = search.run((ObjectStoreImpl) os, maxRecords);
			List<?> items = rows ? search.values(found) : search.objects(found);
			if (result == null)
				result = new ArrayList<>(items);
			else if (union)
				result.addAll(items);
			else
				result.retainAll(items);
		}
		return new SubSetImpl(result == null ? new ArrayList<>() : result, pageSize);
	}

	/** The descriptions of the named classes (all classes when none are named). */
	public static SubSetImpl classDescriptions(ObjectStore os, String[] classNames) {
		List<Object> l = new ArrayList<>();
		if (classNames == null)
			for (Object cd : ((SubSetImpl) ((ObjectStoreImpl) os).get_ClassDescriptions()).elements)
				l.add(cd);
		else
			for (String name : classNames)
				l.add(classDescription(os, name));
		return new SubSetImpl(l);
	}
}
