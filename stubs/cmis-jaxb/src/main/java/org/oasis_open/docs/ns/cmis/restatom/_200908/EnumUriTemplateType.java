// Stand-in for the JAXB binding of the CMIS 1.0 AtomPub extension elements (namespace cmis/restatom/200908):
// hand-written, with only the members the project calls (the served OpenCMIS jar holds no schema for it).
package org.oasis_open.docs.ns.cmis.restatom._200908;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/** URI template types (values as OpenCMIS Constants.TEMPLATE_*). */
@XmlType(name = "enumUriTemplateType")
@XmlEnum
public enum EnumUriTemplateType {

	@XmlEnumValue("objectbyid")
	OBJECTBYID("objectbyid"),

	@XmlEnumValue("objectbypath")
	OBJECTBYPATH("objectbypath"),

	@XmlEnumValue("query")
	QUERY("query"),

	@XmlEnumValue("typebyid")
	TYPEBYID("typebyid");

	private final String value;

	EnumUriTemplateType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

}
