// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A choice list; the subclass gives the data type of its choices.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ChoiceListIntegerDefinitionType.class, ChoiceListStringDefinitionType.class})
@XmlType(name = "ChoiceListDefinitionType", propOrder = {"id"})
public abstract class ChoiceListDefinitionType {

	@XmlElement(name = "id")
	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}
}
