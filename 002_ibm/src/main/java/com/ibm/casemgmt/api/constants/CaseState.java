package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * Each state has a string code and an int code, currently 0 to 4 in declaration order. Lookups
 * compare the stored codes, never the ordinal.
 */
public enum CaseState
{
	NEW("New", 0),
	INITIALIZING("Initializing", 1),
	WORKING("Working", 2),
	COMPLETE("Complete", 3),
	FAILED("Failed", 4);
	
	private static final String ARG_STR_VALUE = "strValue";
	private static final String ARG_INT_VALUE = "intValue";

   private final String strValue;
   private final int intValue;
   
   private CaseState(String strValue, int intValue) {
      this.strValue = strValue;
      this.intValue = intValue;
   }
   
	/**
	 * Return a CaseState based on the string representation given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the string given cannot be resolved to a known enum value.
	 *
	 * @param strValue A string representation of a CaseState.
	 * @return The enum value of CaseState given the string representation.
	 */
	public static CaseState fromStringValue( String strValue )
	{
	   // The match is case-sensitive: only "Working" maps to WORKING, and "working" is rejected.
	   // Null matches nothing and throws.
	   for( CaseState t : values() )
	   {
	      if( t.strValue.equals( strValue ) )
	      {
	         return t;
	      }
	   }
	   
	   throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_STR_VALUE, strValue } );
	}

	/**
	 * Return a CaseState based on the integer representation given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the int given cannot be resolved to a known enum value.
	 *
	 * @param intValue An int representation of a CaseState.
	 * @return The enum value of CaseState given the int representation.
	 */
	public static CaseState fromIntValue( int intValue )
	{
	   // Any int outside 0 to 4, including negatives, throws an ILLEGAL_ARGUMENT exception naming
	   // intValue.
	   for( CaseState t : values() )
	   {
	      if( t.intValue == intValue )
	      {
	         return t;
	      }
	   }
	   
	   throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_INT_VALUE, intValue } );
	}
	
   /**
    * Returns the string representation for this enum value.
    */
   public String stringValue()
   {
      return strValue;
   }
   
   /**
    * Returns the integer representation for this enum value.
    */
   public int intValue()
   {
      return intValue;
   }
}
