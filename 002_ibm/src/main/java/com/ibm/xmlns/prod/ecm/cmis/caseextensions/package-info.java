// XML binding of the case property extension documents (JAXB bean).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.ibm.com/xmlns/prod/ecm/cmis/caseextensions", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.ibm.xmlns.prod.ecm.cmis.caseextensions;
