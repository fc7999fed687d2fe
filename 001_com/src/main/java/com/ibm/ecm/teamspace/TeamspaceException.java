/*
 * A checked exception that carries a numeric error code, chosen from the listed constants, and an
 * optional list of string parameters. Each constructor stores the code, and only the last one also
 * takes a parameter list.
 */
package com.ibm.ecm.teamspace;

import java.util.ArrayList;
import java.util.List;

/**
 * Exception indicating what went wrong with a teamspace operation and why.
 * 
 */
public class TeamspaceException extends Exception {

	public static final int TEAMSPACE_MOVE_FAILURE = 1101;
	public static final int TEAMSPACE_MOVE_FAILURE_DESFOLDER_DOES_NOT_EXIST = 1102;
	public static final int TEAMSPACE_ADD_SEARCH_FAILURE = 1097;
	public static final int UNSUPPORTED_OPERATION = 1096;
	public static final int UNKNOWN_ERROR = 1095;
	public static final int INSUFFICIENT_PRIVILEGES = 1094;

	public static final int TEAMSPACE_NO_ACCESS = 1003;

	public static final int TEAMSPACE_DOES_NOT_EXIST = 1093;
	public static final int TEAMSPACE_RETRIEVE_FAILURE = 1092;

	public static final int TEAMSPACE_ALREADY_EXISTS = 1091;

	public static final int TEAMSPACE_DELETE_FAILURE = 1090;

	public static final int TEAMSPACE_UPDATE_FAILURE = 1089;
	
	public static final int TEAMSPACE_CREATE_FAILURE = 1088;
	public static final int TEAMSPACE_CREATE_FAILURE_JSONPARSE = 1087;

	public static final int TEAMSPACE_IMPORT_REPO_TYPE_ERROR = 1098;
	public static final int TEAMSPACE_IMPORT_INVALID_FILE_ERROR = 1099;
	public static final int TEAMSPACE_IMPORT_NOTEMPLATES_FOUND_ERROR = 1100;
	
	private static final long serialVersionUID = 5695143006172163788L;

	/**
	 * Every constructor overwrites this, so 0 is never seen on an instance built by the shown
	 * constructors.
	 */
	private int errorID = 0;
	/**
	 * This stays null until setParams is called or addParam adds the first value, so getParams can
	 * return null.
	 */
	private List<String> params = null;

	public int getErrorID() {
		return errorID;
	}

	public List<String> getParams() {
		return params;
	}

	public void setErrorID(int id) {
		errorID = id;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}

	public void addParam(String param) {
		// The list is created on first use; a list passed to setParams is appended to directly, so
		// it must be mutable.
		if (params == null) {
			params = new ArrayList<String>();
		}
		params.add(param);
	}	

	public TeamspaceException(Throwable cause, int errorID) {
		super(cause);
		setErrorID(errorID);
	}

	public TeamspaceException(String message, int errorID) {
		super(message);
		setErrorID(errorID);
	}

	public TeamspaceException(String message, Throwable cause, int errorID) {
		super(message, cause);
		setErrorID(errorID);
	}
	
	/**
	 * The list is stored as given, and a null value keeps params null.
	 */
	public TeamspaceException(Throwable cause, int errorID, String message, List<String> params) {
		super(message, cause);
		setErrorID(errorID);
		setParams(params);
	}
	
}
