// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisChoiceString;

/**
 * String form of a choice list; the inherited id is written before choice, because JAXB puts
 * superclass properties first.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChoiceListStringDefinitionType", propOrder = {"choice"})
public class ChoiceListStringDefinitionType extends ChoiceListDefinitionType {

	// A single CMIS string choice, not a list of them.
	@XmlElement(name = "choice")
	protected CmisChoiceString choice;

	public CmisChoiceString getChoice() {
		return choice;
	}

	// Replaces the choice; null leaves the element out when marshalling.
	public void setChoice(CmisChoiceString value) {
		this.choice = value;
	}
}
