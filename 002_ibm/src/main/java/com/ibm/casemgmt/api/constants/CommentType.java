package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * String codes match the constant names except for WORKITEM, whose code is "WorkItem".
 */
public enum CommentType 
{
	CASE("Case"),
	DOCUMENT("Document"),
	TASK("Task"),
	WORKITEM("WorkItem");

    private static final String ARG_STR_VALUE = "strValue";
	private String strValue;

	private CommentType(String strValue) {
		this.strValue = strValue;
	}

	/**
	 * Return a CommentType based on the string representation given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the string given cannot be resolved to a known enum value.
	 *
	 * @param strValue A string representation of a CommentType.
	 * @return The enum value of CommentType given the string representation.
	 */
	public static CommentType fromStringValue(String strValue) 
	{
		for (CommentType t : values()) 
		{
			// The match is exact and case-sensitive, so "Workitem" or null falls through to the
			// exception.
			if (t.strValue.equals(strValue)) 
			{
				return t;
			}
		}
		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_STR_VALUE, strValue } );
	}

	/**
	 * Returns the string representation for this enum value.
	 */
	public String stringValue() {
		return strValue;
	}
}
