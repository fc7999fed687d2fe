// XML binding of the security manifest documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sec;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Security configuration of a deployed solution: role members, and the privileges of each role on the solution and its case types. privilegeDefinition is the version series id of the privilege definition document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityManifestType", propOrder = {"privilegeDefinition", "applyRoleMembership", "applyAllDiscretionaryTasks", "roleMembership", "solution", "caseType", "administrator"})
public class SecurityManifestType {

	// Written first, because propOrder fixes the element order: privilegeDefinition, the two
	// flags, then the four lists.
	@XmlElement(name = "privilegeDefinition")
	protected String privilegeDefinition;

	// Boolean objects, not primitives, so an unset flag stays null and writes no element.
	@XmlElement(name = "applyRoleMembership")
	protected Boolean applyRoleMembership;

	@XmlElement(name = "applyAllDiscretionaryTasks")
	protected Boolean applyAllDiscretionaryTasks;

	@XmlElement(name = "roleMembership")
	protected List<RoleMembershipType> roleMembership;

	// Role grants for the whole solution, as SolutionSecurityType role lists; caseType below
	// repeats this for each named case type.
	@XmlElement(name = "solution")
	protected List<SolutionSecurityType> solution;

	@XmlElement(name = "caseType")
	protected List<CaseTypeSecurityType> caseType;

	@XmlElement(name = "administrator")
	protected List<AdministratorSecurityType> administrator;

	public String getPrivilegeDefinition() {
		return privilegeDefinition;
	}

	public void setPrivilegeDefinition(String value) {
		this.privilegeDefinition = value;
	}

	/** Absent means false. */
	public boolean isApplyRoleMembership() {
		// Maps null to false, so false and absent read the same. For example, null gives false and
		// Boolean.TRUE gives true.
		return applyRoleMembership == null ? false : applyRoleMembership.booleanValue();
	}

	// Passing null removes the element on the next write, while the getter keeps answering false.
	public void setApplyRoleMembership(Boolean value) {
		this.applyRoleMembership = value;
	}

	// Unlike isApplyRoleMembership, this returns the wrapper, so callers must handle null when the
	// element is absent.
	public Boolean isApplyAllDiscretionaryTasks() {
		return applyAllDiscretionaryTasks;
	}

	public void setApplyAllDiscretionaryTasks(Boolean value) {
		this.applyAllDiscretionaryTasks = value;
	}

	// Each list getter creates its list on first call and returns it live. There are no list
	// setters, so entries are added or removed through these lists.
	public List<RoleMembershipType> getRoleMembership() {
		if (roleMembership == null) {
			roleMembership = new ArrayList<RoleMembershipType>();
		}
		return this.roleMembership;
	}

	public List<SolutionSecurityType> getSolution() {
		if (solution == null) {
			solution = new ArrayList<SolutionSecurityType>();
		}
		return this.solution;
	}

	public List<CaseTypeSecurityType> getCaseType() {
		if (caseType == null) {
			caseType = new ArrayList<CaseTypeSecurityType>();
		}
		return this.caseType;
	}

	public List<AdministratorSecurityType> getAdministrator() {
		if (administrator == null) {
			administrator = new ArrayList<AdministratorSecurityType>();
		}
		return this.administrator;
	}
}
