package com.valrinex.faspmanager;

/**
 * Direction of a transfer seen from the local side; {@link #toString()} gives the ascp value.
 */
public enum Mode {
	Send("send"),
	Receive("recv");

	private final String commandLineValue;

	private Mode(String commandLineValue) {
		this.commandLineValue = commandLineValue;
	}

	@Override
	public String toString() {
		return commandLineValue;
	}
}
