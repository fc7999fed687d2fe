/*
 * Declares an empty NonServiceLogger subclass that inherits all its logging.
 */
package com.ibm.ecm.serviceability;

public class AdminLogger extends NonServiceLogger {

	

}
