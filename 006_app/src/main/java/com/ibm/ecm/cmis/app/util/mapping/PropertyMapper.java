package com.ibm.ecm.cmis.app.util.mapping;

/**
 * ObjectMapper gets implementations by name from BeanFactory as "propertyMapper" objects.
 */
public interface PropertyMapper {

	/**
	 * maps the given value according to the mapper's rules.
	 * @param val An Object which depends on the implementation
	 * @return the mapped value or null
	 */
	public Object mapValue(Object val);
}
