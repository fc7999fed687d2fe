// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A case type of a solution.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CaseTypeType", propOrder = {"id", "name", "displayName", "description", "caseTitle", "initiatingDocumentType", "hashTimePattern", "allowExternalDocuments", "copyExternalDocumentTitle", "allowBoxCollaboration", "allowDynamicTasks", "casePageName", "caseCreationPageName", "caseSplitPageName", "dynamicStepPageName", "rolePageNames", "defaultDataView", "views", "caseProperties", "caseStructure", "tasks", "processDefinition"})
public class CaseTypeType {

	// Fields map one to one onto child elements of the same name, read and written directly by
	// JAXB because of field access; a field added here must also be listed in propOrder, which
	// fixes the element order on output.
	@XmlElement(name = "id")
	protected String id;

	@XmlElement(name = "name")
	protected String name;

	@XmlElement(name = "displayName")
	protected String displayName;

	@XmlElement(name = "description")
	protected String description;

	@XmlElement(name = "caseTitle")
	protected String caseTitle;

	@XmlElement(name = "initiatingDocumentType")
	protected String initiatingDocumentType;

	// Enum-typed element: JAXB converts the XML text to a constant of EnumHashTimePattern, and an
	// absent element leaves the field null.
	@XmlElement(name = "hashTimePattern")
	protected EnumHashTimePattern hashTimePattern;

	// The four flags are Boolean wrappers, not primitives, so null records that the element was
	// absent, distinct from an explicit false; callers testing them must check for null before
	// unboxing.
	@XmlElement(name = "allowExternalDocuments")
	protected Boolean allowExternalDocuments;

	@XmlElement(name = "copyExternalDocumentTitle")
	protected Boolean copyExternalDocumentTitle;

	@XmlElement(name = "allowBoxCollaboration")
	protected Boolean allowBoxCollaboration;

	@XmlElement(name = "allowDynamicTasks")
	protected Boolean allowDynamicTasks;

	@XmlElement(name = "casePageName")
	protected String casePageName;

	@XmlElement(name = "caseCreationPageName")
	protected String caseCreationPageName;

	@XmlElement(name = "caseSplitPageName")
	protected String caseSplitPageName;

	@XmlElement(name = "dynamicStepPageName")
	protected String dynamicStepPageName;

	// Nested complex elements such as this one are held as their own bound types and stay null
	// when absent; unlike the list getters in this package, these getters never create a default
	// object.
	@XmlElement(name = "rolePageNames")
	protected RolePageNamesType rolePageNames;

	@XmlElement(name = "defaultDataView")
	protected String defaultDataView;

	@XmlElement(name = "views")
	protected ViewsType views;

	@XmlElement(name = "caseProperties")
	protected PropertyDefinitionsType caseProperties;

	@XmlElement(name = "caseStructure")
	protected CaseStructureType caseStructure;

	@XmlElement(name = "tasks")
	protected TasksType tasks;

	// The processDefinition element is last in propOrder, so JAXB writes it after tasks.
	@XmlElement(name = "processDefinition")
	protected ContentType processDefinition;

	// Accessors get and set fields with no validation or defaulting; JAXB itself does not call
	// them under field access.
	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getCaseTitle() {
		return caseTitle;
	}

	public void setCaseTitle(String value) {
		this.caseTitle = value;
	}

	public String getInitiatingDocumentType() {
		return initiatingDocumentType;
	}

	public void setInitiatingDocumentType(String value) {
		this.initiatingDocumentType = value;
	}

	public EnumHashTimePattern getHashTimePattern() {
		return hashTimePattern;
	}

	public void setHashTimePattern(EnumHashTimePattern value) {
		this.hashTimePattern = value;
	}

	// Returns the wrapper as stored; using it in a boolean context when the element was absent
	// throws NullPointerException from unboxing.
	public Boolean isAllowExternalDocuments() {
		return allowExternalDocuments;
	}

	public void setAllowExternalDocuments(Boolean value) {
		this.allowExternalDocuments = value;
	}

	public Boolean isCopyExternalDocumentTitle() {
		return copyExternalDocumentTitle;
	}

	public void setCopyExternalDocumentTitle(Boolean value) {
		this.copyExternalDocumentTitle = value;
	}

	public Boolean isAllowBoxCollaboration() {
		return allowBoxCollaboration;
	}

	public void setAllowBoxCollaboration(Boolean value) {
		this.allowBoxCollaboration = value;
	}

	public Boolean isAllowDynamicTasks() {
		return allowDynamicTasks;
	}

	public void setAllowDynamicTasks(Boolean value) {
		this.allowDynamicTasks = value;
	}

	public String getCasePageName() {
		return casePageName;
	}

	public void setCasePageName(String value) {
		this.casePageName = value;
	}

	public String getCaseCreationPageName() {
		return caseCreationPageName;
	}

	public void setCaseCreationPageName(String value) {
		this.caseCreationPageName = value;
	}

	public String getCaseSplitPageName() {
		return caseSplitPageName;
	}

	public void setCaseSplitPageName(String value) {
		this.caseSplitPageName = value;
	}

	public String getDynamicStepPageName() {
		return dynamicStepPageName;
	}

	public void setDynamicStepPageName(String value) {
		this.dynamicStepPageName = value;
	}

	public RolePageNamesType getRolePageNames() {
		return rolePageNames;
	}

	public void setRolePageNames(RolePageNamesType value) {
		this.rolePageNames = value;
	}

	public String getDefaultDataView() {
		return defaultDataView;
	}

	public void setDefaultDataView(String value) {
		this.defaultDataView = value;
	}

	public ViewsType getViews() {
		return views;
	}

	public void setViews(ViewsType value) {
		this.views = value;
	}

	// Returns null until a value is set or unmarshalled, so callers must create and set a
	// PropertyDefinitionsType before filling it.
	public PropertyDefinitionsType getCaseProperties() {
		return caseProperties;
	}

	public void setCaseProperties(PropertyDefinitionsType value) {
		this.caseProperties = value;
	}

	// Returns null when the case type has no caseStructure element; otherwise the returned object
	// is live, so changes to its lists are marshalled with this case type.
	public CaseStructureType getCaseStructure() {
		return caseStructure;
	}

	public void setCaseStructure(CaseStructureType value) {
		this.caseStructure = value;
	}

	// Like the other nested getters, returns the stored reference, so setting a new TasksType
	// replaces the old object whole.
	public TasksType getTasks() {
		return tasks;
	}

	public void setTasks(TasksType value) {
		this.tasks = value;
	}

	// May return null; a caller reading the process definition must handle an absent element.
	public ContentType getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ContentType value) {
		this.processDefinition = value;
	}
}
