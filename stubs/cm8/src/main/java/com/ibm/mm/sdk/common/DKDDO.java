// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side copy of an item: a pid, named properties and numbered data items (name space, name,
 * data properties such as "type", value). Ids of properties and data items start at 1; 0 means absent.
 * add/update/retrieve/del send it to the datastore it belongs to.
 */
public class DKDDO extends dkDataObject {
	static final class Data {
		String nameSpace;
		String name;
		final LinkedHashMap<String, Object> props = new LinkedHashMap<String, Object>();
		Object value;
		boolean set;
		Data(String ns, String name) { this.nameSpace = ns; this.name = name; }
	}

	final List<String> propNames = new ArrayList<String>();
	final List<Object> propValues = new ArrayList<Object>();
	final List<Data> data = new ArrayList<Data>();
	DKPid pid;
	dkDatastore datastore;
	String objectType;

	public DKDDO() {}
	/**
	 * The dataCount argument is ignored in this stub, so the object starts with no data items and
	 * dataCount() stays 0 until addData adds them; the library constructor takes this argument as
	 * the number of data items.
	 */
	public DKDDO(short dataCount) {}
	public DKDDO(DKPid pid) { this.pid = pid; if (pid != null) objectType = pid.getObjectType(); }

	public short protocol() { return 5; }

	public DKPid getPidObject() { return pid; }
	public void setPidObject(DKPid pid) { this.pid = pid; }
	public dkDatastore getDatastore() { return datastore; }
	public void setDatastore(dkDatastore ds) { this.datastore = ds; }
	public String getObjectType() { return objectType != null ? objectType : pid != null ? pid.getObjectType() : null; }
	public void setObjectType(String t) { objectType = t; if (pid != null) pid.setObjectType(t); }

	// ---- properties ----
	public short propertyId(String name) {
		int i = propNames.indexOf(name);
		return (short) (i + 1);
	}
	public short addProperty(String name, Object value) {
		int i = propNames.indexOf(name);
		if (i >= 0) { propValues.set(i, value); return (short) (i + 1); }
		propNames.add(name);
		propValues.add(value);
		return (short) propNames.size();
	}
	public Object getProperty(short id) throws DKUsageError {
		if (id < 1 || id > propNames.size()) throw new DKUsageError("no property with id " + id);
		return propValues.get(id - 1);
	}
	public Object getPropertyByName(String name) throws DKUsageError {
		int i = propNames.indexOf(name);
		return i < 0 ? null : propValues.get(i);
	}
	public void setProperty(short id, Object value) throws DKUsageError {
		if (id < 1 || id > propNames.size()) throw new DKUsageError("no property with id " + id);
		propValues.set(id - 1, value);
	}

	// ---- data items ----
	public short dataCount() { return (short) data.size(); }
	public short dataId(String name) {
		for (int i = 0; i < data.size(); i++) if (data.get(i).name.equals(name)) return (short) (i + 1);
		return 0;
	}
	public short dataId(String nameSpace, String name) {
		for (int i = 0; i < data.size(); i++) {
			Data d = data.get(i);
			if (d.name.equals(name) && d.nameSpace.equals(nameSpace)) return (short) (i + 1);
		}
		return 0;
	}
	public short[] dataIdsByNameSpace(String nameSpace) {
		List<Short> ids = new ArrayList<Short>();
		for (int i = 0; i < data.size(); i++) if (data.get(i).nameSpace.equals(nameSpace)) ids.add((short) (i + 1));
		short[] r = new short[ids.size()];
		for (int i = 0; i < r.length; i++) r[i] = ids.get(i);
		return r;
	}
	public short addData(String name) { return addData("ATTR", name); }
	public short addData(String nameSpace, String name) {
		short id = dataId(nameSpace, name);
		if (id > 0) return id;
		data.add(new Data(nameSpace, name));
		return (short) data.size();
	}
	Data slot(short id) throws DKUsageError {
		if (id < 1 || id > data.size()) throw new DKUsageError("no data item with id " + id + " in " + getObjectType());
		return data.get(id - 1);
	}
	public void addDataProperty(short id, String name, Object value) throws DKUsageError { slot(id).props.put(name, value); }
	public short dataPropertyId(short id, String name) throws DKUsageError {
		int i = 1;
		for (String n : slot(id).props.keySet()) { if (n.equals(name)) return (short) i; i++; }
		return 0;
	}
	public Object getDataProperty(short id, short propId) throws DKUsageError {
		int i = 1;
		for (Object v : slot(id).props.values()) { if (i++ == propId) return v; }
		throw new DKUsageError("no data property with id " + propId);
	}
	public Object getDataPropertyByName(short id, String name) throws DKUsageError { return slot(id).props.get(name); }
	public String getDataName(short id) throws DKUsageError { return slot(id).name; }
	public String getDataNameSpace(short id) throws DKUsageError { return slot(id).nameSpace; }
	public Object getData(short id) throws DKUsageError { return slot(id).value; }
	public Object getDataByName(String name) throws DKUsageError {
		short id = dataId(name);
		return id == 0 ? null : slot(id).value;
	}
	public void setData(short id, Object value) throws DKUsageError {
		Data d = slot(id);
		d.value = StandInServer.normalize(value);
		d.set = true;
	}
	public boolean isNull(short id) throws DKUsageError { return slot(id).value == null; }
	public boolean isDataSet(short id) throws DKUsageError { return slot(id).set; }

	// ---- persistence through the datastore ----
	public void add() throws DKException, Exception { StandInServer.of(datastore).add(this, 0); }
	public void update() throws DKException, Exception { update(0); }
	public void update(int options) throws DKException, Exception { StandInServer.of(datastore).update(this, options); }
	public void retrieve() throws DKException, Exception { retrieve(0); }
	public void retrieve(int options) throws DKException, Exception { StandInServer.of(datastore).retrieve(this, StandInServer.Options.of(options)); }
	public void retrieve(DKNVPair[] options) throws DKException, Exception { StandInServer.of(datastore).retrieve(this, StandInServer.Options.of(options)); }
	public void del() throws DKException, Exception { StandInServer.of(datastore).delete(this); }

	public String toString() { return getClass().getSimpleName() + "(" + (pid == null ? getObjectType() : pid.pidString()) + ")"; }
}
