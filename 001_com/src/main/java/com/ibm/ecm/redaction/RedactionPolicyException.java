/*
 * Carries a numeric error code and an optional list of message parameters alongside the usual
 * exception message and cause, so callers can tell redaction policy failures apart by code. Every
 * constructor takes the code. Parameters are either passed in to the four-argument constructor or
 * appended one at a time with addParam.
 */
package com.ibm.ecm.redaction;

import java.util.ArrayList;
import java.util.List;

public class RedactionPolicyException extends Exception {

	public static final int REDACTION_MOVE_FAILURE = 1101;
	public static final int REDACTION_MOVE_FAILURE_DESFOLDER_DOES_NOT_EXIST = 1102;
	public static final int ADMIN_ROLE_MISSING = 1097;
	public static final int UNSUPPORTED_OPERATION = 1096;
	public static final int UNKNOWN_ERROR = 1095;
	public static final int INSUFFICIENT_PRIVILEGES = 1094;
	public static final int REDACTION_NO_ACCESS = 1003;
	public static final int REDACTION_DOES_NOT_EXIST = 1093;
	public static final int REDACTION_RETRIEVE_FAILURE = 1092;
	public static final int REDACTION_ALREADY_EXISTS = 1091;
	public static final int REDACTION_DELETE_FAILURE = 1090;
	public static final int REDACTION_UPDATE_FAILURE = 1089;
	public static final int REDACTION_CREATE_FAILURE = 1088;
	public static final int REDACTION_CREATE_FAILURE_JSONPARSE = 1087;

	private static final long serialVersionUID = 5695143006172163788L;

	/**
	 * Every constructor calls setErrorID, so this starting value of 0 is replaced when the
	 * exception is built.
	 */
	private int errorID = 0;
	/**
	 * Stays null until setParams or the first addParam call, so getParams can return null.
	 */
	private List<String> params = null;

	public int getErrorID() {
		return errorID;
	}

	public List<String> getParams() {
		return params;
	}

	public void setErrorID(int errorID) {
		this.errorID = errorID;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}

	public void addParam(String param) {
		// Creates the list on first use, so repeated calls append in call order.
		if (params == null) {
			params = new ArrayList<String>();
		}
		params.add(param);
	}

	public RedactionPolicyException(Throwable cause, int errorID) {
		super(cause);
		setErrorID(errorID);
	}

	public RedactionPolicyException(String message, int errorID) {
		super(message);
		setErrorID(errorID);
	}

	public RedactionPolicyException(String message, Throwable cause,
			int errorID) {
		super(message, cause);
		setErrorID(errorID);
	}

	public RedactionPolicyException(Throwable cause, int errorID,
			String message, List<String> params) {
		super(message, cause);
		setErrorID(errorID);
		setParams(params);
	}

}
