// Stand-in for the content-engine client API (com.filenet.api): in-memory, only what the project calls.
package com.filenet.api.constants;

public enum FilteredPropertyType {
	ANY(0), ANY_NON_OBJECT(1), ANY_SINGLETON(2), SINGLETON_BINARY(3), SINGLETON_BOOLEAN(4), SINGLETON_DATE(5), SINGLETON_DOUBLE(6), SINGLETON_GUID(7), SINGLETON_LONG(8), SINGLETON_STRING(9), LIST_OF_BINARY(10), LIST_OF_BOOLEAN(11), LIST_OF_DATE(12), LIST_OF_DOUBLE(13), LIST_OF_GUID(14), LIST_OF_LONG(15), LIST_OF_STRING(16);

	private final int value;

	FilteredPropertyType(int value) { this.value = value; }

	public int getValue() { return value; }

	public static FilteredPropertyType getInstanceFromInt(int value) {
		for (FilteredPropertyType c : values()) if (c.value == value) return c;
		throw new IllegalArgumentException("FilteredPropertyType " + value);
	}
}
