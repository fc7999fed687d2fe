// Stand-in for the JAXB binding of the CMIS 1.0 AtomPub extension elements (namespace cmis/restatom/200908):
// hand-written, with only the members the project calls (the served OpenCMIS jar holds no schema for it).
package org.oasis_open.docs.ns.cmis.restatom._200908;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/** Values of the returnVersion argument (as OpenCMIS ReturnVersion). */
@XmlType(name = "enumReturnVersion")
@XmlEnum
public enum EnumReturnVersion {

	@XmlEnumValue("this")
	THIS("this"),

	@XmlEnumValue("latest")
	LATEST("latest"),

	@XmlEnumValue("latestmajor")
	LATESTMAJOR("latestmajor");

	private final String value;

	EnumReturnVersion(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public static EnumReturnVersion fromValue(String v) {
		for (EnumReturnVersion c : values()) {
			if (c.value.equals(v))
				return c;
		}
		throw new IllegalArgumentException(v);
	}
}
