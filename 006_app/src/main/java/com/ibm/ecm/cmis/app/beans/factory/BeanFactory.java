package com.ibm.ecm.cmis.app.beans.factory;

import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;
import com.ibm.ecm.integration.common.util.StringUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Singleton that hands out beans by name from a Spring context loaded from the classpath; the
 * type-to-package map is kept alongside but is not consulted when looking beans up.
 */
public class BeanFactory {
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor 5724-R81, 5724-B19 (c) Copyright 2008, 2011 Example Vendor Inc. U.S. Government Users Restricted Rights. Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Inc.";

	private static BeanFactory defaultInstance = null;

	/**
	 * Public and static, so any caller can replace it; set through setServletContext, and nothing
	 * in this class reads it.
	 */
	public static ServletContext servletContext = null;

	/**
	 * Null until the first getInstance() call runs configure(); createObject depends on it being
	 * set.
	 */
	public static ApplicationContext springContext = null;

	private static Log logger = LogFactory.getLog(BeanFactory.class);

	/**
	 * Gets the default factory instance.
	 * 
	 * @return the default BeanFactory instance.
	 */
	public static synchronized BeanFactory getInstance() {
		// The method is synchronized, so only one instance is built and the Spring XML is loaded
		// only once.
		if (defaultInstance == null)
			defaultInstance = new BeanFactory();

		return defaultInstance;
	}

	/**
	 * Helper method used to parse a property string into a Map of properties. A property
	 * string takes the form of "key1=value1|key2 = value2". Whitespace around keys and
	 * values are removed. If a key does not have a corresponding value, the empty string is
	 * used as its corresponding value.
	 * @param properties
	 * the property string.
	 * @param delim
	 * The delimiter that seperates namevalue pairs.
	 * 
	 * @return the properties expressed as a Map object.
	 * 
	 * @throws CMISRuntimeException
	 * if a setting does not contain "=".
	 */
	protected static Map parseProperties(String properties, String delim) {
		// Each setting is split at its first '=' only, so "a=b=c" gives key "a" and value "b=c";
		// "c=" gives value "". A setting with no '=' at all throws.
		String[] settings = StringUtil.stringToArray(properties, delim);
		Map props = new HashMap();

		for (int i = 0; i < settings.length; i++) {
			int divIndex = settings[i].indexOf('=');

			// if no = -> invalid property
			if (divIndex < 0)
				throw new CMISRuntimeException(NLSStrings.getLocalizedString(
						MessageIds.MessageIdEnum.INVALID_PROPERTY_2, new Object []{settings[i], properties}));
			else {
				String key = settings[i].substring(0, divIndex);
				String value = "";

				// When '=' is the last character the value stays "", which is also what substring
				// would return.
				if (divIndex < settings[i].length() - 1)
					value = settings[i].substring(divIndex + 1);

				// Keys and values are trimmed; a repeated key keeps the value from its last
				// occurrence.
				props.put(key.trim(), value.trim());
			}
		}

		return props;
	}

	/**
	 * Helper method used to set properties on a newly created bean. If bean implements
	 * ContainsProperties, the properties are passed to bean.setProperties().
	 * 
	 * @param properties
	 * The set of properties to be passed to bean.
	 * @param bean
	 * The newly created bean to receive the properties.
	 */
	public static void setBeanProperties(Map properties, Object bean) {
		// Beans that do not implement ContainsProperties silently ignore the properties.
		if (bean instanceof ContainsProperties) {
			((ContainsProperties) bean).setProperties(properties);
		}
	}

	/**
	 * Sets the servlet context.
	 * 
	 * @param context
	 */
	public static void setServletContext(ServletContext context) {
		servletContext = context;
	}

	/**
	 * Type name to its list of packages, filled by addPackage. Lists keep insertion order and keep
	 * duplicates.
	 */
	private final Map/* <String, List<String>> */typeToPackageMap = new HashMap();

	/**
	 * Constructor (private, singleton)
	 */
	private BeanFactory() {
		configure();
	}

	/**
	 * Adds a package to search for a particular type. The package must have the full path
	 * to the package in the 'fully qualified' package format (a.b.c instead of a/b/c).
	 * @param type
	 * @param packageName
	 */
	public synchronized void addPackage(String type, String packageName) {
		List list = (List) typeToPackageMap.get(type);

		if (list == null) {
			// The list is created on the first package added for a type; later packages are
			// appended to it.
			list = new LinkedList();

			typeToPackageMap.put(type, list);
		}

		list.add(packageName);
	}

	/**
	 * Initializes the default objects.
	 */
	protected void configure() {
		InputStream is = null;

		// Load Spring properties
		springContext = new ClassPathXmlApplicationContext("com/ibm/ecm/cmis/app/beans/SpringCollections.xml");
	}

	/**
	 * Both reflective failures are rethrown unchecked with the original exception as the cause.
	 */
	private Object createObject(Class clazz) {
		Object result = null;

		try {
			result = clazz.newInstance();
		}
		catch (InstantiationException e) {
			throw new RuntimeException("Can't instantiate " + clazz.getName() + ":  " + e, e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException("Can't instantiate " + clazz.getName() + ":  " + e, e);
		}

		return result;
	}

	/**
	 * Handle beans contributed to Spring container
	 */
	protected Object createObject(String name, String type, Map properties) {
		// Lookup is by name only; the type argument is never consulted.
		if (name == null)
			throw new IllegalArgumentException("name");

		Object result = null;

		// always use name as key
		String k = name;

		// Spring's getBean throws when no bean has this name, so an unknown name surfaces as a
		// Spring exception.
		result = springContext.getBean(k);

		if (result != null) {
			logger.debug("Retrieved collection:" + k + " from Spring container.");

			// If the bean is singleton-scoped, every caller's properties are applied to the same
			// shared instance.
			if (properties != null)
				setBeanProperties(properties, result);
		}

		return result;
	}

	/**
	 * Retrieves an object from the Spring container by name.
	 * 
	 * @param name
	 * the name of the object.
	 * @param type
	 * The type (or implementation of the object).
	 * 
	 * @return the retrieved object.
	 */
	public Object getObject(String name, String type) {
		return getObject(name, type, (Map) null);
	}

	/**
	 * Retrieves an object from the Spring container by name.
	 * 
	 * @param name
	 * the name of the object.
	 * @param type
	 * The type (or implementation of the object).
	 * @param properties
	 * object-specific properties to associate with the object.
	 * 
	 * @return the retrieved object.
	 */
	public Object getObject(String name, String type, Map properties) {
		Object result = null;

		result = createObject(name, type, properties);

		return result;
	}

	/**
	 * Retrieves an object from the Spring container by name.
	 * 
	 * @param name
	 * the name of the object.
	 * @param type
	 * The type (or implementation of the object).
	 * @param properties
	 * object-specific properties to associate with the object, in the form
	 * "key1=value1|key2=value2".
	 * 
	 * @return the retrieved object.
	 */
	public Object getObject(String name, String type, String properties) {
		// The string form uses "|" between settings; a malformed setting throws before any bean
		// lookup.
		return getObject(name, type, parseProperties(properties, "|"));
	}

	private List getPackages(String type) {
		return (List) typeToPackageMap.get(type);
	}

}
