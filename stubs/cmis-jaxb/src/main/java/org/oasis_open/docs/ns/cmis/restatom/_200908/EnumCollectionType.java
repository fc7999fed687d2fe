// Stand-in for the JAXB binding of the CMIS 1.0 AtomPub extension elements (namespace cmis/restatom/200908):
// hand-written, with only the members the project calls (the served OpenCMIS jar holds no schema for it).
package org.oasis_open.docs.ns.cmis.restatom._200908;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/** Collection types of the service document (values as OpenCMIS Constants.COLLECTION_*). */
@XmlType(name = "enumCollectionType")
@XmlEnum
public enum EnumCollectionType {

	@XmlEnumValue("root")
	ROOT("root"),

	@XmlEnumValue("types")
	TYPES("types"),

	@XmlEnumValue("checkedout")
	CHECKEDOUT("checkedout"),

	@XmlEnumValue("query")
	QUERY("query"),

	@XmlEnumValue("unfiled")
	UNFILED("unfiled");

	private final String value;

	EnumCollectionType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

}
