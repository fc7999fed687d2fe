package com.ibm.casemgmt.intgimpl.audconfig;

import com.ibm.xmlns.prod.ecm.acm.audit.AuditEntryType;
import com.ibm.xmlns.prod.ecm.acm.audit.EnumObjectType;

import java.util.HashMap;

/**
 * Audit Definition class to be used when recording auditing element entries from the design Audit XML.
 */

public class AuditDefinition {
	/**
	 * Package-private, so classes in this package can read and change these fields directly.
	 */
	String auditName;
	EnumObjectType auditType;

	/**
	 * Holds the manifest entries for an audit element
	 */
	 HashMap<String,AuditEntryType> auditEntryMap = new HashMap<String,AuditEntryType>();

	/**
	 * Constructor of AuditDefinition
	 * @param name		The audit definition name
	 * @param type		The audit definition type
	 * @param audEntryMap The auditEntry Hashmap
	 */
	protected AuditDefinition(String name, EnumObjectType type,HashMap<String,AuditEntryType> audEntryMap) {
		this.auditName = name;
		this.auditType = type;
		// Keeps the caller's map itself, not a copy, and the getter returns that same map, so
		// changes made through either side are shared. A null argument leaves the field null.
		this.auditEntryMap = audEntryMap;
	}

	/**
	 * Retrieves the audit definition name
	 * @return returns an audit defintion's name
	 */
	public String getAuditName() {
		return this.auditName;
	}
	/**
	 * Retrieves an audit definition enum
	 * @return returns an audit definition enum
	 */
	public EnumObjectType getAuditType() {
		return this.auditType;
	}
	/**
	 * Retrieves the audit entry
	 * @return returns a audit entry for an audit
	 */
	public HashMap<String,AuditEntryType> getAuditEntriesMap() {
		return this.auditEntryMap;
	}
}
