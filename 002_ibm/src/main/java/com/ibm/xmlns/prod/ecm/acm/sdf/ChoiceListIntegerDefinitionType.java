// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChoiceInteger;

/**
 * Integer form of a choice list; the inherited id is written before choice, because JAXB puts
 * superclass properties first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChoiceListIntegerDefinitionType", propOrder = {"choice"})
public class ChoiceListIntegerDefinitionType extends ChoiceListDefinitionType {

	// A single CMIS integer choice, not a list of them.
	@XmlElement(name = "choice")
	protected CmisChoiceInteger choice;

	public CmisChoiceInteger getChoice() {
		return choice;
	}

	// Replaces the choice; null leaves the element out when marshalling.
	public void setChoice(CmisChoiceInteger value) {
		this.choice = value;
	}
}
