// Stand-in for the JAXB binding of the Atom syndication format (RFC 4287) used by the CMIS AtomPub
// binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2005.atom;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	/**
	 * ChildElements.split compares each child's namespace with this string exactly, so entry and
	 * feed children land in getItems() only when it matches; elements of any other namespace, CMIS
	 * ones included, go to getAnyOther().
	 */
	static final String NS = "http://www.w3.org/2005/Atom";

	public ObjectFactory() {
	}

	@XmlElementDecl(namespace = NS, name = "entry")
	public JAXBElement<EntryType> createEntry(EntryType value) {
		return new JAXBElement<EntryType>(new QName(NS, "entry"), EntryType.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "feed")
	public JAXBElement<FeedType> createFeed(FeedType value) {
		return new JAXBElement<FeedType>(new QName(NS, "feed"), FeedType.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "author")
	public JAXBElement<AtomPersonConstruct> createAuthor(AtomPersonConstruct value) {
		return new JAXBElement<AtomPersonConstruct>(new QName(NS, "author"), AtomPersonConstruct.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "contributor")
	public JAXBElement<AtomPersonConstruct> createContributor(AtomPersonConstruct value) {
		return new JAXBElement<AtomPersonConstruct>(new QName(NS, "contributor"), AtomPersonConstruct.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "title")
	public JAXBElement<AtomTextConstruct> createTitle(AtomTextConstruct value) {
		return new JAXBElement<AtomTextConstruct>(new QName(NS, "title"), AtomTextConstruct.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "subtitle")
	public JAXBElement<AtomTextConstruct> createSubtitle(AtomTextConstruct value) {
		return new JAXBElement<AtomTextConstruct>(new QName(NS, "subtitle"), AtomTextConstruct.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "summary")
	public JAXBElement<AtomTextConstruct> createSummary(AtomTextConstruct value) {
		return new JAXBElement<AtomTextConstruct>(new QName(NS, "summary"), AtomTextConstruct.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "rights")
	public JAXBElement<AtomTextConstruct> createRights(AtomTextConstruct value) {
		return new JAXBElement<AtomTextConstruct>(new QName(NS, "rights"), AtomTextConstruct.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "updated")
	public JAXBElement<AtomDateConstruct> createUpdated(AtomDateConstruct value) {
		return new JAXBElement<AtomDateConstruct>(new QName(NS, "updated"), AtomDateConstruct.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "published")
	public JAXBElement<AtomDateConstruct> createPublished(AtomDateConstruct value) {
		return new JAXBElement<AtomDateConstruct>(new QName(NS, "published"), AtomDateConstruct.class, value);
	}
}
