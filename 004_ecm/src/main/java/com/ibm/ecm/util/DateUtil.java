package com.ibm.ecm.util;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Utility class for handling Date values.
 */
public final class DateUtil
{
	/**
	 * Container class for SimpleDateFormats so they can be shared to improve performance
	 */
	private static final class SharedDateFormats
	{
		/** date format with GMT time zone */
		public SimpleDateFormat gmtIsoDateFormat = null;
		
		/** date format without time zone */
		public SimpleDateFormat noTimezoneIsoDateFormat = null;
		
		/** xquery date format */
		public SimpleDateFormat xqueryDateFormat = null;
		
		/** xquery date format with GMT time zone */
		public SimpleDateFormat gmtXqueryDateFormat = null;
		
		/** xquery legacy time format */
		public SimpleDateFormat xqueryTimeFormat = null;
		
		/**
		 * Creates a new data formats object
		 */
		SharedDateFormats()
		{
			// The 'Z' is a literal in the pattern, so it is only correct because the next line
			// fixes the zone to GMT. Output is always 24 characters, "yyyy-MM-ddTHH:mm:ss.SSS"
			// followed by Z.
			gmtIsoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
			gmtIsoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
			
			// No zone is set, so this formats wall-clock time in the JVM default zone and writes
			// no suffix. Output is always 23 characters.
			noTimezoneIsoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"); //$NON-NLS-1$
			
			// The xquery fraction has six digits (microseconds): getXQueryDateString writes the
			// three millisecond digits followed by 000, and parseXQueryDateString reads the first
			// three digits of the fraction as milliseconds.
			xqueryDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS"); //$NON-NLS-1$
			
			gmtXqueryDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS"); //$NON-NLS-1$
			gmtXqueryDateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
			
			xqueryTimeFormat = new SimpleDateFormat("HH.mm.ss"); //$NON-NLS-1$
		}
	}
	
	//shared data formats for each thread because SimpleDateFormat is not thread safe
	private static final Map<Thread, SharedDateFormats> localData = Collections.synchronizedMap(new WeakHashMap<Thread, SharedDateFormats>());
	
	/**
	 * Returns the shared data formats (SharedDateFormats) for the current thread
	 * 
	 * @return the shared data formats for the current thread
	 */
	private static SharedDateFormats getSharedDateFormats()
	{
		SharedDateFormats sharedDateFormats = localData.get(Thread.currentThread());
		
		// Keys are held weakly, so an entry goes away once its thread is collected. Only the
		// current thread ever stores its own key, so this get-then-put cannot race with another
		// thread, and no format instance is shared between threads.
		if (sharedDateFormats == null)
		{
			sharedDateFormats = new SharedDateFormats();
			localData.put(Thread.currentThread(), sharedDateFormats);
		}
		
		return sharedDateFormats;
	}
	
	private static DatatypeFactory datatypeFactory;

	/**
	 * Returns an instance of DatatypetFactory.
	 * 
	 * @return An instance of DatatypeFactory
	 * @throws DatatypeConfigurationException
	 */
	private static DatatypeFactory getDatatypeFactory() throws javax.xml.datatype.DatatypeConfigurationException
	{
		if (datatypeFactory != null)
			return datatypeFactory;
		
		datatypeFactory = DatatypeFactory.newInstance();
		return datatypeFactory;
	}

	/**
	 * Returns an ISO date string.
	 * 
	 * @param date The date
	 * @param timeZoneAdjust Adjust for the time zone
	 * @return The ISO date string
	 */
	public static String getISODateString(Date date, boolean timeZoneAdjust)
	{
		String isoDateString;
		// True gives UTC time with a trailing Z. False gives the same instant as default-zone
		// wall-clock time with no suffix, which cannot be read back to an instant without knowing
		// that zone.
		if (timeZoneAdjust)
		{
			isoDateString = getSharedDateFormats().gmtIsoDateFormat.format(date);
		}
		else
		{
			isoDateString = getSharedDateFormats().noTimezoneIsoDateFormat.format(date);
		}
		return isoDateString;
	}

	/**
	 * Returns an ISO date string.
	 * If dateOnlyProp is true, remove timezoneinformation from date string
	 * 
	 * @param date The date
	 * @param timeZoneAdjust Adjust for the time zone
	 * @param dateOnlyProp If this property is date only property
	 * @return The ISO date string
	 */
	public static String getISODateString(Date date, boolean timeZoneAdjust, boolean dateOnlyProp)
	{
		// removed TimeZone information from date string
		String isoDateString = getISODateString(date, timeZoneAdjust);
		// Only the GMT pattern produces a Z, always at index 23, so "...T12:00:00.000Z" becomes
		// "...T12:00:00.000". With timeZoneAdjust false the string is returned unchanged.
		if(dateOnlyProp && isoDateString.indexOf("Z") > 0)
			isoDateString = isoDateString.substring(0, isoDateString.indexOf("Z")); //$NON-NLS-1$
		NonServiceLogger.logDebug(DateUtil.class, "getISODateString", "isoDateString : " + isoDateString); //$NON-NLS-1$
		return isoDateString;
	}

	/**
	 * Parse a date from an ISO date string.
	 * 
	 * @param isoDateString The ISO date string
	 * @param request the request
	 * @return The date
	 * @throws DatatypeConfigurationException
	 */
	public static Date parseISODate(String isoDateString, HttpServletRequest request) throws javax.xml.datatype.DatatypeConfigurationException
	{
		//should we adjust for time zone
		boolean gmt = isoDateString.length() >= 19 && (isoDateString.indexOf("Z") > 18 || isoDateString.indexOf("z") > 18); //$NON-NLS-1$ //$NON-NLS-2$
		//adjust when the string is in GMT, or when it has a time part and no desktop time zone is known
		boolean timeZoneAdjust = gmt || (isoDateString.length() >= 19 && getDesktopTimeZone(request) == null);
		
		// A 19-character prefix is "yyyy-MM-ddTHH:mm:ss", so a Z past index 18 is a zone
		// designator and not part of the date. Strings shorter than 19 characters are never
		// adjusted.
		Logger.logDebug(DateUtil.class, "parseISODate", request, "isoDateString : " + isoDateString + ", timeZoneAdjust: " + timeZoneAdjust); //$NON-NLS-1$

		// With no Z and a known desktop zone, any other offset suffix is dropped and the
		// wall-clock part is read in the desktop zone instead.
		return parseISODate(isoDateString, timeZoneAdjust, request);
	}

	/**
	 * Parse a date from an ISO date string.
	 * 
	 * @param isoDateString The ISO date string
	 * @param timeZoneAdjust Adjust for the time zone
	 * @return The date
	 * @throws DatatypeConfigurationException
	 */
	public static Date parseISODate(String isoDateString, boolean timeZoneAdjust) throws javax.xml.datatype.DatatypeConfigurationException
	{
		return parseISODate(isoDateString, timeZoneAdjust, null);
	}

	/**
	 * Parse a date from an ISO date string.
	 * 
	 * @param isoDateString The ISO date string
	 * @param timeZoneAdjust Adjust for the time zone
	 * @param request the current request
	 * 
	 * @return The date
	 * @throws DatatypeConfigurationException
	 */
	public static Date parseISODate(String isoDateString, boolean timeZoneAdjust, HttpServletRequest request) throws javax.xml.datatype.DatatypeConfigurationException
	{
		// Without adjustment the parsed zone is left undetermined, so the calendar starts out in
		// the JVM default zone.
		GregorianCalendar calendar = getCalendar(isoDateString, timeZoneAdjust);
		if (!timeZoneAdjust && request != null)
		{
			TimeZone tz = getDesktopTimeZone(request);
			if (tz != null)
			{
				// This is set before getTime so that the parsed date and time fields are resolved
				// in the desktop zone. With no request or no desktop zone, the default zone stays.
				calendar.setTimeZone(tz);
			}
		}
		
		return calendar.getTime();
	}

	/**
	 * Parse a date from an ISO date only string.
	 * 
	 * @param isoDateString The ISO date only string
	 * @return The date
	 * @throws DatatypeConfigurationException
	 */
	 public static Date parseISODateForDateOnly(String isoDateString) throws javax.xml.datatype.DatatypeConfigurationException 
	 {
		 NonServiceLogger.logDebug(DateUtil.class, "parseISODateForDateOnly", "isoDateString : " + isoDateString); //$NON-NLS-1$
		 // Passing false drops any zone suffix, so only the calendar date taken from the string
		 // matters here.
		 GregorianCalendar calendar = getCalendar(isoDateString, false);
		 // use UTC as timezone and set time to noon
		 calendar.setTimeZone(new SimpleTimeZone(0, "UTC")); //$NON-NLS-1$
		 // Noon UTC keeps the same calendar day for any offset from UTC-12 up to but not including
		 // UTC+12. A client in UTC-5 sees 07:00 and one in UTC+9 sees 21:00 of the same date.
		 calendar.set(GregorianCalendar.HOUR_OF_DAY, 12);
		 calendar.set(GregorianCalendar.MINUTE, 0);
		 calendar.set(GregorianCalendar.SECOND, 0);
		 calendar.set(GregorianCalendar.MILLISECOND, 0);
		 return calendar.getTime();
	 }
	
	/**
	 * Normalize an ISO date only string.
	 * 
	 * @param isoDateString The ISO date only string
	 * @return The normalized ISO date only string
	 * @throws DatatypeConfigurationException
	 */
	public static String normalizeISODateOnlyString(String isoDateString) throws javax.xml.datatype.DatatypeConfigurationException
	{
		Date date = parseISODateForDateOnly(isoDateString);
		// The result always has the shape "yyyy-MM-ddT12:00:00.000", with the Z removed and the
		// date taken from the input string.
		String normalizedISODateString = getISODateString(date, true, true);
		
		NonServiceLogger.logDebug(DateUtil.class, "normalizeISODateOnlyString", "isoDateString : " + isoDateString + ", normalized isoDateOnlyString: " + normalizedISODateString); //$NON-NLS-1$
		
		return normalizedISODateString;
	}

	/**
	 * Get the client time zone for the specified request.
	 * 
	 * @param request the request
	 * @return the client time zone
	 */
	public static TimeZone getDesktopTimeZone(HttpServletRequest request)
	{
		// Returns null when there is no request or when the session map has no zone for the
		// "desktop" parameter. Callers treat null as no desktop zone known. getSession() creates a
		// session when none exists.
		TimeZone tz = null;
		if(request!=null){
			Map clientTzs = (Map)request.getSession().getAttribute("client_time_zone"); //$NON-NLS-1$
			String desktopName = request.getParameter("desktop"); //$NON-NLS-1$
			TimeZone clientTz = clientTzs == null ? null : (TimeZone)clientTzs.get(desktopName);
			if (clientTz != null)
			{
				tz = clientTz;
			}
		}
		return tz;
	}
	
	/**
	 * Returns an xquery date string.
	 * 
	 * @param date The date
	 * @param timeZoneAdjust Adjust for the time zone
	 * @return The xquery date string
	 */
	public static String getXQueryDateString(Date date, boolean timeZoneAdjust)
	{
		// Both branches use the same pattern, so the text alone does not show whether it is UTC or
		// default-zone time.
		return (timeZoneAdjust ? getSharedDateFormats().gmtXqueryDateFormat.format(date) : getSharedDateFormats().xqueryDateFormat.format(date)) + "000"; //$NON-NLS-1$
	}
	
	/**
	 * Returns an xquery date string, without time zone adjustment.
	 * 
	 * @param date The date
	 * @return The xquery date string
	 */
	public static String getXQueryDateString(Date date)
	{
		return getXQueryDateString(date, false);
	}
	
	/**
	 * Parse a date from an XQuery date string.
	 * 
	 * @param xqueryDateString The XQuery date string
	 * @return The date
	 * @throws ParseException 
	 */
	public static Date parseXQueryDateString(String xqueryDateString) throws ParseException
	{
		// The string is read in the JVM default zone with the lenient default of SimpleDateFormat,
		// so out-of-range fields roll over into the next unit.
		return getSharedDateFormats().xqueryDateFormat.parse(xqueryDateString.replaceFirst("(\\.\\d{3})\\d*$", "$1")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns a legacy xquery time string.
	 * 
	 * @param date The date
	 * @return The time string
	 */
	public static String getXQueryTimeString(Date date)
	{
		// Only hour, minute and second in the default zone are kept; the date part of the value is
		// lost.
		return getSharedDateFormats().xqueryTimeFormat.format(date);
	}

	/**
	 * Extract the time zone offset of JSON property and populate it back as valueTimeZoneOffset of the property.
	 * If the property already contains the valueTimeZoneOffset, it is left unchanged.
	 *  
	 * @param attributes attribute property collection to populate the valueTimeZoneOffset
	 * @param request request instance containing the time zone offset
	 */
	public static void populateTimeZoneOffsetsToHitAttributesJson(Collection<JSONArray> attributes, HttpServletRequest request)
	{
		populateTimeZoneOffsetsToHitAttributesJson(attributes, request, false);
	}
	
	/**
	 * With skipIfNoTimeZone true, values too short to carry a zone designator are left without an
	 * offset.
	 */
	public static void populateTimeZoneOffsetsToHitAttributesJson(Collection<JSONArray> attributes, HttpServletRequest request, boolean skipIfNoTimeZone)
	{
		// Nothing is done unless the session flag "time_zone_offset_needed" is Boolean true.
		// Entries that are not JSONArray are skipped.
		if (attributes == null || !isTimeZoneOffsetNeeded(request))
			return;
		for (Object attrib : attributes)
		{
			if (!(attrib instanceof JSONArray))
				continue;
			populateTimeZoneOffsetsToHitAttributeJson((JSONArray) attrib, request, skipIfNoTimeZone);
		}
	}
	
	/**
	 * Extract the time zone offset of JSON property and populate it back as valueTimeZoneOffset of the property.
	 * If the property already contains the valueTimeZoneOffset, it is left unchanged.
	 *  
	 * @param attribList The property array to get the time zone offset off and to populate the time zone offset back
	 * @param request request instance containing the time zone offset
	 */
	public static void populateTimeZoneOffsetsToHitAttributeJson(JSONArray attribList, HttpServletRequest request)
	{
		populateTimeZoneOffsetsToHitAttributeJson(attribList, request, false);
	}
	
	/**
	 * A hit attribute array holds its value at index 0, its type at index 1 and an optional
	 * properties object at index 6. An offset is added only for non-null "xs:timestamp" values
	 * that do not already have one.
	 */
	public static void populateTimeZoneOffsetsToHitAttributeJson(JSONArray attribList, HttpServletRequest request, boolean skipIfNoTimeZone)
	{
		if (attribList == null || !isTimeZoneOffsetNeeded(request))
			return;
		
		final int SIZEOFKEYFIELDARRAY = 2;
		final int INDEXOFVALUE = 0;
		final int INDEXOFTYPE = 1;
		final int INDEXOFPROPERTY = 6;
		final String KEYTYPE = "xs:timestamp";
		final String KEYTIMEZONEOFFSET = "valueTimeZoneOffset";
		
		int size = attribList.size();
		// If has only field name size less than 2
		if (size < SIZEOFKEYFIELDARRAY)
		{
			return;
		}
		
		Object v = attribList.get(INDEXOFVALUE);
		
		if (v == null)
			return;
		
		String type = (String) attribList.get(INDEXOFTYPE);
		if ((type == null) || (!type.equals(KEYTYPE)))
			return;
		// A 19-character "yyyy-MM-ddTHH:mm:ss" value has no zone suffix; one ending in Z is 20
		// characters long.
		if (skipIfNoTimeZone && v.toString().length() < 20) {
			return;
		}
		if (size > INDEXOFPROPERTY)
		{
			JSONObject extra = (JSONObject)attribList.get(INDEXOFPROPERTY);
			if (extra.containsKey(KEYTIMEZONEOFFSET))
			{
				return;
			}
		}

		// Value is not null and type is xs:timestamp
		Object offset = getTimeZoneOffsetOfJsonValue(v, request);
		// Pad the array so the extra properties object goes at its fixed index
		if (size < INDEXOFPROPERTY) {
			for (int i = size; i < INDEXOFPROPERTY; i++) {
				attribList.add(null);
	 		}
		}
		JSONObject extra = new JSONObject();
		// After padding, an array of size 6 or less holds exactly 6 elements, so add puts the new
		// object at index 6. An array of size 2 first gets four nulls.
		if (size > INDEXOFPROPERTY) { 
			Object check = attribList.get(INDEXOFPROPERTY);
			if (check != null && check instanceof JSONObject) {
				extra = (JSONObject) check;
			}
		} else {
			attribList.add(extra);
		}
		extra.put(KEYTIMEZONEOFFSET, offset);
		
		return;
	}
	
	private static boolean isTimeZoneOffsetNeeded(HttpServletRequest request)
	{
		// getSession() creates a session when none exists.
		HttpSession session = request.getSession();
		Object offsetNeeded = session.getAttribute("time_zone_offset_needed");
		// A missing attribute or a non-Boolean value counts as false.
		return (offsetNeeded != null && offsetNeeded instanceof Boolean && ((Boolean)offsetNeeded) == true);
	}

	/**
	 * Get the time zone offset of JSON property, which uses various format of input value and data type.
	 *  
	 * @param value Input value to get time zone offset or zone value from
	 * @return time zone offset in minutes
	 * */
	private static Object getTimeZoneOffsetOfJsonValue(Object value, HttpServletRequest request)
	{
		// The result is an Integer of minutes for a String and a JSONArray of the same length for
		// a JSONArray. It is null for an empty input or any other type.
		if (value == null)
			return null;

		Object offset = null;
		// Get the timezone offset based on string value
		if (value instanceof String) {
			String v = (String) value;
			if (v.isEmpty()) {
				return null;
			}
			try {
				offset = getTimeZoneOffset(v, request);
			} catch (Exception e) {
				Logger.logWarning(DateUtil.class, "getTimeZoneOffset", request, "Failed to get time zone offset: " + e.getMessage()); 
			}
		} else if (value instanceof JSONArray) {
			JSONArray values = (JSONArray) value;
			if (values.size() < 1)
				return null;
			JSONArray offsets = new JSONArray();
			for (Object entry : values) {
				String entryValue = null;
				// Entries may be plain strings or objects holding the string under "value"; other
				// entry types yield null.
				if (entry instanceof JSONObject) {
					@SuppressWarnings("unchecked")
					String temp = (String) ((JSONObject) entry).get("value");
					entryValue = temp;
				} else if (entry instanceof String) {
					entryValue = (String) entry;
				}
				if (entryValue == null || entryValue.isEmpty()) {
					// A null keeps the slot so offsets stay aligned by index with the input
					// values. A failing entry is logged, also yields null, and does not stop the
					// rest.
					offsets.add(null);
					continue;
				}
				try {
					offsets.add(getTimeZoneOffset(entryValue, request));
				} catch (Exception e) {
					Logger.logWarning(DateUtil.class, "getTimeZoneOffset", request,
							"Failed to get time zone offset: " + e.getMessage());
					offsets.add(null);
				}
			}
			offset = offsets;
		}
		
		return offset;
	}
	
	/**
	 * Get the time zone offset of a date string which is not for the server's local time zone and use the desktop time zone
	 * 
	 * @param isoDateString The ISO date string
	 * @param request the request
	 * @return The time zone offset in minutes
	 */
	private static int getTimeZoneOffset(String isoDateString, HttpServletRequest request) throws javax.xml.datatype.DatatypeConfigurationException
	{
		// The string is read with the same rules as parseISODate(String, request), so the offset
		// is taken at the instant the string names.
		Date date = parseISODate(isoDateString, request);
		TimeZone tz = getDesktopTimeZone(request);
		// getOffset includes daylight saving at that instant. A zone at UTC-5 in winter gives
		// -18000000 ms, which is -300 minutes.
		return tz.getOffset(date.getTime()) / (60 * 1000);
	}

	/**
	 * Extract the time zone offset of JSON property within attributes JSONArray and populate it back as valueTimeZoneOffset of the property.
	 * If the property already contains the valueTimeZoneOffset, it will override it.
	 *  
	 * @param attributes container of attribute name value pairs to extract the time zone offset off and to populate it back
	 * @param request request instance containing the time zone offset
	 */
	public static void populateTimeZoneOffsetsToItemAttributesJson(JSONArray attributes, HttpServletRequest request)
	{
		// Unlike the hit variant, an existing offset is overwritten. "values" wins over
		// "validValues", and at most one of them is used.
		if (attributes == null || !isTimeZoneOffsetNeeded(request))
			return;

		final String KEYDATATYPE = "dataType";
		final String KEYVALUE = "values";
		final String KEYVALIDVALUES = "validValues";
		final String KEYTIMEZONEOFFSET = "valueTimeZoneOffset";
		final String KEYTYPE = "xs:timestamp";
		
		for (Object attrib : attributes)
		{
			if (!(attrib instanceof JSONObject))
				continue;
			
			JSONObject props = (JSONObject) attrib;
			
			String type = (String) props.get(KEYDATATYPE);
			if (type != null && type.equals(KEYTYPE))
			{
				Object values = props.get(KEYVALUE);
				if (values != null)
				{
					props.put(KEYTIMEZONEOFFSET, getTimeZoneOffsetOfJsonValue(values, request));
					continue;
				}
				
				values = props.get(KEYVALIDVALUES);
				if (values != null)
				{
					props.put(KEYTIMEZONEOFFSET, getTimeZoneOffsetOfJsonValue(values, request));
					continue;
				}
			}
		}
		
		return;
	}
	
	/**
	 * Extract the time zone offset of JSON property within attributes JSONArray and populate it back as {value/min/maxValue OR "choices"}TimeZoneOffset of the property.
	 * If the property already contains the Offset values, it will override it.
	 *  
	 * @param attributes container of attribute name value pairs to extract the time zone offset off and to populate it back
	 * @param request request instance containing the time zone offset
	 */
	public static void populateTimeZoneOffsetsToItemTypeAttributesJson(JSONArray attributes, HttpServletRequest request)
	{
		populateTimeZoneOffsetsToItemTypeAttributesJson(attributes, request, false);
	}
	
	/**
	 * Extract the time zone offset of JSON property within attributes JSONArray and populate it back as {value/min/maxValue OR "choices"}TimeZoneOffset of the property.
	 * If the property already contains the Offset values, it will override it.
	 *  
	 * @param attributes container of attribute name value pairs to extract the time zone offset off and to populate it back
	 * @param request request instance containing the time zone offset
	 */
	public static void populateTimeZoneOffsetsToItemTypeAttributesJson(JSONArray attributes, HttpServletRequest request, boolean skipIfNoTimeZone)
	{
		// value, minValue and maxValue each get their own offset key, and value takes precedence
		// over values. The choices offset is stored on the choiceList object rather than on the
		// attribute.
		if (attributes == null || !isTimeZoneOffsetNeeded(request))
			return;

		final String KEYDATATYPE = "dataType";
		final String KEYVALUE = "value";
		final String KEYVALUES = "values";
		final String KEYMINVALUES = "minValue";
		final String KEYMAXVALUES = "maxValue";
		final String KEYCHOICES = "choiceList";
		final String KEYVALIDVALUES = "choices";
		final String KEYTIMEZONEOFFSET = "valueTimeZoneOffset";
		final String KEYMINTIMEZONEOFFSET = "minValueTimeZoneOffset";
		final String KEYMAXTIMEZONEOFFSET = "maxValueTimeZoneOffset";
		final String KEYTYPE = "xs:timestamp";
		
		for (Object attrib : attributes)
		{
			if (!(attrib instanceof JSONObject))
				continue;
			
			JSONObject props = (JSONObject) attrib;
			
			String type = (String) props.get(KEYDATATYPE);
			if (type != null && type.equals(KEYTYPE))
			{
				Object value = props.get(KEYVALUE);
				Object values = props.get(KEYVALUES);
				// A length over 19 means a zone designator follows "yyyy-MM-ddTHH:mm:ss". For
				// arrays only the first element is checked, and it is taken to speak for all.
				if (value != null && (!skipIfNoTimeZone || value.toString().length() > 19))
					props.put(KEYTIMEZONEOFFSET, getTimeZoneOffsetOfJsonValue(value, request));
				else if (values != null && values instanceof JSONArray && ((JSONArray) values).size() > 0 && (!skipIfNoTimeZone || ((JSONArray) values).get(0).toString().length() > 19))
					props.put(KEYTIMEZONEOFFSET, getTimeZoneOffsetOfJsonValue(values, request));
				
				value = props.get(KEYMINVALUES);
				if (value != null && (!skipIfNoTimeZone || value.toString().length() > 19))
					props.put(KEYMINTIMEZONEOFFSET, getTimeZoneOffsetOfJsonValue(value, request));
				
				value = props.get(KEYMAXVALUES);
				if (value != null && (!skipIfNoTimeZone || value.toString().length() > 19))
					props.put(KEYMAXTIMEZONEOFFSET, getTimeZoneOffsetOfJsonValue(value, request));
				
				value = props.get(KEYCHOICES);
				if (value != null && value instanceof JSONObject){
					JSONObject cl = (JSONObject) value;
					JSONArray choices = (JSONArray)cl.get(KEYVALIDVALUES);
					if (choices != null && choices.size()>0 && (!skipIfNoTimeZone || choices.get(0).toString().length() > 19)){
						cl.put(KEYTIMEZONEOFFSET, getTimeZoneOffsetOfJsonValue(choices, request));
					}
				}
			}
		}
		
		return;
	}
	
	/**
	 * Extract the time zone offset of the lastModified property of a teamspace and populate it back as lastModifiedTimeZoneOffset.
	 * If the teamspace already contains the lastModifiedTimeZoneOffset, it is left unchanged.
	 *  
	 * @param teamspace teamspace JSON to extract the time zone offset off and to populate it back
	 * @param request request instance containing the time zone offset
	 */
	public static void populateTimeZoneOffsetsToTeamspaceJson(JSONObject teamspace, HttpServletRequest request)
	{
		// Unlike the item variants, an existing lastModifiedTimeZoneOffset is kept. The session
		// flag is not checked at all for a null teamspace.
		if (teamspace == null)
			return;
		if(!isTimeZoneOffsetNeeded(request))
			return;

		final String KEYLASTMODIFIED = "lastModified";
		final String KEYTIMEZONEOFFSET = "lastModifiedTimeZoneOffset";
		
		Object v = teamspace.get(KEYLASTMODIFIED);
		
		if (v == null)
			return;
		
		Object offset = teamspace.get(KEYTIMEZONEOFFSET);
		
		if (offset == null) {
			offset = getTimeZoneOffsetOfJsonValue(v,request);
			teamspace.put(KEYTIMEZONEOFFSET, offset);
		}
		return;
	}
	// Private method to parse the date and create GregorianCalendar.
	private static GregorianCalendar getCalendar(String isoDateString, boolean timeZoneAdjust)
			throws javax.xml.datatype.DatatypeConfigurationException {
		DatatypeFactory factory = getDatatypeFactory();
		XMLGregorianCalendar xmlCalendar;
		if (timeZoneAdjust) {
			xmlCalendar = factory.newXMLGregorianCalendar(isoDateString);
		} else {
			/*
			 * We cannot just pass the "isoDateString" to newXMLGregorianCalendar
			 * while timeZoneAdjust is false because when timezone is missing
			 * from isoDateString parameter (e.g. "06:21:01" has been passed to
			 * request), the timezone field of newly created XMLGregorianCalendar
			 * instance will be set to local timezone (e.g. GMT-05:00). As a
			 * result we cannot tell which local timezone the caller is in when
			 * timezone is missing from isoDateString parameter.
			 *
			 * When timeZoneAdjust is false, by changing the time string format
			 * to pass to newXMLGregorianCalendar, we can let xerces
			 * implementation to leave the timezone field of new
			 * XMLGregorianCalendar instance uninitialized (indeterminate),
			 * which we can later utilize to tell the desktop (e.g. FileNet Web
			 * Workplace) local timezone of the caller.
			 */
			if (isoDateString.length() >= 19) {
				/*
				 * Pass the local date time part of isoDateString to
				 * newXMLGregorianCalendar and ignore the timezone postfix.
				 */
				xmlCalendar = factory.newXMLGregorianCalendar(isoDateString.substring(0, 19));
			} else {
				/*
				 * The isoDateString is containing partial date time, just pass
				 * it to newXMLGregorianCalendar.
				 */
				xmlCalendar = factory.newXMLGregorianCalendar(isoDateString);
			}
		}
	    GregorianCalendar calendar;
	    // if we are passed a 1582 or earlier time DatatypeFactory returns a calendar with oxford julian gregorian cutoff which changes the day of the month from what we were passed
	    if (xmlCalendar.getYear() < 1583)
	    {
	       calendar = new GregorianCalendar(xmlCalendar.getTimeZone(DatatypeConstants.FIELD_UNDEFINED));
	       // XMLGregorianCalendar months run from 1 to 12 and Calendar months from 0 to 11, so
	       // March arrives as 3 and is set as 2.
	       calendar.set(xmlCalendar.getYear(), xmlCalendar.getMonth()-1, xmlCalendar.getDay(), xmlCalendar.getHour(), xmlCalendar.getMinute(), xmlCalendar.getSecond());
	       calendar.set(GregorianCalendar.MILLISECOND, xmlCalendar.getMillisecond() == DatatypeConstants.FIELD_UNDEFINED ? 0 : xmlCalendar.getMillisecond());
	    }
	    else
	    {
	       // Years from 1583 on fall after the Julian switch in both calendar systems, so a direct
	       // conversion keeps the day of the month.
	       calendar = xmlCalendar.toGregorianCalendar();
	    }
	    return calendar;
	}
}
