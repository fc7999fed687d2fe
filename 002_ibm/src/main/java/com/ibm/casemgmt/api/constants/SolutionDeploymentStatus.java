package com.ibm.casemgmt.api.constants;

/**
 * The solution deployment status enumerator.
 */
public enum SolutionDeploymentStatus {
	/**
	 * String codes are display text, not names; COMPLETE's code is "Completed".
	 */
	UNKNOWN(-1, "Unknown"),
	INITIATED(0, "Initiated"),
	COMPLETE(1, "Completed"),
	FAILED(2, "Failed"),
	COMPLETE_WITH_WARNINGS(3, "Completed With Warnings");
	
	private int intVal;
	private String strValue;
	
	private SolutionDeploymentStatus(int intVal, String strValue) {
		this.intVal = intVal;
		this.strValue = strValue;
	}
	
	/**
	 * Get SolutionDeploymentStatus enum based on integer value; UNKNOWN if none matches.
	 * @param value
	 */
	public static SolutionDeploymentStatus fromIntValue(int value){
		// Never throws: an unmatched int such as 7 returns UNKNOWN, which cannot be told apart
		// from an explicit -1.
		SolutionDeploymentStatus rtn = UNKNOWN;
		for (SolutionDeploymentStatus s : values()){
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
	public int intValue(){
		return this.intVal;
	}
	
	/**
	 * @return The string value of this enum
	 */
	public String stringValue(){
		return this.strValue;
	}
}
