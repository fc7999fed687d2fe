/*
 * Declares parameter keys for CM requests: entity export and import, note logs, search options,
 * entity classification and version-control values, document parts, child-component cardinality,
 * classification filters, and database and schema names. It extends both ParamConstants and
 * WFParamConstants, so a class that implements it inherits all three sets of names. Several values
 * repeat the values of other keys, so those constants read and write the same entry.
 */
package com.ibm.ecm;

/**
 * If a field name appears in both parent interfaces, an implementing class gets a compile error
 * only when it uses the bare name. Qualifying the name with the interface name avoids the error.
 */
public interface CMParamConstants extends ParamConstants, WFParamConstants {
	// common parameters
	static final String PARM_GRID_TYPE = "grid_type"; //$NON-NLS-1$
	static final String PARM_TEAMSPACE_PRIVSET_CACHE = "privSetCache"; //$NON-NLS-1$

	// entity export and import
	static final String PARM_ENTITIES = "entities"; //$NON-NLS-1$
	static final String PARM_ENTITY_NAME = "entity_name"; //$NON-NLS-1$
	static final String PARM_NEW_TEMPLATE_NAME = "new_template_name"; //$NON-NLS-1$
	static final String PARM_ENTITY_DESC = "entity_description"; //$NON-NLS-1$

	// notes and notelogs
	static final String PARM_NOTELOG_NEW = "text"; //$NON-NLS-1$
	static final String PARM_NOTELOGS = "notes"; //$NON-NLS-1$
	static final String PARM_NOTELOG_TEXT = "text"; //$NON-NLS-1$
	static final String PARM_NOTELOG_STAMP = "stamp"; //$NON-NLS-1$
	static final String PARM_NOTELOG_PROMPT_CREATE_NEW_VERSION = "promptCreateNewVersion"; //$NON-NLS-1$
	static final String PARM_NOTELOG_CREATE_NEW_VERSION = "createNewVersion"; //$NON-NLS-1$
	static final String PARM_NOTELOG_TYPE = "notelogType"; // $NON-NLS-1$
	static final String PARM_NOTELOG_COUNT = "num_notes"; // $NON-NLS-1$

	// search options
	static final String PARM_SEARCH_INCLUDE_RECORDS = "include_records"; //$NON-NLS-1$
	/**
	 * The option keys mix underscore values such as "include_records" with camel-case values such
	 * as "retrieveLatestVersion", so each must be sent exactly as written.
	 */
	static final String PARM_SEARCH_INCLUDE_LOCKED_ITEMS = "include_locked"; //$NON-NLS-1$
	static final String PARM_SEARCH_INCLUDE_ALL_VERSIONS = "include_all_versions"; //$NON-NLS-1$
	static final String PARM_SEARCH_INCLUDE_MIME_TYPES = "includeMIMETypesInSearchResults"; //$NON-NLS-1$
	static final String PARM_SEARCH_QUERY_RETRIEVE_LATEST_VERSION = "retrieveLatestVersion"; //$NON-NLS-1$

	// entities
	static final String PARM_ENTITY_ITEM_TYPE_LEVEL_ACL = "item_type_acl"; //$NON-NLS-1$
	static final String PARM_ENTITY_CLASSIFICATION = "classification"; //$NON-NLS-1$
	/**
	 * The classification values are upper case ("ITEM", "RESOURCE", "DOCUMENT", "DOCUMENT_PART"),
	 * as are the version-control values ("NEVER", "ALWAYS", "OPTIONAL"). A case-sensitive
	 * comparison such as String.equals fails against "item" or "Never".
	 */
	static final String PARM_ENTITY_CLASSIFICATION_ITEM = "ITEM"; //$NON-NLS-1$
	static final String PARM_ENTITY_CLASSIFICATION_RESOURCE = "RESOURCE"; //$NON-NLS-1$
	static final String PARM_ENTITY_CLASSIFICATION_DOCUMENT = "DOCUMENT"; //$NON-NLS-1$ 
	static final String PARM_ENTITY_CLASSIFICATION_DOCUMENT_PART = "DOCUMENT_PART"; //$NON-NLS-1$
	static final String PARM_ENTITY_STORES_CONTENT = "storesContent"; //$NON-NLS-1$
	static final String PARM_ENTITY_VERSION_CONTROL = "versionControl"; //$NON-NLS-1$
	static final String PARM_ENTITY_IS_HIERARCHICAL = "hierarchical"; // $NON-NLS-1$
	static final String PARM_ENTITY_VERSION_CONTROL_NEVER = "NEVER"; //$NON-NLS-1$
	static final String PARM_ENTITY_VERSION_CONTROL_ALWAYS = "ALWAYS"; //$NON-NLS-1$
	static final String PARM_ENTITY_VERSION_CONTROL_OPTIONAL = "OPTIONAL"; //$NON-NLS-1$

	static final String PARM_QUERY_CRITERIA_NAME = "name"; //$NON-NLS-1$
	static final String PARM_QUERY_CRITERIA_DESC = "description"; // $NON-NLS-1$
	static final String PARM_QUERY_OPERATOR = "operator"; //$NON-NLS-1$

	// document content
	static final String PARM_PART_CONTENT = "parm_part_content"; //$NON-NLS-1$
	static final String PARM_PART_TYPE = "parm_part_type"; //$NON-NLS-1$
	/**
	 * Its name lacks the PARM_ prefix, and its value is upper case like the classification values,
	 * unlike the lower-case parm_ keys around it.
	 */
	static final String ICM_BASE_PART = "ICMBASE"; //$NON-NLS-1$
	static final String PARM_PART_LENGTH = "parm_part_length"; //$NON-NLS-1$
	static final String PARM_PART_FILENAME = "parm_part_filename"; //$NON-NLS-1$

	// version control
	static final String PARM_VERSION_DEF_BY_APP = "parm_version_def_by_app"; //$NON-NLS-1$
	static final String PARM_VERSION_CONTROL = "parm_version_control"; //$NON-NLS-1$
	static final String PARM_REPLACE_EXISTING_VERSION = "parm_replace_existing_version"; //$NON-NLS-1$
	static final String PARM_CREATE_NEW_VERSION = "parm_create_new_version"; //$NON-NLS-1$

	// check in
	static final String PARM_CHECKIN = "parm_checkIn"; // $NON-NLS-1$

	// child components
	static final String PARM_CHILDCOMPONENTS = "parm_childcomponents"; //$NON-NLS-1$
	static final String PARM_MIN_CARDINALITY = "parm_minCardinality"; //$NON-NLS-1$
	static final String PARM_MAX_CARDINALITY = "parm_maxCardinality"; //$NON-NLS-1$
	static final String PARM_CHILD_NAME = "child_name"; //$NON-NLS-1$

	// document classifications
	static final String PARM_NAME_ATTRIBUTE = "parm_name_attribute"; //$NON-NLS-1$
	static final String PARM_CLASSIFICATION_FILTERS = "classification_filters"; //$NON-NLS-1$

	// filters
	static final String PARM_FILTER_TYPE_NAVIGATION = "navigation"; //$NON-NLS-1$
	static final String PARM_FILTER_TYPE_CREATE_DOCUMENT = "createDocument"; //$NON-NLS-1$
	static final String PARM_FILTER_TYPE_CREATE_FOLDER = "createFolder"; //$NON-NLS-1$
	static final String PARM_FILTER_TYPE_CREATE_DOCUMENT_OR_FOLDER = "createDocumentOrFolder"; //$NON-NLS-1$
	static final String PARM_FILTER_TYPE_NON_HIERARCHICAL_CREATE_DOCUMENT = "nonHierarchicalDocument"; //$NON-NLS-1$
	static final String PARM_FILTER_TYPE_HIERARCHICAL_CREATE_FOLDER = "hierarchicalCreateFolder"; //$NON-NLS-1$
	static final String PARM_FILTER_TYPE_HIERARCHICAL_CREATE_DOCUMENT = "hierarchicalCreateDocument"; //$NON-NLS-1$
	static final String PARM_FILTER_TYPE_SEARCH = "search"; //$NON-NLS-1$
	static final String PARM_FILTER_TYPE_EDIT_ITEM = "editItem"; //$NON-NLS-1$

	// database and schema
	static final String PARM_DATABASE = "database"; //$NON-NLS-1$
	static final String PARM_SCHEMA = "schema"; //$NON-NLS-1$

	static final String ALL_PSEUDO_CLASS_HIDDEN = "allPseudoClassHidden"; //$NON-NLS-1$
	static final String ALL_CLASSES_SEARCH = "allClassesSearch"; //$NON-NLS-1$

	/**
	 * This constant shares its name and value, "element", with CMISParamConstants.PARM_ELEMENT.
	 * PARM_QUERY_CRITERIA_NAME and PARM_QUERY_OPERATOR also match that interface.
	 */
	static final String PARM_ELEMENT = "element"; //$NON-NLS-1$
	static final String PARM_SEARCH_TIMESTAMP_AS_TEXT = "searchTimestampAsText";

}
