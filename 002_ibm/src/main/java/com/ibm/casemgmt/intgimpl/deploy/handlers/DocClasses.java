/*
 * Builds a tree of document class nodes from a set of CMIS type definitions. The constructor scans
 * every definition, and each one whose parent id matches this node's id, ignoring case, becomes a
 * child node built the same way one level deeper. Definitions with no parent id are given the
 * parent "_Document", so they hang under a root with that id.
 */
package com.ibm.casemgmt.intgimpl.deploy.handlers;

import com.ibm.xmlns.prod.ecm.acm.sdf.TypeDefinitionsType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDefinitionType;

public class DocClasses {

	public String Id;
	private int level;
	public String parentId;
	public List<DocClasses> children;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		this.Id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public List<DocClasses> getChildren() {
		return children;
	}

	public void setChildren(List<DocClasses> children) {
		this.children = children;
	}
	
	
	
	public void addChild(DocClasses child) {
		this.children.add(child);
	}
	
	public DocClasses(String id, String parentId, TypeDefinitionsType typeDefsType, int level) {
		this.Id  = id;
		this.parentId = parentId;
		this.level = level;
		
		if (children == null){
			children = new ArrayList<DocClasses>();
		}
		
		// With no definitions the node stays a leaf with an empty child list.
		if (typeDefsType == null ) {
			return;
		}
		
		List<CmisTypeDefinitionType> cmisTypeDefTypes = typeDefsType.getTypeDefinition();
		Iterator<CmisTypeDefinitionType> cmisTypeDefTypesIt = cmisTypeDefTypes.iterator();

		while (cmisTypeDefTypesIt.hasNext()) {
			CmisTypeDefinitionType child = cmisTypeDefTypesIt.next();
			if (child.getParentId() == null) {
				child.setParentId("_Document");
			}
			if (child.getParentId() != null && child.getParentId().equalsIgnoreCase(this.Id)) {
				// Example: under root "_Document" at level 0, type A with no parent becomes a
				// level-1 child, and type B with parent "a" becomes A's level-2 child.
				DocClasses dc = new DocClasses(child.getLocalName(), child.getParentId(), typeDefsType, level + 1);
				this.addChild(dc);
			}
		}
	
	}
	
}
