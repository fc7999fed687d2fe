/*
 * Element contract: initialise with a namespace and properties, then derive name, attributes and
 * value.
 */
package com.ibm.ecm.cmis.app.render;

import java.util.Map;

public interface ComplicatedElement {
	
	public void init(String namespace, Map properties);
	
	public String getName();
	
	public Map getAttributes(Map properties);
	
	public Object getValue(Map properties);

}
