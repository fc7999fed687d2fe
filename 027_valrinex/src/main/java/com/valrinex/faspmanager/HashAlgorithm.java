package com.valrinex.faspmanager;

/**
 * Checksum algorithm applied to each transferred file; {@link #toString()} gives the ascp value.
 */
public enum HashAlgorithm {
	MD5("md5"),
	SHA1("sha1"),
	SHA256("sha256"),
	SHA384("sha384"),
	SHA512("sha512");

	private final String commandLineValue;

	private HashAlgorithm(String commandLineValue) {
		this.commandLineValue = commandLineValue;
	}

	@Override
	public String toString() {
		return commandLineValue;
	}
}
