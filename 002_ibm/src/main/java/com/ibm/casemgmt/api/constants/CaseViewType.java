package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * Each view type maps to one string code. Codes must stay unique because lookup returns the first
 * match.
 */
public enum CaseViewType {
	CASE_SUMMARY("CaseSummaryView"),
	CASE_SEARCH("CaseSearchView"),
	CASE_DATA("CaseDataView");
	
	private static final String ARG_STR_VALUE = "strValue";

   private final String strValue;
   
   private CaseViewType(String strValue) {
      this.strValue = strValue;
   }
   
	/**
	 * Return a CaseViewType based on the string representation given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the string given cannot be resolved to a known enum value.
	 *
	 * @param strValue A string representation of a CaseViewType.
	 * @return The enum value of CaseViewType given the string representation.
	 */
	public static CaseViewType fromStringValue( String strValue )
	{
	   // The whole code must match exactly: "CaseDataView" maps to CASE_DATA, while "CaseData",
	   // "casedataview" or null throw.
	   for( CaseViewType t : values() )
	   {
	      if( t.strValue.equals( strValue ) )
	      {
	         return t;
	      }
	   }
	   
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
