/*
 * Orders CMItem objects by the value of one attribute, and falls back to comparing plain values
 * when either argument is not a CMItem. compare first filters by entity name. It then resolves a
 * slash-separated attribute path against item1's parent path, finds that attribute on both items
 * and hands the converted values to compareValues. With an empty attribute it walks the attributes
 * in order through _compareFirstValues. Values are turned into trimmed strings, dates, times or
 * numbers by type code, using the WCDateFormat held in _dateFormats, which must be set before
 * date, timestamp or time attributes are compared. The ascending flag negates every non-equal
 * result.
 */
package com.ibm.ecm.util.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.util.WCDateFormat;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Comparator;
import java.util.Locale;

public class CMItemComparator implements Comparator {
	String _server;
	String _entity;
	String _attribute;
	int _attrIndex;
	boolean _ascending; // sort ascending or descending
	/**
	 * Collator for the default locale, so string values sort in locale order rather than by raw
	 * character codes.
	 */
	Collator _nlsCollator = Collator.getInstance();

	boolean _traceEnabled = false;
	CMConnection _connBean = null;
	WCDateFormat _dateFormats = null;

	/**
	 * Comparison results are always one of these three values; _ascendingTransform and
	 * compareValues negate them for a descending sort.
	 */
	static public short LESS_THAN = -1;

	static public short EQUAL = 0;

	static public short GREATER_THAN = 1;

	public CMItemComparator(String attribute, boolean ascending,
			DKDatastoreICM conn, WCDateFormat dateFormats) {
		// Server and entity stay null, so compare applies no entity filter for comparators built
		// this way.
		_server = null;
		_entity = null;
		_attribute = attribute;
		_attrIndex = -1;
		_ascending = ascending;
		_dateFormats = dateFormats;
	}

	public CMItemComparator(String attribute, boolean ascending,
			WCDateFormat dateFormats) {
		_server = null;
		_entity = null;
		_attribute = attribute;
		_attrIndex = -1;
		_ascending = ascending;
		_dateFormats = dateFormats;
	}

	public CMItemComparator(boolean ascending, WCDateFormat dateFormats) {
		// An empty attribute makes compare skip the attribute lookup and use _compareFirstValues.
		this("", ascending, null, dateFormats);
	}

	public CMItemComparator(String server, String entity, String attribute,
			boolean ascending, DKDatastoreICM conn, WCDateFormat dateFormats) {
		_server = server;
		_entity = entity;
		_attribute = attribute;
		_attrIndex = -1;
		_ascending = ascending;
		_dateFormats = dateFormats;
	}

	public CMItemComparator(String server, String entity, String attribute,
			boolean ascending, WCDateFormat dateFormats) {
		_server = server;
		_entity = entity;
		_attribute = attribute;
		_attrIndex = -1;
		_ascending = ascending;
		_dateFormats = dateFormats;
	}

	public void setAscending(boolean ascending) {
		_ascending = ascending;
	}

	public boolean getAscending() {
		return _ascending;
	}

	public void setSortAttribute(String attribute) {
		_attribute = attribute;
	}

	public String getSortAttribute() {
		return _attribute;
	}

	public void setContextAttribute(String attribute) {
		_contextAttribute = attribute;
	}

	public String getContextAttribute() {
		return _contextAttribute;
	}

	public void setContextItem(CMItem item) {
		_contextItem = item;
	}

	public CMItem getContextItem() {
		return _contextItem;
	}

	/**
	 * These context fields are only read and written by their accessors in this class.
	 */
	String _contextAttribute = "";
	CMItem _contextItem = null;

	public void setEntity(String entity) {
		_entity = entity;
	}

	public String getEntity() {
		return _entity;
	}

	public int compare(Object o1, Object o2) {
		int result = EQUAL;
		// Non-CMItem arguments are compared as raw values, and the recursive compare on the
		// attribute values at the end of this method relies on this path.
		if (!(o1 instanceof CMItem) || !(o2 instanceof CMItem)) {
			return (compareValues(o1, o2));
		}
		if (!(o1 instanceof CMItem)) {
			result = LESS_THAN;
			return _ascendingTransform(result);
		}

		if (!(o2 instanceof CMItem)) {
			result = GREATER_THAN;
			return _ascendingTransform(result);
		}

		try {
			CMItem item1 = (CMItem) o1;
			CMItem item2 = (CMItem) o2;

			// Items outside the entity sort first in ascending order. For example, with entity
			// "Doc", item1 of "Folder" and item2 of "Doc", the second branch gives LESS_THAN, so
			// item1 comes first.
			if (_entity != null) {
				if (!item1.getEntityName().equals(_entity)
						&& !item2.getEntityName().equals(_entity)) {
					return EQUAL;
				} else if (!item1.getEntityName().equals(_entity)) {
					return _ascendingTransform(LESS_THAN);
				} else if (!item2.getEntityName().equals(_entity)) {
					return _ascendingTransform(GREATER_THAN);
				}
			}

			String attr = _attribute;
			// Only item1's parent path is used. For example, "Parent/Child/Name" with parent path
			// "Parent" gives "/Child/Name", then "Child/Name", and the loop below keeps "Child".
			if (attr.indexOf('/') > -1) {
				String parentPath = item1.getParentPath();
				// A sort path that lies outside item1's parent path leaves the pair unordered.
				if (!_attribute.startsWith(parentPath)) {
					return EQUAL;
				}

				attr = _attribute.substring(parentPath.length());

				if (attr.startsWith("/")) {
					attr = attr.substring(1);
				}

				if (attr.indexOf('/') > -1) {
					attr = attr.substring(0, attr.indexOf('/'));
				}
			}

			if (attr.length() == 0) {
				// No attribute we were trying to compare on, so compare
				// first values for first attrs on each item
				return _compareFirstValues(item1, item2);
			}

			// find index of sort attribute for this item

			// _attrIndex is searched again for item1 on every call. Here it only serves as a
			// found/not-found flag.
			_attrIndex = -1;
			String[] attrNames = item1.getAttrName();
			for (int i = 0; _attrIndex == -1 && i < attrNames.length; i++) {
				if (attrNames[i].equals(attr)) {
					_attrIndex = i;
				}
			}
			// find index of sort attribute for other item
			int _attrIndex2 = -1;
			attrNames = item2.getAttrName();
			for (int i = 0; _attrIndex2 == -1 && i < attrNames.length; i++) {
				if (attrNames[i].equals(attr)) {
					_attrIndex2 = i;
				}
			}

			if (_attrIndex < 0 && _attrIndex2 < 0) {
				// Attribute not defined on either item, don't change order
				return EQUAL;
			}

			if (_attrIndex < 0 && _attrIndex2 >= 0) {
				// This attribute not defined, so we put it early
				return _ascendingTransform(LESS_THAN);
			}

			if (_attrIndex >= 0 && _attrIndex2 < 0) {
				// Other attribute not defined, so we put it early
				return _ascendingTransform(GREATER_THAN);
			}

			// both attributes are defined, compare their values
			Object value1 = _getAttrValue(item1, attr);
			Object value2 = _getAttrValue(item2, attr);

			return (compare(value1, value2));
		} catch (Exception e) {
			// exception occurred, just don't sort this item
			return EQUAL;
		}
	}

	/**
	 * Equality looks at the class name, direction, attribute, entity and server. Date formats and
	 * the context fields are ignored.
	 */
	public boolean equals(java.lang.Object obj) {
		if (obj != null
				&& obj.getClass().getName().equals(this.getClass().getName())) {
			CMItemComparator comp = (CMItemComparator) obj;
			if ((_ascending == comp.getAscending())
					&& _sameString(_attribute, comp.getSortAttribute())
					&& _sameString(_entity, comp.getEntity())
					&& _sameString(_server, comp._server)) {
				return true;
			}
		}
		return false;
	}

	private static boolean _sameString(String s1, String s2) {
		return (s1 == null) ? (s2 == null) : s1.equals(s2);
	}

	/**
	 * For example, LESS_THAN (-1) becomes 1 when sorting descending.
	 */
	private int _ascendingTransform(int value) {
		if (_ascending) {
			return value;
		}
		return (0 - value);

	}

	/**
	 * Pairs item1's i-th attribute with item2's i-th by position and stops at the first non-equal
	 * result. If item2 has fewer attributes, the indexing exception is caught and the result is
	 * EQUAL.
	 */
	private int _compareFirstValues(CMItem item1, CMItem item2) {
		int result = EQUAL;

		try {
			// Null items occur when the recursion below finds no children; a missing child sorts
			// before a present one.
			if (item1 == null && item2 == null) {
				return EQUAL;
			} else if (item1 == null && item2 != null) {
				return _ascendingTransform(LESS_THAN);
			} else if (item1 != null && item2 == null) {
				return _ascendingTransform(GREATER_THAN);
			}

			String[] names1 = item1.getAttrNames();
			Object[] values1 = item1.getAttrValues();
			short[] types1 = item1.getAttrTypes();
			String[] names2 = item2.getAttrNames();
			Object[] values2 = item2.getAttrValues();
			short[] types2 = item2.getAttrTypes();

			Object value1 = null;
			Object value2 = null;

			for (int i = 0; i < values1.length && result == EQUAL; i++) {
				// types 1072 and 48 hold child items
				if (types1[i] == 1072
						|| types1[i] == 48) {
					// Only the first child of each item is compared, recursively, and a missing
					// child list passes null into the next call.
					CMItem[] children1 = item1.getAttrItems(names1[i]);
					CMItem child1 = null;
					if (children1 != null && children1.length > 0) {
						child1 = children1[0];
					} else {
						result = EQUAL;
					}

					CMItem[] children2 = item2.getAttrItems(names2[i]);
					CMItem child2 = null;
					if (children2 != null && children2.length > 0) {
						child2 = children2[0];
					} else {
						result = EQUAL;
					}

					result = _compareFirstValues(child1, child2);
				} else {
					value1 = _getAttrValue(item1, names1[i]);
					value2 = _getAttrValue(item2, names2[i]);
					result = compareValues(value1, value2);
				}
			}
		} catch (Exception e) {
			// exception occurred, just don't sort this item
			result = EQUAL;
		}

		return result;

	}

	/**
	 * Resolves a path such as "Child/Name" from its first segment. A child-item attribute recurses
	 * into the first child with the rest of the path. A multi-valued attribute yields its first
	 * value, and any exception yields null.
	 */
	private Object _findLeastAttrValue(CMItem item, String attrName) {
		Object value = null;
		short type = -1;
		String attr = attrName;
		int index = -1;
		String dsType = "";
		if (item.getDDO() != null && item.getDDO().getPidObject() != null) {
			dsType = item.getDDO().getPidObject().getDatastoreType();
		}
		index = attr.indexOf('/');
		if (index > -1) {
			attr = attr.substring(0, index);
		}

		try {
			type = item.getAttrType(attr);
			value = item.getAttrValue(attr);
			if (value != null) {
				if (type == 1072
						|| type == 48) {
					CMItem[] children = item.getAttrItems(attr);
					CMItem child = null;
					if (children != null && children.length > 0) {
						child = children[0];
					} else {
						return null;
					}

					String subAttr = attrName.substring(index + 1);

					value = _findLeastAttrValue(child, subAttr);
					// The recursive result has already been converted, and type 4 keeps
					// attributeValueAsObject from changing it.
					type = 4;
				} else {
					if (item.isMultiValuedAttr(attr)) {
						if (item.getAttrValues(attr).length > 0) {
							value = item.getAttrValues(attr)[0];
						} else {
							value = null;
						}
					} else {
						value = item.getAttrValue(attr);
					}
				}
			}
		} catch (Exception e) {
			value = null;
		}

		// Only string values are converted, so a Date or Number that is already typed passes
		// through.
		if (value instanceof java.lang.String) {
			value = attributeValueAsObject((String) value, type);
		}

		return value;

	}

	/**
	 * Multi-valued and child-item attributes are resolved from the rest of the full _attribute
	 * path after the item's parent path, not from attrName. Other attributes are converted
	 * directly from their single value.
	 */
	private Object _getAttrValue(CMItem item, String attrName) throws Exception {
		Object value;
		if (item.isMultiValuedAttr(attrName)
				|| item.getAttrType(attrName) == 1072
				|| item.getAttrType(attrName) == 48) {
			String rest = _attribute.substring(item.getParentPath().length());
			if (rest.startsWith("/")) {
				rest = rest.substring(1);
			}
			value = _findLeastAttrValue(item, rest);
		} else {
			Object temp = item.getAttrValue(attrName);
			short type = item.getAttrType(attrName);
			value = attributeValueAsObject(temp, type);
		}
		return value;

	}

	/**
	 * A Date whose toString uses the given format. compareValues still orders it by getTime.
	 */
	class DisplayableDate extends java.util.Date {
		DateFormat dateFormat;

		public DisplayableDate(long time, DateFormat format) {
			super(time);
			dateFormat = format;
		}

		public String toString() {
			return (dateFormat.format(this));
		}
	}

	class DisplayableTime extends java.util.Date {
		DateFormat timeFormat;

		public DisplayableTime(long time, DateFormat format) {
			super(time);
			timeFormat = format;
		}

		public String toString() {
			return (timeFormat.format(this));
		}
	}

	/**
	 * Type codes 1 and 2 give trimmed strings, 7 a date, 9 a timestamp, 8 a time and 6 a number.
	 * The listed codes 3, 4, 5 and 10 and any unknown code return the value unchanged.
	 */
	private Object attributeValueAsObject(Object value, short type) {
		if (type == 2) {
			return (((String) value).trim());
		} else if (type == 1) {
			return (((String) value).trim());
		} else if (type == 7) {
			// date
			Object retValue = value;

			java.sql.Date sqlDate = null;

			try {
				// A null or empty date becomes 1 January 1900, because the deprecated constructor
				// takes the year minus 1900 and a zero-based month, so blank dates sort before
				// later dates in ascending order.
				if (null != value && !"".equals(value)) {
					DateFormat dformat = getDateFormats().getDateFormat();

					sqlDate = CMBaseUtil.getDKDateFromString((String) value,
							dformat);
				} else {
					sqlDate = new java.sql.Date(0, 0, 1);
				}
			} catch (Exception e) {
				// A non-empty value that fails to parse stays a String. compareValues cannot pair
				// it with a Date, so the pair compares as EQUAL.
				if (null == value || "".equals(value)) {
					sqlDate = new java.sql.Date(0, 0, 1);
				}

			}
			if (sqlDate != null) {
				retValue = new DisplayableDate(sqlDate.getTime(),
						getDateFormats().getDateFormat());

			}

			return retValue;

		} else if (type == 9) {
			// timestamp
			Object retValue = value;
			java.sql.Date sqlDate = null;

			try {
				if (null != value && !"".equals(value)) {
					DateFormat dformat = getDateFormats().getTimestampFormat();
					sqlDate = CMBaseUtil.getDKDateFromString((String) value,
							dformat);

				} else {
					sqlDate = new java.sql.Date(0, 0, 1);
				}
			} catch (Exception e) {
				if (null == value || "".equals(value)) {
					sqlDate = new java.sql.Date(0, 0, 1);
				}

			}
			if (sqlDate != null) {
				retValue = new DisplayableDate(sqlDate.getTime(),
						getDateFormats().getTimestampFormat());
			}

			return retValue;
		} else if (type == 8) {
			// time
			try {
				// The cast needs the time format's parse to return a java.sql.Time; otherwise the
				// raw value is returned.
				java.sql.Time sqlTime = (java.sql.Time) getDateFormats()
						.getTimeFormat().parse((String) value);
				return new DisplayableTime(sqlTime.getTime(), getDateFormats()
						.getTimeFormat());

			} catch (Exception e) {
				return value;

			}

		} else if (type == 3) {
			return (value);
		} else if (type == 4) {
			return (value);
		} else if (type == 5) {
			return (value);
		} else if (type == 10) {
			return (value);
		} else if (type == 6) {
			// Locale-aware parsing comes first, then Double.valueOf. Text that neither can read
			// becomes -Double.MAX_VALUE and sorts lowest in ascending order.
			try {
				return formatForCurrentLocale((String) value);
			} catch (ParseException e) {
				try {
					return Double.valueOf((String) value);
				} catch (NumberFormatException ex) {
					return new Double(-Double.MAX_VALUE);
				}
			}
		} else {
			// any other type: return the value unchanged
			return (value);
		}

	}

	Object formatForCurrentLocale(String value) throws ParseException {

		NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
		ParsePosition pos = new ParsePosition(0);
		Number num = nf.parse(value, pos);
		// The whole string must be consumed. For example, "12abc" parses 12 but stops at index 2,
		// which is below 5, so a ParseException is thrown.
		if (num != null && pos.getIndex() >= value.length()) {
			return num;
		}
		throw new ParseException(value, pos.getIndex());
	}

	/**
	 * Null sorts before non-null and false before true. Values of differing kinds return EQUAL
	 * without the direction flip.
	 */
	private int compareValues(Object o1, Object o2) {
		int result = EQUAL;

		if (o1 == null && o2 == null) {
			result = EQUAL;
		} else if (o1 == null) {
			result = LESS_THAN;
		} else if (o2 == null) {
			result = GREATER_THAN;
		} else if (o1 instanceof String && o2 instanceof String) {
			String s1 = (String) o1;
			String s2 = (String) o2;
			// The collator may return any magnitude, so the result is clamped to the -1/0/1
			// constants.
			result = _nlsCollator.compare(s1, s2);

			if (result < EQUAL)
				result = LESS_THAN;
			else if (result > EQUAL)
				result = GREATER_THAN;
			else
				result = EQUAL;
		} else if (o1 instanceof java.lang.Number
				&& o2 instanceof java.lang.Number) {
			// All Number subclasses are compared through their double values, so an Integer and a
			// Double can be ordered against each other.
			double d1 = ((Number) o1).doubleValue();
			double d2 = ((Number) o2).doubleValue();

			if (d1 < d2)
				result = LESS_THAN;
			else if (d1 > d2)
				result = GREATER_THAN;
			else
				result = EQUAL;
		} else if (o1 instanceof java.util.Date
				&& o2 instanceof java.util.Date) {
			long d1 = ((java.util.Date) o1).getTime();
			long d2 = ((java.util.Date) o2).getTime();
			if (d1 < d2)
				result = LESS_THAN;
			else if (d1 > d2)
				result = GREATER_THAN;
			else
				result = EQUAL;
		} else if (o1 instanceof java.lang.Boolean
				& o2 instanceof java.lang.Boolean) {
			boolean b1 = (boolean) ((Boolean) o1);
			boolean b2 = (boolean) ((Boolean) o2);

			if (b1 == b2) {
				result = EQUAL;
			} else {
				if (b1) {
					result = GREATER_THAN;
				} else {
					result = LESS_THAN;
				}
			}

		} else {
			return (EQUAL);
		}

		// The direction is applied here, so callers that go through compareValues must not
		// transform the result again.
		if ((_ascending == false)) {
			result = -result;
		}
		return (result);

	}

	public WCDateFormat getDateFormats() {
		return _dateFormats;
	}

	public void setDateFormats(WCDateFormat dateFormat) {
		_dateFormats = dateFormat;
	}
}
