package com.ibm.casemgmt.api.constants;

import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;

/**
 * Codes are object class names, and only DOCUMENT lacks the "CmAcm" prefix. So "CaseFolder" is
 * rejected, while "CmAcmCaseFolder" maps to CASE_FOLDER.
 */
public enum HistoryObjectType {
	CASE_COMMENTS("CmAcmCaseComment"),
	CASE_FOLDER("CmAcmCaseFolder"),
	CASE_SUBFOLDER("CmAcmCaseSubfolder"),
	CASE_TASK("CmAcmCaseTask"),
	DOCUMENT("Document"),
	TASK_COMMENTS("CmAcmTaskComment"),
	VERSION_SERIES_COMMENTS("CmAcmVersionSeriesComment"),
	WORK_ITEM_COMMENTS("CmAcmWorkItemComment");
	
    private static final String ARG_STR_VALUE = "strValue";
	
    private final String strValue;
   
	private HistoryObjectType(String strValue) {
		this.strValue = strValue;
	}
	
	/**
	 * Return a HistoryObjectType based on the string representation given.
	 * An ILLEGAL_ARGUMENT exception is thrown if the string given cannot be resolved to a known enum value.
	 *
	 * @param strValue A string representation of a HistoryObjectType.
	 * @return The enum value of HistoryObjectType given the string representation.
	 */
	public static HistoryObjectType fromStringValue(String strValue) 
	{
		for (HistoryObjectType t : values()) 
		{
			// The match is exact and case-sensitive; null matches nothing and throws.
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
    public String stringValue()
    {
        return strValue;
    }
}
