package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * Codes 0 to 4 follow declaration order, but lookup uses the stored code, not the ordinal, so
 * reordering constants does not change their codes.
 */
public enum TaskLaunchMode {
	SYSTEM_MANUAL(0), 
	SYSTEM_AUTOMATIC(1), 
	USER_AUTOMATIC(2), 
	SYSTEM_MANUAL_REPEATABLE(3), 
	SYSTEM_AUTOMATIC_REPEATABLE(4);
	
	private static final String ARG_INT_VALUE = "intValue";
	
	private final int intValue;
	
	private TaskLaunchMode(int intValue) {
		this.intValue = intValue;
	}
	
	/**
	 * Return a TaskLaunchMode based on the integer representation given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the int given cannot be resolved to a known enum value.
	 *
	 * @param intValue An int representation of a TaskLaunchMode.
	 * @return The enum value of TaskLaunchMode given the int representation.
	 */
	public static TaskLaunchMode fromIntValue( int intValue )
	{
	   for( TaskLaunchMode t : values() )
	   {
	      // Any int outside 0 to 4 throws an ILLEGAL_ARGUMENT exception naming intValue.
	      if( t.intValue == intValue )
	      {
	         return t;
	      }
	   }
	   
	   throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_INT_VALUE, intValue } );
	}

	/**
	 * Returns the integer representation for this enum value.
	 */
	public int intValue() {
		return intValue;
	}
}
