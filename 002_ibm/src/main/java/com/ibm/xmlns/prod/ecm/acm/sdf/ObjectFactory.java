// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory of the bean classes and of the global elements of this namespace.
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _Solution_QNAME = new QName("http://www.ibm.com/xmlns/prod/ecm/acm/sdf", "Solution");

	public ObjectFactory() {
	}

	/**
	 * Each create method returns a new, empty bean; JAXB uses this registry to learn the package's
	 * classes when a context is built from it.
	 */
	public SolutionType createSolutionType() {
		return new SolutionType();
	}

	public OneBPMIntegrationInfoType createOneBPMIntegrationInfoType() {
		return new OneBPMIntegrationInfoType();
	}

	public PropertyDefinitionsType createPropertyDefinitionsType() {
		return new PropertyDefinitionsType();
	}

	public TypeDefinitionsType createTypeDefinitionsType() {
		return new TypeDefinitionsType();
	}

	public ChoiceListDefinitionsType createChoiceListDefinitionsType() {
		return new ChoiceListDefinitionsType();
	}

	public ChoiceListIntegerDefinitionType createChoiceListIntegerDefinitionType() {
		return new ChoiceListIntegerDefinitionType();
	}

	public ChoiceListStringDefinitionType createChoiceListStringDefinitionType() {
		return new ChoiceListStringDefinitionType();
	}

	public CaseTypesType createCaseTypesType() {
		return new CaseTypesType();
	}

	public CaseTypeType createCaseTypeType() {
		return new CaseTypeType();
	}

	public RolePageNamesType createRolePageNamesType() {
		return new RolePageNamesType();
	}

	public RolePageNameType createRolePageNameType() {
		return new RolePageNameType();
	}

	public ViewsType createViewsType() {
		return new ViewsType();
	}

	public ViewType createViewType() {
		return new ViewType();
	}

	public GroupType createGroupType() {
		return new GroupType();
	}

	public CaseStructureType createCaseStructureType() {
		return new CaseStructureType();
	}

	public FolderReferenceType createFolderReferenceType() {
		return new FolderReferenceType();
	}

	/**
	 * The plain ContentType, without a name; DocumentWithContentType has its own factory method
	 * just below.
	 */
	public ContentType createContentType() {
		return new ContentType();
	}

	public DocumentWithContentType createDocumentWithContentType() {
		return new DocumentWithContentType();
	}

	public TasksType createTasksType() {
		return new TasksType();
	}

	public TaskGroupType createTaskGroupType() {
		return new TaskGroupType();
	}

	public TaskType createTaskType() {
		return new TaskType();
	}

	public WorkflowPropertyMapsType createWorkflowPropertyMapsType() {
		return new WorkflowPropertyMapsType();
	}

	public PropertyMapType createPropertyMapType() {
		return new PropertyMapType();
	}

	/**
	 * Solution is the one global element this factory declares, so documents rooted at it bind to
	 * SolutionType.
	 */
	@XmlElementDecl(namespace = "http://www.ibm.com/xmlns/prod/ecm/acm/sdf", name = "Solution")
	public JAXBElement<SolutionType> createSolution(SolutionType value) {
		// SolutionType has no @XmlRootElement, so a solution must be wrapped here before
		// marshalling; the null scope marks Solution as a global element.
		return new JAXBElement<SolutionType>(_Solution_QNAME, SolutionType.class, null, value);
	}
}
