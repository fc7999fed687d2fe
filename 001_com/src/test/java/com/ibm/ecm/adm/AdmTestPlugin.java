package com.ibm.ecm.adm;

import com.ibm.ecm.extension.Plugin;

import java.util.Locale;

/** Test data: a plug-in the admin tests load from the test classes folder (the plug-in jars are not built before this part). */
public class AdmTestPlugin extends Plugin {
	public String getId() {
		return "AdmTestPlugin";
	}

	public String getName(Locale locale) {
		return "Adm test plug-in";
	}

	public String getVersion() {
		return "1.0";
	}
}
