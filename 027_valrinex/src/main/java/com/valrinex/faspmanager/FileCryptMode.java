package com.valrinex.faspmanager;

/**
 * Whether transferred files are encrypted or decrypted with the content protection passphrase.
 */
public enum FileCryptMode {
	Encrypt("encrypt"),
	Decrypt("decrypt");

	private final String commandLineValue;

	private FileCryptMode(String commandLineValue) {
		this.commandLineValue = commandLineValue;
	}

	@Override
	public String toString() {
		return commandLineValue;
	}
}
