// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

/** Names of system properties. */
public final class PropertyNames {
	private PropertyNames() {
	}

	/**
	 * Only these nineteen names exist here, while the public class has a constant for many more
	 * system properties, such as CONTENT_ELEMENTS.
	 */
	public static final String ACCESS_MASK = "AccessMask";
	public static final String ANNOTATED_OBJECT = "AnnotatedObject";
	public static final String CREATOR = "Creator";
	public static final String DATE_CREATED = "DateCreated";
	public static final String DESCRIPTION = "Description";
	public static final String DESCRIPTIVE_TEXTS = "DescriptiveTexts";
	public static final String DISPLAY_NAMES = "DisplayNames";
	public static final String ID = "Id";
	public static final String IMMEDIATE_SUBCLASS_DEFINITIONS = "ImmediateSubclassDefinitions";
	public static final String MIME_TYPE = "MimeType";
	public static final String NAME = "Name";
	public static final String PERMISSIONS = "Permissions";
	public static final String PROPERTY_DEFINITIONS = "PropertyDefinitions";
	public static final String ROOT_CLASS_DEFINITIONS = "RootClassDefinitions";
	public static final String SECURITY_PARENT = "SecurityParent";
	public static final String SUB_FOLDERS = "SubFolders";
	public static final String SYMBOLIC_NAME = "SymbolicName";
	public static final String TAIL = "Tail";
	public static final String VERSION_SERIES = "VersionSeries";
}
