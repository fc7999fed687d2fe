// Stand-in for the JAXB binding of the CMIS 1.0 AtomPub extension elements (namespace cmis/restatom/200908):
// hand-written, with only the members the project calls (the served OpenCMIS jar holds no schema for it).
package org.oasis_open.docs.ns.cmis.restatom._200908;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/** Link relations (values as OpenCMIS Constants.REL_* / REP_REL_*). */
@XmlType(name = "enumLinkRelations")
@XmlEnum
public enum EnumLinkRelations {

	@XmlEnumValue("self")
	SELF("self"),

	@XmlEnumValue("service")
	SERVICE("service"),

	@XmlEnumValue("describedby")
	DESCRIBEDBY("describedby"),

	@XmlEnumValue("via")
	VIA("via"),

	@XmlEnumValue("up")
	UP("up"),

	@XmlEnumValue("down")
	DOWN("down"),

	@XmlEnumValue("first")
	FIRST("first"),

	@XmlEnumValue("last")
	LAST("last"),

	@XmlEnumValue("previous")
	PREVIOUS("previous"),

	@XmlEnumValue("next")
	NEXT("next"),

	@XmlEnumValue("http://docs.oasis-open.org/ns/cmis/link/200908/typedescendants")
	CMIS_TYPEDESCENDANTS("http://docs.oasis-open.org/ns/cmis/link/200908/typedescendants"),

	@XmlEnumValue("http://docs.oasis-open.org/ns/cmis/link/200908/foldertree")
	CMIS_FOLDERTREE("http://docs.oasis-open.org/ns/cmis/link/200908/foldertree"),

	@XmlEnumValue("http://docs.oasis-open.org/ns/cmis/link/200908/rootdescendants")
	CMIS_ROOTDESCENDANTS("http://docs.oasis-open.org/ns/cmis/link/200908/rootdescendants"),

	@XmlEnumValue("http://docs.oasis-open.org/ns/cmis/link/200908/changes")
	CMIS_CHANGES("http://docs.oasis-open.org/ns/cmis/link/200908/changes");

	private final String value;

	EnumLinkRelations(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

}
