// XML binding of the privilege definition documents (JAXB bean).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/secdef", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.ibm.xmlns.prod.ecm.acm.secdef;
