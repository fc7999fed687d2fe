package com.ibm.ecm.util.security;

/**
 * This class is responsible for loading the correct JVM Support class that understands 
 * if any augmentations to the base JVM need to occur to support encryption in the class.
 * 
 */
public class JvmSupportManager {
	private static JvmSupportInterface jvmInterface = null;
	
	public JvmSupportManager () {
		
	}
	
	/**
	 * Obtain a JVM specific interface to perform JCE activities, based upon the underlying engine running in 
	 * the JVM.
	 * 
	 * @return		The JVM support interface for the running JVM vendor.
	 */
	public static JvmSupportInterface getJvmSupportInterface() {
		// The instance is chosen once from java.vendor and reused. The vendor match is a
		// case-sensitive substring check for "IBM"; any other vendor gets GenericJvmSupport.
		if (jvmInterface == null) {			
			if (System.getProperty("java.vendor").contains("IBM")) {
				jvmInterface = new IBMJvmSupport();
			} 
			else {
				jvmInterface = new GenericJvmSupport();
			}
		}
			
		return jvmInterface;
	}
}
