package com.ibm.casemgmt.api.constants;

/**
 * The version control status enumerator
 */
public enum VCSStatus {
	NONE(0, "None"),
	SUCCESS(1, "Success"),
	FAILED(2, "Failed"),
	IN_PROGRESS(3, "In Progress");
	
	private int intVal;
	private String strValue;
	
	private VCSStatus(int intVal, String strValue) {
		this.intVal = intVal;
		this.strValue = strValue;
	}
	
	/**
	 * Create a VCSStatus value from an integer; NONE if none matches.
	 * @param value
	 */
	public static VCSStatus fromIntValue(int value){
		// Never throws: an unmatched int such as 9 returns NONE, the same result as an explicit 0.
		VCSStatus rtn = NONE;
		for (VCSStatus s : values()){
			if (s.intVal == value){
				rtn = s;
				break;
			}
		}
		return rtn;
	}
	
	/**
	 * @return The integer value of this enum
	 */
	public int intValue(){ return this.intVal; }
	
	/**
	 * @return The string value of this enum
	 */
	public String stringValue(){ return this.strValue; }

}
