// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps the repeated choiceListDefinition element; SolutionType holds one of these as its
 * choiceLists.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChoiceListDefinitionsType", propOrder = {"choiceListDefinition"})
public class ChoiceListDefinitionsType {

	// The entries are typed by the abstract ChoiceListDefinitionType, so each one is bound to a
	// subclass named in that class's @XmlSeeAlso (the integer or the string form), chosen by the
	// xsi:type in the document.
	@XmlElement(name = "choiceListDefinition")
	protected List<ChoiceListDefinitionType> choiceListDefinition;

	// Creates the list on first use and returns the live list, so anything added to it is what
	// gets marshalled.
	public List<ChoiceListDefinitionType> getChoiceListDefinition() {
		if (choiceListDefinition == null) {
			choiceListDefinition = new ArrayList<ChoiceListDefinitionType>();
		}
		return this.choiceListDefinition;
	}
}
