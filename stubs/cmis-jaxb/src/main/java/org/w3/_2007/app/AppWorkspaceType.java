// Stand-in for the JAXB binding of the Atom Publishing Protocol (RFC 5023) service documents used by the
// CMIS AtomPub binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2007.app;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2005.atom.AtomTextConstruct;

/** app:workspace: a title, the collections and extension elements. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appWorkspaceType", propOrder = { "title", "collection", "any" })
public class AppWorkspaceType {

	@XmlElement(name = "title", namespace = "http://www.w3.org/2005/Atom")
	private AtomTextConstruct title;

	@XmlElement(name = "collection")
	private List<AppCollectionType> collection;

	@XmlAnyElement(lax = true)
	private List<Object> any;

	public void setTitle(AtomTextConstruct title) {
		this.title = title;
	}

	public List<AppCollectionType> getCollection() {
		if (collection == null)
			collection = new ArrayList<AppCollectionType>();
		return collection;
	}

	public List<Object> getAny() {
		if (any == null)
			any = new ArrayList<Object>();
		return any;
	}
}
