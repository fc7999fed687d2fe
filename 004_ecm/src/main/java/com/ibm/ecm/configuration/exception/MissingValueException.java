package com.ibm.ecm.configuration.exception;

import java.sql.SQLException;

/**
 * Missing value Exception
 *
 */
public class MissingValueException extends SQLException {
	/**
	 * Kept fixed so serialized instances stay compatible across builds of this class. Because the
	 * class extends SQLException it is checked, and ViewerConfig.delete catches it for each
	 * mapping.
	 */
	private static final long serialVersionUID = 3492071733295200600L;

	/**
	 * Create a MissingValueException
	 */
	public MissingValueException() {
		super();
	}
	/**
	 * Create MissingValueException with specified reason
	 * @param reason
	 */
	public MissingValueException(String reason) {
		super(reason);
	}

	/**
	 * Create MissingValueException with specified reason and SQL State
	 * @param reason
	 * @param SQLState
	 */
	public MissingValueException(String reason, String SQLState) {
		super(reason, SQLState);
	}

	/**
	 * Create MissingValueException with specified message, SQL State and error code
	 * @param reason
	 * @param SQLState
	 * @param vendorCode
	 */
	public MissingValueException(String reason, String SQLState, int vendorCode) {
		super(reason, SQLState, vendorCode);
	}
}
