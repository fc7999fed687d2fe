/*
 * Turns a property value into a string according to its type, XML-escaping plain strings, then
 * places it into a message pattern. Collections are mapped item by item and joined with spaces.
 */
package com.ibm.ecm.cmis.app.util.mapping;

import com.ibm.ecm.integration.common.util.Util;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * <p>
 * The default property mapper. If no other mapper is specified using the property map
 * this mapper is used.
 * </p> 
 *
 */
public class DefaultMapper implements PropertyMapper {

	protected final static String[] EMPTY_STRING_ARRAY = new String[0];

	private String 					messagePattern = "{0}";
	
	private boolean					defaultMapToNull = true; // if true, values of unhandled types map to null
	
	private DateMapper				dateMapper = new DateMapper();

	
	protected String mapCollection(Collection col) {
		StringBuffer sb = new StringBuffer();
		Iterator iter = col.iterator();
		boolean first = true;
		while (iter.hasNext()) {
			// Each item goes through mapValue, pattern included. With pattern "[{0}]", the list
			// [1, null, "a"] gives "[1] [a]", which mapValue then wraps again as "[[1] [a]]". Null
			// items are skipped.
			String val = (String) mapValue( iter.next() );
			if (val == null) {
				continue;
			}
			if (!first) {
				sb.append( ' ');
			}
			sb.append( val );
			first = false;
		}
		return sb.toString();
	}
	
	
	public Object mapValue(Object val) {
		
		// With defaultMapToNull false, a value of no handled type falls back to its toString text;
		// with true it maps to null. A null value always maps to null.
		String theVal = !defaultMapToNull && val != null ? val.toString() : null;

		if (val instanceof Number || val instanceof Boolean) {
			theVal = val.toString();
				
		} else if (val instanceof String) {
			theVal = (String)val;	

			// XML escape string
			theVal = Util.xmlEscape(theVal);
				
		} else if (val instanceof Date) {
			theVal = (String)dateMapper.mapValue(val);
			
		} else if (val instanceof Collection) {
			theVal = mapCollection((Collection) val);
		}
		
		Object[] pattern_args = new Object[1];
		pattern_args[0] = theVal;
		return theVal != null ? MessageFormat.format(messagePattern, pattern_args) : null;
	}
	
	public void setDefaultMapToNull(boolean _defaultMapToNull) {
		defaultMapToNull = _defaultMapToNull;
	}
	
	public void setMessagePattern(String pattern) {
		messagePattern = pattern;
	}
}
