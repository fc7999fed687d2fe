// Stand-in for the content-engine client API (com.filenet.api): the property cache of a client object.
package com.filenet.apiimpl.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.filenet.api.collection.IndependentObjectSet;
import com.filenet.api.collection.Integer32List;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.PropertySettability;
import com.filenet.api.constants.PropertyState;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.EngineObject;
import com.filenet.api.core.IndependentObject;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.property.PropertyIndependentObjectSet;
import com.filenet.api.property.PropertyInteger32;
import com.filenet.api.property.PropertyInteger32List;
import com.filenet.api.query.RepositoryRow;

/**
 * Property values by name (names compare without case, as on the server). Values the server
 * computes (sub-folders, versions, class description, ...) come from the owner on request;
 * references read from the store are resolved on first read.
 */
public class PropertiesImpl implements Properties {

	private final EngineObjectImpl owner;
	final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

	PropertiesImpl(EngineObjectImpl owner) {
		this.owner = owner;
	}

	private String key(String name) {
		if (values.containsKey(name))
			return name;
		for (String k : values.keySet())
			if (k.equalsIgnoreCase(name))
				return k;
		return null;
	}

	public Object getObjectValue(String name) {
		String k = key(name);
		Object v = k != null ? values.get(k) : owner == null ? null : owner.computed(name);
		if (v instanceof Engine.Ref) {
			Engine.Ref ref = (Engine.Ref) v;
			v = Engine.materialize(ref.repository, ref.id, owner == null ? null : owner.connection);
			values.put(k, v);
		} else if (v == null && (v = emptyList(name)) != null && ((IndependentObjectImpl) owner).loaded == null)
			values.put(k == null ? name : k, v); // a new object keeps it, so that what the caller adds to it is saved
		return v;
	}

	/** A list property of the owner's class without a value reads as an empty list of its kind (null for any other property). */
	private List<?> emptyList(String name) {
		Engine.Dep d = definition(name);
		if (d == null || !Integer.valueOf(Cardinality.LIST.getValue()).equals(d.values.get("Cardinality")))
			return null;
		List<?>[] kinds = { new SubListImpl.BinaryListImpl(), new SubListImpl.BooleanListImpl(), new SubListImpl.DateTimeListImpl(),
				new SubListImpl.Float64ListImpl(), new SubListImpl.IdListImpl(), new SubListImpl.Integer32ListImpl(), new SubListImpl(),
				new SubListImpl.StringListImpl() };
		return kinds[(Integer) d.values.get("DataType") - 1];
	}

	public void putValue(String name, Object value) {
		String k = key(name);
		values.put(k == null ? name : k, value);
	}

	public void putObjectValue(String name, Object value) {
		putValue(name, value);
	}

	/** Set here, computed by the owner, or defined by the class of a stored owner (then possibly null). */
	public boolean isPropertyPresent(String name) {
		if (key(name) != null || owner != null && owner.computed(name) != null)
			return true;
		return owner instanceof IndependentObjectImpl && ((IndependentObjectImpl) owner).loaded != null && definition(name) != null;
	}

	public Property get(String name) {
		if (!isPropertyPresent(name))
			throw Engine.error(com.filenet.api.exception.ExceptionCode.API_PROPERTY_NOT_IN_CACHE, name);
		String k = key(name);
		return property(k == null ? name : k);
	}

	private Property property(String name) {
		Object v = getObjectValue(name);
		if (v instanceof Integer)
			return new Integer32Property(name);
		if (v instanceof Integer32List)
			return new Integer32ListProperty(name);
		if (v instanceof IndependentObjectSet)
			return new ObjectSetProperty(name);
		if (v instanceof EngineObject || v == null && (isObjectProperty(name) || isDefaultObject(name)))
			return new ObjectProperty(name);
		return new PropertyImpl(name);
	}

	/** The default value in the definition or description of an object property is an object property too. */
	private static boolean isDefaultObject(String name) {
		return "PropertyDefaultObject".equals(name);
	}

	private boolean isObjectProperty(String name) {
		Engine.Dep d = definition(name);
		return d != null && Integer.valueOf(TypeID.OBJECT.getValue()).equals(d.values.get("DataType"));
	}

	/** The definition of the property in the class of the owner, or null. */
	private Engine.Dep definition(String name) {
		if (!(owner instanceof IndependentObjectImpl) || ((IndependentObjectImpl) owner).objectStore == null || ((IndependentObjectImpl) owner).home == null)
			return null;
		return Metadata.definitionOf(((IndependentObjectImpl) owner).home, owner.className, name);
	}

	/** True when a value differs from what was last read from the store (or the owner is new). */
	public boolean isDirty() {
		Map<String, Object> loaded = owner instanceof IndependentObjectImpl ? ((IndependentObjectImpl) owner).loaded : null;
		if (loaded == null)
			return !values.isEmpty();
		for (Map.Entry<String, Object> e : values.entrySet())
			if (!(e.getValue() instanceof SubSetImpl) && !Engine.valuesEqual(Engine.detach(e.getValue()), loaded.get(e.getKey())))
				return true;
		return false;
	}

	public Iterator<Property> iterator() {
		return list().iterator();
	}

	private List<Property> list() {
		List<Property> l = new ArrayList<>();
		for (String k : new ArrayList<>(values.keySet()))
			l.add(property(k));
		return l;
	}

	public int size() {
		return values.size();
	}

	public Property[] toArray() {
		return list().toArray(new Property[0]);
	}

	/** Copies all values of another object, as for a new version or a copy. */
	void copyFrom(PropertiesImpl other) {
		for (Map.Entry<String, Object> e : other.values.entrySet())
			values.put(e.getKey(), Engine.attach(Engine.detach(e.getValue()), owner == null ? null : owner.connection));
	}

	/** A property of the cache. */
	public class PropertyImpl implements Property {
		final String name;

		PropertyImpl(String name) {
			this.name = name;
		}

		public String getPropertyName() {
			return name;
		}

		public Object getObjectValue() {
			return PropertiesImpl.this.getObjectValue(name);
		}

		public void setObjectValue(Object value) {
			putValue(name, value);
		}

		public PropertyState getState() {
			return getObjectValue() == null ? PropertyState.NO_VALUE : PropertyState.VALUE;
		}

		public boolean isSettable() {
			Engine.Dep d = definition(name);
			return d == null || !Integer.valueOf(PropertySettability.READ_ONLY.getValue()).equals(d.values.get("Settability"));
		}

		@Override
		public String toString() {
			return name + "=" + getObjectValue();
		}
	}

	public class ObjectProperty extends PropertyImpl implements PropertyEngineObject {
		ObjectProperty(String name) {
			super(name);
		}

		public ObjectReference getObjectReference() {
			Object v = getObjectValue();
			return v instanceof IndependentObject ? ((IndependentObject) v).getObjectReference() : null;
		}
	}

	public class ObjectSetProperty extends PropertyImpl implements PropertyIndependentObjectSet {
		ObjectSetProperty(String name) {
			super(name);
		}
	}

	public class Integer32Property extends PropertyImpl implements PropertyInteger32 {
		Integer32Property(String name) {
			super(name);
		}
	}

	public class Integer32ListProperty extends PropertyImpl implements PropertyInteger32List {
		Integer32ListProperty(String name) {
			super(name);
		}
	}

	/** A row of a search: the selected values, without an owner object. */
	static RepositoryRow row(Map<String, Object> values) {
		PropertiesImpl p = new PropertiesImpl(null);
		p.values.putAll(values);
		return () -> p;
	}
}
