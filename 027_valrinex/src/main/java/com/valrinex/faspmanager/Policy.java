package com.valrinex.faspmanager;

/**
 * Bandwidth policy of a transfer. {@link #toString()} gives the ascp command-line value.
 */
public enum Policy {
	FIXED("fixed", "Fixed"),
	HIGH("high", "High"),
	FAIR("fair", "Adaptive"),
	LOW("low", "Low");

	/**
	 * The policy ascp applies when none is chosen.
	 */
	public static final Policy DEFAULT = FAIR;

	private final String commandLineValue;

	private final String mgmtValue;

	private Policy(String commandLineValue, String mgmtValue) {
		this.commandLineValue = commandLineValue;
		this.mgmtValue = mgmtValue;
	}

	/**
	 * @return the value of the Adaptive field of a management message
	 */
	String getMgmtValue() {
		return mgmtValue;
	}

	/**
	 * Reads the Adaptive field of a management message ("Adaptive", "Fixed", "High", "Low").
	 */
	public static Policy fromMgmtValue(String value) {
		String v = value.trim();
		for (Policy p : values()) {
			if (p.mgmtValue.equalsIgnoreCase(v) || p.commandLineValue.equalsIgnoreCase(v)) {
				return p;
			}
		}
		return DEFAULT;
	}

	@Override
	public String toString() {
		return commandLineValue;
	}
}
