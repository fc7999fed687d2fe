// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A solution: its properties, choice lists, document types and case types, and the content documents of its process configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SolutionType", propOrder = {"name", "displayName", "description", "prefix", "productVersion", "oneBPMIntegrationInfo", "properties", "choiceLists", "documentTypes", "caseTypes", "processConfiguration", "globalProcessCollection"})
public class SolutionType {

	// propOrder fixes the output order: the five strings first, then the BPM info, the definition
	// containers, and the two content references.
	@XmlElement(name = "name")
	protected String name;

	@XmlElement(name = "displayName")
	protected String displayName;

	@XmlElement(name = "description")
	protected String description;

	@XmlElement(name = "prefix")
	protected String prefix;

	@XmlElement(name = "productVersion")
	protected String productVersion;

	// Optional; null when the solution carries no BPM process application information.
	@XmlElement(name = "oneBPMIntegrationInfo")
	protected OneBPMIntegrationInfoType oneBPMIntegrationInfo;

	// The container getters below return null when their element is absent, unlike the list
	// getters inside the containers, so call getProperties() and check for null before calling
	// getPropertyDefinition().
	@XmlElement(name = "properties")
	protected PropertyDefinitionsType properties;

	// Null when absent; otherwise its list holds integer or string choice lists.
	@XmlElement(name = "choiceLists")
	protected ChoiceListDefinitionsType choiceLists;

	// Typed by TypeDefinitionsType, which ObjectFactory also constructs.
	@XmlElement(name = "documentTypes")
	protected TypeDefinitionsType documentTypes;

	// Null when absent, so getCaseTypes().getCaseType() throws NullPointerException for a solution
	// without case types.
	@XmlElement(name = "caseTypes")
	protected CaseTypesType caseTypes;

	// Declared as ContentType, so the document may supply a DocumentWithContentType here through
	// xsi:type, and callers should not assume the exact class.
	@XmlElement(name = "processConfiguration")
	protected ContentType processConfiguration;

	// Same declared type as processConfiguration, with the same possible subclass.
	@XmlElement(name = "globalProcessCollection")
	protected ContentType globalProcessCollection;

	// Returns the stored name as is, possibly null.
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

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String value) {
		this.prefix = value;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String value) {
		this.productVersion = value;
	}

	public OneBPMIntegrationInfoType getOneBPMIntegrationInfo() {
		return oneBPMIntegrationInfo;
	}

	// Null removes the BPM info element on marshalling.
	public void setOneBPMIntegrationInfo(OneBPMIntegrationInfoType value) {
		this.oneBPMIntegrationInfo = value;
	}

	public PropertyDefinitionsType getProperties() {
		return properties;
	}

	public void setProperties(PropertyDefinitionsType value) {
		this.properties = value;
	}

	public ChoiceListDefinitionsType getChoiceLists() {
		return choiceLists;
	}

	public void setChoiceLists(ChoiceListDefinitionsType value) {
		this.choiceLists = value;
	}

	public TypeDefinitionsType getDocumentTypes() {
		return documentTypes;
	}

	public void setDocumentTypes(TypeDefinitionsType value) {
		this.documentTypes = value;
	}

	// Returns null when absent; see the note on properties.
	public CaseTypesType getCaseTypes() {
		return caseTypes;
	}

	public void setCaseTypes(CaseTypesType value) {
		this.caseTypes = value;
	}

	public ContentType getProcessConfiguration() {
		return processConfiguration;
	}

	// Accepts either ContentType or DocumentWithContentType.
	public void setProcessConfiguration(ContentType value) {
		this.processConfiguration = value;
	}

	public ContentType getGlobalProcessCollection() {
		return globalProcessCollection;
	}

	public void setGlobalProcessCollection(ContentType value) {
		this.globalProcessCollection = value;
	}
}
