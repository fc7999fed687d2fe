/*
 * Provides an applet whose init does nothing and whose sleep blocks the calling thread for the
 * given number of seconds, logs before and after, and always returns -1.
 */
package com.ibm.ecm.applets;

import javax.swing.JApplet;

public class SleepApplet extends JApplet {

	@Override
	public synchronized void init() {
		// DO NOTHING
	}
	
	public int sleep( int seconds ) {
		final String methodName = "sleep";

		int result = -1;
		try {
			AppletLogger.logWarning(this,methodName, "Sleeping...");
			Thread.sleep(seconds * 1000);
			AppletLogger.logWarning(this,methodName, "Woke up...");
		} catch (java.lang.InterruptedException ie) {
			AppletLogger.logError(this, methodName, ie);
		}
		return result;
	}
	
}
