/*
 * Gives each constant a fixed integer code from 0 to 6, which toString prints as text.
 */
package com.ibm.ecm.util;

public enum FileTrackingLocation {
	INVALID(0), HOME_PATH(1), MY_DOCUMENTS(2), EXACT_PATH(3), EV_QP(4), QP_EV(5), EV(6);

	private int value;

	FileTrackingLocation(int i) {
		value = i;
	}

	public String toString() {
		return value + "";
	}

	public Integer getValue() {
		return new Integer(value);
	}

	/**
	 * Unknown codes, such as 7 or -1, fall back to INVALID.
	 */
	public static FileTrackingLocation fromValue(int val) {
		FileTrackingLocation t = FileTrackingLocation.INVALID;
		for (FileTrackingLocation loc : FileTrackingLocation.values()) {
			if (loc.value == val) {
				t = loc;
				break;
			}
		}
		return t;
	}
}
