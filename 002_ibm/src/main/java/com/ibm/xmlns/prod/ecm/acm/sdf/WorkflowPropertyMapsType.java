// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds a list of propertyMap elements, kept in document order and reached only through the
 * getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkflowPropertyMapsType", propOrder = {"propertyMap"})
public class WorkflowPropertyMapsType {

	@XmlElement(name = "propertyMap")
	protected List<PropertyMapType> propertyMap;

	// Returns the live list, created empty on first call; the entries added here are what
	// marshalling writes.
	public List<PropertyMapType> getPropertyMap() {
		if (propertyMap == null) {
			propertyMap = new ArrayList<PropertyMapType>();
		}
		return this.propertyMap;
	}
}
