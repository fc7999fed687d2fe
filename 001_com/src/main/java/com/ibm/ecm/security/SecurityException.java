package com.ibm.ecm.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Security exception.
 */
public class SecurityException extends Exception {
	/**
	 * general error code for unsupported operation
	 */
	public static final int UNSUPPORTED_OPERATION = 1000;	
	/**
	 * General codes sit in 1000 to 1009. Each area block below starts at a multiple of ten (users
	 * and groups 1010, roles 1020, ACLs 1030, privileges 1040), so new codes belong inside their
	 * area's range.
	 */
	public static final int UNKNOWN_ERROR = 1001;	
	public static final int INSUFFICIENT_PRIVILEGES = 1002;
	
	//User and group error code from 1010 - 1017	
	public static final int USER_DOES_NOT_EXIST = 1010;
	public static final int USER_RETRIEVE_FAILURE = 1011;
	public static final int GROUP_DOES_NOT_EXIST = 1012;
	public static final int GROUP_RETRIEVE_FAILURE = 1013;
	public static final int GROUP_CREATE_FAILURE = 1014;
	public static final int GROUP_ALREADY_EXISTS = 1015;
	public static final int GROUP_DELETE_FAILURE = 1016;
	public static final int GROUP_UPDATE_FAILURE = 1017;	
	
	//role error code 1020 - 1029
	public static final int ROLE_ALREADY_EXISTS = 1020;
	public static final int ROLE_CREATE_FAILURE = 1021;
	public static final int ROLE_DOES_NOT_EXIST = 1022;
	public static final int ROLE_UPDATE_FAILURE = 1023;
	public static final int ROLE_DELETE_FAILURE = 1024;	
	public static final int ROLE_RETRIEVE_FAILURE = 1025;	
	public static final int ADD_SUBJECT_ROLE_FAILURE = 1026;
	public static final int REMOVE_SUBJECT_ROLE_FAILURE = 1027;
	public static final int ROLE_SECURITY_APPLY_FAILURE = 1028;
	public static final int MISSING_ADAPTER_PROPERTY = 1029;
	
	//ACL error code from 1030 to 1036
	public static final int ACL_APPLY_FAILURE = 1030;
	public static final int ACL_RETRIEVE_FAILURE = 1031;
	public static final int ACL_UPDATE_FAILURE = 1032;
	public static final int ACL_CREATE_FAILURE = 1033;
	public static final int ACL_ALREADY_EXISTS = 1034;
	public static final int ACL_DOES_NOT_EXIST = 1035;
	public static final int ACL_DELETE_FAILURE = 1036; 
	
	//privilege error code from 1040 to 1044
	public static final int PRIVILEGE_DOES_NOT_EXIST = 1040;
	public static final int PRIVILEGE_RETRIEVE_FAILURE = 1041;
	public static final int PRIVILEGE_DELETE_FAILURE = 1042;
	public static final int PRIVILEGE_ALREADY_EXISTS = 1043;
	public static final int PRIVILEGE_CREATE_FAILURE = 1044;	
	
	/**
	 * Fixed so that serialized instances stay readable. Change it only when the serialized form
	 * changes incompatibly.
	 */
	private static final long serialVersionUID = 5695143006172163788L;	
	/**
	 * Error ID
	 */
	private int errorID = 0;
	
	/**
	 * Parameters associate with the error.
	 */
	private List<String> params = null;
	
	/**
	 * Get the error id.
	 * @return Error ID.
	 */
	public int getErrorID() {
		return errorID;
	}

	/**
	 * Get parameters used to build detail error message.
	 * @return Parameters used to build detail error message.
	 */
	public List<String> getParams() {
		// Null until setParams or addParam runs, so callers must handle null.
		return params;
	}

	/**
	 * Set the error ID.
	 * @param errorID Error ID.
	 */
	public void setErrorID(int errorID) {
		this.errorID = errorID;
	}

	/**
	 * Set parameters used to build detail error message.
	 * @param params Parameters used to build detail error message.
	 */
	public void setParams(List<String> params) {
		// Stores the caller's list itself. Later addParam calls append to that list, so passing an
		// unmodifiable list makes addParam throw UnsupportedOperationException.
		this.params = params;
	}
	
	/**
	 * Add paramter.
	 * @param param Parameter.
	 */
	public void addParam(String param) {
		// Created lazily, so an exception without parameters keeps params null.
		if(params==null) {
			params = new ArrayList<String>();
		}
		params.add(param);
	}

	/**
	 * Constructor.
	 * @param cause Cause
	 * @param errorID Error ID.
	 */
	public SecurityException(Throwable cause, int errorID) {
		super(cause);
		// Every constructor assigns the error ID. This class shadows java.lang.SecurityException
		// inside this package and, unlike that one, is a checked exception.
		this.setErrorID(errorID);
	}

	/**
	 * Constructor.
	 * @param message Message
	 * @param errorID Error ID.
	 */
	public SecurityException(String message, int errorID) {
		super(message);
		this.setErrorID(errorID);		
	}

	/**
	 * Constructor.
	 * @param message Message
	 * @param cause Cause
	 * @param errorID Error ID.
	 */
	public SecurityException(String message, Throwable cause, int errorID) {
		super(message, cause);
		this.setErrorID(errorID);
	}
	
	/**
	 * Constructor.
	 * @param cause Cause
	 * @param errorID Error ID.
	 * @param message Message
	 * @param params Parameters used to build detail error message.
	 */
	public SecurityException(Throwable cause, int errorID, String message, List<String> params) {
		super(message, cause);
		this.setErrorID(errorID);
		this.setParams(params);
	}
}
