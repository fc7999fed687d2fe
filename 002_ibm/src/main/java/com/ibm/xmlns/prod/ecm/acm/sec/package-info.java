// XML binding of the security manifest documents (JAXB bean).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/sec", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.ibm.xmlns.prod.ecm.acm.sec;
