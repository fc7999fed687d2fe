// XML binding of the case property extension documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.cmis.caseextensions;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the extension elements of this namespace.
 */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public Hidden createHidden() {
		return new Hidden();
	}

	public FromTemplate createFromTemplate() {
		return new FromTemplate();
	}
}
