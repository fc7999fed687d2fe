package com.ibm.ecm.util.p8;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.Cardinality;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.TypeID;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectReference;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyEngineObject;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.search.p8.P8SearchTemplate;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.RegexMatcher;
import org.apache.commons.digester.RegexRules;
import org.apache.commons.digester.Rule;
import org.apache.commons.digester.SimpleRegexMatcher;
import org.xml.sax.SAXException;

/**
 * In-memory model of an entry template. It is built either by parsing an XML definition with
 * Digester or from a document whose JSON content is kept as a string, plus the name, description
 * and object store read from the document.
 */
public class P8EntryTemplate {
	// define namespace uri for entry template definition schema
	public static final String NAMESPACE_URI = "http://filenet.com/namespaces/wcm/apps/1.0"; //$NON-NLS-1$

	// define date format for XML entry template
	public static final String XML_DATE_FORMAT = "YYYY-MM-DDThh:mm:ssTZD";
		
	// set entry template class name as constant
	public static final String ENTRY_TEMPLATE_CLASS = "EntryTemplate";

	// set entry template class id as constant
	public static final String ENTRY_TEMPLATE_CLASS_ID = "{0D6EE258-EC6A-4366-9DB5-257584686044}";
	
	// set form data class id as constant
	public static final String FORM_DATA_CLASS_ID = "{F007569B-B179-40CB-8EE8-D236AEA6C157}";
	
	// set mime type as constant
	public static final String MIME_TYPE = "application/x-filenet-entrytemplate";
				
	// set mime type as constant for document
	public static final String MIME_TYPE_DOCUMENT = "application/x-filenet-documententrytemplate";
				
	// set mime type as constant for folder
	public static final String MIME_TYPE_FOLDER = "application/x-filenet-folderentrytemplate";
			
	// set mime type as constant for custom object
	public static final String MIME_TYPE_CUSTOMOBJECT = "application/x-filenet-customobjectentrytemplate";
			
	// set mime type as constant for declare record
	public static final String MIME_TYPE_RECORD = "application/x-filenet-declarerecordentrytemplate";
				
	private static final String TEMPLATE_TYPE = "templatetype";
	
	private static final String ELEM_AUTO_CLASSIFY = "autoclassify";
	private static final String ELEM_CLASS_DESC = "classdesc";
	private static final String ELEM_FOLDER = "folder";
	private static final String ELEM_INSTRUCTIONS = "instructions";
	private static final String ELEM_INSTRUCTION = "instruction";
	private static final String INST_AUTO_CLASSIFY = "autoclassify";
	private static final String INST_AUTO_UNIQUE = "autounique";
	private static final String INST_CLASSIFY_RECORD = "classifyrecord";
	private static final String INST_CONSTRAIN_FOLDER = "constrainfolder";
	private static final String INST_PROMPT_WORKFLOW = "promptworkflow";
	private static final String INST_RECORDS_TEMPLATE = "recordstemplate";
	private static final String INST_RUN_WORKFLOW = "runworkflow";
	private static final String INST_SELECT_FILE = "selectfile";
	private static final String INST_SELECT_FOLDER = "selectfolder";
	private static final String INST_SELECT_PARTICIPANT = "selectparticipant";
	private static final String INST_SELECT_PROPERTIES = "setproperties";
	private static final String INST_SET_SECURITY = "setsecurity";
	private static final String INST_USE_FOR_CHECKIN = "useforcheckin";
	private static final String ELEM_OBJECT_STORE = "objectstore";
	private static final String ELEM_PROP_DESCS = "propdescs";
	private static final String ELEM_PROP_DESC = "propdesc";
	private static final String ELEM_PERMISSIONS = "permissions";
	private static final String ELEM_PERMISSION = "permission";
	private static final String ELEM_REQCLASS = "reqclass";
	private static final String ELEM_SECURITY_POLICY = "securitypolicy";
	public  static final String ELEM_TYPE = "type";
	private static final String ELEM_RECORD = "record";
	private static final String ELEM_VERSION = "version";
	private static final String ELEM_WEB = "web";
	private static final String ELEM_WORKFLOW = "workflow";
	
	private static final String TYPE_CUSTOMOBJECT = "customobject";
	private static final String TYPE_DOCUMENT = "document";
	private static final String TYPE_FOLDER = "folder";
	
	private static final String ELEM_ALLOWS_FOREIGN_OBJECT = "allowsforeignobject";
	private static final String ELEM_BEHAVIOR = "behavior";
	private static final String ELEM_CARDINALITY = "cardinality";
	private static final String ELEM_CONVERT = "convert";
	private static final String ELEM_DATA_TYPE = "datatype";
	private static final String ELEM_DEFINED = "defined";
	private static final String ELEM_DESCTEXT = "desctext";
	private static final String ELEM_DISP_NAME = "dispname";
	private static final String ELEM_ID = "id";
	private static final String ELEM_IS_HIDDEN = "ishidden";
	private static final String ELEM_IS_HIERARCHICAL = "ishierarchical";
	private static final String ELEM_IS_ORDERABLE = "isorderable";
	private static final String ELEM_IS_READONLY = "isreadonly";
	private static final String ELEM_IS_SEARCHABLE = "issearchable";
	private static final String ELEM_IS_SECURITY_PROXY = "issecurityproxy";
	private static final String ELEM_IS_SELECTABLE = "isselectable";
	private static final String ELEM_IS_SYS_GEN = "issysgen";
	private static final String ELEM_IS_SYS_OWNED = "issysowned";
	private static final String ELEM_IS_VAL_REQ = "isvalreq";
	private static final String ELEM_MAXLEN = "maxlen";
	private static final String ELEM_NAME = "name";
	private static final String ELEM_OBJECT_TYPE = "objecttype";
	private static final String ELEM_PROP_DEF = "propdef";
	private static final String ELEM_PROP_MAX = "propmax";
	private static final String ELEM_PROP_MIN = "propmin";
	private static final String ELEM_PROP_REQCLASS = "reqclass";
	private static final String ELEM_REQ_UNI_ELEM = "requnielem";
	private static final String ELEM_SETABILITY = "setability";
	private static final String ELEM_STYLE = "style";
	private static final String ELEM_SYM_NAME = "symname";
	private static final String ELEM_USES_LONG_COLUMN = "useslongcolumn";
	private static final String ELEM_VALUE = "value";
	private static final String ELEM_VERSER_ID = "verserid";
	/**
	 * Every flag parsed from the XML is true only when its text is exactly "1"; any other text,
	 * including "true", gives false.
	 */
	private static final String TRUE = "1";

	public static final String ENTRY_TEMPLATE_DESCRIPTION = "EntryTemplateDescription";
	
	public enum TemplateType {
		DOCUMENT,
		FOLDER,
		CUSTOMOBJECT
	}
	
	/**
	 * The constant order must not change, because applyInstruction selects a constant by its
	 * position from the numeric value of the records template instruction.
	 */
	public enum DeclareRecord {
		ALWAYS_DECLARE,				// always declare items to records
		OPTIONALY_DECLARE,			// optionally declare items to records
		CLASSIFY_DECLARE,			// always declare items to records after classifying
		CLASSIFY_OPTIONALLY,		// optionally declare items to records after classifying
		NEVER_DECLARE				// never declare
	};
	
	// internal document reference.
	private ObjectReference templateReference;			// current version static reference to entry template document
	
	// internal document version series reference.
	private ObjectReference templateVersionSeriesReference;	// version series reference to entry template document
	
	// External document properties.
	
	// Name of the entry template document.
	private String displayName;

	// Description of the entry template document.
	private String description;

	// Type of entry template, typically a document entry template or folder entry template.
	private TemplateType type = TemplateType.DOCUMENT;
	
	// Mime Type.
	private String mimeType;
	
	// JSON representation of the entry template
	private String json;

	// Target P8 object store.
	private Reference objectStore;
	
	private boolean selectFile = true;
	private boolean selectFolder = true;
	private boolean constrainFolder;						// Whether to constrain selection to a specific folder.
	private Reference folder = new Reference();

	// Optional filenet class to add new items as. 
	private String addClassId;
	private String addClassDisplayName;
	
	private boolean setProperties;
	private LinkedHashMap<String, PropertyOptions> propertiesOptions;
	
	/**
	 * These defaults apply when the template has no version or autoclassify element. A parsed
	 * element replaces the whole Option.
	 */
	public Option addAsMinorVersion = new Option(false, false, false);		// Whether to display add as minor version dialog and optionally default it
	public Option autoClassify = new Option(false, true, true);				// Whether to autoclassify new items
	private boolean useForCheckin;										// Whether to use entry template for checkin.
	private boolean allowDuplicateFileNames = true;
	
	// Security
	private boolean setSecurity;										// Whether security should be set on new items
	private Reference securityPolicy;									// Security policy to add to new item
	private List<P8Permission> permissions;								// Permissions added to new item.

	private boolean promptToLaunchWorkflow;								// Whether to prompt to launch workflow for this item
	private boolean runWorkflow;										// Whether to run the workflow for this item.
	
	private boolean selectParticipant;									// Whether to prompt to select a participant for this item.
	public Workflow workflow;											// Workflow information.
	
	private DeclareRecord declareRecord = DeclareRecord.NEVER_DECLARE;
	
	/**
	 * Digester uses this constructor. Any setting whose element or instruction is missing from the
	 * template keeps the default set here or in the field initializer.
	 */
	public P8EntryTemplate() {
		setProperties = true;
		useForCheckin = true;
		setSecurity = true;
		securityPolicy = new Reference();
		propertiesOptions = new LinkedHashMap<String, PropertyOptions>();
		
		permissions = new ArrayList<P8Permission>();
	}

	public ObjectReference getTemplateReference() {
		return templateReference;
	}

	public void setTemplateReference(ObjectReference templateReference) {
		this.templateReference = templateReference;
	}
	
	public ObjectReference getTemplateVersionSeriesReference() {
		return templateVersionSeriesReference;
	}

	public void setTemplateVersionSeriesReference(ObjectReference templateVersionSeriesReference) {
		this.templateVersionSeriesReference = templateVersionSeriesReference;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public TemplateType getType() {
		return type;
	}

	public void setType(TemplateType type) {
		this.type = type;
	}
	
	/**
	 * Returns the upper-case constant name, for example "DOCUMENT". setTypeName accepts any case.
	 */
	public String getTypeName() {
		return type.toString();
	}

	public void setTypeName(String typeName) {
		try {
			// Names are upper-cased before the enum lookup, so "folder" gives FOLDER. An unknown
			// or null name falls back to DOCUMENT.
			this.setType(TemplateType.valueOf(typeName.toUpperCase()));
		} catch (Exception e) {
			this.setType(TemplateType.DOCUMENT);
		}
	}
	
	// get mime type, based on template type
	private String getMimeType() {
		String mimeType;
		switch(getType()) {
			case DOCUMENT:
				mimeType = MIME_TYPE_DOCUMENT;
				break;
			case FOLDER:
				mimeType = MIME_TYPE_FOLDER;
				break;
			case CUSTOMOBJECT:
				mimeType = MIME_TYPE_CUSTOMOBJECT;
				break;
			default:
				mimeType = MIME_TYPE_DOCUMENT;
		}
		return mimeType;
	}
	
	public void setMimeTypeString(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeTypeString() {
		return mimeType;
	}
	
	public void setJson(String json) {
		this.json = json;
	}
	
	public String getJson() {
		return json;
	}

	public Reference getObjectStore() {
		return objectStore;
	}

	public void setObjectStore(Reference objectStore) {
		this.objectStore = objectStore;
	}
	
	// Process instruction content from template document.
	public void applyInstruction(Instruction instruction) {
		// Instruction names are matched case-sensitively, and unknown names are ignored.
		if(instruction.getName().equals(INST_AUTO_CLASSIFY)) {
			this.setAutoClassify(new Option(instruction.isOn(), true, true));
		} else if(instruction.getName().equals(INST_AUTO_UNIQUE)) {
			this.setIsAllowDuplicateFileNames(instruction.isOn());
		} else if(instruction.getName().equals(INST_RECORDS_TEMPLATE)) {
			// The instruction value is used as an index into DeclareRecord.values(), so the enum's
			// declaration order is part of the stored format. For example, "2" gives
			// CLASSIFY_DECLARE. A non-numeric value throws NumberFormatException, and an index
			// outside 0 to 4 throws ArrayIndexOutOfBoundsException.
			this.setDeclareRecord(DeclareRecord.values()[Integer.parseInt(instruction.getValue())]);
		} else if(instruction.getName().equals(INST_CONSTRAIN_FOLDER)) {
			this.setIsConstrainFolder(instruction.isOn());
		} else if(instruction.getName().equals(INST_PROMPT_WORKFLOW)) {
			this.setIsPromptToLaunchWorkflow(instruction.isOn());
		} else if(instruction.getName().equals(INST_RECORDS_TEMPLATE)) {
			// TODO: implement this.
		} else if(instruction.getName().equals(INST_RUN_WORKFLOW)) {
			this.setIsRunWorkflow(instruction.isOn());
		} else if(instruction.getName().equals(INST_SELECT_FILE)) {
			this.setIsSelectFile(instruction.isOn());
		} else if(instruction.getName().equals(INST_SELECT_FOLDER)) {
			this.setIsSelectFolder(instruction.isOn());
		} else if(instruction.getName().equals(INST_SELECT_PARTICIPANT)) {
			this.setIsSelectParticipant(instruction.isOn());
		} else if(instruction.getName().equals(INST_SELECT_PROPERTIES)) {
			this.setIsSetProperties(instruction.isOn());
		} else if(instruction.getName().equals(INST_SET_SECURITY)) {
			this.setIsSetSecurity(instruction.isOn());
		} else if(instruction.getName().equals(INST_USE_FOR_CHECKIN)) {
			this.setIsUseForCheckin(instruction.isOn());
		}
	}
	
	// Whether to display select file page.
	public boolean isSelectFile() {
		return selectFile;
	}

	public void setIsSelectFile(boolean selectFile) {
		this.selectFile = selectFile;
	}

	// Whether to display select folder page.
	public boolean isSelectFolder() {
		return selectFolder;
	}

	public void setIsSelectFolder(boolean selectFolder) {
		this.selectFolder = selectFolder;
	}

	// Whether to select a folder at certain location
	public boolean isConstrainFolder() {
		return constrainFolder;
	}

	public void setIsConstrainFolder(boolean constrainFolder) {
		this.constrainFolder = constrainFolder;
	}

	// The folder to constrain folder selection to.
	public Reference getFolder() {
		return folder;
	}

	public void setFolder(Reference folder) {
		this.folder = folder;
	}

	// The class to add the object as
	public String getAddClassId() {
		return addClassId;
	}
	public void setAddClassId(String addClassId) {
		this.addClassId = addClassId;
	}

	// The display name for the add class
	public String getAddClassDisplayName() {
		return addClassDisplayName;
	}

	public void setAddClassDisplayName(String addClassDisplayName) {
		this.addClassDisplayName = addClassDisplayName;
	}


	// Whether custom properties should be set.
	public boolean isSetProperties() {
		return setProperties;
	}

	public void setIsSetProperties(boolean setProperties) {
		this.setProperties = setProperties;
	}

	// The properties options
	public LinkedHashMap<String, PropertyOptions> getPropertiesOptions() {
		return propertiesOptions;
	}

	public void setPropertiesOptions(LinkedHashMap<String, PropertyOptions> propertiesOptions) {
		this.propertiesOptions = propertiesOptions;
	}
	
	/**
	 * The options are keyed by getId(), so the id must be set before this is called. Digester does
	 * this by calling setNext at the end of the propdesc element.
	 */
	public void addPropertyOptions(PropertyOptions propertyConfiguration) {
		this.propertiesOptions.put(propertyConfiguration.getId(), propertyConfiguration);
	}

	// Whether to list entry template when adding a checkin
	public boolean isUseForCheckin() {
		return useForCheckin;
	}


	public void setIsUseForCheckin(boolean useForCheckin) {
		this.useForCheckin = useForCheckin;
	}

	// Whether and how checkins gets added to minor version.
	public Option getAddAsMinorVersion() {
		return addAsMinorVersion;
	}

	public void setAddAsMinorVersion(Option addAsMinorVersion) {
		this.addAsMinorVersion = addAsMinorVersion;
	}

	// Whether classify should be run by default or not
	public Option getAutoClassify() {
		return autoClassify;
	}

	public void setAutoClassify(Option autoClassify) {
		this.autoClassify = autoClassify;
	}

	// Whether duplicates filenames should be allowed or not
	public boolean isAllowDuplicateFileNames() {
		return allowDuplicateFileNames;
	}

	public void setIsAllowDuplicateFileNames(boolean allowDuplicateFileNames) {
		this.allowDuplicateFileNames = allowDuplicateFileNames;
	}

	// Whether items should be declared as records and how
	public DeclareRecord getDeclareRecord() {
		return declareRecord;
	}

	public void setDeclareRecord(DeclareRecord declareRecord) {
		this.declareRecord = declareRecord;
	}

	// Whether security should be set.
	public boolean isSetSecurity() {
		return setSecurity;
	}

	public void setIsSetSecurity(boolean setSecurity) {
		this.setSecurity = setSecurity;
	}

	// The permissions.
	public List<P8Permission> getPermissions() {
		return permissions;
	}

	/**
	 * Permissions are appended in the order they appear in the definition.
	 */
	public void addPermission(P8Permission permission) {
		permissions.add(permission);
	}

	// The security policy.
	public Reference getSecurityPolicy() {
		return securityPolicy;
	}

	public void setSecurityPolicy(Reference securityPolicy) {
		this.securityPolicy = securityPolicy;
	}
	
	// Whether to prompt to launch workflow.
	public boolean isPromptToLaunchWorkflow() {
		return promptToLaunchWorkflow;
	}

	public void setIsPromptToLaunchWorkflow(boolean promptToLaunchWorkflow) {
		this.promptToLaunchWorkflow = promptToLaunchWorkflow;
	}
	
	public void setPromptToLaunchWorkflowValue(String value) {
		this.setIsPromptToLaunchWorkflow(TRUE.equals(value));
	}

	// Whether workflow should run for the item.
	public boolean isRunWorkflow() {
		return runWorkflow;
	}

	public void setIsRunWorkflow(boolean runWorkflow) {
		this.runWorkflow = runWorkflow;
	}
	public void setRunWorkflow(String value) {
		this.setIsRunWorkflow(TRUE.equals(value));
	}

	// Whether an entry participant should be selected.
	public boolean isSelectParticipant() {
		return selectParticipant;
	}

	public void setIsSelectParticipant(boolean selectParticipant) {
		this.selectParticipant = selectParticipant;
	}
	public void setIsSelectParticipantValue(String value) {
		this.setIsSelectParticipant(TRUE.equals(value));
	}

	
	// The workflow.
	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	// Nested option class, contains whether something is on, and its presentation attributes.
	public static class Option {
		private boolean on;
		private boolean readOnly;
		private boolean hidden;
		
		public Option() {
			this.setOption(true, false, false);
		}
		public Option(boolean on, boolean readOnly, boolean hidden) {
			this.setOption(on, readOnly, hidden);
		}
		public void setOption(boolean on, boolean readOnly, boolean hidden) { 
			this.on = on;
			this.readOnly = readOnly;
			this.hidden = hidden;
		}
		public boolean isOn() {
			return on;
		}
		
		public void setIsOn(boolean on) {
			this.on = on;
		}
		
		public void setIsOnValue(String value) {
			this.setIsOn(TRUE.equals(value));
		}

		public boolean isReadOnly() {
			return readOnly;
		}
		
		public void setIsReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
		}
		
		public void setIsReadOnlyValue(String readOnly) {
			this.setIsReadOnly(TRUE.equals(readOnly));
		}
		
		public boolean isHidden() {
			return hidden;
		}
		
		public void setIsHidden(boolean hidden) {
			this.hidden = hidden;
		}

		public void setIsHiddenValue(String hidden) {
			this.setIsHidden(TRUE.equals(hidden));
		}

	}
	
	// Nested workflow class, contains the workflow style, id, and name.
	public static class Workflow {

		public enum Style {
			APPROVAL,
			SEQUENCE,
			DESIGNER
		}

		private Style style;
		private String id;
		private String name;
		private String versionSeriesId;
		private String objectStoreName;

		public Style getStyle() {
			return style;
		}

		public String getStyleName() {
			return style.toString();
		}

		public void setStyle(Style style) {
			this.style = style;
		}
		
		public void setStyleName(String styleName) {
			try {
				// An unknown or null style name falls back to APPROVAL.
				this.setStyle(Style.valueOf(styleName.toUpperCase()));
			} catch (Exception e) {
				this.setStyle(Style.APPROVAL);
			}
		}

		public String getId() {
			return id;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;			
		}
		
		public void setWorkflow(String id, String name) {
			this.id = id;
			this.name = name;			
		}
		
		public String getObjectStoreName() {
			return objectStoreName;
		}

		public void setObjectStoreName(String objectStoreName) {
			this.objectStoreName = objectStoreName;			
		}
		
		public String getVersionSeriesId() {
			return versionSeriesId;
		}

		public void setVersionSeriesId(String versionSeriesId) {
			this.versionSeriesId = versionSeriesId;			
		}
	}

	// Instruction.
	public static class Instruction {
		private String name;
		private boolean on;
		private String value;
			
		public String getName() {
			return name;
		}
	
		public void setName(String name) {
			this.name = name;
		}

		public boolean isOn() {
			return on;
		}

		public void setIsOn(boolean on) {
			this.on = on;
		}
		
		public void setIsOnValue(String value) {
			// This reads this.name, so the instruction's name element must come before its value
			// element in the XML. If the value comes first, name is still null and this call
			// throws NullPointerException. The records template instruction is always on and keeps
			// its raw value; every other instruction is on only for "1".
			if(this.name.equals(INST_RECORDS_TEMPLATE)) {
				this.setIsOn(true);
				this.setValue(value);
			} else {
				this.setIsOn(TRUE.equals(value));
			}
		}
		
		public String getValue() {
			return value;
		}
	
		public void setValue(String value) {
			this.value = value;
		}
	
	}
	
	// Property options, contains the presentation and default value settings of a property.
	public static class PropertyOptions {
		private String id;
		private String name;
		private boolean required;
		private boolean readOnly;
		private boolean hidden;
		private String setability;
		private Cardinality cardinality;
		private TypeID dataType;
		private Object defaultValue;
		private String requiredClassName;
		private String requiredClassDisplayName;
		private Reference defaultObjectValue;
		private Reference defaultObjectValueObjectStore;

		public Cardinality getCardinality() {
			return cardinality;
		}

		public String getCardinalityName() {
			return cardinality.toString();
		}

		public void setCardinality(Cardinality cardinality) {
			this.cardinality = cardinality;
		}

		public void setCardinalityName(String cardinalityName) {
			// Matching ignores case, and any unrecognized name gives SINGLE.
			if (cardinalityName.equalsIgnoreCase(Cardinality.SINGLE.toString())) {
				this.setCardinality(Cardinality.SINGLE);
			} else if (cardinalityName.equalsIgnoreCase(Cardinality.ENUM.toString())) {
				this.setCardinality(Cardinality.ENUM);
			} else if (cardinalityName.equalsIgnoreCase(Cardinality.LIST.toString())) {
				this.setCardinality(Cardinality.LIST);
			} else {
				this.setCardinality(Cardinality.SINGLE);
			}
		}

		public void setCardinalityValue(String cardinalityValue) {
			try {
				// The value is a numeric cardinality code. If parsing or the lookup throws, the
				// cardinality falls back to SINGLE.
				this.setCardinality(Cardinality.getInstanceFromInt(Integer.parseInt(cardinalityValue)));
			} catch (Exception e) {
				this.setCardinality(Cardinality.SINGLE);
			}
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
		}

		public boolean isHidden() {
			return hidden;
		}

		public void setIsHidden(boolean hidden) {
			this.hidden = hidden;
		}

		public void setIsHiddenValue(String hidden) {
			this.setIsHidden(TRUE.equals(hidden));
		}

		public String getSetability() {
			return setability;
		}

		public void setSetability(String setability) {
			this.setability = setability;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public boolean isReadOnly() {
			return readOnly;
		}

		public void setIsReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
		}

		public void setIsReadOnlyValue(String readOnly) {
			this.setIsReadOnly(TRUE.equals(readOnly));
		}

		public boolean isRequired() {
			return required;
		}

		public void setIsRequired(boolean required) {
			this.required = required;
		}

		public void setIsRequiredValue(String required) {
			this.setIsRequired(TRUE.equals(required));
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public TypeID getDataType() {
			return dataType;
		}

		public void setDataType(TypeID dataType) {
			this.dataType = dataType;
		}

		public void setDataTypeValue(String dataTypeValue) {
			try {
				// The value is a numeric type code. If parsing or the lookup throws, the data type
				// falls back to STRING.
				this.setDataType(TypeID.getInstanceFromInt(Integer.parseInt(dataTypeValue)));
			} catch (Exception e) {
				this.setDataType(TypeID.STRING);
			}
		}

		public String getDataTypeName() {
			return P8Util.getDataType(dataType);
		}

		public void setDataTypeName(String dataTypeName) {
			this.setDataType(P8Util.getTypeId(dataTypeName));
		}

		public String getRequiredClassDisplayName() {
			return requiredClassDisplayName;
		}

		public void setRequiredClassDisplayName(String requiredClassDisplayName) {
			this.requiredClassDisplayName = requiredClassDisplayName;
		}

		public String getRequiredClassName() {
			return requiredClassName;
		}

		public void setRequiredClassName(String requiredClassName) {
			this.requiredClassName = requiredClassName;
		}

		public Reference getDefaultObjectValue() {
			return defaultObjectValue;
		}

		public void setDefaultObjectValue(Reference defaultObjectValue) {
			this.defaultObjectValue = defaultObjectValue;
		}

		public Reference getDefaultObjectValueObjectStore() {
			return defaultObjectValueObjectStore;
		}

		public void setDefaultObjectValueObjectStore(Reference defaultObjectValueObjectStore) {
			this.defaultObjectValueObjectStore = defaultObjectValueObjectStore;
		}

		public void setDefaultObjectValueName(String defaultObjectValueName) {
			// The Reference is created on first use, so namevalue and id fill the same object
			// whichever element comes first.
			if (defaultObjectValue == null) {
				this.setDefaultObjectValue(new Reference());
			}
			defaultObjectValue.setName(defaultObjectValueName);
		}

		public void setDefaultObjectValueId(String defaultObjectValueId) {
			if (defaultObjectValue == null) {
				this.setDefaultObjectValue(new Reference());
			}
			defaultObjectValue.setId(defaultObjectValueId);
		}
	}
	
	// Reference
	public static class Reference {
		private String id;
		private String name;

		public String getId() {
			return id;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;			
		}

	}
	
	// Get entry template of document for static version.
	public static P8EntryTemplate loadEntryTemplate(HttpServletRequest request, P8Connection connection, String templateId) throws Exception {
		// setup method name
		String methodName = "loadEntryTemplate"; //$NON-NLS-1$

		// log entry to method
		Logger.logDebug(P8EntryTemplate.class, methodName, request, "retrieving entry template document for static version"); //$NON-NLS-1$
		
		// fetch document from P8
		Document document = P8Util.getDocument(request, connection, templateId);
		
		// return entry template
		P8EntryTemplate entryTemplate = getEntryTemplate(request, connection, null, document, false);
		return entryTemplate;
	}

	// Get entry template of current or released version of entry template document.
	public static P8EntryTemplate loadEntryTemplate(HttpServletRequest request, P8Connection connection, BaseMediator mediator, String templateId, boolean editMode) throws Exception {
		// setup method name
		String methodName = "loadEntryTemplate"; //$NON-NLS-1$

		// log entry to method
		Logger.logDebug(P8EntryTemplate.class, methodName, request, "retrieving entry template document for current or released version"); //$NON-NLS-1$
		
		// fetch document from P8
		Document document = P8Util.getDocument(request, connection, templateId);
		
		// get appropriate current or released version based on edit mode
		VersionSeries vs = (VersionSeries)document.getProperties().getEngineObjectValue("VersionSeries"); //$NON-NLS-1$
		// Edit mode always works on the current version. Otherwise the released version is used,
		// falling back to the current version when nothing has been released.
		if (editMode == true) {
			document = (Document)vs.get_CurrentVersion();			// edit mode, use current version
		} else {
			document = (Document)vs.get_ReleasedVersion();			// not edit mode, use released version
			if (document == null) {									// in case there's no released version of the entry template document, use current
				document = (Document)vs.get_CurrentVersion();
			}
		}
		
		// return entry template
		P8EntryTemplate entryTemplate = getEntryTemplate(request, connection, mediator, document, editMode);
		return entryTemplate;
	}

	// Get entry template from document
	private static P8EntryTemplate getEntryTemplate(HttpServletRequest request, P8Connection connection, BaseMediator mediator, Document document, boolean editMode)
			throws Exception {
		// setup method name
		String methodName = "getEntryTemplate"; //$NON-NLS-1$

		// process or parse entry template
		ContentElement contentElement = (ContentElement) document.get_ContentElements().get(0);
		ContentTransfer contentTransfer = (ContentTransfer)(contentElement);
		InputStream contentStream = null;
		P8EntryTemplate entryTemplate = null;
		try {
			contentStream = contentTransfer.accessContentStream();
			String mimeType = document.get_MimeType();
			// The MIME type decides the format. The four known entry template types hold an XML
			// definition that is parsed below. Any other MIME type is treated as JSON content that
			// is kept as a string.
			if (!mimeType.equals(P8EntryTemplate.MIME_TYPE_DOCUMENT) && !mimeType.equals(P8EntryTemplate.MIME_TYPE_FOLDER) && !mimeType.equals(P8EntryTemplate.MIME_TYPE_CUSTOMOBJECT) && !mimeType.equals(P8EntryTemplate.MIME_TYPE_RECORD)) {		// check if this is an ICN entry template (json object) or a P8 entry template (xml)
				
				entryTemplate = new P8EntryTemplate();				
				// set document reference
				entryTemplate.setTemplateReference(document.getObjectReference());

				// set version series reference
				entryTemplate.setTemplateVersionSeriesReference(((PropertyEngineObject)document.getProperties().get("VersionSeries")).getObjectReference()); //$NON-NLS-1$

				// set name
				ClassDescription classDescription = P8Util.getCachedCD(document.getObjectStore(), P8EntryTemplate.ENTRY_TEMPLATE_CLASS);
				// When the entry template class has no designated name property, the title is read
				// from DocumentTitle. Any exception while reading it falls back to the document
				// name.
				if (classDescription.get_NamePropertyIndex() == null) {
					try {
						entryTemplate.setDisplayName(document.getProperties().getStringValue("DocumentTitle"));				
					} catch (Exception e) {
						// value of document title not available, use name instead
						entryTemplate.setDisplayName(document.get_Name());				
					}
				} else {
					entryTemplate.setDisplayName(document.get_Name());				
				}
				
				// set description
				entryTemplate.setDescription(document.getProperties().getStringValue(P8EntryTemplate.ENTRY_TEMPLATE_DESCRIPTION));				

				// get mime type
				entryTemplate.setMimeTypeString(mimeType);

				// get template type
				entryTemplate.setTypeName(document.getProperties().getStringValue("TargetObjectType"));				

				// get add-to class
				entryTemplate.setAddClassDisplayName(document.getProperties().getStringValue("IcnClassName"));				
				entryTemplate.setAddClassId(document.getProperties().getIdValue("TargetObjectClassId").toString());				

				// read document contents
				BufferedReader br = null;   
				StringBuilder sb = new StringBuilder();   
				String line;   

				try {   
					// No charset is given, so the content is decoded with the platform default
					// charset.
					br = new BufferedReader(new InputStreamReader(contentStream));   
					// readLine drops line breaks, so the JSON is joined into one line. JSON still
					// parses, because a raw line break cannot appear inside a JSON string literal.
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}   
				} catch (IOException e) {
					Logger.logDebug(P8EntryTemplate.class, methodName, request, "Unexpected IOException reading the ICN entry template content: " + Logger.getStackTraceAsString(e));
					throw e;
				} finally {   
					if (br != null) {   
						try {   
							br.close();   
						} catch (IOException e) {
							Logger.logDebug(P8EntryTemplate.class, methodName, request, "Unexpected IOCException closing the ICN entry template content buffered reader: " + Logger.getStackTraceAsString(e));
						}   
					}   
				}

				// convert json object into entry template and save it
				String etJsonString = sb.toString();
				entryTemplate.setJson(etJsonString);

				// get target object store (which may not exist)
				Reference targetOSReference = new com.ibm.ecm.util.p8.P8EntryTemplate.Reference();
				JSONObject etJson = JSONObject.parse(etJsonString);
				// The store is stored in the JSON as an id string, and the folder is read the same
				// way below.
				String targetOSId = (String)etJson.get("objectStore");
				if (targetOSId != null) {
					try {
						ObjectStore targetOS = P8Util.getObjectStore(connection, targetOSId);		// this will fail if the object store no longer exists
						if (targetOS != null) {
							targetOSReference.setId(targetOS.get_ObjectStoreId().toString());
							targetOSReference.setName(targetOS.get_SymbolicName());

						}
					} catch (EngineRuntimeException e) {
						// Only a missing object store is recovered from; every other engine error
						// is rethrown unchanged.
						if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
							throw e;
						}
						// target object store no longer exists; outside edit mode report the error, in edit mode
						// reset to the object store of the filing folder or of the template document
						if (editMode == false) {
							if (mediator != null) {
								mediator.addError("error.exception.openEntryTemplate.invalidItemStorageLocation", document.get_Name());
							}
							throw e;
						}
						
						// try to get object store from folder first (if a filing folder is specified in the json object)
						String fileInFolderId = (String)etJson.get("folder");
						ObjectStore targetOS = null;
						// The folder is looked up in the template document's object store,
						// fetching only its Id. Any failure here leaves targetOS null, so the code
						// falls back to the document's object store below.
						if (fileInFolderId != null && !fileInFolderId.isEmpty()) {
							try {
								PropertyFilter filter = new PropertyFilter();
								filter.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Id", null));				
								Folder folder = Factory.Folder.fetchInstance(document.getObjectStore(), P8Util.getObjectIdentity(fileInFolderId), filter);
								if (folder != null) {
									// The target store is the one that holds the folder, taken
									// from the folder's own object reference.
									targetOS = P8Util.getObjectStore(connection, folder.getObjectReference().getObjectStoreIdentity());
									
									// reset json properties in entry template document if valid
									etJson.put("objectStore", folder.getObjectReference().getObjectStoreIdentity());
									etJson.put("folder", P8Util.getDocId(folder.getObjectReference()));
									// Only the in-memory JSON is rewritten. The template
									// document's content is not saved here.
									entryTemplate.setJson(etJson.toString());		// update entry template object
								}
							} catch (Exception getFolderException) {
								// ignore exception
							}
						}
						
						if (targetOS == null) {
							// no valid filing folder or object store, reset to use default from template document
							targetOS = document.getObjectStore();
							etJson.put("objectStore", document.getObjectReference().getObjectStoreIdentity());
							// The folder is cleared because it cannot be resolved in the store
							// that replaces the missing one.
							etJson.put("folder", null);
							entryTemplate.setJson(etJson.toString());		// update entry template object
						}
						
						// By this point targetOS is set, either from the folder or from the
						// template document.
						targetOSReference.setId(targetOS.get_ObjectStoreId().toString());
						targetOSReference.setName(targetOS.get_SymbolicName());
					}
				}
				entryTemplate.setObjectStore(targetOSReference);

			} else {
				// parse entry template definition
				Logger.logDebug(P8SearchTemplate.class, methodName, request, "parsing entry template"); //$NON-NLS-1$
				entryTemplate =P8EntryTemplate.parse(request,contentStream);
	
				// set mime type
				entryTemplate.setMimeTypeString(mimeType);
			
				// validate permissions for entry template
				entryTemplate.permissions = P8Permission.validateGranteeNames(connection, entryTemplate.getPermissions());
					
				// setup permission display names
				for (P8Permission permission : entryTemplate.getPermissions() ) {
					P8Permission.updatePermissionNames(connection, permission, true, null, null);
				}
				
				// set document reference
				entryTemplate.setTemplateReference(document.getObjectReference());

				// set version series reference
				entryTemplate.setTemplateVersionSeriesReference(((PropertyEngineObject)document.getProperties().get("VersionSeries")).getObjectReference()); //$NON-NLS-1$

				// set name
				ClassDescription classDescription = P8Util.getCachedCD(document.getObjectStore(), P8EntryTemplate.ENTRY_TEMPLATE_CLASS);
				// Same display-name rule as the JSON branch.
				if (classDescription.get_NamePropertyIndex() == null) {
					try {
						entryTemplate.setDisplayName(document.getProperties().getStringValue("DocumentTitle"));				
					} catch (Exception e) {
						// value of document title not available, use name instead
						entryTemplate.setDisplayName(document.get_Name());				
					}
				} else {
					entryTemplate.setDisplayName(document.get_Name());				
				}
				
				// set description
				entryTemplate.setDescription(document.getProperties().getStringValue(P8EntryTemplate.ENTRY_TEMPLATE_DESCRIPTION));				
				
				// verify that target object store from entry template matches target object store from connection information
				String templateOSName = entryTemplate.getObjectStore().getName();
				com.filenet.api.core.ObjectStore templateOS = P8Util.getObjectStore(request, connection, null);
				// Names are compared without regard to case. If no store in the domain has the
				// template's name, the id and name keep the values read from the XML.
				if (!templateOS.get_Name().equalsIgnoreCase(templateOSName)) {
	
					// iterate over domain object stores to try to find a match
					ObjectStoreSet objectStoreSet  = templateOS.get_Domain().get_ObjectStores();
					Iterator iterator = objectStoreSet.iterator();
					while (iterator.hasNext()) {
						com.filenet.api.core.ObjectStore domOS = (com.filenet.api.core.ObjectStore)iterator.next();
						if (domOS.get_Name().equalsIgnoreCase(templateOSName)) {
							entryTemplate.getObjectStore().setId(domOS.get_ObjectStoreId().toString());
							entryTemplate.getObjectStore().setName(domOS.get_SymbolicName());
							break;
						}
					}
				} else {
					// entry template object store matches object store from connection information
					entryTemplate.getObjectStore().setId(templateOS.get_ObjectStoreId().toString());
					entryTemplate.getObjectStore().setName(templateOS.get_SymbolicName());
				}
			}
		}
		finally {
			// The content stream is closed on every path, including when parsing or an engine call
			// throws.
			if (contentStream != null) {
				contentStream.close();
			}
		}
		
		return entryTemplate;
	
	}
		
	// save definition to document
	public void save(HttpServletRequest request, P8Connection connection, String templateId) throws Exception {
			
		// fetch document from p8 using id
		Document document = P8Util.getDocument(request, connection, templateId);
	
		// checkout document
		document.checkout(null, null, null, null);
		
		// save the checkout, passing any error to the caller
		try {
			document.save(RefreshMode.NO_REFRESH);
		} catch (Exception e) {
			// pass error to the caller
			throw e;
		}
		
		// The reservation becomes the new version when it is checked in below as a major version.
		Document updatedDocument = (Document)document.get_Reservation();		
		// The empty filter fetches no extra properties.
		updatedDocument.fetchProperties(new PropertyFilter () {
			// currently, it is not necessary to include anything in our property filter.
		});
		
		ContentElementList contentElementList = Factory.ContentElement.createList();
		ContentTransfer contentTransfer = Factory.ContentTransfer.createInstance();
		contentTransfer.set_ContentType(getMimeType());
		// The content is the UTF-8 bytes of toXML().
		byte templateBytes[] = toXML().getBytes("UTF-8");
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			byteArrayInputStream = new ByteArrayInputStream(templateBytes);
			contentTransfer.setCaptureSource(byteArrayInputStream);
			contentElementList.add(contentTransfer);
			updatedDocument.set_ContentElements(contentElementList);
			updatedDocument.checkin(null, CheckinType.MAJOR_VERSION);
			updatedDocument.save(RefreshMode.NO_REFRESH);
		}
		finally {
			if (byteArrayInputStream != null){
				byteArrayInputStream.close();
			}
		}
	}	

	// save As definition to new
	public Document saveAs(P8Connection connection, String templateName, String description) throws Exception {
		
		ObjectStore objectStore = connection.getObjectStore();
		ClassDescription classDescription = P8Util.getCachedCD(objectStore, P8EntryTemplate.ENTRY_TEMPLATE_CLASS);
		Id id = classDescription.get_Id();
		// The new document is created in the connection's object store, using the id of the
		// EntryTemplate class description from that store.
		Document document = Factory.Document.createInstance(objectStore, id.toString());
		String mimeType = getMimeType();
		
		// use mime type for document, folder, customobject
		document.set_MimeType(mimeType);
		document.getProperties().putObjectValue("DocumentTitle", templateName);
		document.getProperties().putObjectValue(P8EntryTemplate.ENTRY_TEMPLATE_DESCRIPTION, description);
		
		ContentElementList contentElementList = Factory.ContentElement.createList();
		ContentTransfer contentTransfer = Factory.ContentTransfer.createInstance();
		contentTransfer.set_ContentType(mimeType);
		byte templateBytes[] = toXML().getBytes("UTF-8");
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			byteArrayInputStream = new ByteArrayInputStream(templateBytes);
			contentTransfer.setCaptureSource(byteArrayInputStream);
			contentElementList.add(contentTransfer);

			document.set_ContentElements(contentElementList);
			// Auto-classification is turned off for the new template document.
			document.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
			// REFRESH reloads the saved object so the returned document carries server-assigned
			// values.
			document.save(RefreshMode.REFRESH);
		}
		finally {
			if (byteArrayInputStream != null){
				byteArrayInputStream.close();
			}
		}
		
		return document;		
	}	

	// Return entry template XML as a string (currently always empty)
	public String toXML() {
		StringBuffer xml = new StringBuffer();
		return xml.toString();
	}

	// Parse entry template definition, return entry template
	static P8EntryTemplate parse(HttpServletRequest request, InputStream definition) throws IOException, SAXException {
		// setup method name
		String methodName = "parse"; //$NON-NLS-1$

		// log entry to method
		Logger.logEntry(P8EntryTemplate.class, methodName, request);
		
		// setup digester
		Digester digester = new Digester();
		// SimpleRegexMatcher allows wildcards in patterns, but every pattern registered below is a
		// literal path from the entrytemplate root.
		RegexMatcher m = new SimpleRegexMatcher();
		digester.setRules(new RegexRules(m));
		digester.setValidating(false);

		// do not resolve external entities or DTDs
		try {
			// These features stop the parser from reading external entities or DTDs referenced by
			// the definition. The ParserConfigurationException is wrapped so callers only deal
			// with SAXException and IOException.
			digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
			digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			digester.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}

		// setup parsing rules
		addEntryTemplateParsingRules(request, digester);

		// process document
		P8EntryTemplate entryTemplate = (P8EntryTemplate)digester.parse(definition);

		// log exit from method
		Logger.logExit(P8EntryTemplate.class, methodName, request);

		return entryTemplate;
 	} 
	
	// add rules necessary to parse entry template definition
	private static void addEntryTemplateParsingRules(HttpServletRequest request, Digester digester) {
		// setup method name
		String methodName = "addSearchDefinitionParsingRules"; //$NON-NLS-1$

		// log entry to method
		Logger.logEntry(P8EntryTemplate.class, methodName, request);

		// add rule to instantiate EntryTemplate object when entrytemplate element is found
		digester.addObjectCreate("entrytemplate", P8EntryTemplate.class); //$NON-NLS-1$

		// Add rule to set template type name from "entrytemplate/type" element
		digester.addBeanPropertySetter("entrytemplate/type", "typeName"); //$NON-NLS-1$ //$NON-NLS-2$

		digester.addBeanPropertySetter("entrytemplate/classdesc/id", "addClassId");
		digester.addBeanPropertySetter("entrytemplate/classdesc/name", "addClassDisplayName");

		// set target basic object store information
		digester.addObjectCreate("entrytemplate/objectstore", Reference.class); // create EntryTemplate.Reference object when objectstore element is found
		digester.addBeanPropertySetter("entrytemplate/objectstore/id", "id");
		digester.addBeanPropertySetter("entrytemplate/objectstore/name", "name");
		digester.addSetNext("entrytemplate/objectstore", "setObjectStore"); //$NON-NLS-1$ //$NON-NLS-2$

		// set filing folder information
		digester.addObjectCreate("entrytemplate/folder", Reference.class); // create EntryTemplate.Reference object when folder element is found
		digester.addBeanPropertySetter("entrytemplate/folder/id", "id");
		digester.addSetNext("entrytemplate/folder", "setFolder"); //$NON-NLS-1$ //$NON-NLS-2$

		// set latest properties configuration
		digester.addObjectCreate("entrytemplate/propdescs/propdesc", PropertyOptions.class); // create PropertyOptions object when propdesc element is found
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/id", "id");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/symname", "name");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/isvalreq", "isRequiredValue");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/isreadonly", "isReadOnlyValue");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/ishidden", "isHiddenValue");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/setability", "setability");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/cardinality", "cardinalityValue");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/datatype", "dataTypeValue");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/reqclass/symname", "requiredClassName");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/reqclass/dispname", "requiredClassDisplayName");
		// The default value is converted using the data type already stored on the
		// PropertyOptions, so the datatype element must come before propdef. If it does not,
		// dataType is null and getObjectValue takes its fallback branch and keeps the text as a
		// String.
		digester.addRule("entrytemplate/propdescs/propdesc/propdef", new DefaultSingleValueRule(request));
		digester.addRule("entrytemplate/propdescs/propdesc/propdef/values/value", new DefaultMultipleValuesRule(request));
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/propdef/namevalue", "defaultObjectValueName");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/propdef/id", "defaultObjectValueId");
		// This Reference sits above the PropertyOptions on the digester stack. The setNext below
		// passes it to setDefaultObjectValueObjectStore on that PropertyOptions.
		digester.addObjectCreate("entrytemplate/propdescs/propdesc/propdef/objectstore", Reference.class); // create EntryTemplate.Reference object when default object value has an object store
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/propdef/objectstore/id", "id");
		digester.addBeanPropertySetter("entrytemplate/propdescs/propdesc/propdef/objectstore/name", "name");
		digester.addSetNext("entrytemplate/propdescs/propdesc/propdef/objectstore", "setDefaultObjectValueObjectStore");
		// Property options are keyed by id. A later propdesc with the same id replaces the earlier
		// value but keeps its original position in the LinkedHashMap.
		digester.addSetNext("entrytemplate/propdescs/propdesc", "addPropertyOptions");
		
		// set latest version configuration
		digester.addObjectCreate("entrytemplate/version", Option.class); // create Option object when version element is found
		digester.addBeanPropertySetter("entrytemplate/version/value", "isOnValue");
		digester.addBeanPropertySetter("entrytemplate/version/isreadonly", "isReadOnlyValue");
		digester.addBeanPropertySetter("entrytemplate/version/ishidden", "isHiddenValue");
		digester.addSetNext("entrytemplate/version", "setAddAsMinorVersion");

		// set auto classify configuration
		digester.addObjectCreate("entrytemplate/autoclassify", Option.class); // create Option object when autoclassify element is found
		digester.addBeanPropertySetter("entrytemplate/autoclassify/value", "isOnValue");
		digester.addBeanPropertySetter("entrytemplate/autoclassify/isreadonly", "isReadOnlyValue");
		digester.addBeanPropertySetter("entrytemplate/autoclassify/ishidden", "isHiddenValue");
		digester.addSetNext("entrytemplate/autoclassify", "setAutoClassify");

		// set instructions
		digester.addObjectCreate("entrytemplate/instructions/instruction", Instruction.class); // create Instruction object when instruction element is found
		digester.addBeanPropertySetter("entrytemplate/instructions/instruction/name", "name");
		// The value setter relies on the name already being set by the rule above, so the order of
		// the name and value elements in the template matters.
		digester.addBeanPropertySetter("entrytemplate/instructions/instruction/value", "isOnValue");
		digester.addSetNext("entrytemplate/instructions/instruction", "applyInstruction");

		// set security configuration
		digester.addObjectCreate("entrytemplate/securitypolicy", Reference.class); // create Reference object when security policy element is found
		digester.addBeanPropertySetter("entrytemplate/securitypolicy/id", "id");
		digester.addBeanPropertySetter("entrytemplate/securitypolicy/name", "name");
		digester.addSetNext("entrytemplate/securitypolicy", "setSecurityPolicy");
		
		// Add rules to add permission to permission list
		digester.addObjectCreate("entrytemplate/permissions/permission", P8Permission.class); // create Permission object when permission element is found
		digester.addBeanPropertySetter("entrytemplate/permissions/permission/accessmask", "accessMaskValue");
		digester.addBeanPropertySetter("entrytemplate/permissions/permission/accesstype", "accessTypeValue");
		digester.addBeanPropertySetter("entrytemplate/permissions/permission/inheritdepth", "inheritableDepthValue");
		digester.addBeanPropertySetter("entrytemplate/permissions/permission/permissionsource", "permissionSourceValue");
		digester.addBeanPropertySetter("entrytemplate/permissions/permission/granteeid", "id");
		digester.addBeanPropertySetter("entrytemplate/permissions/permission/granteetype", "granteeTypeValue");
		digester.addBeanPropertySetter("entrytemplate/permissions/permission/granteename", "granteeName");		
		digester.addBeanPropertySetter("entrytemplate/permissions/permission/dispname", "displayName");		

		digester.addSetNext("entrytemplate/permissions/permission", "addPermission");
		
		// set up workflow configuration
		digester.addObjectCreate("entrytemplate/workflow", Workflow.class); // create Workflow object when workflow element is found
		digester.addBeanPropertySetter("entrytemplate/workflow/style", "styleName");
		digester.addBeanPropertySetter("entrytemplate/workflow/id", "id");
		digester.addBeanPropertySetter("entrytemplate/workflow/name", "name");
		digester.addBeanPropertySetter("entrytemplate/workflow/verserid", "versionSeriesId");
		digester.addBeanPropertySetter("entrytemplate/workflow/objectstore/name", "objectStoreName");		
		digester.addSetNext("entrytemplate/workflow", "setWorkflow");

		// log exit from method
		Logger.logExit(P8EntryTemplate.class, methodName, request);
	}
			
	// Digester rule to add a single occurence default value
	private static class DefaultSingleValueRule extends Rule {
		private HttpServletRequest request;
		
		public DefaultSingleValueRule(HttpServletRequest request) {
			this.request = request;
		}
		
		/**
		 * The top of the digester stack must be the PropertyOptions created for the enclosing
		 * propdesc. An empty body leaves any existing default unchanged.
		 */
		public void body(String namespace, String name, String text) {
			// setup method name
			String methodName = "DefaultSingleValueRule.body"; //$NON-NLS-1$

			// get top digester from stack
			Digester digester = getDigester();

			// get property options object
			PropertyOptions propOptions = (PropertyOptions)digester.peek();

			// convert value based on property type
			if (text != null && text.length() > 0) {
				// process value
				propOptions.setDefaultValue(P8EntryTemplate.getObjectValue(text, propOptions.getDataType()));
			}
			
			// log trace entry
			Logger.logDebug(P8EntryTemplate.class, methodName, request, "Set entry template property " + propOptions.getName() + " default single value to: " + propOptions.getDefaultValue());
		}
	}

	// Digester rule to add a multiple occurrence default value
	private static class DefaultMultipleValuesRule extends Rule {
		private HttpServletRequest request;
		
		public DefaultMultipleValuesRule(HttpServletRequest request) {
			this.request = request;
		}
		
		public void body(String namespace, String name, String text) {
			// setup method name
			String methodName = "DefaultMultipleValueRule.body"; //$NON-NLS-1$

			// get top digester from stack
			Digester digester = getDigester();

			// get property options object
			PropertyOptions propOptions = (PropertyOptions)digester.peek();

			// get property type
			if (text != null && text.length() > 0) {
				TypeID dataType = propOptions.getDataType();

				// The first value element creates a list typed by the property's data type, and
				// later elements append to it. For example, three STRING values "a", "b", "c" give
				// a StringList [a, b, c]. Types not listed here also get a StringList.
				List values = (List)propOptions.getDefaultValue();
				if (values == null) {
					if (dataType == TypeID.BOOLEAN) {
						values = Factory.BooleanList.createList();
					} else if (dataType == TypeID.DATE) {
						values = Factory.DateTimeList.createList();
					} else if (dataType == TypeID.DOUBLE) {
						values = Factory.Float64List.createList();
					} else if (dataType == TypeID.GUID) {
						values = Factory.IdList.createList();
					} else if (dataType == TypeID.LONG) {
						values = Factory.Integer32List.createList();
					} else if (dataType == TypeID.STRING) {
						values = Factory.StringList.createList();
					} else {
						values = Factory.StringList.createList();
					}
				}
				if (values != null) {
					Object value = P8EntryTemplate.getObjectValue(text, propOptions.getDataType());
					values.add(value);
					propOptions.setDefaultValue(values);
					Logger.logDebug(P8EntryTemplate.class, methodName, request, "Added entry template property " + propOptions.getName() + " default multiple value: " + value);
				}
			}
			

		}
	}
	
	// Process value of default values based on type.
	private static Object getObjectValue(String value, TypeID dataType) {
		Object objValue = null;
	
		// Only the exact text "1" gives true. "true" or "yes" give false.
		if (dataType == TypeID.BOOLEAN) {
			objValue = TRUE.equals(value);
		} else if (dataType == TypeID.DATE) {
			
			// A null or empty date leaves the result null.
			if (value == null || value.length() <= 0) {
				// date not specified, do nothing
			} else {
				Calendar cal = WCDateFormat.parseW3CDate(value, null, null);
				objValue = new Date(cal.getTimeInMillis());
			}
		} else if (dataType == TypeID.DOUBLE) {
			objValue = Double.valueOf(value);
		} else if (dataType == TypeID.GUID) {
			objValue = new Id(value);
		} else if (dataType == TypeID.LONG) {
			// LONG defaults are parsed as 32-bit integers, so "3000000000" throws
			// NumberFormatException. DOUBLE and GUID values that cannot be parsed also throw and
			// end the parse.
			objValue = Integer.valueOf(value);
		} else if (dataType == TypeID.STRING) {
			objValue = value;
		} else {
			objValue = value.toString();
		}
		
		return objValue;
	}
}
