/*
 * Exercises solution administration against content stores set up once by Icm.init() before any
 * test runs. Most tests build a solution definition with Icm.solution, deploy it or run a
 * configurer on it, and then check three things: the integer state properties of its deployment
 * folder, the log documents under DEPLOYMENTS, and the classes, folders and permissions that
 * appear in the target object store. The state helper refreshes the folder before reading, because
 * deployment and configuration write these values after the folder object is obtained. Other tests
 * cover name and prefix validation, copying, export, widget and extension packages, connection
 * definitions, external types and development environment reset. Each test uses its own solution
 * name and prefix, so each one reads its own deployment folder.
 */
package com.ibm.casemgmt.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.security.AccessPermission;
import com.filenet.api.util.Id;
import com.ibm.casemgmt.Icm;
import com.ibm.casemgmt.api.Case;
import com.ibm.casemgmt.api.CaseType;
import com.ibm.casemgmt.api.constants.SolutionDeploymentStatus;
import com.ibm.casemgmt.api.objectref.FolderReference;
import com.ibm.casemgmt.api.tasks.DynamicTask;
import com.ibm.casemgmt.api.tasks.Task;
import com.ibm.casemgmt.intgimpl.audconfig.AuditConfigurer;
import com.ibm.casemgmt.intgimpl.jaxb.JAXBSingleton;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityConfigurer;
import com.ibm.casemgmt.intgimpl.targetos.SolutionDeploymentFolder;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.xmlns.prod.ecm.acm.audit.AuditConfigurationType;
import com.ibm.xmlns.prod.ecm.acm.audit.AuditEntryType;
import com.ibm.xmlns.prod.ecm.acm.audit.AuditManifestType;
import com.ibm.xmlns.prod.ecm.acm.audit.EnumObjectType;
import com.ibm.xmlns.prod.ecm.acm.sdf.CaseStructureType;
import com.ibm.xmlns.prod.ecm.acm.sdf.FolderReferenceType;
import com.ibm.xmlns.prod.ecm.acm.sdf.RolePageNameType;
import com.ibm.xmlns.prod.ecm.acm.sdf.RolePageNamesType;
import com.ibm.xmlns.prod.ecm.acm.sec.PrivilegeType;
import com.ibm.xmlns.prod.ecm.acm.sec.RoleMembershipType;
import com.ibm.xmlns.prod.ecm.acm.sec.RoleType;
import com.ibm.xmlns.prod.ecm.acm.sec.SecurityManifestType;
import com.ibm.xmlns.prod.ecm.acm.sec.SolutionSecurityType;
import com.ibm.xmlns.prod.ecm.acm.sdf.SolutionType;
import com.ibm.xmlns.prod.ecm.acm.sdf.TypeDefinitionsType;
import com.ibm.xmlns.prod.ecm.acm.secdef.EnumPrivileges;
import com.ibm.xmlns.prod.ecm.acm.secdef.PrivilegeDefinitionType;
import com.ibm.xmlns.prod.ecm.acm.secdef.PrivilegeDefinitionsType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDocumentDefinitionType;

/** Solution administration. */
public class AdminTest {
	/**
	 * Path prefix of deployment folders; a solution name plus a child such as "Case
	 * Types/PM_Claim" or "Deployment Log" gives the paths the tests fetch.
	 */
	static final String DEPLOYMENTS = "/IBM Case Manager/Solution Deployments/";

	/**
	 * Runs once for the class, so every test shares the stores Icm exposes (tos, dos, target,
	 * design).
	 */
	@BeforeClass
	public static void init() {
		Icm.init();
	}

	/**
	 * Reads one integer state of a deployment folder. The refresh must come first, or a folder
	 * fetched before deployment finished would show a stale value. intValue() throws
	 * NullPointerException when the property has no value.
	 */
	static int state(Folder deployment, String property) {
		deployment.refresh();
		return deployment.getProperties().getInteger32Value(property).intValue();
	}

	@Test
	public void solutionIsDeployedToTheTargetObjectStore() throws Exception {
		Folder dep = Icm.deploy(Icm.solution("Permits", "PM"));
		// COMPLETE_WITH_WARNINGS rather than COMPLETE is expected because the Review task type has
		// no workflow; the log check below looks for that warning, A0160W.
		assertEquals(SolutionDeploymentStatus.COMPLETE_WITH_WARNINGS.intValue(), state(dep, "CmAcmDeploymentState"));
		assertEquals("PM", dep.getProperties().getStringValue("CmAcmSolutionPrefix"));
		assertEquals("PM_Claim", dep.getProperties().getStringListValue("CmAcmDeployedCaseTypeIdentifiers").get(0));
		// The deployed case type and task type must be subclasses of the case folder and case task
		// classes in the target store.
		assertTrue(Factory.ClassDescription.fetchInstance(Icm.tos, "PM_Claim", null).describedIsOfClass("CmAcmCaseFolder"));
		assertTrue(Factory.ClassDescription.fetchInstance(Icm.tos, "PM_Review", null).describedIsOfClass("CmAcmCaseTask"));
		Folder caseType = Factory.Folder.fetchInstance(Icm.tos, DEPLOYMENTS + "Permits/Case Types/PM_Claim", null);
		assertTrue(caseType.getProperties().getStringValue("CmAcmConfiguration").length() > 0);
		String log = Icm.text(Icm.tos, DEPLOYMENTS + "Permits/Deployment Log");
		assertTrue(log, log.contains("A0108I") && log.contains("A0160W: NO_TASK_WORKFLOW_SPECIFIED: PM_Review"));
		// An empty error log is part of a clean deployment; Icm.text returns the document's
		// content as a string.
		assertEquals("", Icm.text(Icm.tos, DEPLOYMENTS + "Permits/Deployment Error Log"));
	}

	@Test
	public void solutionWithDynamicTasksIsDeployedAndADynamicTaskIsCreatedOnACase() throws Exception {
		SolutionType st = Icm.solution("Flexible", "FX");
		// The only change from the default solution is turning on dynamic tasks for its first case
		// type.
		st.getCaseTypes().getCaseType().get(0).setAllowDynamicTasks(Boolean.TRUE);
		assertEquals(SolutionDeploymentStatus.COMPLETE_WITH_WARNINGS.intValue(), state(Icm.deploy(st), "CmAcmDeploymentState"));
		Case c = Case.createPendingInstance(CaseType.fetchInstance(Icm.target, "FX_Claim"));
		c.getProperties().putObjectValue("FX_Claimant", "Kay");
		// The case is saved before the dynamic task is created on it.
		c.save(RefreshMode.REFRESH, null, null);
		DynamicTask.createPendingInstance("Call back", true, "{}", c).save(RefreshMode.REFRESH);
		Task t = c.fetchTasks().get(0);
		assertTrue(t instanceof DynamicTask);
		assertEquals("Call back", t.getName());
		// The flow data string is kept verbatim and read back through the DynamicTask cast.
		assertEquals("{}", ((DynamicTask) t).getFlowData());
	}

	@Test
	public void newCaseOfADeployedSolutionGetsItsCaseStructureFoldersAndTasks() throws Exception {
		SolutionType st = Icm.solution("Travel", "TR");
		// Builds the structure Receipts containing Scans and sets it as the first case type's
		// whole case structure.
		FolderReferenceType receipts = new FolderReferenceType(), scans = new FolderReferenceType();
		receipts.setName("Receipts");
		scans.setName("Scans");
		receipts.getChildFolder().add(scans);
		st.getCaseTypes().getCaseType().get(0).setCaseStructure(new CaseStructureType());
		st.getCaseTypes().getCaseType().get(0).getCaseStructure().getChildFolder().add(receipts);
		Icm.deploy(st);
		Case c = Case.createPendingInstance(CaseType.fetchInstance(Icm.target, "TR_Claim"));
		c.save(RefreshMode.REFRESH, null, null);
		// iterator().next() takes the first subfolder of the case folder; Receipts is the only
		// folder declared at that level.
		Folder r = (Folder) c.getFolderReference().fetchCEObject().get_SubFolders().iterator().next();
		Folder s = (Folder) r.get_SubFolders().iterator().next();
		assertEquals("Receipts/Scans", r.get_FolderName() + "/" + s.get_FolderName());
		// Folders created from the case structure carry a CmAcmParentCase reference back to the
		// case, checked here on the nested Scans.
		assertEquals(c.getId(), ((Folder) s.getProperties().getObjectValue("CmAcmParentCase")).get_Id());
		// The manual task type's task, ready; none of the discretionary Review.
		List<Task> tasks = c.fetchTasks();
		assertEquals(1, tasks.size());
		// Name and state are joined, so a single assertion shows both on failure.
		assertEquals("Check READY", tasks.get(0).getName() + " " + tasks.get(0).getState());
	}

	@Test
	public void deploymentErrorsFailTheDeploymentAndAreLogged() throws Exception {
		// Three faults are introduced together: the case type loses its views, the first property
		// definition is added twice, and two document types share one symbolic name.
		SolutionType st = Icm.solution("Broken", "BR");
		st.getCaseTypes().getCaseType().get(0).setViews(null);
		st.getProperties().getPropertyDefinition().add(st.getProperties().getPropertyDefinition().get(0));
		st.setDocumentTypes(new TypeDefinitionsType());
		// Each pass creates a new random id, so the two document types clash only on the local
		// name BR_Memo.
		for (int i = 0; i < 2; i++) {
			CmisTypeDocumentDefinitionType memo = new CmisTypeDocumentDefinitionType();
			memo.setId(Id.createId().toString());
			memo.setLocalName("BR_Memo");
			memo.setDisplayName("Memo");
			st.getDocumentTypes().getTypeDefinition().add(memo);
		}
		Folder dep = Icm.deploy(st);
		// These errors set the state to FAILED, and the error log lists all three.
		assertEquals(SolutionDeploymentStatus.FAILED.intValue(), state(dep, "CmAcmDeploymentState"));
		String errors = Icm.text(Icm.tos, DEPLOYMENTS + "Broken/Deployment Error Log");
		assertTrue(errors, errors.contains("A0287E: CASE_TYPE_MISSING_REQUIRED_VIEWS_ENTRY: BR_Claim"));
		assertTrue(errors, errors.contains("A0022E: DUPLICATE_PROPERTY: BR_Claimant"));
		assertTrue(errors, errors.contains("A0043E: DUPLICATE_HANDLER_FOUND: BR_Memo"));
	}

	@Test
	public void rolesGetTheirPrivilegesOnTheDeployedSolution() throws Exception {
		Folder dep = Icm.deploy(Icm.solution("Secured", "SC"));
		// Privilege set Caseworker allows creating cases and adding comments; its name must match
		// the PrivilegeType name used below.
		PrivilegeDefinitionsType defs = new PrivilegeDefinitionsType();
		PrivilegeDefinitionType caseworker = new PrivilegeDefinitionType();
		caseworker.setName("Caseworker");
		caseworker.getAllow().add(EnumPrivileges.CREATE_CASE);
		caseworker.getAllow().add(EnumPrivileges.ADD_COMMENT);
		defs.getPrivilegeDefinition().add(caseworker);
		// Marshals the definitions to XML through the JAXB singleton so they can be stored as a
		// document.
		String xml = JAXBSingleton.getSingleton().getContentAsAString(new com.ibm.xmlns.prod.ecm.acm.secdef.ObjectFactory().createPrivilegeDefinitions(defs));
		// Stored under the solution folder in the design store; the manifest refers to it by its
		// version series id, not by the document id.
		com.filenet.api.core.Document doc = Icm.document(Icm.dos, Icm.folder(Icm.dos, "/IBM Case Manager/Solutions/Secured"), "Privileges",
				xml.getBytes("UTF-8"));
		com.ibm.xmlns.prod.ecm.acm.sec.ObjectFactory of = new com.ibm.xmlns.prod.ecm.acm.sec.ObjectFactory();
		SecurityManifestType manifest = of.createSecurityManifestType();
		manifest.setPrivilegeDefinition(doc.get_VersionSeries().get_Id().toString());
		// The membership puts user1 in the Adjuster role, and the solution entry gives that role
		// the Caseworker privilege set by name.
		RoleMembershipType members = of.createRoleMembershipType();
		members.setRole("Adjuster");
		members.getLdapGroupOrLdapUser().add(of.createLdapUser("user1"));
		manifest.getRoleMembership().add(members);
		SolutionSecurityType solution = of.createSolutionSecurityType();
		RoleType adjuster = of.createRoleType();
		adjuster.setName("Adjuster");
		PrivilegeType privilege = of.createPrivilegeType();
		privilege.setName("Caseworker");
		adjuster.getPrivilege().add(privilege);
		solution.getRole().add(adjuster);
		manifest.getSolution().add(solution);

		// Runs security configuration directly, with a new random id and version "1". The
		// activities manager is built on the deployment folder, which is where the state is read
		// next. The callback passed last has an empty body.
		new SecurityConfigurer(Icm.design, "Secured", Icm.CD, manifest, Id.createId(), "1", Icm.target,
				new SolutionDeploymentFolder.ActivitiesManager(new FolderReference(dep)), () -> {
				}).configure();
		assertEquals(SecurityConfigurationStatus.COMPLETE.intValue(), state(dep, "CmAcmSecurityConfigurationState"));
		assertTrue(Icm.text(Icm.tos, DEPLOYMENTS + "Secured/Security Configuration Log").contains("A0669I"));
		List<String> grantees = new ArrayList<String>();
		Folder caseType = Factory.Folder.fetchInstance(Icm.tos, DEPLOYMENTS + "Secured/Case Types/SC_Claim", null);
		for (Iterator<?> it = caseType.get_Permissions().iterator(); it.hasNext();)
			grantees.add(((AccessPermission) it.next()).get_GranteeName());
		// The grantee appears in its LDAP distinguished form on the case type folder's
		// permissions.
		assertTrue(grantees.toString(), grantees.contains("cn=user1,o=P8Realm"));
	}

	@Test
	public void auditedPropertiesOfACaseTypeAreConfigured() throws Exception {
		Folder dep = Icm.deploy(Icm.solution("Audited", "AU"));
		// The manifest audits the single property AU_Claimant of the case type AU_Claim.
		AuditEntryType entry = new AuditEntryType();
		entry.setProperty("AU_Claimant");
		AuditConfigurationType claim = new AuditConfigurationType();
		claim.setObjectName("AU_Claim");
		claim.setObjectType(EnumObjectType.CASETYPE);
		claim.getAuditEntry().add(entry);
		AuditManifestType manifest = new AuditManifestType();
		manifest.getAuditConfiguration().add(claim);

		// Same construction as the security configurer, here with version "1.0".
		new AuditConfigurer(Icm.design, "Audited", Icm.CD, manifest, Id.createId(), "1.0", Icm.target,
				new SolutionDeploymentFolder.ActivitiesManager(new FolderReference(dep)), () -> {
				}).configure();
		assertEquals(AuditConfigurationStatus.COMPLETE.intValue(), state(dep, "CmAcmAuditConfigurationState"));
		String log = Icm.text(Icm.tos, DEPLOYMENTS + "Audited/Audit Configuration Log");
		assertTrue(log, log.contains("A0701I") && log.contains("A0724I"));
		// The case type's property is audited as its own template, and the update events record it.
		com.filenet.api.admin.PropertyDefinition claimant = null;
		for (Iterator<?> it = Factory.ClassDefinition.fetchInstance(Icm.tos, "AU_Claim", null).get_PropertyDefinitions().iterator(); it.hasNext();) {
			com.filenet.api.admin.PropertyDefinition pd = (com.filenet.api.admin.PropertyDefinition) it.next();
			if ("AU_Claimant".equals(pd.get_SymbolicName()))
				claimant = pd;
		}
		// claimant is still null, and this line throws NullPointerException, if the class has no
		// AU_Claimant property definition.
		Object auditAs = claimant.getProperties().getObjectValue("AuditAs");
		assertEquals("AU_Claimant", ((com.filenet.api.admin.PropertyTemplate) auditAs).get_SymbolicName());
		List<String> updateEvent = new ArrayList<String>();
		// UpdateEvent has to gain a property with the same symbolic name for the audited value to
		// be recorded.
		for (Iterator<?> it = Factory.ClassDefinition.fetchInstance(Icm.tos, "UpdateEvent", null).get_PropertyDefinitions().iterator(); it.hasNext();)
			updateEvent.add(((com.filenet.api.admin.PropertyDefinition) it.next()).get_SymbolicName());
		assertTrue(updateEvent.toString(), updateEvent.contains("AU_Claimant"));
	}

	@Test
	public void newSolutionNamesAndPrefixesAreValidated() throws Exception {
		// Creates Assisted so the name checks below have an existing solution to compare against.
		Icm.solution("Assisted", "AS");
		// A prefix of letters then a digit passes; one starting with a digit, or an empty one,
		// fails with A0835E.
		SolutionAssistantService.validateNewPrefix("AS2");
		assertEquals("A0835E", Icm.failure(() -> SolutionAssistantService.validateNewPrefix("2AS")));
		assertEquals("A0835E", Icm.failure(() -> SolutionAssistantService.validateNewPrefix("")));
		SolutionAssistantService service = new SolutionAssistantService();
		service.validateNewSolutionName(Icm.design, "Assisted", "Assisted Copy", false);
		// Reusing the existing solution's own name gives A0271E; a name with a slash gives A0270E.
		assertEquals("A0271E", Icm.failure(() -> service.validateNewSolutionName(Icm.design, "Assisted", "Assisted", false)));
		assertEquals("A0270E", Icm.failure(() -> service.validateNewSolutionName(Icm.design, "Assisted", "a/b", false)));
		Icm.deploy(Icm.solution("Copied", "CO"));
		// The copy gets a new name and prefix, and the identifiers in its definition change too,
		// so the copy's definition mentions CT_Claim.
		service.copySolution(Icm.design, "Copied", "Copied Twice", "CT", "the copy", false, false);
		Folder copy = Icm.folder(Icm.dos, "/IBM Case Manager/Solutions/Copied Twice");
		assertEquals("CT", copy.getProperties().getStringValue("CmAcmSolutionPrefix"));
		assertTrue(Icm.text(Icm.dos, copy.get_PathName() + "/Solution definition").contains("CT_Claim"));
	}

	@Test
	public void solutionFilesAreExportedWithAManifest() throws Exception {
		// Builds a solution folder by hand with no solution definition, so only its properties and
		// documents are exported.
		Folder sol = Factory.Folder.createInstance(Icm.dos, "CmAcmSolutionFolder");
		sol.set_Parent(Icm.folder(Icm.dos, "/IBM Case Manager/Solutions"));
		sol.set_FolderName("Exported");
		sol.getProperties().putValue("CmAcmSolutionPrefix", "EXP");
		sol.getProperties().putValue("CmAcmIntegrationType", Integer.valueOf(0));
		sol.getProperties().putValue("Description", "exported solution");
		sol.save(RefreshMode.REFRESH);
		Icm.document(Icm.dos, sol, "Rules.js", "var rules = [];".getBytes("UTF-8"));
		// Two separate temporary directories: the export target, and a second path handed to the
		// exporter.
		File dir = Files.createTempDirectory("export").toFile(), tmp = Files.createTempDirectory("exporttmp").toFile();
		List<String> names = new ArrayList<String>();
		// Exported file names get the solution prefix and an underscore in front, so Rules.js
		// becomes EXP_Rules.js.
		for (File f : new ExportSolutionFileSet(dir.getPath(), tmp.getPath()).exportSolutionFileSet(sol))
			names.add(f.getName());
		assertTrue(names.toString(), names.contains("EXP_Manifest.json") && names.contains("EXP_Rules.js"));
		assertEquals("var rules = [];", new String(Files.readAllBytes(new File(dir, "EXP_Rules.js").toPath()), "UTF-8"));
		JSONObject manifest = JSONObject.parse(new String(Files.readAllBytes(new File(dir, "EXP_Manifest.json").toPath()), "UTF-8"));
		assertEquals("Exported", manifest.get("SolutionName"));
		assertEquals("EXP", manifest.get("SolutionPrefix"));
		// For this folder with one document, the manifest lists three exported objects.
		assertEquals(3, ((JSONArray) manifest.get("ExportedObjects")).size());
	}

	@Test
	public void widgetAndExtensionPackagesAreAddedAndRemoved() throws Exception {
		File zip = File.createTempFile("pkg", ".zip");
		// The same temporary file with these fixed bytes serves as the archive for both packages
		// below.
		Files.write(zip.toPath(), new byte[] { 80, 75, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		WidgetsPackage.createWidgetsPackage(Icm.design, "ClaimWidgets", "1.2", "claim widgets", zip, false);
		WidgetsPackage w = WidgetsPackage.fetchWidgetsPackage(Icm.design, "ClaimWidgets");
		assertEquals("1.2", w.getVersionNumber());
		assertEquals("claim widgets", w.getDescription());
		WidgetsPackage.removeWidgetsPackage(Icm.design, "ClaimWidgets");
		// The count of 0 holds only if the design store has no other widget packages when this
		// test runs.
		assertEquals(0, WidgetsPackage.fetchAllPackages(Icm.design).size());
		ExtensionsPackage.createExtensionsPackage(Icm.design, "ClaimExtensions", "2.0", "claim extensions", zip, true);
		ExtensionsPackage e = ExtensionsPackage.fetchExtensionsPackage(Icm.design, "ClaimExtensions");
		assertEquals("2.0", e.getVersionNumber());
		// The extension package was created with true as its last argument, and it reports a web
		// app module.
		assertTrue(e.hasWebAppModule());
		ExtensionsPackage.removeExtensionsPackage(Icm.design, "ClaimExtensions");
		assertEquals(0, ExtensionsPackage.fetchAllPackages(Icm.design).size());
	}

	@Test
	public void connectionDefinitionsAreCreatedListedAndDeleted() {
		// The Icm helper returns a definition named Test for connection point CP1; the description
		// is saved separately through saveProperties.
		ConnectionDefinition cd = Icm.connectionDefinition("Test", "CP1");
		cd.setDescription("test system");
		cd.saveProperties();
		ConnectionDefinition read = ConnectionDefinition.fetchConnectionDefinition(Icm.design, "Test");
		assertEquals("CP1", read.getConnectionPoint());
		assertEquals("test system", read.getDescription());
		// The target store name is not set in this test, so it comes from the Icm helper.
		assertEquals("TARGET", read.getTargetObjectStoreName());
		assertTrue(names().contains("Test"));
		read.delete();
		assertTrue(!names().contains("Test"));
		// Creating a definition under the name Icm.CD, which the other tests use as an existing
		// definition, fails with A0288E.
		assertEquals("A0288E", Icm.failure(() -> ConnectionDefinition.createConnectionDefinition(Icm.design, Icm.CD)));
	}

	/**
	 * Reads the names of all connection definitions on every call, so the check after delete sees
	 * the current list.
	 */
	static List<String> names() {
		List<String> l = new ArrayList<String>();
		for (ConnectionDefinition c : ConnectionDefinition.fetchConnectionDefinitions(Icm.design))
			l.add(c.getName());
		return l;
	}

	@Test
	public void externalTypesAreTheItemTypesOfTheIntegratedLibrary() {
		// External types come from an external repository; a P8 connection definition has none.
		assertEquals("A0310E", Icm.failure(() -> ExternalTypes.fetchExternalTypesByToken(Icm.design, Icm.CD)));
		// For the CM8 library, the map returned for a token has Invoice both as the key and as the
		// value checked.
		assertEquals("Invoice", ExternalTypes.fetchExternalTypesByToken(Icm.cm8("CM8"), "CM8").get("Invoice"));
		ExternalTypeDefinition memo = ExternalTypeDefinition.fetchExternalTypeDefByToken(Icm.URI, "OS1", "CM8", "Memo");
		assertEquals("cmis:document true", memo.getBaseId() + " " + memo.getVersionable());
		// Without a token the library is logged on with the given user and password.
		assertEquals("Memo", ExternalTypeDefinition.fetchExternalTypeDefinition(Icm.URI, "OS1", "CM8", "Memo", "USER1", "password").getSymbolicName());
		// The same call with a wrong password fails with A0523E.
		assertEquals("A0523E", Icm.failure(() -> ExternalTypeDefinition.fetchExternalTypeDefinition(Icm.URI, "OS1", "CM8", "Memo", "USER1", "wrong")));
	}

	@Test
	public void resetStatusOfTheDevelopmentEnvironment() throws Exception {
		// A name with no folder under DevEnvReinitInfo fails with A0302E.
		assertEquals("A0302E", Icm.failure(() -> DevelopmentEnvironment.getResetStatus(Icm.design, "Never")));
		// Creating the Fresh folder is enough for a status to be read: Initiated, with
		// REINIT_STATUS_NOT_AVAILABLE in the message.
		Icm.folder(Icm.dos, "/IBM Case Manager/Datasets/DevEnvReinitInfo/Fresh");
		DevelopmentEnvironment.ResetStatus s = DevelopmentEnvironment.getResetStatus(Icm.design, "Fresh");
		assertEquals("Initiated", s.getStatus());
		assertTrue(s.getMessage(), s.getMessage().contains("REINIT_STATUS_NOT_AVAILABLE"));
		// Maps connection point CP3 to the target store's id through a system property before a
		// definition for CP3 is created.
		System.setProperty("filenet.pe.CP3.objectStoreId", Icm.tos.get_Id().toString());
		Icm.connectionDefinition("Reset", "CP3");
		Icm.folder(Icm.dos, "/IBM Case Manager/Datasets/DevEnvReinitInfo/Reset");
		DevelopmentEnvironment.reSet(Icm.URI, Icm.design, "Reset", "false");
		// Polls up to 100 times, 100 ms apart (about 10 s), until REINIT_SUCCEEDED appears. The
		// assertion after the loop shows the last message if it never does.
		for (int i = 0; i < 100 && !(s = DevelopmentEnvironment.getResetStatus(Icm.design, "Reset")).getMessage().contains("REINIT_SUCCEEDED"); i++)
			Thread.sleep(100);
		assertTrue(s.getMessage(), s.getMessage().contains("REINIT_SUCCEEDED"));
	}

	@Test
	public void aRolePageEntryWithoutACasePageNameDoesNotFailTheDeployment() throws Exception {
		SolutionType st = Icm.solution("RolePages", "RP");
		// The entry names a role but no case page; deployment still ends COMPLETE_WITH_WARNINGS
		// rather than FAILED.
		RolePageNameType entry = new RolePageNameType();
		entry.setRoleName("Adjuster");
		st.getCaseTypes().getCaseType().get(0).setRolePageNames(new RolePageNamesType());
		st.getCaseTypes().getCaseType().get(0).getRolePageNames().getRolePageName().add(entry);
		assertEquals(SolutionDeploymentStatus.COMPLETE_WITH_WARNINGS.intValue(), state(Icm.deploy(st), "CmAcmDeploymentState"));
	}

	@Test
	public void cm8SettingsOfAConnectionDefinitionAreSaved() {
		ConnectionDefinition cd = ConnectionDefinition.createConnectionDefinition(Icm.design, "CM8Settings");
		cd.setCM8LibraryName("ICMNLSDB");
		// Saved with save(), where the other connection definition test used saveProperties.
		cd.save();
		ConnectionDefinition read = ConnectionDefinition.fetchConnectionDefinition(Icm.design, "CM8Settings");
		assertEquals("ICMNLSDB", read.getCM8LibraryName());
		// Deleted at the end, so the name CM8Settings can be created again in a later run.
		read.delete();
	}

	@Test
	public void anEmptySolutionFileIsExported() throws Exception {
		Folder sol = Factory.Folder.createInstance(Icm.dos, "CmAcmSolutionFolder");
		sol.set_Parent(Icm.folder(Icm.dos, "/IBM Case Manager/Solutions"));
		sol.set_FolderName("Empty");
		sol.getProperties().putValue("CmAcmSolutionPrefix", "EMP");
		sol.getProperties().putValue("CmAcmIntegrationType", Integer.valueOf(0));
		sol.save(RefreshMode.REFRESH);
		// The document has empty content; its export must be a zero-length EMP_Rules.js.
		Icm.document(Icm.dos, sol, "Rules.js", new byte[0]);
		File dir = Files.createTempDirectory("export").toFile(), tmp = Files.createTempDirectory("exporttmp").toFile();
		new ExportSolutionFileSet(dir.getPath(), tmp.getPath()).exportSolutionFileSet(sol);
		assertEquals(0, new File(dir, "EMP_Rules.js").length());
	}
}
