/*
 * Maps each extended-attribute mode to the single ascp parameter that selects it.
 */
package com.valrinex.faspmanager;

import java.util.Collections;
import java.util.List;

/**
 * How extended file attributes are transferred.
 */
public enum ExtendedAttributesOption {
	NONE("none"),
	NATIVE("native"),
	METAFILE("metafile");

	private final String commandLineValue;

	private ExtendedAttributesOption(String commandLineValue) {
		this.commandLineValue = commandLineValue;
	}

	/**
	 * For example, NATIVE yields the command-line text "--preserve-xattrs native" through
	 * AscpParameter.toString.
	 */
	List<AscpParameter> buildCommandLineParams() {
		return Collections.singletonList(new AscpParameter(AscpOption.PreserveXattrs, commandLineValue));
	}
}
