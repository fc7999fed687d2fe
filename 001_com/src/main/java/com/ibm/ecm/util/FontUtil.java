package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.Logger.LoggingContext;

import java.io.File;
import java.io.IOException;

public class FontUtil {

	private static String GDfontDirectory = null;
	private static String winfontDirectory = null;

	private static boolean initialized = false;
	private static boolean isUnix = true;

	private static final String JRE_LIB_FONTS_PATH = File.separator
			+ "jre"
			+ File.separator
			+ "lib"
			+ File.separator
			+ "fonts";
	private static final String WINDOWS_FONTS_PATH = File.separator
			+ "fonts";

	static {
		String osName = System.getProperty("os.name");
		isUnix = !osName.startsWith("Windows");
	}

	/**
	 * Get and cache the font directory path for the GD library.
	 *
	 * @return The path to the font directory.
	 */
	public static String getGDFontDirectory(LoggingContext loggingContext) {
		if (!initialized) {
			findGDFontPath(loggingContext);
			initialized = true;
		}

		return GDfontDirectory;
	}

	public static String getWindowsFontDirectory(LoggingContext loggingContext) {
		if (winfontDirectory == null) {
			winfontDirectory = validateFontPath("SystemRoot", loggingContext, WINDOWS_FONTS_PATH);
		}

		return winfontDirectory;
	}

	/**
	 * Get the font directory for View One.
	 *
	 * On non-Windows platforms the GD font directory is used.
	 * On Windows, the fonts are located in %SystemRoot%\fonts.
	 *
	 * @return The path to the font directory.
	 */
	public static String getFontDirectoryForViewOne(LoggingContext loggingContext) {
		String methodName = "getFontDirectoryForViewOne";
		String fontDir = null;

		if (isUnix) {
			fontDir = getGDFontDirectory(loggingContext);
		} else {
			fontDir = getWindowsFontDirectory(loggingContext);
		}
		Logger.logDebug(FontUtil.class, methodName, loggingContext, "Font directory: " + fontDir);
		return fontDir;
	}

	/**
	 * Find the font directory path for the GD library.
	 *
	 * The path will be set to the GDFONTPATH environment variable, or JAVA_HOME + /jre/lib/fonts
	 * if GDFONTPATH is not set.  If GDFONTPATH is set, the directory it points to must exist.
	 * If JAVA_HOME/jre/lib/fonts does not exist, the GDfontDirectory stays null.
	 *
	 * @param loggingContext
	 * @return The path to the font directory for the GD library.
	 */
	private static String findGDFontPath(LoggingContext loggingContext) {
		String methodName = "findGDFontPath";
		Logger.logEntry(FontUtil.class, methodName, loggingContext);
		if (GDfontDirectory == null) {
			// check GDFONTPATH first
			String validFontDirectory = validateFontPath("GDFONTPATH", loggingContext);

			// GDFONTPATH is not defined
			if (validFontDirectory == null) {
				Logger.logDebug(FontUtil.class, methodName, loggingContext, "GDFONTPATH is not defined, or does not exist.");
				// No GDFONTPATH environment variable set - Check for the
				// /jre/lib/fonts directory under JAVA_HOME
				String javaHome = System.getenv("JAVA_HOME");
 			    if (javaHome != null) {
 			    	Logger.logDebug(FontUtil.class, methodName, loggingContext, "Checking for existence of " + GDfontDirectory + " (JAVA_HOME).");
	 				File jreFonts = new File(javaHome, JRE_LIB_FONTS_PATH);
	 				if (jreFonts.exists() && jreFonts.isDirectory()) {
						try {
							validFontDirectory = jreFonts.getCanonicalPath();
						} catch (IOException ioe) {
							validFontDirectory = jreFonts.toString();
						}
	 				} else {
	 					Logger.logDebug(FontUtil.class, methodName, loggingContext, GDfontDirectory + " does not exist.");
	 					validFontDirectory = null;
	 				}
 			    }
			}
			if (validFontDirectory == null) {
				// If validFontDirectory is null, we couldn't find a value for GDfontDirectory.
				// Log an error.
				Logger.logError(FontUtil.class, methodName, loggingContext, "No font directory was found.");
			} else {
				Logger.logInfo(FontUtil.class, methodName, loggingContext, validFontDirectory + " found.");
				GDfontDirectory = validFontDirectory;
			}
		}else{
			Logger.logInfo(FontUtil.class, methodName, loggingContext, "Windows platform detected.  font directory is not required");
		}
		Logger.logExit(FontUtil.class, methodName, loggingContext);
		return GDfontDirectory;
	}

	/**
	 * Get a valid font directory path, or null.
	 *
	 * @param envKey The environment variable to use.
	 * @return The path to the font directory, or null if no value was found.
	 */
	private static String validateFontPath(String envKey, LoggingContext loggingContext) {
		return validateFontPath(envKey, loggingContext, null);
	}

	/**
	 * Get a valid font directory path, or null.
	 *
	 * @param envKey The environment variable to use.
	 * @param relativePath The relative font directory, or null if none
	 * @return The path to the font directory, or null if no value was found.
	 */
	private static String validateFontPath(String envKey, LoggingContext loggingContext, String relativePath) {
		String methodName = "validateFontPath";
		String fontDirectory = System.getenv(envKey);
		if (fontDirectory != null && relativePath != null) {
			fontDirectory += relativePath;
		}
		if (fontDirectory != null) {
			Logger.logDebug(FontUtil.class, methodName, loggingContext, envKey + " defined as " + fontDirectory + ".  Checking for existence.");
			File fontDirectoryFonts = new File(fontDirectory);
			if (!fontDirectoryFonts.exists() || !fontDirectoryFonts.isDirectory()) {
				// font directory does not exist
				Logger.logDebug(FontUtil.class, methodName, loggingContext, envKey + " " + fontDirectory + " does not exist.");
				fontDirectory = null;
			}
		}
		return fontDirectory;
	}
}
