// Stand-in for the content-manager client API (com.ibm.mm.sdk): in-memory, same process.
package com.ibm.mm.sdk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * An item type. Classification: 0 item, 1 resource item, 2 document (with parts), 3 part.
 * Version control: 0 never, 1 always, 2 when the update asks for it. Item level ACL flag: 0 the item
 * type's ACL applies, 1 each item carries its own ACL.
 */
public class DKItemTypeDefICM extends DKComponentTypeDefICM {
	short classification;
	String xdoClassName;
	int xdoClassId;
	short defaultRMCode = 1;
	short defaultCollCode = 1;
	boolean hierarchical;
	boolean foldersOnly;
	boolean foldersNotAllowed;
	short itemLevelACLFlag;
	String itemTypeACLName;
	short versionControl;
	short defaultACLChoice;
	boolean parentFolderACLInheritance;
	final List<DKItemTypeRelationDefICM> relations = new ArrayList<DKItemTypeRelationDefICM>();

	public DKItemTypeDefICM(dkDatastore datastore) { super(datastore); }

	public short getClassification() { return classification; }
	public void setClassification(short c) { classification = c; }
	public void setXDOClassName(String n) { xdoClassName = n; }
	public void setXDOClassID(int id) { xdoClassId = id; }
	public short getDefaultRMCode() { return defaultRMCode; }
	public void setDefaultRMCode(short c) { defaultRMCode = c; }
	public short getDefaultCollCode() { return defaultCollCode; }
	public void setDefaultCollCode(short c) { defaultCollCode = c; }
	public boolean isHierarchical() { return hierarchical; }
	public void setHierarchical(boolean b) { hierarchical = b; }
	public boolean foldersOnly() { return foldersOnly; }
	public void setFoldersOnly(boolean b) { foldersOnly = b; }
	public boolean foldersNotAllowed() { return foldersNotAllowed; }
	public short getItemLevelACLFlag() { return itemLevelACLFlag; }
	public void setItemLevelACLFlag(Short f) { itemLevelACLFlag = f == null ? 0 : f.shortValue(); }
	public String getItemTypeACLName() { return itemTypeACLName; }
	public void setItemTypeACLName(String n) { itemTypeACLName = n; }
	public short getDefaultACLChoice() { return defaultACLChoice; }
	public boolean getParentFolderACLInheritanceEnabled() { return parentFolderACLInheritance; }
	public short getVersionControl() { return versionControl; }
	public void setVersionControl(short v) { versionControl = v; }
	public dkCollection listItemTypeRelations() { return StandInServer.collect(relations); }

	public void add() throws DKException, Exception { StandInServer.of(datastore).server.addItemType(this); }
	public void update() throws DKException, Exception { StandInServer.of(datastore).server.updateItemType(this); }
	public void del() throws DKException, Exception { StandInServer.of(datastore).server.delItemType(this); }
}
