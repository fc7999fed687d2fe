/*
 * Runs a manual end-to-end check of redaction roles and policies against a live repository,
 * started from main. main connects with fixed credentials, pushes the resulting subject as the
 * current user and opens an object store. It saves the connection and store in static fields that
 * the instance methods then read. createRoles runs before createRedactionPolicy, because the
 * second step looks up the roles named "Author" and "User Role" that the first one creates. The
 * other instance methods store or print redaction reasons, and main does not call them.
 */
package com.ibm.ecm.redaction.test;

import com.filenet.api.constants.AccessType;
import com.filenet.api.core.Connection;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.redaction.P8RedactionPolicyService;
import com.ibm.ecm.redaction.P8RedactionSecurityService;
import com.ibm.ecm.redaction.RedactionPolicy;
import com.ibm.ecm.redaction.RedactionReason;
import com.ibm.ecm.redaction.util.RedactionReasonUtil;
import com.ibm.ecm.security.AccessControlList;
import com.ibm.ecm.security.AccessControlListData;
import com.ibm.ecm.security.Assignee;
import com.ibm.ecm.security.Role;
import com.ibm.ecm.security.SecurityConstants;
import com.ibm.ecm.security.p8.P8AccessControlListData;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

public class RedactionPolicyTest {

	/**
	 * Static so the instance methods can reach the connection objects set up by main; they stay
	 * null until main has run.
	 */
	public static Connection conn;
	public static P8Connection p8Connection;
	public static Subject subject;
	public static Domain domain;
	public static ObjectStore objectStore;
	
	/**
	 * createRedactionPolicy declares a local list with the same name, so that method does not
	 * touch this field.
	 */
	public static List<Role> redactionRoles = new ArrayList<Role>();

	static String ceUri = "http://localhost:9081/wsi/FNCEWS40MTOM/";
	
	public static void main(String[] args) {
		try {
			RepositoryConfig repoConfig = null;

			try {
				// A failure here is only printed, and main still goes on to read the repository
				// configuration.
				Config.initialize("true", null, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			repoConfig = Config.getRepositoryConfig("navigator", "RRBTerravm48");
			Logger.setLogLevel(4);
			Logger.logError(RedactionPolicyTest.class, "RedactionPolicyTest", Logger.getLoggingContext(),
					"Setting user-defined privileges to: ");

			conn = Factory.Connection.getConnection(ceUri);
			subject = UserContext.createSubject(conn, "p8admin", "PASSWORD_PLACEHOLDER", "FileNetP8WSI");
			// Pushing the subject makes the following repository calls run as that user until the
			// matching popSubject below.
			UserContext.get().pushSubject(subject);
			domain = Factory.Domain.getInstance(conn, "P8");
			System.out.println("Obtained the P8 Domain.");
			objectStore = Factory.ObjectStore.fetchInstance(domain, "sandbox2", null);
			// Bundles the raw connection, subject, domain, object store name and repository
			// configuration into the single object that the redaction services take.
			p8Connection = new P8Connection(conn, "P8Admin", subject, domain, objectStore.get_SymbolicName(), ceUri, false,
					repoConfig);

			// Order matters: the policy step looks up roles by the names createRoles gives them.
			RedactionPolicyTest rrb = new RedactionPolicyTest();
			rrb.createRoles();
			rrb.createRedactionPolicy();

			UserContext.get().popSubject();
		} catch (Exception te) {
			te.printStackTrace();
		}

	}

	public void retrieveRedactionReasons() {
		// Passes null as the only argument and prints each returned reason with its toString.
		List<RedactionReason> redactionReasons = RedactionReasonUtil.retrieveRedactionReasons(null);
		
		Iterator<RedactionReason> iterator = redactionReasons.iterator();
		while(iterator.hasNext()) {
			RedactionReason redactionReason = iterator.next();
			System.out.println(redactionReason.toString());
		}
	}

	public void createRedactionPolicy() {
		try {
			// Builds two separate access lists, each holding one identical allow entry. The
			// security-adapter list and the redaction-object list are then passed, in that order,
			// to createRedactionPolicyObj.
			List<AccessControlListData> redactionAclData = new ArrayList<AccessControlListData>();
			AccessControlList redactionObjACL = new AccessControlList("", redactionAclData);
			AccessControlListData aclITem1 = new P8AccessControlListData(Logger.getLoggingContext(),
					"p8admin", null, SecurityConstants.PrincipalType.USER, Integer.parseInt("998903"),
					P8AccessControlListData.InheritableDepth.NONE, null, AccessType.ALLOW);
			redactionAclData.add(aclITem1);

			List<AccessControlListData> securityAdapterAclData = new ArrayList<AccessControlListData>();
			AccessControlList securityAdapterObjACL = new AccessControlList("", securityAdapterAclData);
			AccessControlListData aclITem1s = new P8AccessControlListData(Logger.getLoggingContext(),
					"p8admin", null, SecurityConstants.PrincipalType.USER, Integer.parseInt("998903"),
					P8AccessControlListData.InheritableDepth.NONE, null, AccessType.ALLOW);
			securityAdapterAclData.add(aclITem1s);

			P8RedactionSecurityService securityService = new P8RedactionSecurityService(null, p8Connection, objectStore,
					P8SecurityService.POLICY_CLASS_TYPE);
			
			// Looks the role up by the name createRoles gives the author role; the result is
			// printed and added to the policy as returned.
			Role role = securityService.retrieveRoleByName("Author", false);
			System.out.println("found role: " + role);
			
			P8RedactionPolicyService policyService = new P8RedactionPolicyService(p8Connection, null);
			
			// The policy covers every reason the utility returns. The same list is later passed to
			// assignPolicyToRedactionReasonAdapters, so both steps work on one set of reasons.
			List<RedactionReason> redactionReasons = RedactionReasonUtil.retrieveRedactionReasons(null);			
			
			List<Role> redactionRoles = new ArrayList<Role>();
			redactionRoles.add(role);
			
			Role role2 = securityService.retrieveRoleByName("User Role", false);
			redactionRoles.add(role2);
			
			// Uses the five-argument constructor, so the policy type stays USER.
			RedactionPolicy redactionPolicy = new RedactionPolicy("1", "Reaction Policy", "Reaction Policy Test", redactionReasons, redactionRoles);
			
			CustomObject cboPolicy = policyService.createRedactionPolicyObj(redactionPolicy,
					securityAdapterObjACL, redactionObjACL);
			System.out.println("create policy object");
			
			// Needs the custom object returned by the create call, so it must run after that call.
			// It receives the redaction-object access list, not the security-adapter one.
			securityService.assignPolicyToRedactionReasonAdapters(redactionReasons, cboPolicy, redactionObjACL);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void createRoles() {
		try {
			P8RedactionSecurityService securityService = new P8RedactionSecurityService(null, p8Connection, objectStore,
					P8SecurityService.POLICY_CLASS_TYPE);

			ArrayList<String> userRolePrivs = new ArrayList<String>();
			userRolePrivs.add("viewItemProperties");

			ArrayList<Assignee> assignees = new ArrayList<Assignee>();			
			assignees.add(new Assignee("p8admin",SecurityConstants.PrincipalType.USER, AccessType.ALLOW));
			assignees.add(new Assignee("TSUser01",SecurityConstants.PrincipalType.USER, AccessType.DENY));
			assignees.add(new Assignee("TSUser02",SecurityConstants.PrincipalType.USER, AccessType.DENY));
			
			// The user role gets id 2, the USER type, one privilege and three assignees: one
			// allowed and two denied.
			Role userRole = new Role("2", "User Role", "User Role", userRolePrivs, assignees, SecurityConstants.RoleType.USER);

			ArrayList<String> authorRolePrivs = new ArrayList<String>();
			authorRolePrivs.add("viewItemProperties");

			assignees = new ArrayList<Assignee>();
			assignees.add(new Assignee("p8admin",SecurityConstants.PrincipalType.USER, AccessType.ALLOW));
			assignees.add(new Assignee("TSUser03",SecurityConstants.PrincipalType.USER, AccessType.ALLOW));
			
			// The author role gets id 1, the AUTHOR type and two allowed assignees.
			Role authorRole = new Role("1","Author", "Author Role", userRolePrivs, assignees, SecurityConstants.RoleType.AUTHOR);

			// One access list, holding an allow entry and a deny entry, is shared by both roles
			// created below.
			List<AccessControlListData> redactionAclData = new ArrayList<AccessControlListData>();
			AccessControlList redactionObjACL = new AccessControlList("", redactionAclData);
			AccessControlListData aclITem1 = new P8AccessControlListData(Logger.getLoggingContext(),
					"p8admin", null, SecurityConstants.PrincipalType.USER, Integer.parseInt("998903"),
					P8AccessControlListData.InheritableDepth.NONE, null, AccessType.ALLOW);
			redactionAclData.add(aclITem1);
			AccessControlListData aclItem4 = new P8AccessControlListData(
					Logger.getLoggingContext(), "tester1", null,
					SecurityConstants.PrincipalType.USER,
					Integer.parseInt("132599"),
					P8AccessControlListData.InheritableDepth.NONE, null,
					AccessType.DENY);
			redactionAclData.add(aclItem4);

			// The author role is created before the user role.
			securityService.createRedactionRole(authorRole, redactionObjACL);
			securityService.createRedactionRole(userRole, redactionObjACL);
			
			System.out.println("add role: " + authorRole);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds two reasons, one through setters and one from a JSON object with the keys
	 * description, name, id and application, then hands both to storeRedactionReasons with a null
	 * first argument.
	 */
	public void storeRedactionReasons() {
		List<RedactionReason> redactionReasons = new ArrayList<RedactionReason>();
		
		RedactionReason redactionReason = new RedactionReason();
		redactionReason.setDescription("Social Security Data");
		redactionReason.setName("SSN Data");
		redactionReason.setId("1");
		redactionReasons.add(redactionReason);
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("description", "Credit Card Data");
		jsonObject.put("name", "CC Data");
		jsonObject.put("id", "2");
		jsonObject.put("application", "2");
		redactionReason = new RedactionReason(jsonObject);		
					
		redactionReasons.add(redactionReason);
		
		RedactionReasonUtil.storeRedactionReasons(null, redactionReasons);
	}	

}
