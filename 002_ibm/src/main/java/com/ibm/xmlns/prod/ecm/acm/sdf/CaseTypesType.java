// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the case types of a solution as repeated caseType elements; SolutionType keeps one of
 * these in its caseTypes field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CaseTypesType", propOrder = {"caseType"})
public class CaseTypesType {

	@XmlElement(name = "caseType")
	protected List<CaseTypeType> caseType;

	// Creates the list on the first call and returns the live list, so callers add case types to
	// it directly; a document with no caseType element reads as an empty list, never null.
	public List<CaseTypeType> getCaseType() {
		if (caseType == null) {
			caseType = new ArrayList<CaseTypeType>();
		}
		return this.caseType;
	}
}
