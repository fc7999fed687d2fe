// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/**
 * An attribute definition. Type codes: 1 fixed char, 2 variable char, 3 short, 4 integer, 5 long,
 * 6 decimal, 7 date, 8 time, 9 timestamp, 10 double, 11 blob, 18 variable char (long), 19 clob,
 * 48 reference.
 */
public class DKAttrDefICM implements dkAttrDef, Cloneable {
	dkDatastore datastore;
	String name;
	String description;
	short type = 2;
	int size = 254;
	int min;
	int max;
	short precision = 10;
	short scale;
	char stringType;
	boolean nullable = true;
	boolean queryable = true;
	boolean textSearchable;
	boolean unique;
	boolean writeable = true;
	boolean representative;
	short attrFlag;
	short defaultType;
	String defaultValue;
	short id;
	int intId;
	short sequenceNo;
	String attrGroupName;
	dkEntityDef entity;

	public DKAttrDefICM(dkDatastore datastore) { this.datastore = datastore; }

	DKAttrDefICM copy() {
		try { return (DKAttrDefICM) clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
	}

	public dkDatastore getDatastore() { return datastore; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description != null ? description : name; }
	public void setDescription(String d) { description = d; }
	public short getType() { return type; }
	public void setType(short type) { this.type = type; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public int getMin() { return min; }
	public void setMin(int min) { this.min = min; }
	public int getMax() { return max; }
	public short getPrecision() { return precision; }
	public short getScale() { return scale; }
	public char getStringType() { return stringType; }
	public boolean isNullable() { return nullable; }
	public void setNullable(boolean b) { nullable = b; }
	public boolean isQueryable() { return queryable; }
	public boolean isTextSearchable() { return textSearchable; }
	public boolean isUnique() { return unique; }
	public boolean isWriteable() { return writeable; }
	public boolean isRepresentative() { return representative; }
	/**
	 * Fixed to false in this stub for every attribute, whereas the real attribute definition
	 * reports whether the attribute belongs to the resource manager.
	 */
	public boolean isRMAttr() { return false; }
	public short getAttrFlag() { return attrFlag; }
	public short getDefaultType() { return defaultType; }
	public void setDefaultType(short t) { defaultType = t; }
	public String getDefaultValue() { return defaultValue; }
	public void setDefaultValue(String v) { defaultValue = v; }
	public void setId(short id) { this.id = id; }
	public int getIntId() { return intId; }
	public int getGroupMemberId() { return intId; }
	public short getSequenceNo() { return sequenceNo; }
	public String getAttrGroupName() { return attrGroupName; }
	public String getQualifiedName() { return attrGroupName == null || attrGroupName.isEmpty() ? name : attrGroupName + "." + name; }
	public dkEntityDef getEntity() { return entity; }
	/** Display name of the attribute (the name is the description). */
	public DKNVPair getNLSKeywordObject() { return new DKNVPair(getDescription(), name); }

	public void add() throws DKException, Exception { StandInServer.of(datastore).server.addAttr(this); }
	public void del() throws DKException, Exception { StandInServer.of(datastore).server.delAttr(this); }

	public String toString() { return "DKAttrDefICM(" + name + ", type " + type + ")"; }
}
