package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * Each page type maps to one string code. Codes must stay unique because lookup returns the first
 * match.
 */
public enum CasePageType {
	CASE_PAGE("CasePage"),
	CASE_CREATION_PAGE("CaseCreationPage"),
	CASE_SPLIT_PAGE("CaseSplitPage"),
	DYNAMIC_TASK_STEP_PAGE("DynamicTaskStepPage");
	
	private static final String ARG_STR_VALUE = "strValue";

   private final String strValue;
   
   private CasePageType(String strValue) {
      this.strValue = strValue;
   }
   
	/**
	 * Return a CasePageType based on the string representation given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the string given cannot be resolved to a known enum value.
	 *
	 * @param strValue A string representation of a CasePageType.
	 * @return The enum value of CasePageType given the string representation.
	 */
	public static CasePageType fromStringValue( String strValue )
	{
	   // The match is exact and case-sensitive. A null argument matches nothing and reaches the
	   // exception.
	   for( CasePageType t : values() )
	   {
	      if( t.strValue.equals( strValue ) )
	      {
	         return t;
	      }
	   }
	   
	   // The message arguments carry the parameter name and the rejected value.
	   throw ApiBridge.getCaseMgmtExceptionClassBridge().createException( "A0004E.ARGUMENT_INVALID_VALUE", ErrorCategory.ILLEGAL_ARGUMENT, new Object[]{ ARG_STR_VALUE, strValue } );
	}

   /**
    * Returns the string representation for this enum value.
    */
   public String stringValue()
   {
      return strValue;
   }
}
