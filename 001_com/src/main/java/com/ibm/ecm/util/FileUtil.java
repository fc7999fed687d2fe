package com.ibm.ecm.util;

import com.ibm.ecm.configuration.ApplicationConfig;
import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.SettingsConfig;
import com.ibm.ecm.serviceability.Logger;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

/**
 * This class has this functionality: Security: The components (e.g. file handler)
 * need to use a property from the common to indicate the root of the temporary
 * disk space. This root with sub-paths is used to prevent access to the files
 * that are not necessary for the servlet.
 */
public class FileUtil
{
	/**
	 * Read once when the class loads. Every temp root and every validation is measured against
	 * this directory.
	 */
	private static final String TEMP_DIR = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$

	private static final long MILLS_PER_HOUR = 60 * 60 * 1000;
	/**
	 * Default age after which a temp file is deleted: 24 * 3,600,000 = 86,400,000 ms. It is used
	 * until settings supply a value in hours.
	 */
	private static final long TEMPFILE_EXPIRATION_INTERVAL_MILLS = 24 * MILLS_PER_HOUR; // 24 hours
	/**
	 * Default sleep between cleanup wake-ups: 6 * 3,600,000 = 21,600,000 ms.
	 */
	private static final long CLEANUP_CHECK_INTERVAL_MILLS = 6 * MILLS_PER_HOUR; // 6 hours
	
	/**
	 * Created lazily, at most once, by checkCleanupBackgroundThread. The settings listener calls
	 * into it.
	 */
	private static CleanUnusedTempFilesWorkerThread cleanupBackgroundThread = null;
	
	private static File tempRoot = null;

	/**
	 * This method is used to specify the temporary file directory.
	 * @param tempRoot - the new temporary root, which is relative to
	 *                   the system level TEMP_DIR.
	 * @param initialize - if true, the existing contents of the root are
	 *                   deleted and the root directory is recreated.
	 */
	public static void setTempRoot(
			final String tempRoot,
			final boolean initialize) {

		// While we will not accept files other than under TEMP_DIR,
		// it does not mean they will not write files in temporary locations
		// by doing themselves.  Therefore, the reinitialize flag should
		// be used with caution.
		final File root = new File(TEMP_DIR, tempRoot);
		// Validation throws before the initialize branch, so a name that climbs out of TEMP_DIR
		// (for example "../x") never reaches the recursive delete below.
		try {
			validateTempFile(root);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		FileUtil.tempRoot = root;

		// Initialize removes the whole root tree, including the root itself, then mkdir recreates
		// it empty.
		if (initialize) {
			cleanupTempFile(FileUtil.tempRoot);
			FileUtil.tempRoot.mkdir();
		}
	}

	/**
	 * This method is used to access the temporary file directory.
	 * The root is configured in the setTempRoot(java.lang.String, boolean).
	 * This method is used by the classes in this package, and this
	 * is the entry point in case that the temporary path is augmented/transformed.
	 *
	 * @return File -  a root temporary directory
	 */
	public static File getTempRoot() {
		
		//Start the cleanup thread whenever a client first request temp file 
		//directory and had not done any initailization
		checkCleanupBackgroundThread();
		
		// Without setTempRoot, the system temp directory itself is the root.
		File tempRoot = null;
		if (FileUtil.tempRoot != null) {
			tempRoot = FileUtil.tempRoot;
		} else {
			tempRoot = new File(TEMP_DIR);
		}
		return tempRoot;
	}

	/**
	 * Check whether the file in under the TEMP_DIR or not
	 * @param file - File object to be checked
	 * @return this method returns the file to accommodate the assignment.
	 * @exception IOException to indicate invalid access to the file.
	 */
	public static File validateTempFile(final File file) throws IOException {
	    return validateTempFile(TEMP_DIR, file);
	}
	
	/**
	 * Returns null when the path cannot be canonicalised. The caller treats null as "skip the
	 * check".
	 */
	private static String getCanonical(String dir)
	{
    	String canonicalTempDir = null;

    	try {
	    	File file = new File(dir);
	    	canonicalTempDir = file.getCanonicalPath(); 
    	} catch (IOException ioe) {
    		canonicalTempDir = null;
    	}
    	
    	return canonicalTempDir;
	}
	
	/**
	 * Tests whether the specified temporary file is actually in the
	 * intended directory and throws an IOException if it was not.
	 * This method may not work properly under certain circumstances,
	 * namely, if one of the directories in the path is a Symbolic link.
	 * If the test fails, an IOException will be thrown but the file
	 * might actually be ok.
	 * 
	 * @param intendedPath - the directory the file is expected to be in
	 * @param file - the temp file to test
	 * @return the same temp file
	 * @throws IOException - throws this exception if the file is in fact
	 * not within the specified directory
	 */
	public static File validateTempFile(String intendedPath,final File file) throws IOException {
		final File validFile = file;
		
		intendedPath = getCanonical(intendedPath);
		
		// If the intended directory cannot be resolved, no comparison is made and the file is
		// returned as given. Only a debug message is printed.
		if (null !=  intendedPath) {
			final String filePath = file.getCanonicalPath();
			boolean isValid = true;

			// Truncates the file's canonical path to as many components as the intended path has,
			// then compares. Example: intended /tmp with file /tmp/a/b reduces to /tmp and passes.
			// File /etc/x reduces to /etc and fails. File /tmp with intended /tmp/app stays /tmp
			// and fails.
			StringTokenizer iTok = new StringTokenizer(intendedPath, File.separator);
			StringTokenizer fTok = new StringTokenizer(filePath, File.separator);

			StringBuffer tFilePath = new StringBuffer();
			while (iTok.hasMoreTokens() && fTok.hasMoreTokens()) {
				String part = fTok.nextToken();
				iTok.nextToken();
				// StringTokenizer drops the leading empty token, so the separator is restored for
				// absolute paths. For example, "tmp" is rebuilt as "/tmp".
				if (tFilePath.length() > 0 || 
				    filePath.startsWith(File.separator)) {
					tFilePath.append(File.separator);
				}
				tFilePath.append(part);
			}
			
			// Reduce the file path to as many tokens as the intended
			// directory has, then compare the two paths to determine if
			// the path actually ran outside of the intended space.
			// If these are not equal, an exception is thrown.
			String parentFilePath = tFilePath.toString();

			// now compare the canonical to the reduced...
			File intendedFile = new File(intendedPath);
			File testFile = new File(parentFilePath);
	
			isValid = intendedFile.equals(testFile);

			if (!isValid) {
				// The paths are put in the exception message only when debug logging is on.
				String message = "";
				if (Logger.isDebugLogged()) {
					System.out.println("filePath: " + parentFilePath);
					System.out.println("intendedPath: " + intendedPath);

					message = "("+parentFilePath+", "+intendedPath+")";				    			
				}
				
				throw new IOException(message);
			}
		} else {
		    if (Logger.isDebugLogged()) {
			    System.out.println("WARNING: FileUtil - Unable to obtain the canonical path for the temporary directory.");
			}
		}
		return validFile;
	}

	/**
	 * This method allows accepting the directory, in addition to the files.
	 * The reason for doing this is to prevent accidentally storing the files
	 * in the directories outside of the common.
	 * The files are stored in the directory, such as /secured/uploads.
	 * Then, the ideal situation is not to store any more files below
	 * /secured/uploads. It can cause planting a file outside of the
	 * intended directory hierarchy, and it needs to be prevented.
	 * The other reason to allow files in the directory is to minimize
	 * accidentally deleting files and directories.
	 *
	 * @param tempFile - to be deleted, and if this refers to directory, then
	 * its files are deleted.
	 */
	public static void cleanupTempFile(final File tempFile) {
		
		// Depth-first: children are deleted before their directory, because File.delete does not
		// remove a non-empty directory. Failed deletes are ignored.
		if (tempFile.exists()) {
			if (tempFile.isDirectory()) {
				File[] files = tempFile.listFiles();
				if (files != null && files.length > 0) {
					for (int n=0; n<files.length; n++) {
						cleanupTempFile(files[n]);
					}
				}
			}
			tempFile.delete();
		}
	}

	/**
	 * This method creates a temporary directory under the common.
	 *
	 * @param prefix - used for generating the file name
	 * @param suffix - used for generating the file name
	 * @return File - newly created directory under the common
	 * @exception IOException to indicate invalid access or fail to create the file.
	 */
	public static File createTempDirectory(final String prefix, final String suffix)
			throws IOException {

		return createTempDirectory(prefix, suffix, getTempRoot());
	}

	/**
	 * This method creates a temporary file under the common.
	 *
	 * @param prefix - used for generating the file name
	 * @param suffix - used for generating the file name
	 * @return File - newly created file under the common
	 * @exception IOException to indicate invalid access or fail to create the file.
	 */
	public static File createTempFile(final String prefix, final String suffix)
			throws IOException {

		return File.createTempFile(prefix, suffix, getTempRoot());
	}

	/**
	 * This method creates a temporary directory.
	 *
	 * @param prefix - used for generating the file name
	 * @param suffix - used for generating the file name
	 * @param parent - temporary directory under which this directory is created
	 * @return File - newly created file
	 * @exception IOException to indicate invalid access or fail to create the file.
	 */
	public static File createTempDirectory(final String prefix, final String suffix,
			final File parent) throws IOException {

		// This is a matter of creating it as a temporary file, and then
		// delete it and make a directory using the temporary file
		// as the directory.
		// It does not provide any protection if two processes create a
		// directory at the same time.
	    final File tempDirectory = File.createTempFile(prefix, suffix, parent);

		// createTempFile only reserves a unique name. Deleting it and calling mkdir turns that
		// name into a directory.
		tempDirectory.delete();
		tempDirectory.mkdir();

		return tempDirectory;
	}


	private static ConfigurationListener configurationListener = new SettingsConfigurationListener();
	
	private static class SettingsConfigurationListener implements ConfigurationListener
	{
		/**
		 * Reacts only to the after-update event for "settings.navigator.default", and only when
		 * the configured intervals differ from those in use. The interrupt wakes the sleeping
		 * worker so it reloads them.
		 */
		public void configurationChanged(ConfigurationEvent event) {
			if (event.getPropertyName().equals("settings.navigator.default") && 
				!event.isBeforeUpdate() &&
				cleanupBackgroundThread.needUpdate()) {
				cleanupBackgroundThread.interrupt();
			}
		}		
	}
	
	
	/**
	 * Any failure while reading the configuration yields null. The worker then keeps its defaults.
	 */
	private static SettingsConfig getSettingsConfig()
	{
		SettingsConfig settingsConfig = null;
		
		try {
			ApplicationConfig applicationConfig = Config.getApplicationConfig((String) null);
			settingsConfig = Config.getSettingsConfig(applicationConfig.getObjectId());
		} catch (Exception e) {
			settingsConfig = null;
		}
		
		return settingsConfig;
	}
	
	private static void addListener(Configuration configuration, ConfigurationListener configurationListener)
	{
		// The listener is attached only to an AbstractConfiguration. For other configuration
		// types, interval changes never interrupt the worker.
		if (configuration instanceof AbstractConfiguration)
			((AbstractConfiguration)configuration).addConfigurationListener(configurationListener);
	}
	
	/**
	 * Synchronized so that concurrent first callers start a single worker. The worker is a daemon
	 * so it does not keep the JVM alive.
	 */
	private static synchronized void checkCleanupBackgroundThread()
	{
		if (FileUtil.cleanupBackgroundThread == null) {
			SettingsConfig settingsConfig = getSettingsConfig();

			if (settingsConfig != null) {
				addListener(settingsConfig.getConfigurationObject(), FileUtil.configurationListener);				
			}
			
			FileUtil.cleanupBackgroundThread = new CleanUnusedTempFilesWorkerThread(settingsConfig);
			FileUtil.cleanupBackgroundThread.setDaemon(true);
			FileUtil.cleanupBackgroundThread.start();
		}
	}
	
	/**
	 * Background worker that deletes files older than the expiration interval under tempRoot. It
	 * also removes directories left empty, except tempRoot itself.
	 */
	private static class CleanUnusedTempFilesWorkerThread extends Thread
	{
		private long tempFileExpirationInterval = TEMPFILE_EXPIRATION_INTERVAL_MILLS;
		private long cleanupCheckInterval = CLEANUP_CHECK_INTERVAL_MILLS;
		private SettingsConfig settingsConfig = null;
		
		public CleanUnusedTempFilesWorkerThread(SettingsConfig settingsConfig)
		{
			this.settingsConfig = settingsConfig;
			
			updateValue();
		}
		
		/**
		 * Re-reads the settings and keeps the fresh object, so a later updateValue applies the new
		 * values. Settings are in hours and are compared after conversion, for example 6 h =
		 * 21,600,000 ms.
		 */
		public synchronized boolean needUpdate()
		{
			settingsConfig = getSettingsConfig();

			if (settingsConfig != null) {
				// Multiplying the int hours by the long constant is done in long arithmetic, so
				// large hour values do not overflow int.
				int cleanupCheckInterval = settingsConfig.getTempfileCleanupInterval();
				int tempFileExpirationInterval = settingsConfig.getTempfileExpirationInterval();
				
				if (cleanupCheckInterval*MILLS_PER_HOUR != this.cleanupCheckInterval ||
					tempFileExpirationInterval*MILLS_PER_HOUR != this.tempFileExpirationInterval) {
					return true;
				}           
			}

			return false;
		}
		
		public void updateValue()
		{
			if (settingsConfig != null) {
				this.cleanupCheckInterval = settingsConfig.getTempfileCleanupInterval()*MILLS_PER_HOUR;
				this.tempFileExpirationInterval = settingsConfig.getTempfileExpirationInterval()*MILLS_PER_HOUR;		
			}			
		}
		
		/**
		 * Post-order, so a directory emptied by this pass is removed in the same pass. Age is
		 * measured from lastModified to the time of this call.
		 */
		private void cleanupUnusedTempFile(final File tempFile) {
			long currentTime = System.currentTimeMillis();

			if (tempFile.exists()) {
				if (tempFile.isDirectory()) {
					File[] files = tempFile.listFiles();
					if (files != null && files.length > 0) {
						for (int n=0; n<files.length; n++) {
							cleanupUnusedTempFile(files[n]);
						}
					}
				}
				
				try {
					if (tempFile.isFile() && (currentTime-tempFile.lastModified() > this.tempFileExpirationInterval)) {
						tempFile.delete();
					} else if (tempFile.isDirectory() && tempFile.list().length == 0 && !tempFile.equals(tempRoot)) {
						tempFile.delete();
					}
				} catch (Exception e) {
				    if (Logger.isDebugLogged()) {
				        System.out.println("WARNING: FileUtil - fail to delete temp file: " + tempFile.getAbsolutePath());
				    }
				}
			}
		}

		/**
		 * Wake-ups that occur before the thread has run longer than the expiration interval skip
		 * cleanup. With the defaults, the 6, 12 and 18 h wake-ups do nothing.
		 */
		public void run() {
			long startTime = System.currentTimeMillis();
			boolean bUpdateValue = false;
			while (true) {
				try {
					Thread.currentThread().sleep( this.cleanupCheckInterval );
				} catch (InterruptedException e) {
					// Set only by an interrupt and never cleared, so after the first interrupt
					// every later wake-up re-reads the settings.
					bUpdateValue = true;
				}
				
				final File root = tempRoot;
				if (root != null && System.currentTimeMillis()-startTime > this.tempFileExpirationInterval ) {
					cleanupUnusedTempFile(root);
				}
				
				if (bUpdateValue)
					updateValue();
			}
		}
	}
}
