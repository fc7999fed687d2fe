package com.ibm.ecm.util.od;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.ODSSOLogonAction;
import com.ibm.ecm.util.DateUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.Util;
import com.ibm.edms.od.ODCriteria;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODServer;

import java.text.Collator;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.util.MessageResources;

/**
 * Helpers for the OnDemand (archive) repository: the data types, operators, formats and values of
 * folder criteria as the web client sees them, document MIME types and labels, and the session's
 * connections and language.
 * <p>
 * The archive codes its operators as bits (equal 1, not equal 2, less 4, less or equal 8, greater
 * 16, greater or equal 32, in 64, not in 128, like 256, not like 512, between 1024, not between
 * 2048); the web client names them EQUAL, NOTEQUAL, LESS, LESSOREQUAL, GREATER, GREATEROREQUAL,
 * IN, NOTIN, LIKE, NOTLIKE, BETWEEN and NOTBETWEEN. Criteria types are S (string), C (string with
 * fixed values), I (integer), N (decimal), D (date), T (time) and Z (timestamp); the date formats
 * use the archive's %-codes, for example %m/%d/%Y.
 */
public class ODUtil {

	private static final int[] OPERATOR_CODES = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048 };

	private static final String[] OPERATOR_NAMES = { "EQUAL", "NOTEQUAL", "LESS", "LESSOREQUAL", "GREATER", "GREATEROREQUAL",
			"IN", "NOTIN", "LIKE", "NOTLIKE", "BETWEEN", "NOTBETWEEN" };

	/**
	 * Returns the operator code for the web client's operator name, or -1 when the name is not an
	 * operator.
	 */
	public static int getOperand(String operator) {
		if (operator != null) {
			for (int i = 0; i < OPERATOR_NAMES.length; i++) {
				if (OPERATOR_NAMES[i].equalsIgnoreCase(operator.trim()))
					return OPERATOR_CODES[i];
			}
		}
		return -1;
	}

	/**
	 * Returns the web client's name for the operator code, or null when the code is not an
	 * operator.
	 */
	public static String getOperand(int operator) {
		for (int i = 0; i < OPERATOR_CODES.length; i++) {
			if (OPERATOR_CODES[i] == operator)
				return OPERATOR_NAMES[i];
		}
		return null;
	}

	/**
	 * Returns the name of the operator currently set on the criterion.
	 */
	public static String getSelectedOperator(ODCriteria criteria) {
		return getOperand(criteria.getOperator());
	}

	/**
	 * Returns the names of the operators that apply to the criterion's type: fixed value criteria
	 * compare for (in)equality and membership, strings take every operator, numbers, dates and
	 * times every operator but LIKE and NOT LIKE. The operator currently set is always included.
	 */
	public static String[] getDefinedOperators(ODCriteria criteria, MessageResources messages, Locale locale) {
		char type = criteria.getType();
		List<String> operators = new ArrayList<String>();
		for (int i = 0; i < OPERATOR_CODES.length; i++) {
			int code = OPERATOR_CODES[i];
			boolean defined;
			if (type == 'C')
				defined = code == 1 || code == 2 || code == 64 || code == 128;
			else if (type == 'S')
				defined = true;
			else
				defined = code != 256 && code != 512;
			if (defined || code == criteria.getOperator())
				operators.add(OPERATOR_NAMES[i]);
		}
		return operators.toArray(new String[operators.size()]);
	}

	/**
	 * Returns the web client's data type for the criterion: xs:date, xs:time or xs:timestamp for
	 * date fields (by their qualifier, else their type), xs:integer, xs:decimal, and xs:string for
	 * the others.
	 * 
	 * @param criteria the criterion
	 * @param format the format the values are given in (default or display format); the type does
	 *            not depend on it
	 */
	public static String getCriteriaType(ODCriteria criteria, String format) {
		char qualifier = criteria.getFieldQualifier();
		char type = criteria.getType();
		if (qualifier == 'D' || (qualifier == ' ' && type == 'D'))
			return "xs:date";
		if (qualifier == 'T' || (qualifier == ' ' && type == 'T'))
			return "xs:time";
		if (qualifier == 'Z' || (qualifier == ' ' && type == 'Z'))
			return "xs:timestamp";
		if (type == 'I')
			return "xs:integer";
		if (type == 'N')
			return "xs:decimal";
		return "xs:string";
	}

	/**
	 * Turns an archive date format (%-codes, e.g. "%m/%d/%Y %H:%M:%S") into a SimpleDateFormat
	 * pattern ("MM/dd/yyyy HH:mm:ss"). A format without %-codes is taken as a SimpleDateFormat
	 * pattern already and returned unchanged, as is null.
	 */
	public static String getSimpleDateFormat(String odFormat) {
		if (odFormat == null || odFormat.indexOf('%') < 0)
			return odFormat;

		StringBuilder pattern = new StringBuilder();
		for (int i = 0; i < odFormat.length(); i++) {
			char ch = odFormat.charAt(i);
			if (ch == '%' && i + 1 < odFormat.length()) {
				char code = odFormat.charAt(++i);
				switch (code) {
				case 'm': pattern.append("MM"); break;
				case 'd': pattern.append("dd"); break;
				case 'e': pattern.append("d"); break;
				case 'Y': pattern.append("yyyy"); break;
				case 'y': pattern.append("yy"); break;
				case 'H': pattern.append("HH"); break;
				case 'I': pattern.append("hh"); break;
				case 'M': pattern.append("mm"); break;
				case 'S': pattern.append("ss"); break;
				case 'p': pattern.append("a"); break;
				case 'b': pattern.append("MMM"); break;
				case 'B': pattern.append("MMMM"); break;
				case 'a': pattern.append("EEE"); break;
				case 'A': pattern.append("EEEE"); break;
				case 'j': pattern.append("DDD"); break;
				case 'T': pattern.append("HH:mm:ss"); break;
				case 'F': pattern.append("SSS"); break;
				case '%': pattern.append('%'); break;
				default:
					if (Character.isLetter(code))
						pattern.append('\'').append(code).append('\'');
					else
						pattern.append(code);
					break;
				}
			} else if (Character.isLetter(ch)) {
				pattern.append('\'').append(ch).append('\'');
			} else if (ch == '\'') {
				pattern.append("''");
			} else {
				pattern.append(ch);
			}
		}
		return pattern.toString();
	}

	/**
	 * Returns the month and day names of the archive language (a language code such as ENU or
	 * DEU), or of the default locale when no language is set.
	 */
	public static DateFormatSymbols getDateFormatSymbols(String language) {
		if (language == null || language.trim().length() == 0)
			return DateFormatSymbols.getInstance();
		return DateFormatSymbols.getInstance(Util.getLanguageLocale(language.trim()));
	}

	/**
	 * Converts a date, time or timestamp value in the archive format into an ISO 8601 string. For
	 * zulu (UTC) fields the result carries the UTC designator; other values are given without a
	 * time zone. A value that does not match the format is returned unchanged.
	 * 
	 * @param request the request
	 * @param value the value in the archive format
	 * @param odFormat the archive format of the value
	 * @param isZulu true for a field the archive keeps in UTC
	 */
	public static String getISODateString(HttpServletRequest request, String value, String odFormat, boolean isZulu) {
		if (value == null || value.trim().length() == 0 || odFormat == null || odFormat.length() == 0)
			return value;

		SimpleDateFormat format = new SimpleDateFormat(getSimpleDateFormat(odFormat));
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(value.trim(), position);
		if (date == null) {
			Logger.logDebug(ODUtil.class, "getISODateString", request, "Value " + value + " does not match the format " + odFormat);
			return value;
		}
		return DateUtil.getISODateString(date, isZulu);
	}

	/**
	 * Returns the date part of an ISO 8601 string ("2020-01-31T10:00:00.000" gives "2020-01-31").
	 */
	public static String getISODateStringWithoutTime(String isoDate) {
		if (isoDate == null)
			return null;
		int t = isoDate.indexOf('T');
		return t < 0 ? isoDate : isoDate.substring(0, t);
	}

	/**
	 * Returns an ISO 8601 date and time as the archive stores timestamps: date and time separated
	 * by a space, without the time zone ("2020-01-31T10:00:00.5Z" gives "2020-01-31 10:00:00.5").
	 */
	public static String getISODateStringDateTime(String isoDate) {
		if (isoDate == null)
			return null;
		String value = isoDate.trim().replaceFirst("(Z|z|[+-]\\d\\d:?\\d\\d)$", "");
		return value.replace('T', ' ');
	}

	/**
	 * True if the value is an ISO 8601 date, time or timestamp (as the web client sends dates), so
	 * it can be read into a date and then written in the archive format.
	 * 
	 * @param request the request
	 * @param value the value
	 * @param odFormat the archive format of the criterion
	 * @param isTimestamp true for a timestamp criterion, whose value may carry a time zone
	 */
	public static boolean canGetDate(HttpServletRequest request, String value, String odFormat, boolean isTimestamp) {
		if (value == null || value.trim().length() == 0)
			return false;
		try {
			DateUtil.parseISODate(value.trim(), isTimestamp && value.trim().length() >= 19);
			return true;
		} catch (Exception e) {
			Logger.logDebug(ODUtil.class, "canGetDate", request, "Not an ISO date: " + value);
			return false;
		}
	}

	/**
	 * Converts a value the archive gives for the criterion into the JSON value the web client
	 * expects: dates, times and timestamps as ISO 8601 strings, integers as numbers, decimals as
	 * text with a '.' separator; fixed values and strings as they are.
	 * 
	 * @param request the request
	 * @param value the value in the archive form
	 * @param criteria the criterion the value belongs to
	 * @param useDisplayFormat true if the value is in the criterion's display format, false if in
	 *            its default (search) format
	 */
	public static Object getJSONValueForODWEKString(HttpServletRequest request, String value, ODCriteria criteria,
			boolean useDisplayFormat) {
		if (value == null || value.trim().length() == 0 || criteria.getType() == 'C')
			return value;

		String format = useDisplayFormat ? criteria.getDisplayFmt() : criteria.getDefaultFmt();
		String type = getCriteriaType(criteria, format);
		if (type.equals("xs:date") || type.equals("xs:time") || type.equals("xs:timestamp"))
			return getISODateString(request, value, format, criteria.getFieldQualifier() == 'Z');
		if (type.equals("xs:integer")) {
			try {
				return Long.valueOf(Long.parseLong(value.trim()));
			} catch (NumberFormatException e) {
				return value;
			}
		}
		if (type.equals("xs:decimal")) {
			char separator = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
			return value.trim().replace(separator, '.');
		}
		return value;
	}

	/**
	 * The smallest value of the criterion's type, for a criterion whose archive limits are the same
	 * (that is, not set): the integer range for integers, null (no limit) for the other types.
	 */
	public static Object getMin(ODCriteria criteria) {
		return criteria.getType() == 'I' ? Long.valueOf(Integer.MIN_VALUE) : null;
	}

	/**
	 * The largest value of the criterion's type; see getMin.
	 */
	public static Object getMax(ODCriteria criteria) {
		return criteria.getType() == 'I' ? Long.valueOf(Integer.MAX_VALUE) : null;
	}

	/**
	 * The values a fixed value criterion may take (the display values of all its application
	 * groups, sorted for the locale); no values for the other criteria.
	 */
	public static String[] getValidValues(ODCriteria criteria, MessageResources messages, Locale locale) {
		if (criteria.getType() != 'C')
			return new String[0];

		Set<String> values = new LinkedHashSet<String>();
		String[] groups = criteria.getApplicationGroupNames();
		for (int i = 0; groups != null && i < groups.length; i++) {
			Hashtable mapping = criteria.getDBFixedValuesMapping(groups[i]);
			if (mapping != null) {
				for (Object key : mapping.keySet())
					values.add(key.toString());
			}
		}
		String[] result = values.toArray(new String[values.size()]);
		Arrays.sort(result, Collator.getInstance(locale == null ? Locale.getDefault() : locale));
		return result;
	}

	/**
	 * The MIME type of the document of the hit, or "application/unknown" when the archive gives
	 * none.
	 */
	public static String getMimeType(ODHit hit) {
		String mimeType = hit.getMimeType();
		return mimeType == null || mimeType.trim().length() == 0 ? "application/unknown" : mimeType.trim();
	}

	/**
	 * The localized name of an archive document type (A AFP, L line data, P PDF, ...).
	 */
	public static String getTypeString(char odType, Locale locale) {
		String key;
		switch (odType) {
		case 'B': key = "file.type.bitmap.image"; break;
		case 'G': key = "file.type.gif.image"; break;
		case 'Q': key = "file.type.png.image"; break;
		case 'A': key = "file.type.afp.document"; break;
		case 'E': key = "file.type.email.document"; break;
		case 'F': key = "file.type.jfif.image"; break;
		case 'L': key = "file.type.line.data.document"; break;
		case 'M': key = "file.type.metacode"; break;
		case 'N': key = "file.type.none"; break;
		case 'X': key = "file.type.pcx.image"; break;
		case 'P': key = "file.type.pdf.document"; break;
		case 'T': key = "file.type.tiff.image"; break;
		case 'U': key = "file.type.user.defined"; break;
		case 'C': key = "file.type.scs.ext.document"; break;
		case 'D': key = "file.type.djde.document"; break;
		case 'S': key = "file.type.scs.document"; break;
		default: key = "file.type.unknown"; break;
		}
		return MessageUtil.getMessage(locale, key);
	}

	/**
	 * The localized name of the storage location of a document (1 cache, 2 archive, ...).
	 */
	public static String getLocationString(int docLocation, Locale locale) {
		String key;
		switch (docLocation) {
		case 1: key = "document.location.cache"; break;
		case 2: key = "document.location.archive"; break;
		case 3: key = "document.location.external"; break;
		case 4: key = "document.location.dasd"; break;
		case 5: key = "document.location.optical"; break;
		case 6: key = "document.location.optial.shelf"; break;
		case 7: key = "document.location.tape"; break;
		case 8: key = "document.location.tape.shelf"; break;
		default: key = "document.location.unknown"; break;
		}
		return MessageUtil.getMessage(locale, key);
	}

	/**
	 * The connection of the given repository type and id held in the session, or null.
	 */
	public static Object getConnection(HttpSession session, String repositoryType, String repositoryId) {
		return Util.getConnection(session, repositoryType, repositoryId);
	}

	/**
	 * True if the user of the server session may work with holds: the session is signed on and
	 * the server answers the user's hold requests.
	 */
	public static boolean hasHoldPriv(HttpServletRequest request, ODServer server) {
		if (server == null || !server.isInitialized())
			return false;
		try {
			server.getHolds();
			return true;
		} catch (ODException e) {
			Logger.logDebug(ODUtil.class, "hasHoldPriv", request, "No hold privilege: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Sets the language of the server session to the archive language code of the user's locale
	 * (for example ENU, DEU, JPN), so the archive answers in the user's language.
	 */
	public static void setODLanguage(ODServer server, HttpServletRequest request) {
		String language = Util.getLanguageCode(Util.getLocale(request));
		Logger.logDebug(ODUtil.class, "setODLanguage", request, "language = " + language);
		server.setLanguage(language);
	}

	/**
	 * True if the archive client library is version 8.5 or older.
	 */
	public static boolean isODWEK85orLower() {
		return !Util.isVersionOrLater(ODSSOLogonAction.getODWEKVersion(), "8.6.0.0", ".");
	}

	/**
	 * Encodes a value for safe output in HTML.
	 */
	public static String xSSEncode(String value) {
		return Util.xSSEncode(value);
	}
}
