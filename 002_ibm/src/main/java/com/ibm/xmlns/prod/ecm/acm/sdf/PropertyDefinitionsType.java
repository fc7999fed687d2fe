// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisPropertyDefinitionType;

/**
 * A list of property definitions in CMIS form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyDefinitionsType", propOrder = {"propertyDefinition"})
public class PropertyDefinitionsType {

	// Used by both SolutionType.properties and TaskType.taskProperties, so solution-level and
	// task-level properties share the same CMIS form.
	@XmlElement(name = "propertyDefinition")
	protected List<CmisPropertyDefinitionType> propertyDefinition;

	// Created lazily and returned live; an empty properties element reads as an empty list, not
	// null.
	public List<CmisPropertyDefinitionType> getPropertyDefinition() {
		if (propertyDefinition == null) {
			propertyDefinition = new ArrayList<CmisPropertyDefinitionType>();
		}
		return this.propertyDefinition;
	}
}
