// Stand-in for the JAXB binding of the CMIS 1.0 AtomPub extension elements (namespace cmis/restatom/200908):
// hand-written, with only the members the project calls (the served OpenCMIS jar holds no schema for it).
package org.oasis_open.docs.ns.cmis.restatom._200908;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

import org.oasis_open.docs.ns.cmis.core._200908.CmisObjectType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisRepositoryInfoType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDefinitionType;

/** The element names are those of the served OpenCMIS AtomPub binding (CmisAtomPubConstants). */
@XmlRegistry
public class ObjectFactory {

	static final String NS = "http://docs.oasis-open.org/ns/cmis/restatom/200908/";

	public ObjectFactory() {
	}

	public CmisChildrenType createCmisChildrenType() {
		return new CmisChildrenType();
	}

	@XmlElementDecl(namespace = NS, name = "object")
	public JAXBElement<CmisObjectType> createObject(CmisObjectType value) {
		return new JAXBElement<CmisObjectType>(new QName(NS, "object"), CmisObjectType.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "type")
	public JAXBElement<CmisTypeDefinitionType> createType(CmisTypeDefinitionType value) {
		return new JAXBElement<CmisTypeDefinitionType>(new QName(NS, "type"), CmisTypeDefinitionType.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "repositoryInfo")
	public JAXBElement<CmisRepositoryInfoType> createRepositoryInfo(CmisRepositoryInfoType value) {
		return new JAXBElement<CmisRepositoryInfoType>(new QName(NS, "repositoryInfo"), CmisRepositoryInfoType.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "children")
	public JAXBElement<CmisChildrenType> createChildren(CmisChildrenType value) {
		return new JAXBElement<CmisChildrenType>(new QName(NS, "children"), CmisChildrenType.class, value);
	}

	/** cmisra:content of an entry a client sends; the project reads it as CmisContentType. */
	@XmlElementDecl(namespace = NS, name = "content")
	public JAXBElement<CmisContentType> createContent(CmisContentType value) {
		return new JAXBElement<CmisContentType>(new QName(NS, "content"), CmisContentType.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "uritemplate")
	public JAXBElement<CmisUriTemplateType> createUritemplate(CmisUriTemplateType value) {
		return new JAXBElement<CmisUriTemplateType>(new QName(NS, "uritemplate"), CmisUriTemplateType.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "collectionType")
	public JAXBElement<String> createCollectionType(String value) {
		return new JAXBElement<String>(new QName(NS, "collectionType"), String.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "numItems")
	public JAXBElement<BigInteger> createNumItems(BigInteger value) {
		return new JAXBElement<BigInteger>(new QName(NS, "numItems"), BigInteger.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "pathSegment")
	public JAXBElement<String> createPathSegment(String value) {
		return new JAXBElement<String>(new QName(NS, "pathSegment"), String.class, value);
	}

	@XmlElementDecl(namespace = NS, name = "relativePathSegment")
	public JAXBElement<String> createRelativePathSegment(String value) {
		return new JAXBElement<String>(new QName(NS, "relativePathSegment"), String.class, value);
	}
}
