// Stand-in for the JAXB binding of the Atom syndication format (RFC 4287) used by the CMIS AtomPub
// binding: hand-written, with only the members the project calls (no served schema holds it).
@XmlSchema(namespace = "http://www.w3.org/2005/Atom", elementFormDefault = XmlNsForm.QUALIFIED)
package org.w3._2005.atom;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
