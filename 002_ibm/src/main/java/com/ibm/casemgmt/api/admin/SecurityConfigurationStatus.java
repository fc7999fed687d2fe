package com.ibm.casemgmt.api.admin;

/**
 * Represents Security Configuration Status information from the Solution DeploymentFolder.
 * 
 */
public enum SecurityConfigurationStatus {
    /** The status is unknown */
    UNKNOWN(-1, "Unknown"),
    /** Security Configuration initiate status */
    INITIATED(0, "Initiated"),
    /** Security Configuration Complete status */
    COMPLETE(1, "Completed"),
    /** Security Configuration Failed status */
    FAILED(2, "Failed"),
    /** Security Configuration Complete with Warnings status */
    COMPLETE_WITH_WARNINGS(3, "Completed With Warnings");

    /**
     * Matched by fromIntValue, so each value must stay unique; -1 belongs to UNKNOWN.
     */
    private int intVal;
    private String strValue;

    /**
     * Constructs a new object with the given values.
     * 
     * @param intVal
     *            the integer value
     * @param strValue
     *            the string value
     */
    private SecurityConfigurationStatus(int intVal, String strValue) {
        this.intVal = intVal;
        this.strValue = strValue;
    }

    /**
     * Converts from an integer value representation to a {@code SecurityConfigurationStatus} value.
     * 
     * @param value
     *            the integer value
     * @return a {@code SecurityConfigurationStatus} value corresponding to the given integer value, or UNKNOWN if not recognized
     */
    public static SecurityConfigurationStatus fromIntValue(int value) {
        // Defaults to UNKNOWN, so an unrecognized number never throws, unlike
        // Page.Type.fromIntValue.
        SecurityConfigurationStatus rtn = UNKNOWN;
        for (SecurityConfigurationStatus s : values()) {
            if (s.intVal == value) {
                rtn = s;
                // Stops at the first match.
                break;
            }
        }
        return rtn;
    }

    /**
     * @return the integer value representation of this {@code SecurityConfigurationStatus} value
     */
    public int intValue() {
        return this.intVal;
    }

    /**
     * @return the string value representation of this {@code SecurityConfigurationStatus} value
     */
    public String stringValue() {
        return this.strValue;
    }
}
