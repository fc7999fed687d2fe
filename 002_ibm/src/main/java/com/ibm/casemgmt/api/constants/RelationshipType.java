package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * An enumeration of the types of relationships that may exist between a case, task,
 * or work item and any parent, child, related case, task, or work items.
 */
public enum RelationshipType 
{
	/**
	 * Int codes come in pairs and are not in declaration order: 0/1 related/unrelated, 101/102
	 * split, 201/202 merge, 301/302 parent/child. Lookups scan by stored code, so reordering
	 * constants leaves the mapping unchanged, but codes must stay unique.
	 */
	CHILD("Child", 302),
	MERGE_SOURCE("Merge Source", 201),
	MERGE_TARGET("Merge Target", 202),
	PARENT("Parent", 301),
	RELATED("Related", 0),
	UNRELATED("Unrelated", 1),
	SPLIT_SOURCE("Split Source", 101),
	SPLIT_TARGET("Split Target", 102);

	private static final String ARG_INT_VALUE = "intValue";
	private static final String ARG_STR_VALUE = "strValue";
	
	private final String strValue;
	private final int intValue;

	private RelationshipType(String strValue, int intValue) {
		this.strValue = strValue;
		this.intValue = intValue;
	}

	/**
	 * Return a RelationshipType based on the string representation given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the string given cannot be resolved to a known enum value.
	 *
	 * @param strValue A string representation of a RelationshipType.
	 * @return The enum value of RelationshipType given the string representation.
	 */
	public static RelationshipType fromStringValue(String strValue) {
		for (RelationshipType t : values()) {
			// String codes contain spaces: "Split Source" maps to SPLIT_SOURCE, while
			// "SplitSource" or null throw.
			if (t.strValue.equals(strValue)) {
				return t;
			}
		}
		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_STR_VALUE, strValue } );
	}

	/**
	 * Return a RelationshipType based on the int representation given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the int given cannot be resolved to a known enum value.
	 *
	 * @param intValue A int representation of a RelationshipType.
	 * @return The enum value of RelationshipType given the int representation.
	 */
	public static RelationshipType fromIntValue(int intValue) {
		for (RelationshipType t : values()) {
			// Unused numbers inside a group, such as 103 or 303, throw.
			if (t.intValue == intValue) {
				return t;
			}
		}
		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_INT_VALUE, intValue } );
	}
	
	/**
	 * Returns the string representation for this enum value.
	 */
	public String stringValue() {
		return strValue;
	}
	
	/**
	 * Returns the integer representation for this enum value.
	 */
	public int intValue() {
		return intValue;
	}
	
}
