package com.ibm.ecm.cmis.app.util.mapping;

/**
 * The null mapper always returns null.
 *
 * 
 */
public class NullMapper implements PropertyMapper {
	
	/**
	 * Any property routed to this mapper loses its value, whatever the input.
	 */
	public Object mapValue(Object val) {
		return null;
	}
	
}
