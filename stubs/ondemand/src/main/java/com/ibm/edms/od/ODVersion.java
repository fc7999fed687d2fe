// Stand-in for the archive client API (in-memory): the version of this client.
package com.ibm.edms.od;

public class ODVersion {
	public static final String version = "9.5.0.4";
}
