/*
 * Maps task required states to int codes from -1 to 2 and back; unknown codes raise an
 * ILLEGAL_ARGUMENT exception.
 */
package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

public enum TaskRequiredState
{
	NOT_REQUIRED(-1),
	OPTIONAL(0),
	REQUIRED_BY_USER(1),
	REQUIRED_BY_INCLUSIVE(2);

	private static final String ARG_INT_VALUE = "intValue";
	private final int code;
	
	TaskRequiredState(int code)
	{
		this.code = code;
	}
	
	/**
	 * Scans values() in order; for example, -1 yields NOT_REQUIRED, and 3 matches nothing and
	 * reaches the throw.
	 */
	public static TaskRequiredState fromIntValue(int intValue)
	{
		for (TaskRequiredState rs : values())
		{
			if (rs.code == intValue)
				return rs;
		}
		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_INT_VALUE, intValue } );
	}
	
	public int intValue()
	{
		return this.code;
	}
}
