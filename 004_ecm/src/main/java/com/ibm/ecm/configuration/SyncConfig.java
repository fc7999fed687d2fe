/*
 * Holds sync management settings for subfolder levels, scheduling and read-only mode as string
 * properties inherited from ConfigurationObject, with getters and setters converting booleans and
 * ints. load installs the static defaults map before the superclass load runs, then adds defaults
 * that differ for new and existing configurations. getDataType tells the superclass which keys
 * hold Boolean or Integer values.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

public class SyncConfig extends ConfigurationObject implements Serializable
{
	/**
	 * automatically generated
	 */
	private static final long serialVersionUID = 1032379966824468857L;
	private static final String MANAGE_SUBFOLDER_LEVELS = "manage.subfolderLevels"; //$NON-NLS-1$
	private static final String MANAGE_SUBFOLDER_LEVEL_TYPE = "manage.subfolderLevelType"; //$NON-NLS-1$
	private static final String MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER = "manage.subfolderLevelNoMoreNumber"; //$NON-NLS-1$

	private static final String MANAGE_SCHEDULE = "manage.schedule"; //$NON-NLS-1$
	private static final String MANAGE_SCHEDULE_TYPE = "manage.scheduleType"; //$NON-NLS-1$
	private static final String MANAGE_SCHEDULE_EVERY_NUMBER = "manage.scheduleEveryNumber"; //$NON-NLS-1$
	private static final String MANAGE_SCHEDULE_EVERY_TIME = "manage.scheduleEveryTime"; //$NON-NLS-1$
	private static final String MANAGE_READONLY_MODE = "manage.readonlyMode";  //$NON-NLS-1$
	
	/**
	 * Unmodifiable and shared by every instance; values are strings that the typed getters parse,
	 * so a schedule defaults to every 15 "minutes" with all three flags off.
	 */
	private static final Map<String, String> defaultsMap = Collections
			.unmodifiableMap(new HashMap<String, String>() {

				private static final long serialVersionUID = 228047613112031472L;

				{
					put(MANAGE_SUBFOLDER_LEVELS, "false"); //$NON-NLS-1$
					put(MANAGE_SCHEDULE, "false"); //$NON-NLS-1$
					put(MANAGE_SCHEDULE_EVERY_NUMBER, "15"); //$NON-NLS-1$
					put(MANAGE_SCHEDULE_EVERY_TIME, "minutes"); //$NON-NLS-1$
					put(MANAGE_READONLY_MODE, "false"); //$NON-NLS-1$

				}
			});

	/**
	 * Creates the sync configuration object
	 * 
	 * @param configuration
	 *            The configuration this object is part of
	 * @param configPrefix
	 *            The id prefix
	 * @param objectId
	 *            The id of this object
	 */
	public SyncConfig( Configuration configuration, String configPrefix, String objectId )
	{
		super( configuration, configPrefix, objectId );

	}
	
	@Override
	public void load() {
		// Set before super.load() so the superclass load runs with these defaults in place.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
		// new configurations and existing ones get different defaults
		if (isNew()) {
			// A new configuration starts with type "interval", a "no more" number of 2 and
			// schedule type "every".
			setDefaultValue(MANAGE_SUBFOLDER_LEVEL_TYPE, "interval");
			setDefaultValue(MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER, "2");
			setDefaultValue(MANAGE_SCHEDULE_TYPE, "every");
		} else {
			// An existing configuration gets empty type strings and a "no more" number of 3
			// instead.
			setDefaultValue(MANAGE_SUBFOLDER_LEVEL_TYPE, "");
			setDefaultValue(MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER, "3");
			setDefaultValue(MANAGE_SCHEDULE_TYPE, "");
		}
	}

	@Override
	public String getObjectType()
	{
		return "sync"; //$NON-NLS-1$
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Class getDataType( String key )
	{
		// The three flag keys are typed Boolean, matching the "true"/"false" strings the setters
		// write.
		if ( key.equals( MANAGE_SUBFOLDER_LEVELS ) 
				|| key.equals( MANAGE_SCHEDULE ) 
				|| key.equals( MANAGE_READONLY_MODE )) {
			return Boolean.class;
		}
		// Only these two keys are numeric; the type keys and the schedule time unit stay strings.
		if ( key.equals( MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER ) 
				|| key.equals( MANAGE_SCHEDULE_EVERY_NUMBER )) {
			return Integer.class;
		}
		// Any key not listed, including unknown ones, is treated as a plain string.
		return String.class;
	}

	/**
	 * @return the flag indicating whether or not manage subfolder levels is
	 *         enabled
	 */
	public boolean getManageSubfolderLevels() {
		// Parsed from the stored string; with no stored value the map default "false" applies.
		return getBooleanPropertyValue( MANAGE_SUBFOLDER_LEVELS);
	}
	public void setManageSubfolderLevels( boolean isEnabled )
	{
		properties.setProperty( MANAGE_SUBFOLDER_LEVELS, Boolean.toString( isEnabled ) );
	}

	/**
	 * @return the subfolder level type
	 */
	public String getManageSubfolderLevelType() {
		return properties.getProperty( MANAGE_SUBFOLDER_LEVEL_TYPE);
	}
	public void setManageSubfolderLevelType( String level )
	{
		properties.setProperty( MANAGE_SUBFOLDER_LEVEL_TYPE, level);
	}
	
	/**
	 * @return the subfolder level "no more" number
	 */
	public int getManageSubfolderLevelNoMoreNumber() {
		// Parsed as an int; defaults to 2 or 3 depending on whether the configuration was new at
		// load.
		return getIntPropertyValue( MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER);
	}
	/**
	 * This int overload writes the "no more" number key, the value read back by
	 * getManageSubfolderLevelNoMoreNumber.
	 */
	public void setManageSubfolderLevelType( int level )
	{
		properties.setProperty( MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER, Integer.toString(level));
	}

	/**
	 * @return the flag indicating whether or not manage schedule is
	 *         enabled
	 */
	public boolean getManageSchedule() {
		return getBooleanPropertyValue( MANAGE_SCHEDULE);
	}
	public void setManageSchedule( boolean isEnabled )
	{
		properties.setProperty( MANAGE_SCHEDULE, Boolean.toString( isEnabled ) );
	}
	
	public String getManageScheduleType() {
		// Holds "every" by default for new configurations and "" for existing ones.
		return properties.getProperty( MANAGE_SCHEDULE_TYPE);
	}
	public void setManageScheduleType( String type )
	{
		properties.setProperty( MANAGE_SCHEDULE_TYPE, type);
	}

	public int getManageScheduleEveryNumber() {
		// Combined with the unit from getManageScheduleEveryTime, for example 15 and "minutes".
		return getIntPropertyValue( MANAGE_SCHEDULE_EVERY_NUMBER);
	}
	public void setManageScheduleEveryNumber( int n )
	{
		properties.setProperty( MANAGE_SCHEDULE_EVERY_NUMBER, Integer.toString(n));
	}
	
	public String getManageScheduleEveryTime() {
		// A free-form unit string with default "minutes"; no values are checked here.
		return properties.getProperty( MANAGE_SCHEDULE_EVERY_TIME);
	}
	public void setManageScheduleEveryTime( String time )
	{
		properties.setProperty(MANAGE_SCHEDULE_EVERY_TIME, time);
	}	

	/**
	 * @return the flag indicating whether or not manage readonly mode is
	 *         enabled
	 */
	public boolean getManageReadonlyMode() {
		return getBooleanPropertyValue( MANAGE_READONLY_MODE);
	}
	public void setManageReadonlyMode( boolean isEnabled )
	{
		properties.setProperty( MANAGE_READONLY_MODE, Boolean.toString( isEnabled ) );
	}
	
	
}
