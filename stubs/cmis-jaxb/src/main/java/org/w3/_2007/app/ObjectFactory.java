// Stand-in for the JAXB binding of the Atom Publishing Protocol (RFC 5023) service documents used by the
// CMIS AtomPub binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2007.app;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

import org.w3._2005.atom.AtomDateConstruct;

@XmlRegistry
public class ObjectFactory {

	static final String NS = "http://www.w3.org/2007/app";

	public ObjectFactory() {
	}

	public AppServiceType createAppServiceType() {
		return new AppServiceType();
	}

	@XmlElementDecl(namespace = NS, name = "service")
	public JAXBElement<AppServiceType> createService(AppServiceType value) {
		return new JAXBElement<AppServiceType>(new QName(NS, "service"), AppServiceType.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "edited")
	public JAXBElement<AtomDateConstruct> createEdited(AtomDateConstruct value) {
		return new JAXBElement<AtomDateConstruct>(new QName(NS, "edited"), AtomDateConstruct.class, value);
	}
}
