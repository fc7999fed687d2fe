package com.valrinex.faspmanager;

/**
 * Priority reported in the Priority field of a FASP2 management message.
 */
public enum Priority {
	DEFAULT,
	HIGH;

	/**
	 * "High" or "1" means {@link #HIGH}; any other value {@link #DEFAULT}.
	 */
	public static Priority fromMgmtValue(String value) {
		String v = value.trim();
		if (v.equalsIgnoreCase("high") || v.equals("1")) {
			return HIGH;
		}
		return DEFAULT;
	}
}
