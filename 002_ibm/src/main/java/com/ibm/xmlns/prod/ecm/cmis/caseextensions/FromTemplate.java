// XML binding of the case property extension documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.cmis.caseextensions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Marks a case property definition as taken over from a solution template. It is carried in the extension (any) list of a CMIS property definition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "FromTemplate")
public class FromTemplate {

	@XmlValue
	protected Boolean value;

	public FromTemplate() {
	}

	public FromTemplate(boolean value) {
		this.value = Boolean.valueOf(value);
	}

	public Boolean getValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = Boolean.valueOf(value);
	}
}
