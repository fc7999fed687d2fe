package com.valrinex.faspmanager;

import org.apache.commons.lang.StringUtils;

/**
 * Where the ascp program is and what platform it runs on.
 */
public class Environment {
	/**
	 * Name looked up on the PATH when no ascp path is set (or "*" is set).
	 */
	private static final String ASCP_ON_PATH = "ascp";

	private static volatile String fasp2AscpPath = null;

	private Environment() {
	}

	/**
	 * Sets the path of the ascp program. Null, blank or "*" means the ascp found on the PATH.
	 */
	public static void setFasp2ScpPath(String path) {
		fasp2AscpPath = path;
	}

	public static String getFasp2AscpPath() {
		String path = fasp2AscpPath;
		if (StringUtils.isBlank(path) || path.trim().equals("*")) {
			return isWindows() ? ASCP_ON_PATH + ".exe" : ASCP_ON_PATH;
		}
		return path;
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
