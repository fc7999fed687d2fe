// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** A component type: the root of an item type or a child component type, with its attributes. */
public class DKComponentTypeDefICM implements dkEntityDef {
	dkDatastore datastore;
	String name;
	String description;
	short id;
	int intId;
	DKComponentTypeDefICM parent;
	final List<DKAttrDefICM> attrs = new ArrayList<DKAttrDefICM>();
	final List<DKComponentTypeDefICM> children = new ArrayList<DKComponentTypeDefICM>();
	final List<DKAttrGroupDefICM> attrGroups = new ArrayList<DKAttrGroupDefICM>();
	final List<DKForeignKeyDefICM> foreignKeys = new ArrayList<DKForeignKeyDefICM>();
	short deleteRule;
	int cardinalityMin;
	int cardinalityMax = -1;
	boolean textSearchable;
	boolean stored;

	public DKComponentTypeDefICM(dkDatastore datastore) { this.datastore = datastore; }

	public dkDatastore getDatastore() { return datastore; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description != null ? description : name; }
	/**
	 * The language code is ignored in this stub, so every language gets the same description; the
	 * real client API keeps a description per language.
	 */
	public String getDescription(String languageCode) { return getDescription(); }
	public void setDescription(String d) { description = d; }
	public short getId() { return id; }
	public int getIntId() { return intId; }
	public int getComponentTypeId() { return intId; }
	public DKItemTypeDefICM root() { DKComponentTypeDefICM c = this; while (c.parent != null) c = c.parent; return c instanceof DKItemTypeDefICM ? (DKItemTypeDefICM) c : null; }
	public int getItemTypeId() { DKItemTypeDefICM r = root(); return r == null ? id : r.id; }
	public String getItemTypeName() { DKItemTypeDefICM r = root(); return r == null ? name : r.name; }
	public boolean isRoot() { return parent == null; }
	public boolean isView() { return false; }
	public boolean isTextSearchable() { return textSearchable; }
	public short getDeleteRule() { return deleteRule; }
	public void setDeleteRule(short r) { deleteRule = r; }
	public int getCardinalityMin() { return cardinalityMin; }
	public int getCardinalityMax() { return cardinalityMax; }
	public boolean entityAttrsRetrieved() { return stored; }

	public void addAttr(DKAttrDefICM attr) {
		for (int i = 0; i < attrs.size(); i++) if (attrs.get(i).name.equals(attr.name)) { attrs.remove(i); break; }
		DKAttrDefICM a = attr.copy();
		a.entity = this;
		a.sequenceNo = (short) (attrs.size() + 1);
		attrs.add(a);
	}
	public DKAttrDefICM getAttr(String attrName) {
		for (DKAttrDefICM a : attrs) if (a.name.equals(attrName) || a.getQualifiedName().equals(attrName)) return a;
		return null;
	}
	public Vector<DKAttrDefICM> getAttrs(int options) { return new Vector<DKAttrDefICM>(attrs); }
	public String[] listAttrNames() {
		String[] r = new String[attrs.size()];
		for (int i = 0; i < r.length; i++) r[i] = attrs.get(i).name;
		return r;
	}
	public dkCollection listAttrs() { return StandInServer.collect(attrs); }
	public dkCollection listAllAttributes() { return StandInServer.collect(attrs); }
	public DKAttrGroupDefICM getAttrGroup(String groupName) {
		for (DKAttrGroupDefICM g : attrGroups) if (g.name.equals(groupName)) return g;
		return null;
	}
	public Vector<DKAttrGroupDefICM> getAttrGroups() { return new Vector<DKAttrGroupDefICM>(attrGroups); }
	public dkCollection listAttrGroups() { return StandInServer.collect(attrGroups); }
	public dkCollection listAttrGroups(int options) { return StandInServer.collect(attrGroups); }
	public dkCollection listForeignKeys() { return StandInServer.collect(foreignKeys); }

	public boolean hasSubEntities() { return !children.isEmpty(); }
	public dkCollection listSubEntities() { return StandInServer.collect(children); }
	public dkCollection listSubEntities(int options) { return StandInServer.collect(children); }
	public void addSubEntity(DKComponentTypeDefICM child) {
		children.remove(child);
		child.parent = this;
		children.add(child);
	}
	public dkEntityDef retrieveSubEntity(String childName) {
		for (DKComponentTypeDefICM c : children) if (c.name.equals(childName)) return c;
		return null;
	}

	/** Removes this child component type from its item type (saved at once). */
	public void del() throws DKException, Exception {
		if (parent == null) throw new DKUsageError("only a child component type can be deleted this way");
		DKItemTypeDefICM root = root();
		parent.children.remove(this);
		if (root != null && root.stored) StandInServer.of(datastore).server.updateItemType(root);
	}

	public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
