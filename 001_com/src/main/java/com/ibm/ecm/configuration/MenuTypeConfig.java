package com.ibm.ecm.configuration;

import java.io.Serializable;

import org.apache.commons.configuration.Configuration;

/**
 *  Utility Class for Menu Types  configurations
 */
public class MenuTypeConfig extends ConfigurationObject implements Serializable {
	
    private static final long serialVersionUID = -5386219539751070342L;
    
	// constants type menu
	private static final String ID = "id";
	private static final String LABEL = "label";
	private static final String TOOLTIP = "tooltip";
	private static final String CATEGORY = "category";
	private static final String IS_TOOLBAR = "isToolbar";

	/**
	 * Constructor
	 * @param configuration The configuration.
	 */
	public MenuTypeConfig( Configuration configuration, String idPrefix, String id ) {
		super( configuration, idPrefix, id );
	}

	/**
	 * Get the configuration object type. 
	 */
	public String getObjectType() {
		// This type identifier distinguishes menu type objects from other configuration objects
		// sharing the store.
		return "menuType";
	}
	
	/**
	 * Every key, including isToolbar, is treated as a plain String. No value is converted to
	 * Boolean or an array.
	 */
	protected Class getDataType(String key) {
		return String.class;
	}
	
	/**
	 * Gets the type label.
	 * 
	 * @return The type label.
	 */
	public String getLabel() {
		return properties.getProperty( LABEL );
	}
	
	/**
	 * Sets the type label.
	 * 
	 * @param data The label.
	 */
	public void setLabel( String data ) {
		properties.setProperty( LABEL, data );
	}
	
	/**
	 * Get the id.
	 * 
	 * @return The id.
	 */
	public String getId() {
		return properties.getProperty( ID );
	}
	
	/**
	 * Set the  id.
	 * 
	 * @param id The id.
	 */
	public void setId( String id ) {
		properties.setProperty( ID, id );
	}
	
	/**
	 * Gets the category.
	 * 
	 * @return The category.
	 */
	public String getCategory() {
		return properties.getProperty( CATEGORY );
	}
	
	/**
	 * Sets the category.
	 * 
	 * @param data The category.
	 */
	public void setCategory( String data ) {
		properties.setProperty( CATEGORY, data );
	}
	
	/**
	 * Gets the tooltip.
	 * 
	 * @return The tooltip.
	 */
	public String getTooltip() {
		return properties.getProperty( TOOLTIP );
	}
	
	/**
	 * Sets the tooltip.
	 * 
	 * @param data The tooltip.
	 */
	public void setTooltip( String data ) {
		properties.setProperty( TOOLTIP, data );
	}
	
	/**
	 * Gets if is toolbar.
	 * 
	 * @return if is toolbar.
	 */
	public String getIsToolbar() {
		// The toolbar flag stays text. Callers compare the string themselves rather than receiving
		// a boolean.
		return properties.getProperty( IS_TOOLBAR );
	}

	/**
	 * Sets if is toolbar.
	 * 
	 * @param data flag to know if is a toolbar type.
	 */
	public void setIsToolbar( String data ) {
		properties.setProperty( IS_TOOLBAR, data );
	}
	
}
