package com.valrinex.faspmanager;

/**
 * Proxy for the FASP data channel, written on the command line as its URL
 * (e.g. dnat://user:password@proxyhost:9091).
 */
public class FaspProxy {
	private final String url;

	public FaspProxy(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return url;
	}
}
