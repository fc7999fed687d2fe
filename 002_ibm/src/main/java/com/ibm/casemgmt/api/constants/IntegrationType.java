package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * Indicator of the main ECM integration associated with a solution.
 */
public enum IntegrationType 
{
	P8(0, "P8"),
	CM8(1, "CM8");

	private static final String ARG_INT_VALUE = "intValue";
	private static final String ARG_STR_VALUE = "strValue";
	
	private final int intValue;
	private final String strValue;

	/**
	 * Returns the IntegrationType enum value based on the integer given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the value given does not result in a known enum value.
	 * @param value
	 */
	public static IntegrationType fromIntValue( int value )
	{
		for( IntegrationType t : values() )
		{
			// Only 0 and 1 are valid; any other int throws.
			if( t.intValue == value )
			{
				return t;
			}
		}
		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_INT_VALUE, value } );
	}
	
	/**
	 * Returns the IntegrationType enum value based on the string given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the value given does not result in a known enum value.
	 * @param strValue
	 */
	public static IntegrationType fromStringValue( String strValue )
	{
		for( IntegrationType t : values() )
		{
			// The match is case-sensitive, so "p8" and null are rejected.
			if( t.strValue.equals( strValue ) )
			{
				return t;
			}
		}
		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_STR_VALUE, strValue } );
	}

	/**
	 * Takes the int code first, then the string. Each string code equals the constant name, which
	 * keeps stringValue() equal to toString() as documented, and new constants must follow that.
	 */
	private IntegrationType( int value, String strValue )
	{
		this.intValue = value;
		this.strValue = strValue;
	}
	
	/**
	 * @return The integer value of this enum value.
	 */
	public int intValue()
	{
		return this.intValue;
	}

	/**
	 * @return The same value as <code>{@link #toString()}</code>, i.e.
	 * an abbreviated value for the associated enterprise content platform.
	 */
	public String stringValue()
	{
		return this.strValue;
	}

}
