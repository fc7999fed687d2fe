// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDefinitionType;

/**
 * A list of (document) type definitions in CMIS form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TypeDefinitionsType", propOrder = {"typeDefinition"})
public class TypeDefinitionsType {

	@XmlElement(name = "typeDefinition")
	protected List<CmisTypeDefinitionType> typeDefinition;

	public List<CmisTypeDefinitionType> getTypeDefinition() {
		if (typeDefinition == null) {
			typeDefinition = new ArrayList<CmisTypeDefinitionType>();
		}
		return this.typeDefinition;
	}
}
