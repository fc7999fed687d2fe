package com.valrinex.faspmanager;

/**
 * Cipher of the data stream.
 */
public enum Encryption {
	NONE("none"),
	AES128("aes128"),
	AES192("aes192"),
	AES256("aes256");

	/**
	 * The cipher ascp uses when none is chosen.
	 */
	public static final Encryption DEFAULT = AES128;

	private final String commandLineOption;

	private Encryption(String commandLineOption) {
		this.commandLineOption = commandLineOption;
	}

	/**
	 * @return the value of the ascp cipher option
	 */
	public String getCommandLineOption() {
		return commandLineOption;
	}

	/**
	 * Reads the Encryption field of a management message: "No"/"None" means no encryption, a
	 * cipher name ("AES-256", "aes256") that cipher, and any other value ("Yes") the default cipher.
	 */
	public static Encryption fromMgmtValue(String value) {
		String v = value.trim().replace("-", "").replace("_", "");
		if (v.equalsIgnoreCase("no") || v.equalsIgnoreCase("none")) {
			return NONE;
		}
		for (Encryption e : values()) {
			if (e.commandLineOption.equalsIgnoreCase(v)) {
				return e;
			}
		}
		return DEFAULT;
	}
}
