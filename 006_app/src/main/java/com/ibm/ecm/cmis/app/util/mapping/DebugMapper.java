/*
 * Turns any value into its toString text, and null into NULL.
 */
package com.ibm.ecm.cmis.app.util.mapping;

public class DebugMapper implements PropertyMapper {

	public Object mapValue(Object val) {
		return val != null ? val.toString() : "NULL";
	}

}
