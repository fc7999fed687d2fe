package com.ibm.ecm.serviceability;

/**
 * A variety of constants that are needed in other CIWeb components
 */
public class Constants {

	
	/**
	 * Holds the current logging level
	 */
	public static int CURRENT_LOG_LOVEL = -1;
	

}
