package com.ibm.ecm.integration.common.util;

import com.ibm.ecm.integration.common.nls.MessageId;
import com.ibm.ecm.integration.common.nls.NLSStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides the support for loading the configuration for the component. It loads the
 * configuration either from the classpath or file system. It also provides many utility methods
 * for reading the configuration data.
 */
public abstract class ConfigObject 
{
	private static Log logger = LogFactory.getLog(ConfigObject.class);
	/**
	 * Stays null until a config file is loaded or setProperties is called. The getProperty methods
	 * then throw NullPointerException.
	 */
	private Properties cfgProps = null;
	private ServletContext servletContext = null;

	//Config prop used configure location of a file 
	//that contains CMIS product configuration
	public static final String JVM_PROP_CMIS_CONFIG_FILE = "p8cmis.configFile";
	
	/**
	 * Leaves the properties unset. A subclass must load a file or call setProperties before it
	 * reads any value.
	 */
	public ConfigObject() 
	{
	}
	
	public ConfigObject(String configFile) throws IOException
	{
		this.setConfigFile(configFile);
	}
	
	public ConfigObject(String configFile, ServletContext servletContext) throws IOException
	{
		this.setConfigFile(configFile, servletContext);
	}
	
	public void setConfigFile(String configFile) throws IOException
	{
		// If loading throws IOException, the old properties are kept and loadConfig is not called.
		cfgProps = loadPropertiesAsResource(configFile);
		this.loadConfig();
	}
	
	/**
	 * Set the configuration file and load the properties
	 * @param servletContext ServletContext to load the property file from; may be null
	 * @param configFile
	 * @throws IOException
	 */
	public void setConfigFile(String configFile, ServletContext servletContext) throws IOException
	{
		this.servletContext = servletContext;
		cfgProps = this.loadPropertiesAsResource(configFile, this.servletContext);
		this.loadConfig();
	}
	
	/**
	 * Called after every successful file load. Subclasses copy the values they need out of the
	 * properties here.
	 */
	public abstract void loadConfig();
	
	public Properties getProperties() 
	{
		return cfgProps;
	}
	
	public void setProperties(Properties p) 
	{
		this.cfgProps = p;
	}
	
	/**
	 * Gets the absolute path for the given file name in the classpath.
	 * @param fileName
	 * @return
	 */
	public String getAbsolutePathFromClassLoader(String fileName) {
		URL urlFile = getClass().getClassLoader().getResource(fileName);
		if (urlFile == null)
		{
			throw new RuntimeException(fileName + " can not be found in classpath.");
		}
		// URL.getFile keeps percent escapes, such as %20 for a space, so the path is decoded
		// before it is returned.
		File fileSearched = new File(urlFile.getFile());
		String filePath = fileSearched.getAbsolutePath();
		filePath = StringUtil.decodeURL(filePath);
		return filePath;
	}
	
	/**
	 * Loads a property file located in the classpath as a resource into a Properties object.
	 * @param resource The resource to load, for example /foo/bar/myprops.properties.
	 * @throws IOException
	 */
	public Properties loadPropertiesAsResource(String resource) throws IOException
	{		
		InputStream in = this.getClass().getClassLoader().getResourceAsStream(resource);
		String msg = "Resource " + resource + " was not found in classpath";
		if (in == null) 
		{
			if (logger.isErrorEnabled()) logger.error( msg );
			throw new IOException( msg );
		}
		try
		{
			Properties props = new Properties();
			props.load( in ); 
			return props;
		}
		finally
		{
			// The stream is closed even when props.load fails.
			if( in != null )
				in.close();
		}
	}
	
	/**
	 * Loads a property file as a resource from the servlet context if one is given,
	 * otherwise from the file found for it in the classpath.
	 */
	public Properties loadPropertiesAsResource(String resource, ServletContext servletContext) throws IOException
	{	
		InputStream in = null;
		// The servlet context is tried first. When it is null or lacks the resource, the file is
		// looked up through the class loader, which throws RuntimeException if it is not on the
		// classpath.
		if (null != servletContext) {
			in = servletContext.getResourceAsStream(resource);	
			if (logger.isDebugEnabled()) logger.debug( "Load configuration from servlet context." );
		}
		if (null == in) {
			String configFile = this.getAbsolutePathFromClassLoader(resource);
			in = new FileInputStream(configFile);	
			if (logger.isDebugEnabled()) logger.debug( "Found config file " + resource + " at " + configFile);
		}
		String msg = "Resource " + resource + " was not found in classpath";
		if (in == null) 
		{
			if (logger.isErrorEnabled()) logger.error( msg );
			throw new IOException( msg );
		}
		try
		{
			Properties props = new Properties();
			props.load( in ); 
			return props;
		}
		catch(IOException ioe) {
			if (logger.isErrorEnabled()) logger.error( msg, ioe );
			throw ioe;
		}
		finally
		{
			if( in != null )
				try {
					in.close();
				} 
				catch (IOException e) {
					// A failed close is logged, not thrown, so it cannot replace the result or the
					// exception of the load.
					logger.error(null, e);
				}
		}
	}
	
	/** 
	 * Loads the configuration settings from the file specified by the 
	 * p8cmis.configFile JVM system property.
	 * Will throw IOException if the file is not found.   
	 * Will NOT throw any exception of the property is not set.
	 * @throws IOException
	 */
	public void setConfigFromFileSpecifiedByJvmSystemProperty() throws IOException
	{
		if (logger.isDebugEnabled()) logger.debug( "Loading CMIS Core configuration from system property " + JVM_PROP_CMIS_CONFIG_FILE );
		Properties p = null;
		// If the system property is not set, nothing is changed and no exception is raised.
		String sysProperty = System.getProperty(JVM_PROP_CMIS_CONFIG_FILE);
		if (sysProperty != null) {
			InputStream is = null; 	    
			try {
		    	is = new FileInputStream(sysProperty);
		    	p = new Properties();
		    	p.load( is );
		    	// The current properties are replaced only after the whole file has been read. A
		    	// missing or unreadable file leaves them as they were.
		    	this.setProperties(p);
		    	this.loadConfig();
		    } 
			catch ( IOException ioe ) {
		    	// Any IOException ends up here, including a read error on a file that exists.
		    	if (logger.isErrorEnabled()) logger.error( "The file specified by " + JVM_PROP_CMIS_CONFIG_FILE + " was not found.", ioe ); 	       
		    	throw ioe;
			}	    
			finally {
				try {
					if (is != null) {
						is.close();
					}
					is = null;
				} 
				catch (IOException e) {
					logger.error(null, e);
				}		      	
			}			
		}
	}
	
	/**
	 * Returns the value for the configuration property with the given name. 
	 * Whitespace is trimmed from the beginning and end of the property value.
	 * There is no exception handling; exceptions are propagated to the caller.
	 * @param name
	 * @return
	 */
	public String getProperty(String name)
	{
		String val = this.cfgProps.getProperty(name);
		if (logger.isDebugEnabled()) logger.debug( "Config prop " + name + " is " + val );
		// A missing key gives null. Values are trimmed, so " 5 " becomes "5".
		return val == null ? null : val.trim();
	}
	
	/**
	 * Returns the value for the configuration property with the given name. If the property is not found,
	 * the default value is returned.
	 * Whitespace is trimmed from the beginning and end of the property value.
	 * There is no exception handling; exceptions are propagated to the caller.
	 * @param name
	 * @return
	 */
	public String getProperty(String name, String defaultValue)
	{
		// If the key is missing and defaultValue is null, this throws NullPointerException.
		return this.cfgProps.getProperty(name, defaultValue).trim();
	}
	
	/**
	 * Returns the value for the configuration property with the given name. 
	 * Whitespace is trimmed from the beginning and end of the property value.
	 * There is no exception handling if the the value is not a boolean equivalent string
	 * @param name
	 * @return
	 */
	public boolean getPropertyAsBoolean(String name, boolean defaultValue)
	{
		String val = getProperty(name, Boolean.toString(defaultValue)).trim();
		
		try
		{
			// Boolean.valueOf accepts any string: "TRUE" gives true, while "yes" or "1" gives
			// false.
			return Boolean.valueOf(val);
		}
		catch (NumberFormatException e)
		{
			throw new RuntimeException(NLSStrings.getLocalizedString(MessageId.MessageIdEnum.INVALID_CONFIG_2, new Object[] {name, val}), e);
		}
	}
	
	/**
	 * Returns the value for the configuration property with the given name. 
	 * Whitespace is trimmed from the beginning and end of the property value.
	 * Throws a RuntimeException if the value is not an integer.
	 * @param name
	 * @return
	 */
	public Integer getPropertyAsInteger(String name, int defaultValue)
	{
		String val = getProperty(name, Integer.toString(defaultValue)).trim();
		
		try
		{
			// For example, "42" gives 42. "4.2", an empty value or a number outside the int range
			// raises NumberFormatException, which is rethrown with a localized message naming the
			// property and value.
			return new Integer(val);
		}
		catch (NumberFormatException e)
		{
			throw new RuntimeException(NLSStrings.getLocalizedString(MessageId.MessageIdEnum.INVALID_CONFIG_2, new Object[] { name, val }), e);
		}
	}
	
	/**
	 * Returns the value for the configuration property with the given name. 
	 * Whitespace is trimmed from the beginning and end of the property value.
	 * Throws a RuntimeException if the value is not a long.
	 * @param name
	 * @return
	 */
	public Long getPropertyAsLong(String name, long defaultValue)
	{
		String val = getProperty(name, Long.toString(defaultValue)).trim();
		
		try
		{
			// Same rule with the long range; "4.2" or an empty value is rejected.
			return new Long(val);
		}
		catch (NumberFormatException e)
		{
			throw new RuntimeException(NLSStrings.getLocalizedString(MessageId.MessageIdEnum.INVALID_CONFIG_2, new Object[] { name, val }), e);
		}
	}
}
