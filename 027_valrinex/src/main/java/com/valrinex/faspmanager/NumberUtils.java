package com.valrinex.faspmanager;

/**
 * Reads numbers from management message fields. A field that is not a number reads as 0.
 */
class NumberUtils {
	private NumberUtils() {
	}

	static int getInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return (int) getLong(value);
		}
	}

	static long getLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
