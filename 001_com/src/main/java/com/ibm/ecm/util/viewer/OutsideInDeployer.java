package com.ibm.ecm.util.viewer;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;

/**
 * Extracts WEB-INF/OI.zip into a per-context temporary directory and locates a font directory.
 * Both results are held in statics that stay null when not found.
 */
public class OutsideInDeployer {
	/**
	 * Appended to JAVA_HOME, e.g. /opt/java gives /opt/java/jre/lib/fonts.
	 */
	private static final String	JRE_LIB_FONTS_PATH = File.separator + "jre" + File.separator + "lib" + File.separator + "fonts";
	
	private static String 		outsideInDirectory = null;
	private static String		fontDirectory = null;
	
	public static String getOutsideInDirectory() {
		return outsideInDirectory;
	}
	
	public static String getFontDirectory() {
		return fontDirectory;
	}
	
	public static void initialize(ServletContext servletContext) throws IOException {
		Logger.LoggingContext loggingContext = Logger.getLoggingContext(servletContext);
		
		// Deployment runs first. An IOException from the temp directory lookup skips the font
		// search entirely.
		deployOutsideIn(servletContext, loggingContext);
		
		findFontPath(loggingContext);
	}
	
	/**
	 * Calculate a unique, temporary directory to use for this server/context.   If one already exists, it 
	 * will be found.   
	 * 
	 * @return		The temporary directory.
	 */
	private static File getUniqueTempDir(ServletContext servletContext) throws IOException {
		// A container-supplied TEMPDIR is used as is, without validateTempFile.
		File tempDir = (File)servletContext.getAttribute(ServletContext.TEMPDIR);
		
		if (tempDir == null) {
			StringBuffer tempDirBuf = new StringBuffer(System.getProperty("java.io.tmpdir"));
			String contextName = servletContext.getServletContextName();
			
			// Append server platform information to the directory name, to ensure it doesn't conflict with other
			// platforms
			String serverInfo = servletContext.getServerInfo();

			// Keeps only the text before the first slash, e.g. "Server/1.2" becomes "Server",
			// giving tmpdir/Server/contextName. A null context name appends the text "null".
			int slash = serverInfo.indexOf("/");
	
			if (slash >= 0) {
				serverInfo = serverInfo.substring(0, slash);
			}
	
			tempDirBuf.append(File.separator).append(serverInfo).append(File.separator).append(contextName);
	
			tempDir = new File(tempDirBuf.toString());
			
			FileUtil.validateTempFile(tempDir);
		}
		
		return tempDir;
	}
	
	/**
	 * The OutsideIn engine is optionally packaged in the web application under WEB-INF/OI.zip.
	 * If present, this will expand the engine, and return a String directory reference to it.
	 * 
	 * @return		The directory the engine was expanded to, or null.
	 */
	private static String deployOutsideIn(ServletContext servletContext, Logger.LoggingContext loggingContext) throws IOException  {
		String methodName = "deployOutsideIn";
		
		Logger.logEntry(OutsideInDeployer.class, methodName, loggingContext);		
		
		File tempDir = getUniqueTempDir(servletContext);
		boolean exists = tempDir.exists();
		
		if (!exists) {
			Logger.logInfo(OutsideInDeployer.class, methodName, loggingContext, "Temporary directory " + tempDir.toString() + " does not exist.  Creating.");			
			// If mkdirs fails, exists stays false, nothing is extracted and outsideInDirectory
			// stays null.
			exists = tempDir.mkdirs();
		}
		else {
			Logger.logInfo(OutsideInDeployer.class, methodName, loggingContext, "Temporary directory " + tempDir.toString() + " was found.");			
		}
		
		// Reset so that a repeated initialize never keeps a path from an earlier run.
		outsideInDirectory = null;
		
		// Only when the temp directory exists
		if (exists) {
			// A missing resource gives null, and the engine directory is then reported as null.
			InputStream is = servletContext.getResourceAsStream("/WEB-INF/OI.zip");
		
			if (is != null) {
				ZipInputStream zis = new ZipInputStream(is);
					
				try {
					// The first entry is read before nativelib is created, so an empty archive
					// still creates and reports the directory.
					ZipEntry entry = zis.getNextEntry();
					File outsideInDir = new File(tempDir, "nativelib");
					
					if (!outsideInDir.exists()) {
						Logger.logInfo(OutsideInDeployer.class, methodName, loggingContext, "Temporary directory " + outsideInDir.toString() + " does not exist.  Creating.");
						outsideInDir.mkdirs();
					}
					else {
						Logger.logInfo(OutsideInDeployer.class, methodName, loggingContext, "Temporary directory " + outsideInDir.toString() + " was found.");			
					}
					
					// Set before extraction. The catch clears it, so a partly extracted engine is
					// never reported.
					outsideInDirectory = outsideInDir.getCanonicalPath();
					
					while (entry != null) {
						unzipEntry(entry, zis, outsideInDir, loggingContext);
						entry = zis.getNextEntry();
					}
				}
				catch (IOException ioe) {
					if (outsideInDirectory != null) {
						Logger.logError(OutsideInDeployer.class, methodName, loggingContext, "Exception caught with outsideInDirectory " + outsideInDirectory);						
						outsideInDirectory = null;
					}

					// Logged rather than rethrown, so initialize still goes on to find the font
					// path.
					Logger.logError(OutsideInDeployer.class, methodName, loggingContext, ioe);
				}
				finally {
					try {
						zis.close();
					}
					catch (IOException ioe) {
						Logger.logError(OutsideInDeployer.class, methodName, loggingContext, ioe);
					}
				}
			}
		}
		
		if (outsideInDirectory != null) {
			Logger.logInfo(OutsideInDeployer.class, methodName, loggingContext, "Nativelib engine deployed to: " + outsideInDirectory);			
		}
				
		Logger.logExit(OutsideInDeployer.class, methodName, loggingContext);		

		return outsideInDirectory;
	}
	
	private static void unzipEntry(ZipEntry entry, ZipInputStream zis, File targetDir, Logger.LoggingContext loggingContext) throws IOException {
		String methodName = "unzipEntry";
		
		// If it is a directory, then create it
		if (entry.isDirectory()) {
			File theDir = new File(targetDir, entry.getName());
			
			if (!theDir.exists()) {
				Logger.logDebug(OutsideInDeployer.class, methodName, loggingContext, "Creating directory: " + theDir.getCanonicalPath());
				
				theDir.mkdirs();
				theDir.setReadable(true);
				theDir.setWritable(true);
			}
		}
		else {
			// It is a file, extract it
			File theFile = new File(targetDir, entry.getName());
			
			Logger.logDebug(OutsideInDeployer.class, methodName, loggingContext, "Unzipping file: " + theFile.getCanonicalPath());				
			
			// Each deployment replaces files left by an earlier run.
			if (theFile.exists()) {
				theFile.delete();
			}				
			
			theFile.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(theFile);
			Util.copyStream(zis, fos, true, false);
			
			theFile.setReadable(true);
			// Every extracted file is marked executable so the native engine binaries can run.
			theFile.setExecutable(true);
		}		
	}
	
	/**
	 * Obtain the environment variable, expected to be the font directory.  
	 * 
	 * @param envKey		String holding the name of the environment variable
	 * @return				String holding the directory named in the environment variable, or null if it is undefined or missing
	 */
	private static String validateFontPath(String envKey, Logger.LoggingContext loggingContext) {
		String methodName = "validateFontPath";
		
		// Null when the variable is unset. It is also nulled below when the path is missing or is
		// not a directory.
		String fontDirectory = System.getenv(envKey);
		
		// If the FONTPATH is defined, then it needs to exist or it needs to be nulled out
		if (fontDirectory != null) {
			Logger.logDebug(OutsideInDeployer.class, methodName, loggingContext, envKey + " defined as " + fontDirectory + ".  Checking for existence.");
			
			File fontDirectoryFonts = new File(fontDirectory);
			
			if (!fontDirectoryFonts.exists() || !fontDirectoryFonts.isDirectory()) {
				Logger.logDebug(OutsideInDeployer.class, methodName, loggingContext, envKey + " " + fontDirectory + " does not exist.");
				fontDirectory = null;
			}
		}	
		
		return fontDirectory;
	}
	
	/**
	 * Returns the path to the system defined font files.  Normally, this is obtained by the GDFONTPATH environment
	 * variable.   Failing that, if the JVM uses a standard directory ($JAVA_HOME/jre/lib/fonts) for this 
	 * directory, then it can be checked.
	 * 
	 * @return		String pointer to the fonts directory.   
	 */
	private static String findFontPath(Logger.LoggingContext loggingContext) {
		String methodName = "findFontPath";
		
		Logger.logEntry(OutsideInDeployer.class, methodName, loggingContext);
		
		// Computed once. A found directory is reused by later calls without being checked again.
		if (fontDirectory == null) {
			// Retrieve the FONTPATH value
			String validFontDirectory = validateFontPath("GDFONTPATH", loggingContext);
			
			// It was blank, now look for $JAVA_HOME and reference $JAVA_HOME/jre/lib/fonts
			if (validFontDirectory == null) {
				Logger.logDebug(OutsideInDeployer.class, methodName, loggingContext, "GDFONTPATH is not defined, or does not exist.");		
				
				// Used only when GDFONTPATH is unusable. If JAVA_HOME is also unset, the result is
				// null and an error is logged.
				String javaHome = System.getenv("JAVA_HOME");
				
				if (javaHome != null) {
					Logger.logDebug(OutsideInDeployer.class, methodName, loggingContext, "Checking for existence of " + javaHome + JRE_LIB_FONTS_PATH + " (JAVA_HOME)." );		
					
					File jreFonts = new File(javaHome, JRE_LIB_FONTS_PATH);
					
					if (!jreFonts.exists() || !jreFonts.isDirectory()) {
						Logger.logDebug(OutsideInDeployer.class, methodName, loggingContext, jreFonts + " does not exist.");		
						validFontDirectory = null;
					}
					else {
						try {
							validFontDirectory = jreFonts.getCanonicalPath();
						}
						catch (IOException ioe) {
							// If the canonical path cannot be resolved, the unresolved path is
							// used instead.
							validFontDirectory = jreFonts.toString();
						}
					}
				}				
			}
	
			if (validFontDirectory == null) {
				Logger.logError(OutsideInDeployer.class, methodName, loggingContext, "No font directory was found.");		
			}
			else {
				Logger.logInfo(OutsideInDeployer.class, methodName, loggingContext, validFontDirectory + " found.");			
				// Stored only on success, so a later call searches again after a failure.
				fontDirectory = validFontDirectory;
			}
		}
				
		Logger.logExit(OutsideInDeployer.class, methodName, loggingContext);		
		return fontDirectory;
	}
}
