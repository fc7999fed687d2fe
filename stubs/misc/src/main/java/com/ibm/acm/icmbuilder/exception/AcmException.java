// Stand-in for the case builder's checked exception (com.ibm.acm.icmbuilder.exception).
package com.ibm.acm.icmbuilder.exception;

public class AcmException extends Exception {

	private static final long serialVersionUID = 1L;

	public AcmException(String message) {
		super(message);
	}
}
