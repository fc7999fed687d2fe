// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps the repeated rolePageName element, each pairing a role name with a case page name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RolePageNamesType", propOrder = {"rolePageName"})
public class RolePageNamesType {

	// The list may hold the same roleName more than once; nothing here enforces uniqueness.
	@XmlElement(name = "rolePageName")
	protected List<RolePageNameType> rolePageName;

	// Created lazily and returned live; an absent element reads as an empty list.
	public List<RolePageNameType> getRolePageName() {
		if (rolePageName == null) {
			rolePageName = new ArrayList<RolePageNameType>();
		}
		return this.rolePageName;
	}
}
