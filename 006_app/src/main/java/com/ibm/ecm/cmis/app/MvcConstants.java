package com.ibm.ecm.cmis.app;

/**
 * This interface holds only constants, and implementing classes inherit them by name. XML_HEADER
 * declares no encoding, so an XML reader falls back to UTF-8 or UTF-16 detection unless the
 * transport states one.
 */
public interface MvcConstants {
	/**
	 * element type for source
	 **/
	public final static String TYPE_SOURCE = "source";
	/**
	 * element type for renderer
	 **/
	public final static String TYPE_RENDERER = "renderer";
	/**
	 * element type for property mappers
	 **/
	public final static String TYPE_PROPERTYMAPPER = "propertyMapper";
	/**
	 * element type for CMIS elements
	 **/
	public final static String TYPE_ELEMENT = "element";
	/**
	 * element type for AdminAction elements
	 **/
	public final static String TYPE_ADMIN_ACTION = "adminAction";

	/**
	 * system property name for the p8 configuration file
	 **/
	public final static String SYSPROP_P8_CONFIG = "com.filenet.p8config";
	/**
	 * system property name for the log4j configuration file
	 **/
	public final static String SYSPROP_LOG4J = "log4j.config";

	/**
	 * xml header, including xml version but no encoding
	 **/
	public final static String XML_HEADER = "<?xml version=\"1.0\" ?>";

}
