// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Reference to a content document of the design object store, by its version series id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({DocumentWithContentType.class})
@XmlType(name = "ContentType", propOrder = {"contentId"})
public class ContentType {

	@XmlElement(name = "contentId")
	protected String contentId;

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String value) {
		this.contentId = value;
	}
}
