// Stand-in for the application server's Base64 codec (com.ibm.ws.webservices.engine.encoding): hands on to java.util.Base64.
package com.ibm.ws.webservices.engine.encoding;

public class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
