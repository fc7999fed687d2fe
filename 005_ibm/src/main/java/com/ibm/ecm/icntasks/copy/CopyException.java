/*
 * Checked exception for copy failures that carries a numeric error ID, typically one of the
 * constants below, plus an optional list of string parameters that callers can set whole or append
 * one at a time.
 */
package com.ibm.ecm.icntasks.copy;

import java.util.ArrayList;
import java.util.List;

public class CopyException extends Exception {

	public static final int INVALID_CM_ITEM_TYPE = 1000;
	public static final int COPY_ERROR = 1001;
	public static final int CONNECTION_DEST_FAILED = 1002;
	public static final int CONNECTION_SRC_FAILED = 1003;

	private static final long serialVersionUID = 5695143006172163788L;

	/**
	 * Every constructor assigns this, so the 0 default is never seen after construction.
	 */
	private int errorID = 0;
	private List<String> params = null;

	public int getErrorID() {
		return errorID;
	}

	/**
	 * Returns null until setParams or addParam runs, or the four-argument constructor supplies a
	 * list.
	 */
	public List<String> getParams() {
		return params;
	}

	public void setErrorID(int errorID) {
		this.errorID = errorID;
	}

	public void setParams(List<String> params) {
		// Keeps the given list itself, so later addParam calls append to the caller's list.
		this.params = params;
	}

	public void addParam(String param) {
		// Creates the list on first use, so addParam works from the null default or after
		// setParams(null).
		if (params == null) {
			params = new ArrayList<String>();
		}
		params.add(param);
	}

	public CopyException(Throwable cause, int errorID) {
		super(cause);
		setErrorID(errorID);
	}

	public CopyException(String message, int errorID) {
		super(message);
		setErrorID(errorID);
	}

	public CopyException(String message, Throwable cause, int errorID) {
		super(message, cause);
		setErrorID(errorID);
	}

	public CopyException(Throwable cause, int errorID, String message,
			List<String> params) {
		super(message, cause);
		setErrorID(errorID);
		setParams(params);
	}
}
