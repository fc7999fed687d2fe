// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named folder node that nests further folders of its own type and lists its documents, so one
 * instance can describe a whole folder tree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FolderReferenceType", propOrder = {"name", "childFolder", "childDocument"})
public class FolderReferenceType {

	@XmlElement(name = "name")
	protected String name;

	// Children have this same type, so the nesting depth is bounded only by the document.
	@XmlElement(name = "childFolder")
	protected List<FolderReferenceType> childFolder;

	// Each document carries the contentId and name inherited from DocumentWithContentType.
	@XmlElement(name = "childDocument")
	protected List<DocumentWithContentType> childDocument;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	// Created lazily and returned live; a leaf folder reads as an empty list, not null.
	public List<FolderReferenceType> getChildFolder() {
		if (childFolder == null) {
			childFolder = new ArrayList<FolderReferenceType>();
		}
		return this.childFolder;
	}

	// Same lazy, live-list rule as getChildFolder.
	public List<DocumentWithContentType> getChildDocument() {
		if (childDocument == null) {
			childDocument = new ArrayList<DocumentWithContentType>();
		}
		return this.childDocument;
	}
}
