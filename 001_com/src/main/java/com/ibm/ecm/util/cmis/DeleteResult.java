package com.ibm.ecm.util.cmis;

/**
 * Result/status of the various CMIS delete calls
 */
public class DeleteResult {
	/**
	 * Set on every return from DeleteUtils; exception is filled only when a plain deleteObject
	 * fails.
	 */
	public DeleteUtils.DeleteCode code;			//return code indicating status
	public Exception exception;  	//optional exception associated with above code
									//this is helpful to see the actual exception that caused the issue.
}
