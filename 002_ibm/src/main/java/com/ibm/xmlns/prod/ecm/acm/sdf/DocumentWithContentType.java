// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds a name to the contentId inherited from ContentType, so in the XML name follows contentId;
 * FolderReferenceType uses this type for the documents of a folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentWithContentType", propOrder = {"name"})
public class DocumentWithContentType extends ContentType {

	@XmlElement(name = "name")
	protected String name;

	public String getName() {
		return name;
	}

	// Null leaves the name element out of the output.
	public void setName(String value) {
		this.name = value;
	}
}
