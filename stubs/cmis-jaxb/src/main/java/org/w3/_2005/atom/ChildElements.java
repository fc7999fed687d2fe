// Stand-in for the JAXB binding of the Atom syndication format (RFC 4287) used by the CMIS AtomPub
// binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2005.atom;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;

import org.w3c.dom.Element;

/**
 * The child elements of an entry or feed as JAXB reads and writes them (one list), sorted into the
 * three lists the project works with: Atom elements, elements of other namespaces, and elements of
 * no namespace.
 */
final class ChildElements {

	private ChildElements() {
	}

	static List<Object> join(List<Object> items, List<Object> anyOther, List<Object> anyLocal) {
		List<Object> all = new ArrayList<Object>();
		if (items != null)
			all.addAll(items);
		if (anyOther != null)
			all.addAll(anyOther);
		if (anyLocal != null)
			all.addAll(anyLocal);
		return all;
	}

	/** Sorts the read elements into the Atom ones, those of another namespace and those of none. */
	static void split(List<Object> read, List<Object> items, List<Object> anyOther, List<Object> anyLocal) {
		if (read == null)
			return;
		for (Object o : read) {
			String ns = namespaceOf(o);
			if (ObjectFactory.NS.equals(ns))
				items.add(o);
			else if (ns == null || ns.length() == 0)
				anyLocal.add(o);
			else
				anyOther.add(o);
		}
	}

	private static String namespaceOf(Object o) {
		if (o instanceof JAXBElement)
			return ((JAXBElement<?>) o).getName().getNamespaceURI();
		if (o instanceof Element)
			return ((Element) o).getNamespaceURI();
		XmlRootElement root = o.getClass().getAnnotation(XmlRootElement.class);
		if (root != null && !"##default".equals(root.namespace()))
			return root.namespace();
		XmlSchema schema = o.getClass().getPackage().getAnnotation(XmlSchema.class);
		return schema != null ? schema.namespace() : "";
	}
}
