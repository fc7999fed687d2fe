package com.valrinex.faspmanager;

/**
 * Version of the management protocol spoken with ascp ("FASPMGR 1" or "FASPMGR 2").
 */
public enum Version {
	FASP1(1),
	FASP2(2);

	private final int number;

	private Version(int number) {
		this.number = number;
	}

	/**
	 * @return the number written after FASPMGR in a management message header
	 */
	int getNumber() {
		return number;
	}
}
