package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 *  Utility class for manipulating mobile features configurations
 */
public class MobileFeatureConfig extends ConfigurationObject implements Serializable {

	
	private static final long serialVersionUID = 1307659048454994572L;
	
	private static final String DISPLAY = "display";
	private static final String ICON_FILE = "iconFile";
	private static final String NAME = "name";
	private static final String URL = "url";
	private static final String DESKTOP_ID = "desktopId";

	@Override
	public String getObjectType() {
		
		// This type identifier distinguishes mobile feature objects from other configuration
		// objects sharing the store.
		return "mobilefeature";
	}

	/**
	 * Constructor
	 * @param configuration The configuration.
	 */
	public MobileFeatureConfig( Configuration configuration, String idPrefix, String id ) {
				
		super( configuration, idPrefix, id );
	}
	
	/**
	 * Get the data type.
	 * 
	 * @param key The key.
	 * @return The expected data type for the value of the specified key.
	 */
	protected Class getDataType(String key) {
		// DISPLAY is declared Boolean for the stored value, yet getDisplay and setDisplay exchange
		// it as a String.
		if ( key.equals(DISPLAY) ) {
			return Boolean.class;
		}		
		return String.class;
	}
	
	/**
	 * Check if the feature should be displayed.
	 * 
	 * @return The display flag.
	 */
	public String getDisplay() {
		return properties.getProperty( DISPLAY );
	}

	/**
	 * Set if the feature should be displayed.
	 * 
	 * @param display The display flag.
	 */
	public void setDisplay( String display ) {
		properties.setProperty( DISPLAY, display );
	}
	
	
	/**
	 * Get the file of the icon.
	 * 
	 * @return The file of the icon.
	 */
	public String getIconFile() {
		return properties.getProperty( ICON_FILE );
	}

	/**
	 * Set the file of the icon.
	 * 
	 * @param iconFile The file of the icon.
	 */
	public void setIconFile( String iconFile ) {
		properties.setProperty( ICON_FILE, iconFile );
	}

	/**
	 * Get name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return properties.getProperty( NAME );
	}
	
	/**
	 * Set name.
	 * 
	 * @param name The name.
	 */
	public void setName( String name ) {
		properties.setProperty( NAME, name );
	}
	
	/**
	 * Get the url.
	 * 
	 * @return The url.
	 */
	public String getUrl() {
		return properties.getProperty( URL );
	}
	
	/**
	 * Set url.
	 * 
	 * @param url The url.
	 */
	public void setUrl( String url ) {
		properties.setProperty( URL, url );
	}
	/**
	 * Get the id of the desktop the feature is for.
	 * 
	 * @return The id of the desktop.
	 */
	public String getDesktopId() {
		return properties.getProperty( DESKTOP_ID );
	}
	
	/**
	 * Set the id of the desktop.
	 * 
	 * @param desktopId The id of the desktop.
	 */
	public void setDesktopId( String desktopId ) {
		properties.setProperty( DESKTOP_ID, desktopId );
	}
	
	/**
	 * Gets the string description.
	 * 
	 * @return The description.
	 */
	public String toString() {
		// Falls back to the object id when no name is configured, so the result is non-null
		// whenever the object id is.
		return getName() == null ? getObjectId() : getName();
	}

}
