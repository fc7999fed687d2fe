// Stand-in for the JAXB binding of the Atom syndication format (RFC 4287) used by the CMIS AtomPub
// binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2005.atom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/** atom:content: mixed content, a type attribute (a list of tokens) and the src of content held out of line. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "content")
public class Content {

	@XmlMixed
	@XmlAnyElement(lax = true)
	private List<Object> content;

	@XmlAttribute(name = "type")
	private List<String> type;

	@XmlAttribute(name = "src")
	private String src;

	public List<Object> getContent() {
		if (content == null)
			content = new ArrayList<Object>();
		return content;
	}

	public List<String> getType() {
		if (type == null)
			type = new ArrayList<String>();
		return type;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
