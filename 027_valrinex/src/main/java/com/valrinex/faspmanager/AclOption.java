/*
 * Maps each ACL mode to the single ascp parameter that selects it.
 */
package com.valrinex.faspmanager;

import java.util.Collections;
import java.util.List;

/**
 * How access control lists are transferred.
 */
public enum AclOption {
	NONE("none"),
	NATIVE("native"),
	METAFILE("metafile");

	private final String commandLineValue;

	private AclOption(String commandLineValue) {
		this.commandLineValue = commandLineValue;
	}

	/**
	 * For example, METAFILE yields the command-line text "--preserve-acls metafile".
	 */
	List<AscpParameter> buildCommandLineParams() {
		return Collections.singletonList(new AscpParameter(AscpOption.PreserveAcls, commandLineValue));
	}
}
