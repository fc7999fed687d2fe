/*
 * Holds offline-manage settings for subfolder levels and a sync schedule as string properties
 * under "manage.*" keys. load() installs this class's static defaults, runs the base load, and
 * then sets defaults for three more keys, with values that depend on whether the object is new.
 * getDataType tells the base class which keys hold Boolean or Integer values. Boolean and int
 * getters read through base accessors, while string getters cast the raw property.
 */
package com.ibm.ecm.configuration;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * The configuration specific to offline manage.
 */
public class SyncConfig extends ConfigurationObject implements Serializable {

	private static final long serialVersionUID = 1032379966824468857L;

	private static final String MANAGE_SUBFOLDER_LEVELS = "manage.subfolderLevels";
	private static final String MANAGE_SUBFOLDER_LEVEL_TYPE = "manage.subfolderLevelType";
	private static final String MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER = "manage.subfolderLevelNoMoreNumber";
	private static final String MANAGE_SCHEDULE = "manage.schedule";
	private static final String MANAGE_SCHEDULE_TYPE = "manage.scheduleType";
	private static final String MANAGE_SCHEDULE_EVERY_NUMBER = "manage.scheduleEveryNumber";
	private static final String MANAGE_SCHEDULE_EVERY_TIME = "manage.scheduleEveryTime";
	
	/**
	 * Defaults for four keys, filled by an instance initializer in an anonymous HashMap subclass
	 * and wrapped so the shared map cannot be altered through this reference.
	 */
	private static final Map<String, String> defaultsMap = Collections.unmodifiableMap(new HashMap<String, String>() {
		private static final long serialVersionUID = 228047613112031472L;
		{
			put(MANAGE_SUBFOLDER_LEVELS, "false");
			put(MANAGE_SCHEDULE, "false");
			put(MANAGE_SCHEDULE_EVERY_NUMBER, "15");
			put(MANAGE_SCHEDULE_EVERY_TIME, "minutes");
		}
	});

	public SyncConfig(Configuration configuration, String prefix, String objectId) {
		super(configuration, prefix, objectId);
	}

	@Override
	public void load() {
		// Assigned before super.load() so the defaults are in place while the base load runs.
		DEFAULT_PROPERTY_VALUE_MAP = defaultsMap;
		super.load();
		// A new object gets "interval", "2" and "every" for its type and level keys, while an
		// existing one gets empty types and "3".
		if (isNew()) {
			setDefaultValue(MANAGE_SUBFOLDER_LEVEL_TYPE, "interval");
			setDefaultValue(MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER, "2");
			setDefaultValue(MANAGE_SCHEDULE_TYPE, "every");
		} else {
			setDefaultValue(MANAGE_SUBFOLDER_LEVEL_TYPE, "");
			setDefaultValue(MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER, "3");
			setDefaultValue(MANAGE_SCHEDULE_TYPE, "");
		}
	}

	/**
	 * Get the object type
	 * 
	 * @return - returns the object type
	 */
	public String getObjectType() {
		return "sync";
	}

	/**
	 * Get the type of a specific property.
	 */
	protected Class getDataType(String key) {
		// For example, "manage.scheduleEveryNumber" maps to Integer, and any key not listed here,
		// such as "manage.scheduleEveryTime", falls through to String.
		if (key.equals(MANAGE_SUBFOLDER_LEVELS) || key.equals(MANAGE_SCHEDULE)) {
			return Boolean.class;
		} else if (key.equals(MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER) || key.equals(MANAGE_SCHEDULE_EVERY_NUMBER)) {
			return Integer.class;
		}
		return String.class;
	}

	public boolean getManageSubfolderLevels() {
		return getBooleanPropertyValue(MANAGE_SUBFOLDER_LEVELS);
	}

	public void setManageSubfolderLevels(boolean levels) {
		properties.setProperty(MANAGE_SUBFOLDER_LEVELS, Boolean.toString(levels));
	}

	public String getManageSubfolderLevelType() {
		return (String) properties.getProperty(MANAGE_SUBFOLDER_LEVEL_TYPE);
	}

	public void setManageSubfolderLevelType(String levelType) {
		properties.setProperty(MANAGE_SUBFOLDER_LEVEL_TYPE, levelType);
	}

	public int getManageSubfolderLevelNoMoreNumber() {
		return getIntPropertyValue(MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER);
	}

	/**
	 * This int overload stores the level number under the no-more-number key, not the level-type
	 * key.
	 */
	public void setManageSubfolderLevelType(int levelNumber) {
		properties.setProperty(MANAGE_SUBFOLDER_LEVEL_NO_MORE_NUMBER, Integer.toString(levelNumber));
	}

	public boolean getManageSchedule() {
		return getBooleanPropertyValue(MANAGE_SCHEDULE);
	}

	public void setManageSchedule(boolean schedule) {
		properties.setProperty(MANAGE_SCHEDULE, Boolean.toString(schedule));
	}

	public String getManageScheduleType() {
		return (String) properties.getProperty(MANAGE_SCHEDULE_TYPE);
	}

	public void setManageScheduleType(String scheduleType) {
		properties.setProperty(MANAGE_SCHEDULE_TYPE, scheduleType);
	}

	/**
	 * Read through the int accessor, so an unset value can fall back to the "15" in the defaults
	 * map.
	 */
	public int getManageScheduleEveryNumber() {
		return getIntPropertyValue(MANAGE_SCHEDULE_EVERY_NUMBER);
	}

	public void setManageScheduleEveryNumber(int scheduleNumber) {
		properties.setProperty(MANAGE_SCHEDULE_EVERY_NUMBER, Integer.toString(scheduleNumber));
	}

	public String getManageScheduleEveryTime() {
		return (String) properties.getProperty(MANAGE_SCHEDULE_EVERY_TIME);
	}

	public void setManageScheduleEveryTime(String scheduleTime) {
		properties.setProperty(MANAGE_SCHEDULE_EVERY_TIME, scheduleTime);
	}

}
