package com.valrinex.faspmanager;

/**
 * The local side of a transfer. Without paths (a persistent or streaming session) the sources are
 * added to the running session.
 */
public class LocalLocation extends Location {
	public LocalLocation() {
	}
}
