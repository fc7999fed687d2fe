// Stand-in for the archive client API (in-memory): a folder field (search criterion and display column) and how its values compare.
package com.ibm.edms.od;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ODCriteria {
	// operators: the codes the web client sets
	static final int EQ = 1, NE = 2, LT = 4, LE = 8, GT = 16, GE = 32, IN = 64, NOT_IN = 128, LIKE = 256, NOT_LIKE = 512,
			BETWEEN = 1024, NOT_BETWEEN = 2048;

	final String name;
	String description = "";
	/** 'S' string, 'I' integer, 'N' decimal, 'D' date, 'T' time, 'Z' timestamp, 'C' string with fixed (choice) values */
	final char type;
	/** 'D' date, 'T' time, 'Z' timestamp, ' ' for the other types */
	char qualifier = ' ';
	String defaultFmt = "", displayFmt = "";
	boolean query = true, display = true, required, defaultFixed;
	int maxEntryChars = 254;
	String minValue, maxValue;
	int defaultOperator = EQ;
	String[] defaultValues = { "", "" };
	int defaultSortOrder;
	boolean defaultAscending = true;
	/** application group name -> the database fields this criterion maps to */
	final Map<String, String[]> dbFields = new LinkedHashMap<String, String[]>();
	/** application group name -> fixed values, display value -> stored value */
	final Map<String, Hashtable<String, String>> fixedValues = new LinkedHashMap<String, Hashtable<String, String>>();
	final Map<String, ODApplicationGroup> groups = new LinkedHashMap<String, ODApplicationGroup>();

	private int operator;
	private String[] values;
	private int sortOrder;
	private boolean ascending;

	ODCriteria(String name, char type) {
		this.name = name;
		this.type = type;
		if (type == 'D' || type == 'T' || type == 'Z') {
			qualifier = type;
			defaultFmt = displayFmt = type == 'D' ? "%m/%d/%Y" : type == 'T' ? "%H:%M:%S" : "%m/%d/%Y %H:%M:%S";
		}
		reset();
	}

	void reset() {
		operator = defaultOperator;
		values = defaultValues.clone();
		sortOrder = defaultSortOrder;
		ascending = defaultAscending;
	}

	void map(ODApplicationGroup ag, String field) {
		dbFields.put(ag.name, new String[] { field });
		groups.put(ag.name, ag);
	}

	ODCriteria copy() {
		ODCriteria c = new ODCriteria(name, type);
		c.description = description; c.qualifier = qualifier; c.defaultFmt = defaultFmt; c.displayFmt = displayFmt;
		c.query = query; c.display = display; c.required = required; c.defaultFixed = defaultFixed;
		c.maxEntryChars = maxEntryChars; c.minValue = minValue; c.maxValue = maxValue; c.defaultOperator = defaultOperator;
		c.defaultValues = defaultValues.clone(); c.defaultSortOrder = defaultSortOrder; c.defaultAscending = defaultAscending;
		c.dbFields.putAll(dbFields); c.fixedValues.putAll(fixedValues); c.groups.putAll(groups);
		c.reset();
		return c;
	}

	public String getName() { return name; }
	public String getDescription() { return description; }
	public char getType() { return type; }
	public char getFieldQualifier() { return qualifier; }
	public String getDefaultFmt() { return defaultFmt; }
	public String getDisplayFmt() { return displayFmt; }
	public boolean isRequired() { return required; }
	public boolean isDefaultValueFixed() { return defaultFixed; }
	public int getMaxEntryChars() { return maxEntryChars; }
	public String getMinSearchValue() { return minValue; }
	public String getMaxSearchValue() { return maxValue; }
	public int getOperator() { return operator; }
	public String[] getSearchValues() { return values.clone(); }
	public int getSortOrder() { return sortOrder; }
	public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
	public boolean getAscending() { return ascending; }
	public void setAscending(boolean ascending) { this.ascending = ascending; }

	public void setOperator(int op) throws ODException {
		if (Integer.bitCount(op) != 1 || op > NOT_BETWEEN) {
			throw new ODException(2121, "Operator " + op + " is not valid for " + name);
		}
		operator = op;
	}

	public void setSearchValue(String value) throws ODException {
		setSearchValues(value, "");
	}

	public void setSearchValues(String value1, String value2) throws ODException {
		checkLength(value1);
		checkLength(value2);
		values = new String[] { value1 == null ? "" : value1, value2 == null ? "" : value2 };
	}

	private void checkLength(String v) throws ODException {
		if (v != null && maxEntryChars > 0 && v.length() > maxEntryChars && operator != IN && operator != NOT_IN) {
			throw new ODException(2122, "The value for " + name + " is longer than " + maxEntryChars + " characters");
		}
	}

	public String[] getApplicationGroupNames() { return dbFields.keySet().toArray(new String[0]); }

	public String[] getDBFieldNames(String agName) {
		String[] f = dbFields.get(agName);
		return f == null ? null : f.clone();
	}

	public Hashtable getDBFixedValuesMapping(String agName) {
		Hashtable<String, String> h = fixedValues.get(agName);
		return h == null ? null : new Hashtable<String, String>(h);
	}

	public boolean isUpdateable(String agName, String fieldName) throws ODException {
		ODApplicationGroup ag = groups.get(agName);
		if (ag == null) {
			throw new ODException(2130, "Criterion " + name + " does not map to application group " + agName);
		}
		return ag.getField(fieldName).updateable;
	}

	// ---- values of documents ----

	boolean active() {
		return values[0] != null && values[0].trim().length() > 0;
	}

	ODApplicationGroupField field(ODApplicationGroup ag) {
		String[] f = dbFields.get(ag.name);
		return f == null ? null : ag.fields.get(f[0]);
	}

	/** A value as the user gives it (display value of a choice, date in the given format) in its stored form. */
	String toStored(ODApplicationGroupField f, String agName, String value, String fmt) throws ODException {
		Hashtable<String, String> fixed = fixedValues.get(agName);
		if (fixed != null && fixed.containsKey(value)) {
			value = fixed.get(value);
		}
		return store(f.type, fmt, value);
	}

	String displayValue(ODApplicationGroup ag, ODApplicationGroup.Doc doc) {
		ODApplicationGroupField f = field(ag);
		String v = f == null ? null : doc.values.get(f.name);
		if (v == null || v.length() == 0) {
			return "";
		}
		Hashtable<String, String> fixed = fixedValues.get(ag.name);
		if (fixed != null) {
			for (Map.Entry<String, String> e : fixed.entrySet()) {
				if (e.getValue().equals(v)) {
					return e.getKey();
				}
			}
		}
		if (f.type == 'D' || f.type == 'T' || f.type == 'Z') {
			try {
				return new SimpleDateFormat(javaFormat(displayFmt)).format(parse(v, null));
			} catch (ODException e) {
				return v;
			}
		}
		return v;
	}

	boolean matches(ODApplicationGroup ag, ODApplicationGroup.Doc doc, char inDelimiter) throws ODException {
		ODApplicationGroupField f = field(ag);
		String v = f == null ? null : doc.values.get(f.name);
		if (v == null || v.length() == 0) {
			return false;
		}
		switch (operator) {
		case LIKE:
		case NOT_LIKE:
			return like(v, values[0]) == (operator == LIKE);
		case IN:
		case NOT_IN:
			boolean found = false;
			for (String part : (values[0] + inDelimiter + values[1]).split(Pattern.quote(String.valueOf(inDelimiter)))) {
				if (part.trim().length() > 0 && compare(f.type, v, toStored(f, ag.name, part.trim(), defaultFmt)) == 0) {
					found = true;
				}
			}
			return found == (operator == IN);
		case BETWEEN:
		case NOT_BETWEEN:
			String high = values[1] == null || values[1].trim().length() == 0 ? values[0] : values[1];
			boolean in = compare(f.type, v, toStored(f, ag.name, values[0].trim(), defaultFmt)) >= 0
					&& compare(f.type, v, toStored(f, ag.name, high.trim(), defaultFmt)) <= 0;
			return in == (operator == BETWEEN);
		default:
			int c = compare(f.type, v, toStored(f, ag.name, values[0].trim(), defaultFmt));
			switch (operator) {
			case NE: return c != 0;
			case LT: return c < 0;
			case LE: return c <= 0;
			case GT: return c > 0;
			case GE: return c >= 0;
			default: return c == 0;
			}
		}
	}

	// ---- typed values ----

	static String store(char type, String fmt, String value) throws ODException {
		if (value == null || value.trim().length() == 0) {
			return "";
		}
		String v = value.trim();
		try {
			switch (type) {
			case 'I': return String.valueOf(Long.parseLong(v));
			case 'N': return new BigDecimal(v).toPlainString();
			case 'D': return new SimpleDateFormat("yyyy-MM-dd").format(parse(v, fmt));
			case 'T': return new SimpleDateFormat("HH:mm:ss").format(parse(v, fmt));
			case 'Z': return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(parse(v, fmt));
			default: return value;
			}
		} catch (NumberFormatException e) {
			throw new ODException(2120, "'" + value + "' is not a valid number");
		}
	}

	static int compare(char type, String a, String b) {
		if ((type == 'I' || type == 'N') && a.length() > 0 && b.length() > 0) {
			return new BigDecimal(a).compareTo(new BigDecimal(b));
		}
		return a.compareTo(b);
	}

	static boolean like(String value, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
	}

	static Date parse(String value, String odFmt) throws ODException {
		String v = value.trim().replaceFirst("(\\d\\d:\\d\\d:\\d\\d)[.,]\\d+", "$1");
		String[] patterns = { odFmt == null ? null : javaFormat(odFmt), "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
				"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss" };
		for (String p : patterns) {
			if (p == null) {
				continue;
			}
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(v, pos);
			if (d != null && pos.getIndex() == v.length()) {
				return d;
			}
		}
		throw new ODException(2120, "'" + value + "' does not match the format " + odFmt);
	}

	/** The archive's %-codes as a SimpleDateFormat pattern, e.g. "%m/%d/%Y" becomes "MM/dd/yyyy". */
	static String javaFormat(String odFmt) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < odFmt.length(); i++) {
			char ch = odFmt.charAt(i);
			if (ch == '%' && i + 1 < odFmt.length()) {
				char code = odFmt.charAt(++i);
				String p;
				switch (code) {
				case 'm': p = "MM"; break;
				case 'd': p = "dd"; break;
				case 'e': p = "d"; break;
				case 'Y': p = "yyyy"; break;
				case 'y': p = "yy"; break;
				case 'H': p = "HH"; break;
				case 'I': p = "hh"; break;
				case 'M': p = "mm"; break;
				case 'S': p = "ss"; break;
				case 'p': p = "a"; break;
				case 'b': p = "MMM"; break;
				case 'B': p = "MMMM"; break;
				case 'j': p = "DDD"; break;
				case 'T': p = "HH:mm:ss"; break;
				case 'F': p = "SSS"; break;
				default: p = Character.isLetter(code) ? "'" + code + "'" : String.valueOf(code); break;
				}
				out.append(p);
			} else if (Character.isLetter(ch)) {
				out.append('\'').append(ch).append('\'');
			} else {
				out.append(ch == '\'' ? "''" : String.valueOf(ch));
			}
		}
		return out.toString();
	}
}
