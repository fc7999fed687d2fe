package com.valrinex.faspmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Falls back to HTTP when the UDP data channel cannot be used.
 */
public class HTTPFallback {
	/**
	 * Server port for the HTTP fallback; 0 leaves the ascp default.
	 */
	public int port;

	public HTTPFallback(int port) {
		this.port = port;
	}

	List<AscpParameter> buildCommandLineParams() {
		List<AscpParameter> params = new ArrayList<>();
		params.add(new AscpParameter(AscpOption.HttpFallback, 1));
		if (port > 0) {
			params.add(new AscpParameter(AscpOption.HttpFallbackPort, port));
		}
		return params;
	}
}
