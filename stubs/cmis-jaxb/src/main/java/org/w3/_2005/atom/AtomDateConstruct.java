// Stand-in for the JAXB binding of the Atom syndication format (RFC 4287) used by the CMIS AtomPub
// binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2005.atom;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.datatype.XMLGregorianCalendar;

/** A date construct (updated, published, app:edited). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "atomDateConstruct")
public class AtomDateConstruct {

	@XmlValue
	@XmlSchemaType(name = "dateTime")
	private XMLGregorianCalendar value;

	public void setValue(XMLGregorianCalendar value) {
		this.value = value;
	}
}
