// Stand-in for the JAXB binding of the Atom Publishing Protocol (RFC 5023) service documents used by the
// CMIS AtomPub binding: hand-written, with only the members the project calls (no served schema holds it).
@XmlSchema(namespace = "http://www.w3.org/2007/app", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3._2007.app;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
