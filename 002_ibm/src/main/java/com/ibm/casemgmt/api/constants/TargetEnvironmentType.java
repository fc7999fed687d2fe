package com.ibm.casemgmt.api.constants;

/**
 * An enumeration used for restricting the target of a copy type operation.
 */
public enum TargetEnvironmentType {
	/**
	 * Only 0 and 1 map; both codes must stay unique.
	 */
	DEVELOPMENT(0, "Development"),
	PRODUCTION(1, "Production");
	
	private final int intValue;
	private final String strValue;
	
	private TargetEnvironmentType(int intValue, String strValue) {
		this.intValue = intValue;
		this.strValue = strValue;
	}
	
	/**
	 * Returns the TargetEnvironmentType based on the integer value given
	 * @param value
	 * @throws IllegalArgumentException if the value cannot be matched to a known value.
	 */
	public static TargetEnvironmentType fromIntValue( int value ) {
		for( TargetEnvironmentType t : TargetEnvironmentType.values() ) {
			if( t.intValue == value ) {
				return t;
			}
		}
		// Unlike most enums here, this throws a plain IllegalArgumentException whose message is
		// only the rejected value, e.g. "2".
		throw new IllegalArgumentException( Integer.toString( value ) );
	}
	
	/**
	 * Returns the TargetEnvironmentType based on the string value given
	 * @param strValue
	 * @throws IllegalArgumentException if the value cannot be matched to a known value.
	 */
	public static TargetEnvironmentType fromStringValue( String strValue ) {
		for( TargetEnvironmentType t : TargetEnvironmentType.values() ) {
			// The match is exact and case-sensitive. A null argument matches nothing and throws
			// with a null message.
			if( t.strValue.equals( strValue ) ) {
				return t;
			}
		}
		throw new IllegalArgumentException( strValue );
	}
	
	/**
	 * Returns the integer value associated with this type
	 */
	public int intValue() {
		return this.intValue;
	}
	
	/**
	 * Returns the string value associated with this type
	 */
	public String stringValue() {
		return this.strValue;
	}
}
