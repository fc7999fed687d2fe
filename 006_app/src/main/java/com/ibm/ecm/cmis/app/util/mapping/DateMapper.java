package com.ibm.ecm.cmis.app.util.mapping;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * maps a val of type java.util.Date to a String in the format yyyy-MM-dd'T'HH:mm:ss'Z', e.g. 2003-02-21T19:20:00Z
 * (ISO8601)
 * 
 *
 */
public class DateMapper implements PropertyMapper {
	
	protected String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	protected SimpleDateFormat formatter;
	
	public DateMapper() {
		formatter = new SimpleDateFormat(format);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * return the SimpleDateFormat compatible format String for converting a java.util.Date into a formatted String
	 * @return Returns the format.
	 */
	public String getFormat() {
		return format;
	}
	/**
	 * the SimpleDateFormat compatible format String for converting a java.util.Date into a formatted String
	 * @param str The format to set.
	 */
	public void setFormat(String str) {
		format = str;
		// The formatter is rebuilt together with the pattern; setting format alone would leave the
		// old pattern in use.
		formatter = new SimpleDateFormat(str);
	}
	
	
	public Object mapValue(Object val) {
		// SimpleDateFormat accepts a Date or a Number of milliseconds here; null maps to null, and
		// any other type throws IllegalArgumentException.
		if (val == null) {
			return null;
		}
		return formatter.format(val);
	}
	
}
