// Stand-in for the JAXB binding of the Atom Publishing Protocol (RFC 5023) service documents used by the
// CMIS AtomPub binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2007.app;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2005.atom.AtomTextConstruct;

/** app:collection: its address, title, accepted media types and extension elements. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appCollectionType", propOrder = { "title", "accept", "any" })
@XmlRootElement(name = "collection")
public class AppCollectionType {

	@XmlAttribute(name = "href")
	private String href;

	@XmlElement(name = "title", namespace = "http://www.w3.org/2005/Atom")
	private AtomTextConstruct title;

	@XmlElement(name = "accept")
	private List<String> accept;

	@XmlAnyElement(lax = true)
	private List<Object> any;

	public void setHref(String href) {
		this.href = href;
	}

	public void setTitle(AtomTextConstruct title) {
		this.title = title;
	}

	public List<String> getAccept() {
		if (accept == null)
			accept = new ArrayList<String>();
		return accept;
	}

	public List<Object> getAny() {
		if (any == null)
			any = new ArrayList<Object>();
		return any;
	}
}
