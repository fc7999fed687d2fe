// XML binding of the privilege definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.secdef;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the content of a PrivilegeDefinitions document: the list of named privilege sets.
 * ObjectFactory.createPrivilegeDefinitions wraps it as the root element for marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrivilegeDefinitionsType", propOrder = {"privilegeDefinition"})
public class PrivilegeDefinitionsType {

	@XmlElement(name = "privilegeDefinition")
	protected List<PrivilegeDefinitionType> privilegeDefinition;

	// The live list, never null; definitions are written in list order.
	public List<PrivilegeDefinitionType> getPrivilegeDefinition() {
		if (privilegeDefinition == null) {
			privilegeDefinition = new ArrayList<PrivilegeDefinitionType>();
		}
		return this.privilegeDefinition;
	}
}
