// Stand-in for the JAXB binding of the CMIS 1.0 AtomPub extension elements (namespace cmis/restatom/200908):
// hand-written, with only the members the project calls (the served OpenCMIS jar holds no schema for it).
package org.oasis_open.docs.ns.cmis.restatom._200908;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/** URI template and query arguments; the values are those of the served OpenCMIS binding (Constants.PARAM_*), or the constant name in camel case where it has none. */
@XmlType(name = "enumArguments")
@XmlEnum
public enum EnumArguments {

	@XmlEnumValue("checkin")
	CHECKIN("checkin"),

	@XmlEnumValue("checkinComment")
	CHECKIN_COMMENT("checkinComment"),

	@XmlEnumValue("continueOnFailure")
	CONTINUE_ON_FAILURE("continueOnFailure"),

	@XmlEnumValue("depth")
	DEPTH("depth"),

	@XmlEnumValue("direction")
	DIRECTION("direction"),

	@XmlEnumValue("filter")
	FILTER("filter"),

	@XmlEnumValue("folderId")
	FOLDER_ID("folderId"),

	@XmlEnumValue("includeACL")
	INCLUDE_ACL("includeACL"),

	@XmlEnumValue("includeAllowableActions")
	INCLUDE_ALLOWABLE_ACTIONS("includeAllowableActions"),

	@XmlEnumValue("includePathSegment")
	INCLUDE_PATH_SEGMENT("includePathSegment"),

	@XmlEnumValue("includePolicyIds")
	INCLUDE_POLICY_IDS("includePolicyIds"),

	@XmlEnumValue("includeProperties")
	INCLUDE_PROPERTIES("includeProperties"),

	@XmlEnumValue("includePropertyDefinitions")
	INCLUDE_PROPERTY_DEFINITIONS("includePropertyDefinitions"),

	@XmlEnumValue("includeRelationships")
	INCLUDE_RELATIONSHIPS("includeRelationships"),

	@XmlEnumValue("includeRelativePathSegment")
	INCLUDE_RELATIVE_PATH_SEGMENT("includeRelativePathSegment"),

	@XmlEnumValue("includeSubRelationshipTypes")
	INCLUDE_SUB_RELATIONSHIP_TYPES("includeSubRelationshipTypes"),

	@XmlEnumValue("major")
	MAJOR("major"),

	@XmlEnumValue("maxItems")
	MAX_ITEMS("maxItems"),

	@XmlEnumValue("overwriteFlag")
	OVERWRITE_FLAG("overwriteFlag"),

	@XmlEnumValue("relationshipType")
	RELATIONSHIP_TYPE("relationshipType"),

	@XmlEnumValue("removeFrom")
	REMOVE_FROM("removeFrom"),

	@XmlEnumValue("repositoryId")
	REPOSITORY_ID("repositoryId"),

	@XmlEnumValue("returnVersion")
	RETURN_VERSION("returnVersion"),

	@XmlEnumValue("skipCount")
	SKIP_COUNT("skipCount"),

	@XmlEnumValue("sourceFolderId")
	SOURCE_FOLDER_ID("sourceFolderId"),

	@XmlEnumValue("typeId")
	TYPE_ID("typeId"),

	@XmlEnumValue("unfileObjects")
	UNFILE_OBJECTS("unfileObjects"),

	@XmlEnumValue("versioningState")
	VERSIONING_STATE("versioningState");

	private final String value;

	EnumArguments(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

}
