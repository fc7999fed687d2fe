/*
 * Maps task disabled states to int codes 0 to 3 and back, throwing an ILLEGAL_ARGUMENT exception
 * for any unknown code.
 */
package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

public enum TaskDisabledState {
	ENABLED(0),
	DISABLED_BY_USER(1),
	DISABLED_BY_EXCLUSIVE(2),
	DISABLED_ABORTED(3);
	
	private static final String ARG_INT_VALUE = "intValue";
	private final int code;
	
	TaskDisabledState(int code) {
		this.code = code;
	}
	
	/**
	 * Scans values() in declaration order; for example, 2 returns DISABLED_BY_EXCLUSIVE, while 7
	 * matches nothing and falls through to the throw.
	 */
	public static TaskDisabledState fromIntValue(int intValue) {
		for (TaskDisabledState ds : values()) {
			if (ds.code == intValue) {
				return ds;
			}
		}
		throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_INT_VALUE, intValue } );
	}
	
	public int intValue() {
		return this.code;
	}
}
