package com.ibm.ecm.cmis.app.beans.factory;

import java.util.Map;

/**
 * Interface that tells the BeanFactory that a bean has properties that can be initialized
 * with values.
 */
public interface ContainsProperties {
	/**
	 * BeanFactory calls setProperties only when a non-null map was supplied, and every key and
	 * value in it is trimmed.
	 */
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5724-R81, 5724-B19 (c) Copyright 2008, 2011 Example Vendor Inc. U.S. Government Users Restricted Rights. Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

	/**
	 * Sets properties for the bean.
	 * 
	 * @param properties
	 * The properties expressed as a String/String mapping of properties.
	 * 
	 */
	public void setProperties(Map properties);
}
