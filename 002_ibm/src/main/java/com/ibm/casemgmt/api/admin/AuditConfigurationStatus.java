/*
 * Defines audit configuration states, each pairing an integer code with a display string, and
 * fromIntValue maps a stored code back to its constant.
 */
package com.ibm.casemgmt.api.admin;

public enum AuditConfigurationStatus {
	UNKNOWN(-1, "Unknown"), INITIATED(0, "Initiated"), COMPLETE(1, "Completed"), FAILED(2, "Failed"), COMPLETE_WITH_WARNINGS(3, "Completed With Warnings");

	private int intVal;
	private String strValue;

	private AuditConfigurationStatus(int intVal, String strValue) {
		this.intVal = intVal;
		this.strValue = strValue;
	}

	public static AuditConfigurationStatus fromIntValue(int value) {
		// A code that matches no constant, such as 7, falls through the loop and yields UNKNOWN,
		// as does -1 by direct match.
		AuditConfigurationStatus rtn = AuditConfigurationStatus.UNKNOWN;
		for (AuditConfigurationStatus s : AuditConfigurationStatus.values()) {
			if (s.intVal == value) {
				rtn = s;
				break;
			}
		}
		return rtn;
	}

	public int intValue() {
		return intVal;
	}

	public String stringValue() {
		return strValue;
	}
}
