// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** A named group of attributes; a reference group holds a reference to another item. */
public class DKAttrGroupDefICM implements dkAttrGroupDef {
	dkDatastore datastore;
	String name;
	String description;
	boolean reference;
	int referenceSequenceNumber;
	final List<DKAttrDefICM> attrs = new ArrayList<DKAttrDefICM>();

	public DKAttrGroupDefICM(dkDatastore datastore) { this.datastore = datastore; }

	public dkDatastore getDatastore() { return datastore; }
	public String getName() { return name; }
	public String getDescription() { return description != null ? description : name; }
	public String getDescription(String languageCode) { return getDescription(); }
	public boolean isReferenceAttributeGroup() { return reference; }
	public int getReferenceSequenceNumber() { return referenceSequenceNumber; }
	public Vector<DKAttrDefICM> getAttrs() { return new Vector<DKAttrDefICM>(attrs); }
	public dkCollection listAttrs() { return StandInServer.collect(attrs); }
}
