// Stand-in for the archive client API (in-memory): the transform names a retrieve accepts.
package com.ibm.edms.od;

public class ODConstant {
	public static final String NATIVE = "native";
	public static final String ASCII = "ascii";
	public static final String PDF = "pdf";
	public static final String HTML = "html";
	public static final String PLUGIN = "plugin";
}
