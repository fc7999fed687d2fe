package com.ibm.casemgmt.intgimpl.secconfig.handler;

import com.filenet.api.core.Connection;
import com.filenet.api.core.Factory;
import com.filenet.api.security.Group;
import com.filenet.api.security.User;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.ibm.casemgmt.intgimpl.secconfig.SecurityHandlerContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base class for privilege handlers. 
 *  
 */
public abstract class PrivilegeHandler {
	
	/**
	 * Logger for this class.
	 */
	protected static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	
	/**
	 * The case type name
	 */
	protected String caseTypeName;	

	/**
	 * The LDAP group list. These can be used to identify permissions.
	 */
	protected List<String> LDAPGroups;

	/**
	 * The LDAP user list. These can be used to identify permissions.
	 */
	protected List<String> LDAPUsers;
	

	/**
	 * The security handler context.
	 */
	protected final SecurityHandlerContext handlerCtx;
	
	/**
	 * The grantee names are the distinguished names for users or groups.
	 */
	protected List<String> granteeNames;
	
	/**
	 * The grantee names for process engine are the short names for users or groups. 
	 * These are used for some privileges like manageRole, startTask, processWork etc.
	 */
	protected List<String> granteeNamesForPE;
	
	/**
	 * The access role name. Every access role has a list of permissions.
	 */
	protected String role;
	
	/**
	 * Constructor. Create a privilege handler. 
	 *  
	 * @param handlerCtx - security handler context.
	 */
	public PrivilegeHandler(SecurityHandlerContext handlerCtx) {
		this.handlerCtx = handlerCtx;
	}
	
	/**
	 * Setter for case type name.
	 * 
	 * @param caseTypeName been processed 
	 */
	public void setCaseTypeName(String caseTypeName) {
		this.caseTypeName = caseTypeName;
	}

	/**
	 * Setter for LDAP Groups. These groups are examined to add ACL entries to the solution.
	 * 
	 * @param LDAPGroups 
	 */
	public void setLDAPGroups(List<String> LDAPGroups) { 
		this.LDAPGroups = LDAPGroups;
	}
	
	/**
	 * Setter for LDAP Users. These users are examined to add ACL entries to the solution.
	 * 
	 * @param LDAPUsers
	 */
	public void setLDAPUsers(List<String> LDAPUsers) {
		this.LDAPUsers = LDAPUsers;
	}
		
	/**
	 * Configure the specific privileges.
	 */
	public abstract void configure();
	
	/**
	 * Load the grantee names. Identify the users and groups by their distinguished names
	 * and, for the process engine, by their short names.
	 */
	protected void loadGranteeNames() {
		// Runs once per handler: after the first call both lists are non-null and later calls
		// return at once, so LDAPGroups or LDAPUsers set afterwards are ignored. Subclasses must
		// call this before reading granteeNames or granteeNamesForPE, which stay null until then.
		if (granteeNames == null && granteeNamesForPE == null) {
			granteeNames = new ArrayList<String>();
			granteeNamesForPE = new ArrayList<String>();

			// get the connection from the source object store.
			Connection connection = handlerCtx.getSourceObjectStore()
					.fetchCEObject().getConnection();

			// A null group or user list counts as empty. Groups are resolved before users, and
			// duplicates are kept.
			if (LDAPGroups != null) {
				for (String group : LDAPGroups) {
					Group CEgroup = Factory.Group.fetchInstance(connection,
							group, null);

					if (CEgroup != null) {
						// Both names are added together, so index i of granteeNames and
						// granteeNamesForPE refers to the same principal.
						granteeNames.add(CEgroup.get_DistinguishedName());
						granteeNamesForPE.add(CEgroup.get_ShortName());
					} else {
						// An unresolved name is logged and skipped rather than failing, so the
						// grantee lists can end up shorter than the input, or empty.
						CaseMgmtLogger.warn(logger, "group " + group + " not found");
					}
				}
			}

			if (LDAPUsers != null) {
				for (String user : LDAPUsers) {
					User CEUser = Factory.User.fetchInstance(connection, user,
							null);
					if (CEUser != null) {
						granteeNames.add(CEUser.get_DistinguishedName());
						granteeNamesForPE.add(CEUser.get_ShortName());
					} else {
						CaseMgmtLogger.warn(logger, "user " + user + " not found");
					}
				}
			}
		}
	}
	
	/**
	 * Set the role for this privilege, if it applies.
	 * 
	 * @param roleName is the accessRole name
	 */
	public void setRole(String roleName) {
		// ProcessWorkPrivilegeHandler uses this as the work queue key, so it must be set before
		// configure.
		role = roleName;
	}
}
