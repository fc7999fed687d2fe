// XML binding of the privilege definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.secdef;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the bean classes and of the global elements of this namespace.
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _PrivilegeDefinitions_QNAME = new QName("http://www.ibm.com/xmlns/prod/ecm/acm/secdef", "PrivilegeDefinitions");

	public ObjectFactory() {
	}

	public PrivilegeDefinitionsType createPrivilegeDefinitionsType() {
		return new PrivilegeDefinitionsType();
	}

	public PrivilegeDefinitionType createPrivilegeDefinitionType() {
		return new PrivilegeDefinitionType();
	}

	@XmlElementDecl(namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/secdef", name = "PrivilegeDefinitions")
	public JAXBElement<PrivilegeDefinitionsType> createPrivilegeDefinitions(PrivilegeDefinitionsType value) {
		return new JAXBElement<PrivilegeDefinitionsType>(_PrivilegeDefinitions_QNAME, PrivilegeDefinitionsType.class, null, value);
	}
}
