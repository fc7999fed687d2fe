// Stand-in for the JAXB binding of the Atom syndication format (RFC 4287) used by the CMIS AtomPub
// binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2005.atom;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "id")
public class Id {

	@XmlValue
	private String content;

	public void setContent(String content) {
		this.content = content;
	}
}
