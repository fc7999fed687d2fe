// Stand-in for the JAXB binding of the Atom syndication format (RFC 4287) used by the CMIS AtomPub
// binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2005.atom;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** A person construct (author, contributor). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "atomPersonConstruct")
public class AtomPersonConstruct {

	@XmlElement(name = "name")
	private String name;

	public void setName(String name) {
		this.name = name;
	}
}
