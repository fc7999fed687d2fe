// Stand-in for the JAXB binding of the Atom syndication format (RFC 4287) used by the CMIS AtomPub
// binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2005.atom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * atom:entry. Its Atom child elements are in getItems(), child elements of other namespaces in
 * getAnyOther() and of no namespace in getAnyLocal(); all three are written out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "entryType")
public class EntryType {

	@XmlAnyElement(lax = true)
	private List<Object> elements;

	@XmlTransient
	private List<Object> items;

	@XmlTransient
	private List<Object> anyOther;

	@XmlTransient
	private List<Object> anyLocal;

	public List<Object> getItems() {
		if (items == null)
			items = new ArrayList<Object>();
		return items;
	}

	public List<Object> getAnyOther() {
		if (anyOther == null)
			anyOther = new ArrayList<Object>();
		return anyOther;
	}

	public List<Object> getAnyLocal() {
		if (anyLocal == null)
			anyLocal = new ArrayList<Object>();
		return anyLocal;
	}

	void beforeMarshal(Marshaller marshaller) {
		elements = ChildElements.join(items, anyOther, anyLocal);
	}

	void afterMarshal(Marshaller marshaller) {
		elements = null;
	}

	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		ChildElements.split(elements, getItems(), getAnyOther(), getAnyLocal());
		elements = null;
	}
}
