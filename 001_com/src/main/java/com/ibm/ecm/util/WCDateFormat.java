package com.ibm.ecm.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import com.ibm.ecm.configuration.RepositoryConfig;

/**
 * The date, time and timestamp formats used for a repository, and helpers that read and write
 * W3C (ISO 8601) date strings as the client sends and expects them.
 * <p>
 * The default formats are the repository's own forms: date "yyyy-MM-dd", time "HH.mm.ss" and
 * timestamp "yyyy-MM-dd-HH.mm.ss.SSS". A repository configuration can name other patterns.
 */
public class WCDateFormat {

	/**
	 * Pattern for a UTC timestamp literal such as 20120304T050607Z; format with
	 * {@link #getDateString(HttpServletRequest, long, String)}.
	 */
	public static final String UTC_DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'"; //$NON-NLS-1$

	static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd"; //$NON-NLS-1$
	static final String DEFAULT_TIME_PATTERN = "HH.mm.ss"; //$NON-NLS-1$
	static final String DEFAULT_TIMESTAMP_PATTERN = "yyyy-MM-dd-HH.mm.ss.SSS"; //$NON-NLS-1$

	/** W3C form with milliseconds and the zone offset ("Z" for UTC). */
	private static final String W3C_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"; //$NON-NLS-1$

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$

	private final String datePattern;
	private final String timePattern;
	private final String timestampPattern;

	/**
	 * A time format whose parse result is a java.sql.Time, so parsed times compare as times.
	 */
	private static class TimeFormat extends SimpleDateFormat {
		private static final long serialVersionUID = 1L;

		TimeFormat(String pattern) {
			super(pattern);
		}

		@Override
		public Date parse(String text, ParsePosition pos) {
			Date date = super.parse(text, pos);
			return date == null ? null : new java.sql.Time(date.getTime());
		}
	}

	private WCDateFormat(String datePattern, String timePattern, String timestampPattern) {
		this.datePattern = datePattern;
		this.timePattern = timePattern;
		this.timestampPattern = timestampPattern;
	}

	/**
	 * The repository's default formats.
	 */
	public static WCDateFormat getDefaultDateFormats(HttpServletRequest request) {
		return new WCDateFormat(DEFAULT_DATE_PATTERN, DEFAULT_TIME_PATTERN, DEFAULT_TIMESTAMP_PATTERN);
	}

	/**
	 * The formats named by the repository configuration; a pattern the configuration does not set
	 * (or that is not a valid pattern) is the default one.
	 */
	public static WCDateFormat getDateFormats(HttpServletRequest request, RepositoryConfig repositoryConfig) {
		if (repositoryConfig == null)
			return getDefaultDateFormats(request);
		return new WCDateFormat(validPattern(repositoryConfig.getDateFormat(), DEFAULT_DATE_PATTERN), validPattern(repositoryConfig.getTimeFormat(), DEFAULT_TIME_PATTERN), validPattern(repositoryConfig.getTimestampFormat(), DEFAULT_TIMESTAMP_PATTERN));
	}

	private static String validPattern(String pattern, String defaultPattern) {
		if (pattern == null || pattern.trim().length() == 0)
			return defaultPattern;
		try {
			new SimpleDateFormat(pattern.trim());
			return pattern.trim();
		} catch (IllegalArgumentException e) {
			return defaultPattern;
		}
	}

	/**
	 * A new format for dates (SimpleDateFormat is not thread safe, so each call gives its own).
	 */
	public DateFormat getDateFormat() {
		return new SimpleDateFormat(datePattern);
	}

	/**
	 * A new format for times; parsing gives java.sql.Time values.
	 */
	public DateFormat getTimeFormat() {
		return new TimeFormat(timePattern);
	}

	/**
	 * A new format for timestamps.
	 */
	public DateFormat getTimestampFormat() {
		return new SimpleDateFormat(timestampPattern);
	}

	/**
	 * Parses a W3C date string ("yyyy-MM-dd", "yyyy-MM-ddTHH:mm:ss", with optional fraction and
	 * zone, e.g. "2012-03-04T05:06:07.000-05:00").
	 * 
	 * @param timeZone
	 *            zone for a string without one; null uses the JVM default zone
	 * @return a calendar in the zone of the string (or the zone used for it)
	 * @throws IllegalArgumentException
	 *             if the string is not a W3C date
	 */
	public static Calendar parseW3CDate(String value, TimeZone timeZone) {
		return parseW3CDate(value, timeZone, null);
	}

	/**
	 * Parses a W3C date string. A string without a zone is read in the given zone, else in the
	 * desktop time zone of the request, else in the JVM default zone.
	 */
	public static Calendar parseW3CDate(String value, TimeZone timeZone, HttpServletRequest request) {
		if (value == null)
			throw new IllegalArgumentException("No date"); //$NON-NLS-1$
		XMLGregorianCalendar xmlCal;
		try {
			xmlCal = DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim());
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
		TimeZone zone = null;
		if (xmlCal.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
			zone = timeZone != null ? timeZone : getDesktopTimeZone(request);
			if (zone == null)
				zone = TimeZone.getDefault();
		}
		if (xmlCal.getHour() == DatatypeConstants.FIELD_UNDEFINED) {
			xmlCal.setTime(0, 0, 0);
		}
		GregorianCalendar cal = xmlCal.toGregorianCalendar(zone, null, null);
		cal.getTimeInMillis();
		return cal;
	}

	/**
	 * Formats the time as a W3C string in UTC, e.g. "2012-03-04T05:06:07.000Z". The client and
	 * the query builders read this form; the client applies its own time zone for display.
	 * 
	 * @param dateOnly
	 *            true gives only the UTC date, "yyyy-MM-dd"
	 */
	public static String getDateString(HttpServletRequest request, long time, boolean dateOnly) {
		SimpleDateFormat format = new SimpleDateFormat(dateOnly ? DEFAULT_DATE_PATTERN : W3C_PATTERN);
		format.setTimeZone(UTC);
		return format.format(new Date(time));
	}

	/**
	 * Formats the time in UTC with the given pattern, e.g. {@link #UTC_DATE_FORMAT}.
	 */
	public static String getDateString(HttpServletRequest request, long time, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(UTC);
		return format.format(new Date(time));
	}

	/**
	 * The start of the calendar's day and the start of the next day, the day taken in the
	 * calendar's zone, as W3C strings with that zone's offset.
	 * 
	 * @throws ParseException
	 *             if the calendar's date cannot be read back
	 */
	public static String[] getDateRangeStrings(HttpServletRequest request, Calendar calendar) throws ParseException {
		// the day is the calendar's date read back as midnight in the calendar's zone
		SimpleDateFormat day = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
		day.setTimeZone(calendar.getTimeZone());
		Calendar start = Calendar.getInstance(calendar.getTimeZone());
		start.setTime(day.parse(day.format(calendar.getTime())));
		Calendar next = (Calendar) start.clone();
		next.add(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat format = new SimpleDateFormat(W3C_PATTERN);
		format.setTimeZone(calendar.getTimeZone());
		return new String[] { format.format(start.getTime()), format.format(next.getTime()) };
	}

	/**
	 * The start of the day holding the time and the start of the next day, formatted in UTC with
	 * the given pattern. The day is taken in the desktop time zone of the request, else in UTC.
	 */
	public static String[] getDateRangeStrings(HttpServletRequest request, long time, String pattern) {
		TimeZone zone = getDesktopTimeZone(request);
		Calendar start = Calendar.getInstance(zone != null ? zone : UTC);
		start.setTimeInMillis(time);
		startOfDay(start);
		Calendar next = (Calendar) start.clone();
		next.add(Calendar.DAY_OF_MONTH, 1);
		return new String[] { getDateString(request, start.getTimeInMillis(), pattern), getDateString(request, next.getTimeInMillis(), pattern) };
	}

	private static void startOfDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * The desktop time zone the client reported for this session, or null.
	 */
	private static TimeZone getDesktopTimeZone(HttpServletRequest request) {
		if (request == null || request.getSession(false) == null || request.getSession(false).getAttribute("client_time_zone") == null) //$NON-NLS-1$
			return null;
		return DateUtil.getDesktopTimeZone(request);
	}
}
