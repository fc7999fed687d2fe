package com.ibm.mm.wc.applets.email;

import com.ibm.ecm.applets.AppletLogger;
import com.ibm.ecm.applets.NativeLibraryDeployer;

import java.net.URL;

/** 
 * Java native interface wrapper class 
 * to the native integration that provides 
 * E-mail functionality
 */
public class WCEmailAppletJNI {

	/** Loads the native library needed for the mail support */
	public int initialize(URL codebase, String platform) {
		final String methodName = "initialize";
		// Zero is returned on success.
		int status = 0;
		
		try {
			NativeLibraryDeployer deployer = new NativeLibraryDeployer(codebase);
			// A null platform falls back to Win32, giving "emailappletjniWin32.jar".
			final String jarName = "emailappletjni" + (null != platform ? platform : "Win32") + ".jar";
			AppletLogger.logInfo(this, methodName, "Deploying native library: " + jarName);
			deployer.deployNativeLibrary(jarName);
			String dllPathName = deployer.getDllPath() + System.getProperty("file.separator") + "WCEmailAppletJNI.dll";
			AppletLogger.logInfo(this, methodName, "loading " + dllPathName);
			// Runs only after the jar deployment step succeeds.
			System.load(dllPathName);
		} catch (Throwable t) {
			// Throwable also catches link errors from System.load; callers get status 1 instead of
			// an exception.
			status = 1; // Something unexpected went wrong
			AppletLogger.logError(WCEmailAppletJNI.class, methodName, t);
		}

		return status;
	}

	/**
	 * Calls the native mail support
	 */ 
	public native int sendMail( String sSubject, String sBody,
		int[] iImportance, String[] sTo, String[] sCc, String[] sBcc,
		String[] sAttachments);
}
