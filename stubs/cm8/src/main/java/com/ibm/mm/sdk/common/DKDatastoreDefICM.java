// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

/** The definitions of a datastore: attributes, attribute groups, item types, views, MIME types. */
public class DKDatastoreDefICM implements dkDatastoreDef {
	final dkDatastore datastore;

	public DKDatastoreDefICM(dkDatastore datastore) { this.datastore = datastore; }

	private StandInServer server() throws DKException { return StandInServer.of(datastore).server; }

	public dkDatastoreAdmin datastoreAdmin() { return new DKDatastoreAdminICM(datastore); }
	public void clearCache() {}

	public dkCollection listEntities() throws DKException { return StandInServer.collect(server().itemTypes.values()); }
	public dkCollection listEntities(int options) throws DKException { return listEntities(); }
	public dkCollection listEntities(DKNVPair[] options) throws DKException { return listEntities(); }
	public dkCollection listItemTypeViews() { return new DKSequentialCollection(); }
	public DKComponentTypeViewDefICM retrieveComponentTypeView(String name) { return null; }

	/** An item type by name, or a child component type by name; null if there is none. */
	public dkEntityDef retrieveEntity(String name) throws DKException { return server().entity(name); }
	public dkEntityDef retrieveEntity(int itemTypeId) throws DKException {
		for (DKItemTypeDefICM t : server().itemTypes.values()) if (t.id == itemTypeId) return t;
		return null;
	}

	public DKAttrDefICM retrieveAttr(String name) throws DKException {
		DKAttrDefICM a = server().attrs.get(name);
		return a == null ? null : a.copy();
	}
	public dkCollection listAttrs() throws DKException { return StandInServer.collect(server().attrs.values()); }
	public void update(DKAttrDefICM attr) throws DKException { server().updateAttr(attr); }
	public DKAttrGroupDefICM retrieveAttrGroup(String name) throws DKException { return server().attrGroups.get(name); }
	public dkCollection listAttrGroup(int options) throws DKException { return StandInServer.collect(server().attrGroups.values()); }
	public dkCollection listMimeTypes() throws DKException { return StandInServer.collect(server().mimeTypes); }

	/** Definitions take effect at once in the stand-in, so the access module is always ready (0). */
	public short getAccessModuleStatus(int componentTypeId, int viewId) { return 0; }
	public void rebuildComponentType(String name) {}
}
